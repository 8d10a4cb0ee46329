/*
 * Shows the signed-in user's header and a single clock-in/clock-out button, and talks to the
 * server through ApiClient with JSON bodies shaped as {accion, data{token, device_id, ...}}. Each
 * time the fragment resumes, it rebuilds the header from SessionStore and checks for a validated
 * internet connection. If there is one, it asks for the current state with ch.estado while the
 * button stays disabled. Replies arrive through ClockResponseCallback, ResponseHandler and
 * LocationResultCallback objects, each built with this fragment, and they reach the public fields
 * estado and fichajeIdAbierto. A clock-out needs the open record id, and checkOut re-queries
 * ch.estado when it is not known. Session-expiry codes end in handleSessionExpired, which wipes
 * the store and returns to AuthActivity.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.auth.callbacks.MultiClickListener;
import app.auth.callbacks.ResponseHandler;
import app.api.ApiClient;
import app.storage.SessionStore;
import app.util.DeviceInfo;

import com.example.sisytecprototipouno.R;
import com.example.sisytecprototipouno.activities.AuthActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Created in onCreateView, so it exists before onResume, which reads the user's name from it;
     * every token read in this class also goes through it.
     */
    public SessionStore prefs;

    public String token = null;

    public TextView   initialsText, greetingText, fullNameText, dateText;
    public TextView   statusText, actionLabel, lastTimeText, lastStatusText, detailsButton;
    public ImageView  actionIcon;
    public LinearLayout statusBar, actionButton;
    public View       statusBackground, insideIndicator, actionBackground;

    /**
     * Current presence state. updateStatusUi treats only the exact value "Dentro" as inside, so
     * this default and any other value give the outside look and the check-in action.
     */
    public String estado = "Fuera";
    /**
     * Id of the open clock record, sent as "idr" in ch.salida. Any value up to 0, including this
     * -1 default, counts as unknown and makes checkOut look the id up through ch.estado first.
     */
    public int fichajeIdAbierto = -1;
    /** Tipo de fichaje pendiente del permiso de ubicación. */
    public String lastEventType;

    // Ubicación
    public FusedLocationProviderClient locationClient;
    /**
     * Permission request launcher registered in onCreateView, whose result goes to a
     * ClockResponseCallback.
     */
    public ActivityResultLauncher<String> activityLauncher;

    /**
     * Spanish locale used for the date line in onResume, so weekday and month names are produced
     * in Spanish.
     */
    public final Locale locale = new Locale("es","ES");

    /** Extrae la hora "HH:mm" de una fecha con formato "yyyy-MM-dd HH:mm...". */
    public static String formatTime(String s) {
        // Accepts only strings of at least 16 characters with a space at index 10, then returns
        // characters 11 to 15. For a "yyyy-MM-dd HH:mm:ss" value that is the HH:mm part. Null,
        // shorter input or another separator gives the placeholder "--:--".
        if (s != null && !s.isEmpty() && s.length() >= 16 && s.charAt(10) == ' ') {
            return s.substring(11, 16);
        }
        return "--:--";
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every widget is looked up before any listener is attached, because the listeners and
        // onResume work on these fields.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        initialsText      = view.findViewById(R.id.initials_text);
        greetingText      = view.findViewById(R.id.greeting_text);
        fullNameText      = view.findViewById(R.id.full_name_text);
        insideIndicator   = view.findViewById(R.id.inside_indicator);
        statusBar         = view.findViewById(R.id.status_bar);
        statusBackground  = view.findViewById(R.id.status_background);
        statusText        = view.findViewById(R.id.status_text);
        dateText          = view.findViewById(R.id.date_text);
        actionLabel       = view.findViewById(R.id.action_label);
        actionIcon        = view.findViewById(R.id.action_icon);
        actionButton      = view.findViewById(R.id.action_button);
        actionBackground  = view.findViewById(R.id.action_background);
        lastTimeText      = view.findViewById(R.id.last_time_text);
        lastStatusText    = view.findViewById(R.id.last_status_text);
        detailsButton     = view.findViewById(R.id.details_button);

        // Inicializar SessionStore
        prefs = new SessionStore(requireContext(), 3);

        // Cliente de ubicación
        locationClient = LocationServices.getFusedLocationProviderClient(requireActivity());

        // Botón fichaje
        actionButton.setOnClickListener(new ClockButtonListener(this, 0));

        // Botón de detalle
        detailsButton.setOnClickListener(new ClockButtonListener(this, 1));

        // Registro del lanzador de resultados: solo es válido antes de que el fragment esté creado.
        ClockResponseCallback resultCallback = new ClockResponseCallback(this, 2);
        activityLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), resultCallback);

        return view;
    }

    @Override
    public final void onResume() {
        // Runs on every return to the screen, so the header, greeting and date are recomputed each
        // time and the state is queried again.
        super.onResume();

        // Iniciales y nombre completo del usuario
        String nombre   = prefs.preferences.getString("userName", "Usuario");
         String apellido = prefs.preferences.getString("userApellido", "");

        // Initials are the upper-cased first letters of the trimmed first name and trimmed
        // surname. For example, " ana" and "pérez" give "AP", and two blank values show "?".
        StringBuilder initialsBuilder = new StringBuilder();
        if (nombre != null && !nombre.trim().isEmpty())
            initialsBuilder.append(Character.toUpperCase(nombre.trim().charAt(0)));
        if (apellido != null && !apellido.trim().isEmpty())
            initialsBuilder.append(Character.toUpperCase(apellido.trim().charAt(0)));
        if (initialsBuilder.length() == 0)
            initialsBuilder.append("?");
        initialsText.setText(initialsBuilder.toString());

        // Both parts are joined with one space and trimmed, so a missing surname leaves just the
        // name. An empty result falls back to "Usuario".
        String fullName = ((nombre != null ? nombre : "") + " " + (apellido != null ? apellido : "")).trim();
        fullNameText.setText(fullName.isEmpty() ? "Usuario" : fullName);

        // Saludo según hora
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting;
        // Hours 6 to 12 give the morning greeting, 13 to 20 the afternoon one, and 21 to 23 plus 0
        // to 5 the night one. For example, hour 5 reaches the last branch.
        if      (hour >= 6  && hour < 13) greeting = "Buenos días,";
        else if (hour >= 13 && hour < 21) greeting = "Buenas tardes,";
        else                              greeting = "Buenas noches,";
        greetingText.setText(greeting);

        // Fecha
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d 'De' MMMM", locale);
        String dateStr = sdf.format(new Date());
        // Only the first character is upper-cased, so a lowercase weekday name starts with a
        // capital. The empty check guards charAt(0).
        dateStr = dateStr.isEmpty() ? dateStr : Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
        dateText.setText(dateStr);

        // Validar conexión ANTES de llamar al servidor
        // Si no hay internet, bloqueamos el botón y NO iniciamos el refresh.
        if (!isNetworkAvailable()) {
            setActionButton(getString(R.string.offline_warning), false);
            return; // <-- clave: evita queries a ch.estado sin conexión
        }

        // Even online, the button is disabled with the loading text before the request goes out,
        // so it cannot be tapped while the state is still unknown.
        setActionButton(getString(R.string.loading), false);
        refreshEstado();
    }

    /**
     * Verifica conectividad real (validada por el SO).
     * No basta con tener WiFi conectado: puede no tener salida a internet.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                requireContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any missing piece counts as offline: no system service, no active network, or no
        // capabilities.
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) return false;
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /** Activa o desactiva el botón de acción y mantiene el texto como hint. */
    public final void setActionButton(String hint, boolean enabled) {
        // Enabling changes only clickability and opacity (full versus half). The label and icon
        // are left untouched, so updateStatusUi has to set them for the current state.
        actionButton.setEnabled(enabled);
        actionButton.setAlpha(enabled ? 1.0f : 0.5f);
        // Con el botón desactivado, el texto sirve de aviso.
        if (!enabled && hint != null) {
            actionLabel.setText(hint);
            actionIcon.setImageResource(R.drawable.ic_log_in);
        }
    }

    // ----------------------------------------------------------------
    // REFRESH ESTADO — consulta ch.estado
    // ----------------------------------------------------------------
    public final void refreshEstado() {
        // The token is checked before anything is built. A null or empty token ends the session
        // instead of calling the server.
        String tok = prefs.getToken();
        String devId = DeviceInfo.getDeviceId(requireContext());
        if (tok == null || tok.isEmpty()) { handleSessionExpired(); return; }

        JSONObject body = new JSONObject();
        try {
            body.put("accion", "ch.estado");
            JSONObject data = new JSONObject();
            data.put("token",     tok);
            data.put("device_id", devId);
            body.put("data", data);
        } catch (JSONException e) {
            Log.e("HomeFragment", "Error construyendo body ch.estado", e);
            return;
        }

        // The first callback takes the successful reply and the second the failure, the same order
        // used with ProfileSaveCallback in ProfileClickListener.
        ApiClient.sendRequest(requireContext(), body, tok,
                new ClockResponseCallback(this, 3),
                new ClockResponseCallback(this, 4));
    }

    /**
     * Nothing happens while isAdded() is false. The editor clear removes every key in this store,
     * including the name fields, not just the token.
     */
    public final void handleSessionExpired() {
        // Guards the requireContext and requireActivity calls below, which throw when the fragment
        // is not attached.
        if (!isAdded()) return;
        Toast.makeText(requireContext(), "Tu sesión ha caducado. Vuelve a iniciar sesión.", Toast.LENGTH_LONG).show();
        SharedPreferences.Editor editor = prefs.editor;
        editor.clear();
        editor.apply();
        // NEW_TASK together with CLEAR_TASK starts AuthActivity in a fresh task and removes the
        // current activities, so back does not return here. finish() also closes the host
        // activity.
        Intent intent = new Intent(requireActivity(), AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }

    public final void handleEstadoError(api.ApiException error) {
        if (!isAdded()) return;
        String body = null, code = null;
        // http is -1 when the failure carries no network response. It is used only in the log.
        int http = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        // The error code is the "error" field of a JSON reply. Any decoding or parsing failure is
        // swallowed and leaves code null, which falls to the generic message below.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                body = new String(error.networkResponse.data, "utf-8");
                code = new JSONObject(body).optString("error", null);
                Log.e("HomeFragment", "ch.estado http=" + http + " body=" + body);
            }
            catch (Exception ignored) {}
        }
        // ERT540 and ERT541 are the only codes handled as an expired session. Every other code, or
        // none, keeps the user here with the button blocked.
        if ("ERT540".equals(code) || "ERT541".equals(code)) {
            handleSessionExpired();
        } else {
            if ("ERCH001".equals(code)) {
                Log.e("HomeFragment", "BUG: device_id no enviado en ch.estado");
                Toast.makeText(requireContext(), "Error técnico al sincronizar (ERCH001).", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(), "No se pudo sincronizar el estado.", Toast.LENGTH_SHORT).show();
            }
            // Sin estado sincronizado el botón queda bloqueado.
            setActionButton(getString(R.string.offline_warning), false);
            // The last-clock fields fall back to the same kind of placeholders formatTime returns
            // for unknown input.
            lastTimeText.setText("--:--");
            lastStatusText.setText("--");
        }
    }

    // ----------------------------------------------------------------
    // UBICACIÓN
    // ----------------------------------------------------------------
    public final void requestLocation(String eventType) {
        try {
            // getLastLocation can throw SecurityException when location permission is missing. In
            // that case no listener is attached and only the location-required toast is shown.
            Task<android.location.Location> locationTask = locationClient.getLastLocation();
            // The requested event type is stored in the success listener together with this
            // fragment.
            LocationResultCallback successListener = new LocationResultCallback(this, eventType, 2);
            // Listener de éxito ligado al ciclo de vida de la activity
            locationTask.addOnSuccessListener(requireActivity(), successListener);
            // Listener de fallo ligado al ciclo de vida de la activity
            ClockResponseCallback failureListener = new ClockResponseCallback(this, 7);
            locationTask.addOnFailureListener(requireActivity(), failureListener);
        } catch (SecurityException e) {
            Log.e("Geo", "Error de seguridad (cht=2)", e);
            showLocationRequired();
        }
    }

    public final void showLocationRequired() {
        if (!isAdded()) return;
        Toast.makeText(requireContext(),
                "No se puede fichar sin ubicación. Actívala en Ajustes.",
                Toast.LENGTH_LONG).show();
    }

    // ----------------------------------------------------------------
    // UI DE ESTADO
    // ----------------------------------------------------------------
    public final void updateStatusUi() {
        // One flag drives both the status area and the action button. Inside shows the inside
        // badge and offers check-out; otherwise the outside badge and check-in are shown.
        boolean dentro = "Dentro".equals(estado);

        // Indicador de estado
        if (dentro) {
            statusBar.setBackgroundResource(R.drawable.status_bar_in);
            statusBackground.setBackgroundResource(R.drawable.status_shape_in);
            statusText.setText(R.string.status_badge_in);
            statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.metis_status_in));
           insideIndicator.setVisibility(View.VISIBLE);
        } else {
            statusBar.setBackgroundResource(R.drawable.status_bar_out);
            statusBackground.setBackgroundResource(R.drawable.status_shape_out);
            statusText.setText(R.string.status_badge_out);
            statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.metis_status_out));
            insideIndicator.setVisibility(View.GONE);
        }

        // Botón fichaje
        if (dentro) {
            actionButton.setBackgroundResource(R.drawable.button_shape_primary);
            actionBackground.setBackgroundResource(R.drawable.icon_background_primary);
            actionIcon.setImageResource(R.drawable.ic_log_out);
            actionLabel.setText(R.string.clock_action_check_out);
        } else {
            actionButton.setBackgroundResource(R.drawable.button_shape_secondary);
            actionBackground.setBackgroundResource(R.drawable.icon_background_secondary);
            actionIcon.setImageResource(R.drawable.ic_log_in);
            actionLabel.setText(R.string.clock_action_check_in);
        }
    }

    public final void showSnackbar(String message) {
        if (!isAdded()) return;
        // Nothing is shown while isAdded() is false or the view is null.
        View view = getView();
        if (view == null) return;

        // Busca el contenedor: un CoordinatorLayout o, si no hay, el content de la activity
        ViewGroup parentGroup = null;
        // Walks up from the fragment's root view. A CoordinatorLayout is taken at once and the
        // activity's content FrameLayout stops the walk. Any other FrameLayout overwrites
        // parentGroup, so if the walk ends without either, the highest such frame reached is used.
        do {
            if (view instanceof CoordinatorLayout) {
                parentGroup = (ViewGroup) view;
                break;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    parentGroup = (ViewGroup) view;
                    break;
                }
                parentGroup = (ViewGroup) view;
            }
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                view = (View) parent;
            } else {
                view = null;
            }
        } while (view != null);
        // Reached only when the path to the root has no CoordinatorLayout or FrameLayout at all.
        // The exception propagates to the caller.
        if (parentGroup == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }

        // Duración indefinida
        Snackbar snackbar = Snackbar.make(parentGroup, message, Snackbar.LENGTH_INDEFINITE);
        // The message may wrap to four lines before being cut off.
        TextView messageView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (messageView != null) {
            messageView.setMaxLines(4);
        }
        ColorStateList background = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.snackbar_background));
        snackbar.getView().setBackgroundTintList(background);
        int white = ContextCompat.getColor(requireContext(), android.R.color.white);
        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(white);

        // The action is always shown with the fixed label "Entendido", and its click goes through
        // MultiClickListener built with the snackbar and this dismiss listener.
        FieldActionListener dismissListener = new FieldActionListener(0, snackbar);
        Button actionView = ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView();
        actionView.setVisibility(View.VISIBLE);
        actionView.setText("Entendido");
        actionView.setOnClickListener(new MultiClickListener(2, snackbar, dismissListener));

        // Mostrar: calcula el tiempo de espera según accesibilidad y lo encola en el gestor
        snackbar.show();
    }

    public final void performFichaje(String tipo, Double latitude, Double longitude) {
        // Only the exact value "Entrada" clocks in. Any other tipo, including null, goes to
        // checkOut.
        if ("Entrada".equals(tipo)) {
            final String tok = prefs.getToken();
            final String devId = DeviceInfo.getDeviceId(requireContext());
            if (tok == null || tok.isEmpty()) { handleSessionExpired(); return; }

            JSONObject body = new JSONObject();
            try {
                body.put("accion", "ch.entrada");
                JSONObject data = new JSONObject();
                data.put("token",     tok);
                data.put("device_id", devId);
                // Coordinates are sent only as a pair. If either is null, both are left out; for
                // example, a latitude with no longitude sends neither.
                if (latitude != null && longitude != null) {
                    data.put("lat", latitude);
                    data.put("lon", longitude);
                }
                body.put("data", data);
            } catch (JSONException e) {
                Log.e("HomeFragment", "Error construyendo body ch.entrada", e);
                return;
            }

            ApiClient.sendRequest(requireContext(), body, tok,
                    new ClockResponseCallback(this, 5),
                    new ClockResponseCallback(this, 6));
            // This return keeps a clock-in from also falling through to checkOut.
            return;
        }
        checkOut(latitude, longitude);
    }

    public final void checkOut(Double latitude, Double longitude) {
        // Si fichajeIdAbierto no está fijado, primero se recupera con una query ch.estado
        // antes de fichar la salida.
        if (fichajeIdAbierto <= 0) {
            Log.w("HomeFragment", "ch.salida llamado sin fichajeIdAbierto; recuperando con ch.estado");
            String tok = prefs.getToken();
            String devId = DeviceInfo.getDeviceId(requireContext());
            if (tok == null || tok.isEmpty()) { handleSessionExpired(); return; }

            JSONObject estadoBody = new JSONObject();
            try {
                estadoBody.put("accion", "ch.estado");
                JSONObject estadoData = new JSONObject();
                estadoData.put("token",     tok);
                estadoData.put("device_id", devId);
                estadoBody.put("data", estadoData);
            } catch (JSONException e) {
                Log.e("HomeFragment", "Error construyendo body ch.estado (recuperar id)", e);
                return;
            }

            // The coordinates travel with the ResponseHandler on this ch.estado request, and no
            // ch.salida is sent in this branch. Any check-out after this depends on that handler.
            ApiClient.sendRequest(requireContext(), estadoBody, tok,
                    new ResponseHandler(this, latitude, longitude, 1),
                    new ClockResponseCallback(this, 1));
            return;
        }

        final String tok = prefs.getToken();
        final String devId = DeviceInfo.getDeviceId(requireContext());
        if (tok == null || tok.isEmpty()) { handleSessionExpired(); return; }

        // The id is copied before the body is built and sent as "idr". For example,
        // fichajeIdAbierto 57 sends idr 57.
        final int fichajeIdFinal = fichajeIdAbierto;
        JSONObject body = new JSONObject();
        try {
            body.put("accion", "ch.salida");
            JSONObject data = new JSONObject();
            data.put("token",     tok);
            data.put("device_id", devId);
            data.put("idr",       fichajeIdFinal);

            if (latitude != null && longitude != null) {
                data.put("lat", latitude);
                data.put("lon", longitude);
            }
            body.put("data", data);
        } catch (JSONException e) {
            Log.e("HomeFragment", "Error construyendo body ch.salida", e);
            return;
        }

        ApiClient.sendRequest(requireContext(), body, tok,
                new ClockResponseCallback(this, 8),
                new ClockResponseCallback(this, 0));
    }

    public final void handleFichajeError(String tipo, api.ApiException error) {
        if (!isAdded()) return;
        String body = null, code = null;
        int http = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                body = new String(error.networkResponse.data, "utf-8");
                code = new JSONObject(body).optString("error", null);
                Log.e("HomeFragment", "Fichaje " + tipo + " http=" + http + " body=" + body);
            }
            catch (Exception ignored) {}
        }
        // Unlike handleEstadoError, a reply without a readable code never reaches the
        // session-expiry check. It only shows a connection toast.
        if (code == null) {
            // Sin código de error legible en la respuesta
            Toast.makeText(requireContext(), "Error de conexión al fichar.", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (code) {
            // Each known code gets its own message, and ERCH002 uses the long toast about required
            // location. Unknown codes are echoed in the text, so code X shows "Error al fichar
            // (X).".
            case "ERT540": case "ERT541": handleSessionExpired(); break;
            case "ERCH002": Toast.makeText(requireContext(), "Tu cuenta exige ubicación para fichar. Actívala e inténtalo de nuevo.", Toast.LENGTH_LONG).show(); break;
            case "ERCH001": Log.e("HomeFragment", "BUG: device_id no enviado en " + tipo); Toast.makeText(requireContext(), "Error técnico al fichar (" + code + ").", Toast.LENGTH_SHORT).show(); break;
            default: Toast.makeText(requireContext(), "Error al fichar (" + code + ").", Toast.LENGTH_SHORT).show(); break;
        }
    }

}
