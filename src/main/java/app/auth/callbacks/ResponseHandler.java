/*
 * Success callback whose role depends on kind. Kind 0 checks the login reply, works out name,
 * surname and cht, and chains a usuario.datos.get request with ProfileResponseHandler and a kind-1
 * ErrorResponseHandler. Other kinds serve HomeFragment: when an open record is reported, its id is
 * stored and checkOut runs with the coordinates captured earlier; otherwise the status UI is
 * reset. The untyped fields are cast according to kind.
 */
package app.auth.callbacks;

import android.util.Log;
import android.widget.Toast;

import com.example.sisytecprototipouno.activities.AuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import api.SuccessListener;
import app.ui.HomeFragment;

/**
 * Callback de éxito de las peticiones: respuesta del login o de la consulta del fichaje
 * abierto en {@link HomeFragment}.
 */
public final class ResponseHandler implements SuccessListener {
    /**
     * Tells onSuccess how to cast owner, primary and secondary. Kind 0 expects AuthActivity,
     * String, String; other kinds expect HomeFragment, Double, Double. A mismatch throws
     * ClassCastException in onSuccess.
     */
    public final int kind;
    /** Activity/fragment donde se registra el listener. */
    public final Object owner;
    /** Primer dato capturado al construir el listener (email o latitud). */
    public final Object primary;
    /** Segundo dato capturado (device id o longitud). */
    public final Object secondary;

    /**
     * kind comes last in the argument order, after the three captured values.
     */
    public ResponseHandler(Object owner, Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void onSuccess(JSONObject response) {
        switch (kind) {
            case 0: {
                AuthActivity activity = (AuthActivity) owner;
                String email = (String) primary;
                String deviceId = (String) secondary;
                Log.d("AuthAPI", "Login respuesta (ok=" + response.optBoolean("ok", false) + ")");
                JSONObject data = response.optJSONObject("data");
                if (data == null) {
                    // Same fallback as the profile handler: a reply without a "data" object is
                    // read at its top level.
                    data = response;
                }
                // Both checks are needed. The top-level "ok" must be true even when fields are
                // nested, and "login" must equal "ok" ignoring case, so "OK" also passes.
                if (response.optBoolean("ok", false) && "ok".equalsIgnoreCase(data.optString("login", ""))) {
                    String token = data.optString("token", "");
                    // An empty token ends the flow here, so the button has to be re-enabled by
                    // hand.
                    if (token.isEmpty()) {
                        activity.loginButton.setEnabled(true);
                        activity.showMessage("Respuesta sin token.");
                    } else {
                        String nom = data.optString("nom", "");
                        String ape = data.optString("ape", "");
                        // An Integer is used directly, and text such as "12" is parsed to 12. A
                        // missing or unparsable value gives 0, which ProfileResponseHandler later
                        // uses as its default.
                        Object chtRaw = data.opt("cht");
                        int cht;
                        if (chtRaw != null) {
                            if (chtRaw instanceof Integer) {
                                cht = (Integer) chtRaw;
                            } else {
                                try {
                                    cht = Integer.parseInt(String.valueOf(chtRaw).trim());
                                } catch (NumberFormatException e) {
                                    cht = 0;
                                }
                            }
                        } else {
                            cht = 0;
                        }
                        // Sin nombre en la respuesta: se usa la parte local del email.
                        if (nom.isEmpty()) {
                            if (email.contains("@")) {
                                // split("@")[0] keeps the text before the first "@". An email
                                // starting with "@" gives an empty name.
                                nom = email.split("@")[0];
                            } else {
                                nom = email;
                            }
                        }
                        JSONObject request = new JSONObject();
                        try {
                            request.put("accion", "usuario.datos.get");
                            JSONObject requestData = new JSONObject();
                            requestData.put("token", token);
                            requestData.put("device_id", deviceId);
                            request.put("data", requestData);
                        } catch (JSONException e) {
                            activity.loginButton.setEnabled(true);
                            activity.showMessage("Error preparando la petición de perfil.");
                            return;
                        }
                        // The token is passed both as ApiClient's token argument and in the
                        // request body. The button stays disabled until ProfileResponseHandler or
                        // the kind-1 error handler enables it.
                        ApiClient.sendRequest(activity, request, token,
                                new ProfileResponseHandler(activity, nom, ape, cht, email, token),
                                new ErrorResponseHandler(activity, 1));
                    }
                } else {
                    // Covers ok being false or login not equal to "ok". Nothing else is sent.
                    activity.loginButton.setEnabled(true);
                    activity.showMessage("El servidor rechazó el acceso.");
                }
                return;
            }
            default: {
                HomeFragment fragment = (HomeFragment) owner;
                Double latitude = (Double) primary;
                Double longitude = (Double) secondary;
                // A fragment detached before the reply arrives is skipped, since requireContext
                // would throw.
                if (fragment.isAdded()) {
                    try {
                        // getJSONObject throws when "data" is missing. The catch below only logs,
                        // and the UI stays unchanged.
                        JSONObject data = response.getJSONObject("data");
                        if (data.optBoolean("fichado", false)) {
                            // The id defaults to -1 when absent. checkOut then uses the latitude
                            // and longitude captured when this handler was built.
                            fragment.fichajeIdAbierto = data.optInt("id", -1);
                            fragment.checkOut(latitude, longitude);
                        } else {
                            Toast.makeText(fragment.requireContext(), "No hay ningún fichaje abierto.", Toast.LENGTH_SHORT).show();
                            // With no open record, the state is set to "Fuera", the status UI is
                            // refreshed and the last time is blanked.
                            fragment.estado = "Fuera";
                            fragment.updateStatusUi();
                            fragment.lastTimeText.setText("--:--");
                        }
                    } catch (JSONException e) {
                        Log.e("HomeFragment", "Respuesta ch.estado malformada (recuperar id)", e);
                    }
                }
            }
        }
    }
}
