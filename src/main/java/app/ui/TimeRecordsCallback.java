/*
 * Turns the records reply into list items and summary text on TimeRecordFragment. On success it
 * rebuilds the fragment's records list from the "registros" array and refreshes the adapter. It
 * then fills the total hours, the count of distinct days, the period label, the date range line
 * and the empty state. On failure it logs the HTTP status and body, ends the loading state and
 * shows a message chosen by server error code. onSuccess does nothing once the fragment is no
 * longer added, since it writes straight into the fragment's views.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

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

public final class TimeRecordsCallback implements SuccessListener, ErrorListener {
    public final TimeRecordFragment owner;

    public TimeRecordsCallback(final TimeRecordFragment owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject response) {
        if(!owner.isAdded()) {
            return;
        }
        Log.d("TimeRecord", ">>> RESPUESTA recibida: " + response.toString() + " <<<");
        // Loading is ended before the "ok" check, so a rejected reply still leaves the loading
        // state off.
        owner.setLoading(false);

        if(!response.optBoolean("ok", false)) {
            owner.showError("La API rechazó la consulta.");

            return;
        }

        JSONObject data;

        // A reply without a nested "data" object is read flat, taking the records and totals from
        // its top level.
        if((data = response.optJSONObject("data")) == null) {
            data = response;
        }

        // The list is cleared before parsing so a reload replaces it rather than appending to it;
        // a missing "registros" array leaves it empty.
        owner.records.clear();

        JSONArray array;

        if((array = data.optJSONArray("registros")) != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                TimeRecord record = null;

                if(item != null) {
                    try {
                        long id = item.optLong("id", 0L);
                        String entryText = item.optString("ent", "");

                        // Records without an entry time are skipped
                        if(!entryText.isEmpty()) {
                            DateFormat format = TimeRecord.dateFormat;
                            Date entry;

                            // TimeRecord.dateFormat is shared, and DateFormat instances are not
                            // thread-safe, so each parse locks on it.
                            synchronized (format) {
                                entry = format.parse(entryText);
                            }

                            Date exit = null;

                            // A JSON null or empty "sal" leaves the exit date null.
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

                            // Rectification details are read only when "val" is non-zero; with 0,
                            // any "rectificacion" object is ignored.
                            if(validation != 0) {
                                JSONObject rectificationJson = item.optJSONObject("rectificacion");

                                if(rectificationJson == null) {
                                    rectification = null;
                                } else {
                                    Date rectifiedEntry = RectificationData.parseDate(rectificationJson, "ent");
                                    Date rectifiedExit = RectificationData.parseDate(rectificationJson, "sal");
                                    // A JSON null "obs" becomes a Java null note rather than the
                                    // text "null".
                                    String note = rectificationJson.isNull("obs") ? null : rectificationJson.optString("obs", null);
                                    // Example: "eliminar": 1 sets delete to true, while 0 or a
                                    // missing key gives false.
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

                // Null items, items without "ent" and items whose entry or exit fails to parse are
                // dropped without notice.
                if(record != null) {
                    owner.records.add(record);
                }
            }
        }

        owner.adapter.notifyDataSetChanged();

        double totalHours = data.optDouble("total_horas", 0.0);

        // Hours arrive as a decimal and are rounded to whole seconds first. Example: 7.51 gives
        // 27036 s; 27036 / 3600 = 7, and 27036 % 3600 = 1836, / 60 = 30, so the text is "7h 30m".
        long totalSeconds = Math.round(totalHours * 3600.0);

        owner.totalHoursView.setText(
            String.format(
                TimeRecordFragment.locale,
                "%dh %02dm",
                totalSeconds / 3600L,
                totalSeconds % 3600L / 60L
            )
        );

        // Count the distinct days that have a counted entry
        HashSet<String> days = new HashSet<>();
        ArrayList<TimeRecord> records = owner.records;
        int size = records.size();

        // Keys use the API date format, so several records on one day count once. Example: two
        // records on the same day, plus an excluded record on another day, give a count of 1.
        for (int i = 0; i < size; i++) {
            TimeRecord record = records.get(i);

            if(record.isExcluded()) {
                continue;
            }

            Date entry = record.start;

            if(entry == null) {
                continue;
            }

            days.add(TimeRecordFragment.apiDateFormat.format(entry));
        }

        owner.recordCountView.setText(String.valueOf(days.size()));

        String label;

        // The period named in the reply takes precedence, and the fragment's defaultPeriod applies
        // only when "periodo" is absent. Any unlisted value gets the plain "Total" label.
        switch(data.optString("periodo", owner.defaultPeriod)) {
            case "semana": {
                label = "Total esta semana";
                break;
            }
            case "semana_anterior": {
                label = "Total semana anterior";
                break;
            }
            case "mes_anterior": {
                label = "Total mes anterior";
                break;
            }
            case "mes": {
                label = "Total este mes";
                break;
            }
            case "personalizado": {
                label = "Total del periodo";
                break;
            }
            default: {
                label = "Total";
                break;
            }
        }

        owner.totalLabelView.setText(label);

        String range;

        String start = data.optString("fdi", "");
        String end = data.optString("fdf", "");

        // Both bounds must be present, or the range line is blanked. Parsed dates are formatted
        // for display, capitalised and joined by a spaced dash. If parsing fails, the raw strings
        // are shown with a narrower separator.
        if(!start.isEmpty() && !end.isEmpty()) {
            try {
                DateFormat apiDateFormat = TimeRecordFragment.apiDateFormat;
                Date startDate = apiDateFormat.parse(start);
                Date endDate = apiDateFormat.parse(end);

                range = TimeRecordFragment.capitalize(TimeRecordFragment.displayDateFormat.format(startDate))
                    + "  —  "
                    + TimeRecordFragment.capitalize(TimeRecordFragment.displayDateFormat.format(endDate));
            } catch (ParseException ignored) {
                range = start + " — " + end;
            }
        } else {
            range = "";
        }

        owner.rangeView.setText(range);

        final boolean empty = owner.records.isEmpty();

        // The empty text is set only when needed, and the two visibilities are switched together
        // so that exactly one of the two views shows.
        if (empty) {
            owner.emptyView.setText(R.string.records_empty);
        }

        owner.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);

        owner.contentView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onError(final ApiException error) {
        Log.e("TimeRecord", "Error ch.registros: " + error.toString());

        final NetworkResponse networkResponse = error.networkResponse;

        if(networkResponse != null) {
            Log.e("TimeRecord", "  HTTP status: " + networkResponse.statusCode);

            final byte[] body = networkResponse.data;

            if(body != null) {
                // A body that cannot be decoded only loses its log line; the rest of the error
                // handling still runs.
                try {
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

        // The loading state ends for every failure, before the message is chosen.
        owner.setLoading(false);

        // With no network response, null is passed in, and any code other than the two checked
        // below gets the generic message.
        final String code = TimeRecordFragment.extractErrorCode(networkResponse != null ? networkResponse.data : null);

        if ("ERT540".equals(code)) {
            owner.showError("Sesión expirada. Vuelve a iniciar sesión.");
        }

        else if("ERCH006".equals(code)) {
            owner.showError("Rango personalizado no válido.");
        }

        else {
            owner.showError("No se pudieron cargar los registros.");
        }
    }
}
