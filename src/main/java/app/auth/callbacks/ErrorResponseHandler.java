/*
 * Turns a failed API call into three effects on the AuthActivity: it re-enables the login button,
 * logs the error and shows a message. Kind 0 handles the login request. For it, the handler reads
 * an "ER"-prefixed code from the JSON error body and combines it with the HTTP status to choose
 * the message. Every other kind handles the profile download and always shows the same message.
 */
package app.auth.callbacks;

import android.util.Log;

import com.example.sisytecprototipouno.activities.AuthActivity;

import org.json.JSONObject;

import api.ApiException;
import api.ErrorListener;
import api.NetworkResponse;

/**
 * Callback de error de las peticiones del login y de la descarga del perfil: reactiva el
 * botón de login, registra el error y muestra un mensaje al usuario.
 */
public final class ErrorResponseHandler implements ErrorListener {
    /**
     * Fixed at construction: 0 selects the login branch, and any other value selects the
     * profile-download branch.
     */
    public final int kind;
    public final AuthActivity activity;

    public ErrorResponseHandler(AuthActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onError(ApiException error) {
        switch (kind) {
            case 0: {
                activity.loginButton.setEnabled(true);
                NetworkResponse networkResponse = error.networkResponse;
                // A null networkResponse means no HTTP reply arrived. The body then stays null,
                // status stays 0 and code stays empty, so the message falls through to the
                // connection-error text.
                byte[] body = networkResponse != null ? networkResponse.data : null;
                int status = 0;
                String code = "";
                // A missing or empty body skips parsing. Any decoding or JSON failure inside the
                // try is swallowed, which leaves code empty.
                if (body != null && body.length != 0) {
                    try {
                        String text = new String(body, "UTF-8");
                        JSONObject json = new JSONObject(text);
                        // Keys are tried in this order and the first value starting with "ER"
                        // wins. A code under "error" therefore beats one under "message".
                        // optString turns non-string values into text.
                        String[] keys = {"error", "code", "codigo", "message", "mensaje"};
                        for (String key : keys) {
                            String value = json.optString(key, "");
                            if (value.startsWith("ER")) {
                                code = value;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Cuerpo ilegible o no JSON: se sigue sin código.
                    }
                }
                if (networkResponse != null) {
                    status = networkResponse.statusCode;
                }
                // Either the code or the status can pick a message, and the tests run top to
                // bottom. For example, status 403 with no code passes the first test and fails the
                // second, giving the inactive-account text. Code "ERD404" with status 500 gives
                // user-not-found.
                String message = !"ERD401".equals(code) && status != 401
                        ? !"ERD402".equals(code) && status != 403
                        ? !"ERD404".equals(code) && status != 404
                        ? !"ERD001".equals(code) && !"ERCH001".equals(code)
                        ? networkResponse == null ? "Error de conexión con el servidor."
                        : "Error del servidor. Inténtalo de nuevo." : "Datos incompletos en la petición."
                        : "Usuario no encontrado. Contacta con tu administrador."
                        : "Tu cuenta no está activa. Contacta con tu administrador."
                        : "Email o contraseña incorrectos.";
                // With no HTTP reply this logs status=0 and an empty code.
                Log.e("AuthAPI", "Error login: status=" + status + " codigo=" + code);
                activity.showMessage(message);
                return;
            }
            default: {
                activity.loginButton.setEnabled(true);
                // The full exception is logged first. The status and the UTF-8 body follow only
                // when a response exists, and a body that cannot be decoded is not logged.
                Log.e("AuthAPI", "Error datos.get: " + error.toString());
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {
                    Log.e("AuthAPI", "  HTTP status: " + networkResponse.statusCode);
                    byte[] body = networkResponse.data;
                    if (body != null) {
                        try {
                            Log.e("AuthAPI", "  Cuerpo error: ".concat(new String(body, "UTF-8")));
                        } catch (Exception e) {
                            // Cuerpo no decodificable: no se registra.
                        }
                    }
                }
                activity.showMessage("Error al descargar el perfil.");
            }
        }
    }
}
