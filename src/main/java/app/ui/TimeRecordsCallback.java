package app.ui;

import android.util.Log;
import android.view.View;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.example.sisytecprototipouno.R;

import api.ApiException;
import api.ErrorListener;
import api.NetworkResponse;
import api.RectificationData;
import app.model.TimeRecord;
import api.SuccessListener;
import model.GeoPoint;

/**
 * Fills the owner's record list, total, day count, period label and range text from a records
 * query response.
 */
public final class TimeRecordsCallback implements SuccessListener, ErrorListener {
    public final TimeRecordFragment owner;

    public TimeRecordsCallback(final TimeRecordFragment timerecordfragment) {
        super();

        this.owner = timerecordfragment;
    }

    @Override
    public void onSuccess(JSONObject response) {
        final TimeRecordFragment timerecordfragment = this.owner;

        final Locale locale = TimeRecordFragment.locale;

        // Responses that arrive after the fragment is detached are dropped before any view is
        // touched.
        if(!timerecordfragment.isAdded()) {
            return;
        }
        Log.d("TimeRecord", ">>> RESPUESTA recibida: " + response.toString() + " <<<");
        timerecordfragment.setLoading(false);

        // A missing "ok" counts as a rejection.
        if(!response.optBoolean("ok", false)) {
            timerecordfragment.showError("La API rechazó la consulta.");

            return;
        }

        JSONObject jsonobject;

        // Fields may be wrapped in "data" or sit at the top level, and both shapes are read the
        // same way.
        if((jsonobject = response.optJSONObject("data")) == null) {
            jsonobject = response;
        }

        // The list is cleared before parsing, so a response without a "registros" array shows as
        // empty.
        timerecordfragment.records.clear();

        JSONArray array;

        if((array = jsonobject.optJSONArray("registros")) != null) {
            for (int i_1 = 0; i_1 < array.length(); i_1++) {
                JSONObject item = array.optJSONObject(i_1);
                SimpleDateFormat recordDateFormat = TimeRecord.dateFormat;
                TimeRecord record = null;

                if(item != null) {
                    // An unparseable entry or exit date drops only that record. The rest of the
                    // array still loads.
                    try {
                        long id = item.optLong("id", 0L);
                        String entryText = item.optString("ent", "");

                        // Records without an entry time are skipped
                        if(!entryText.isEmpty()) {
                            DateFormat format = TimeRecord.dateFormat;
                            Date entry;

                            // The shared format is locked around each parse because
                            // SimpleDateFormat is not thread-safe.
                            synchronized (format) {
                                entry = format.parse(entryText);
                            }

                            Date exit = null;

                            // A null or empty "sal" leaves the exit date null.
                            if(!item.isNull("sal")) {
                                String exitText = item.optString("sal", "");

                                if(!exitText.isEmpty()) {
                                    synchronized (format) {
                                        exit = format.parse(exitText);
                                    }
                                }
                            }

                            GeoPoint entryGeo = GeoPoint.fromJson(item.optJSONObject("geo_ent"));
                            GeoPoint exitGeo = GeoPoint.fromJson(item.optJSONObject("geo_sal"));
                            int validation = item.optInt("val", 0);
                            RectificationData rectification;

                            // Rectification details are read only when "val" is non-zero.
                            // Otherwise any "rectificacion" object is ignored.
                            if(validation != 0) {
                                JSONObject rectificationJson = item.optJSONObject("rectificacion");

                                if(rectificationJson == null) {
                                    rectification = null;
                                } else {
                                    RectificationData.parseDate(rectificationJson, "fecha");
                                    Date rectifiedEntry = RectificationData.parseDate(rectificationJson, "ent");
                                    Date rectifiedExit = RectificationData.parseDate(rectificationJson, "sal");
                                    String note = rectificationJson.isNull("obs") ? null : rectificationJson.optString("obs", null);
                                    // Any non-zero "eliminar" marks the rectification as a
                                    // deletion.
                                    boolean delete = rectificationJson.optInt("eliminar", 0) != 0;

                                    rectification = new RectificationData(rectifiedEntry, rectifiedExit, note, delete);
                                }
                            } else {
                                rectification = null;
                            }

                            record = new TimeRecord(id, entry, exit, entryGeo, exitGeo, validation, rectification);
                        }
                    } catch (ParseException ignored) {
                    }
                }

                if(record != null) {
                    timerecordfragment.records.add(record);
                }
            }
        }

        timerecordfragment.adapter.notifyDataSetChanged();

        // Decimal hours are rounded to whole seconds, and minutes are then truncated. For example,
        // 7.76 h gives 27936 s, shown as "7h 45m".
        double d_1 = jsonobject.optDouble("total_horas", 0.0);

        long l_1 = Math.round(d_1 * 3600.0);

        timerecordfragment.totalHoursView.setText(
            String.format(
                TimeRecordFragment.locale,
                "%dh %02dm",
                l_1 / 3600L,
                l_1 % 3600L / 60L
            )
        );

        // Count the distinct days that have a counted entry
        HashSet<String> days = new HashSet<>();
        // Excluded records and records without an entry time are skipped, and several records on
        // the same day count once.
        ArrayList<TimeRecord> records = timerecordfragment.records;
        int size = records.size();

        for (int i_2 = 0; i_2 < size; i_2++) {
            TimeRecord record = records.get(i_2);

            if(record.isExcluded()) {
                continue;
            }

            Date entry = record.start;

            if(entry == null) {
                continue;
            }

            days.add(TimeRecordFragment.apiDateFormat.format(entry));
        }

        timerecordfragment.recordCountView.setText(String.valueOf(days.size()));

        String s;

        // A missing "periodo" falls back to the fragment's current period. Unknown values show
        // plain "Total".
        s = jsonobject.optString("periodo", timerecordfragment.defaultPeriod);

        switch(s) {
            case "semana": {
                s = "Total esta semana";
                break;
            }
            case "semana_anterior": {
                s = "Total semana anterior";
                break;
            }
            case "mes_anterior": {
                s = "Total mes anterior";
                break;
            }
            case "mes": {
                s = "Total este mes";
                break;
            }
            case "personalizado": {
                s = "Total del periodo";
                break;
            }
            default: {
                s = "Total";
                break;
            }
        }

        timerecordfragment.totalLabelView.setText(s);

        String s1;

        String s2;

        s2 = "";

        s1 = jsonobject.optString("fdi", s2);
        s = jsonobject.optString("fdf", s2);

        // The range needs both "fdi" and "fdf", otherwise it is blank. If either fails to parse,
        // the raw strings are joined instead.
        if(!s1.isEmpty() && !s.isEmpty()) {
            try {
                DateFormat apiDateFormat = TimeRecordFragment.apiDateFormat;
                Date date = apiDateFormat.parse(s1);
                Date date2 = apiDateFormat.parse(s);

                s = TimeRecordFragment.capitalize(TimeRecordFragment.displayDateFormat.format(date))
                    + "  —  "
                    + TimeRecordFragment.capitalize(TimeRecordFragment.displayDateFormat.format(date2));
            } catch (ParseException ignored) {
                s = s1 + " — " + s;
            }

            s1 = s;
        } else {
            s1 = s2;
        }

        timerecordfragment.rangeView.setText(s1);

        // Exactly one of the empty message and the content is visible.
        final boolean empty = timerecordfragment.records.isEmpty();

        if (empty) {
            timerecordfragment.emptyView.setText(R.string.records_empty);
        }

        timerecordfragment.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);

        timerecordfragment.contentView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Logs the status and body for diagnosis, then maps known error codes from the body to
     * messages.
     */
    @Override
    public void onError(final ApiException apiexception) {
        final Locale locale = TimeRecordFragment.locale;

        Log.e("TimeRecord", "Error ch.registros: " + apiexception.toString());

        final NetworkResponse networkResponse = apiexception.networkResponse;

        if(networkResponse != null) {
            Log.e("TimeRecord", "  HTTP status: " + networkResponse.statusCode);

            final byte[] body = networkResponse.data;

            if(body != null) {
                try {
                    // Decoding failures are swallowed so that logging never interrupts the error
                    // path.
                    Log.e("TimeRecord", "  Cuerpo error: ".concat(new String(body, "UTF-8")));
                } catch (Exception ignored) {
                }
            }
        }

        else {
            Log.e(
                "TimeRecord", "  networkResponse es NULL (timeout o sin red)"
            );
        }

        final TimeRecordFragment timerecordfragment;

        timerecordfragment = this.owner;

        timerecordfragment.setLoading(false);

        final String code = TimeRecordFragment.extractErrorCode(networkResponse != null ? networkResponse.data : null);

        if ("ERT540".equals(code)) {
            timerecordfragment.showError("Sesión expirada. Vuelve a iniciar sesión.");
        }

        else if("ERCH006".equals(code)) {
            timerecordfragment.showError("Rango personalizado no válido.");
        }

        else {
            timerecordfragment.showError("No se pudieron cargar los registros.");
        }
    }
}
