/*
 * Shows the time records of a chosen period, with a tab for each period, and sends new-record and
 * rectification requests. onCreateView wires the tabs, list and button, then calls reload, which
 * posts ch.registros with the current period and shows the loading view. The answer goes to a
 * TimeRecordsCallback that updates the shared records list and the views. saveRecord posts
 * ch.rectificacion and sends errors to a RectificationScreen bound to the same fragment. The
 * static formats are shared with the adapter and must only be used on the main thread.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.sisytecprototipouno.R;
import com.google.android.material.tabs.TabLayout;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.TimeRecordAdapter;
import app.api.ApiClient;
import app.model.TimeRecord;
import app.storage.SessionStore;
import app.util.DeviceInfo;
import dialog.RectificationScreen;

/** Registros por periodo (ch.registros) y solicitudes de registro o rectificación. */
public class TimeRecordFragment extends Fragment {
    /**
     * Spanish locale, so weekday and month names come out in Spanish.
     */
    public static final Locale locale = new Locale("es", "ES");
    /**
     * Day-only format, in US locale so its digits never depend on the device.
     */
    public static final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE d MMM yyyy", locale);
    public static final SimpleDateFormat displayTimeFormat = new SimpleDateFormat("HH:mm", locale);

    /**
     * The period codes sent as "periodo". Each index lines up with PERIOD_LABELS and with the
     * order of the tabs.
     */
    private static final String[] PERIODS = {"semana", "semana_anterior", "mes", "mes_anterior", "personalizado"};
    private static final int[] PERIOD_LABELS = {R.string.period_week, R.string.period_previous_week,
            R.string.period_month, R.string.period_previous_month, R.string.period_custom};

    /**
     * Day bounds for the "personalizado" period. They are sent as fdi and fdf only when that
     * period is selected.
     */
    public String customStart;
    public String customEnd;
    /**
     * Matches the tab selected at index 0, so the first reload agrees with what the user sees.
     */
    public String defaultPeriod = "semana";

    /**
     * The same list instance is passed to the adapter, so it must be changed in place and never
     * replaced.
     */
    public final ArrayList<TimeRecord> records = new ArrayList<>();
    public TimeRecordAdapter adapter;

    public TabLayout tabLayout;
    public TextView totalHoursView, recordCountView, totalLabelView, rangeView, emptyView;
    public View contentView, loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_records, container, false);
        tabLayout = view.findViewById(R.id.periodTabs);
        totalHoursView = view.findViewById(R.id.totalHours);
        recordCountView = view.findViewById(R.id.recordCount);
        totalLabelView = view.findViewById(R.id.totalLabel);
        rangeView = view.findViewById(R.id.rangeText);
        emptyView = view.findViewById(R.id.emptyText);
        loadingView = view.findViewById(R.id.loadingView);
        RecyclerView list = view.findViewById(R.id.recordsList);
        // The list stands in as the content view, so showError hides the list itself.
        contentView = list;

        adapter = new TimeRecordAdapter(records, new TimeRecordsCallback(this));
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        for (int i = 0; i < PERIODS.length; i++) {
            // The second argument selects only the first tab.
            tabLayout.addTab(tabLayout.newTab().setText(PERIOD_LABELS[i]).setTag(PERIODS[i]), i == 0);
        }
        // Added after the tabs, so selecting the first tab does not fire it. The first load comes
        // from the explicit reload below.
        tabLayout.addOnTabSelectedListener(new TimeRecordTabHolder(this));
        // Tag 0 picks the new-record action in TimeRecordClickListener.
        view.findViewById(R.id.newRecordButton).setOnClickListener(new TimeRecordClickListener(this, 0));

        reload();
        return view;
    }

    /** Pide los registros del periodo actual. */
    public final void reload() {
        // Tag 3 is what the screens pass. The store opened is the same whatever the tag.
        SessionStore session = new SessionStore(requireContext(), 3);
        String token = session.getToken();
        JSONObject body = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            // The token travels both in the body and in the Authorization header that ApiClient
            // adds.
            data.put("token", token);
            data.put("device_id", DeviceInfo.getDeviceId(requireContext()));
            data.put("periodo", defaultPeriod);
            // For example, with "mes" the body carries only token, device_id and periodo.
            if ("personalizado".equals(defaultPeriod)) {
                data.put("fdi", customStart);
                data.put("fdf", customEnd);
            }
            body.put("accion", "ch.registros");
            body.put("data", data);
        } catch (JSONException e) {
            Log.e("TimeRecord", "Error construyendo body ch.registros", e);
            return;
        }
        // Shown before sending. The callback has to hide it again on both success and error.
        setLoading(true);
        // One object serves as both success and error listener.
        TimeRecordsCallback callback = new TimeRecordsCallback(this);
        ApiClient.sendRequest(requireContext(), body, token, callback, callback);
    }

    public final void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public final void showError(String message) {
        emptyView.setText(message);
        // The message replaces the empty-list text and takes the list's place.
        emptyView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
    }

    /** Envía una solicitud de registro nuevo (id null) o de rectificación (ch.rectificacion). */
    public static void saveRecord(TimeRecordFragment fragment, Long id, String fdEnt, String hEnt,
                                  String fdSal, String hSal, String obs, boolean eliminar) {
        // The caller may be a dialog, so the fragment is passed in explicitly.
        String token = new SessionStore(fragment.requireContext(), 3).getToken();
        JSONObject body = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("token", token);
            data.put("device_id", DeviceInfo.getDeviceId(fragment.requireContext()));
            // JSONObject.NULL makes idr an explicit JSON null for a new record, instead of leaving
            // the key out.
            data.put("idr", id == null ? JSONObject.NULL : id);
            data.put("fd_ent", fdEnt);
            data.put("h_ent", hEnt);
            data.put("fd_sal", fdSal);
            data.put("h_sal", hSal);
            data.put("obs", obs);
            // When true, the request asks for the record to be deleted. A record whose stored
            // rectification has delete set is then excluded from the count.
            data.put("eliminar", eliminar);
            body.put("accion", "ch.rectificacion");
            body.put("data", data);
        } catch (JSONException e) {
            Log.e("TimeRecord", "Error construyendo body ch.rectificacion", e);
            return;
        }
        // Errors are shown through a RectificationScreen bound to this fragment, which stays
        // silent once the fragment is detached.
        RectificationCallback callback = new RectificationCallback(fragment, new RectificationScreen(fragment));
        ApiClient.sendRequest(fragment.requireContext(), body, token, callback, callback);
    }

    /** Primera letra en mayúscula. */
    public static String capitalize(String text) {
        // An empty string is returned as is, which avoids charAt(0) failing. For example, "lun"
        // becomes "Lun".
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Código "error" del cuerpo JSON de una respuesta de error, o "" si no lo hay. */
    public static String extractErrorCode(byte[] body) {
        // Callers get "" whether there is no body, the body is not JSON, or the JSON has no
        // "error" key. For example, {"error":"ERD401"} gives ERD401.
        if (body == null) {
            return "";
        }
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("error", "");
        } catch (JSONException e) {
            return "";
        }
    }
}
