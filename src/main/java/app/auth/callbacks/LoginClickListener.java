/*
 * Handles a tap on the login button. It checks the email and password, saves the remember-email
 * preference and disables the button. It then sends a usuario.login.sisytec JSON request through
 * ApiClient, with a kind-0 ResponseHandler and a kind-0 ErrorResponseHandler. The button stays
 * disabled until one of those callbacks enables it again.
 */
package app.auth.callbacks;

import android.content.SharedPreferences;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.sisytecprototipouno.activities.AuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.storage.SessionStore;
import app.util.DeviceInfo;

/**
 * Listener del botón de login. Valida los campos, guarda la preferencia de "recordar email",
 * prepara la petición JSON y la envía; los handlers de éxito/error se registran aquí mismo.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final AuthActivity activity;
    public final EditText emailField;
    public final EditText passwordField;
    public final CheckBox rememberCheckBox;

    public LoginClickListener(AuthActivity activity, EditText emailField,
                              EditText passwordField, CheckBox rememberCheckBox) {
        this.activity = activity;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.rememberCheckBox = rememberCheckBox;
    }

    @Override
    public void onClick(View v) {
        // The email is trimmed but the password is not, so spaces inside or around the password
        // are sent as typed.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // This runs before the pattern check. An email of only spaces is empty after trimming and
        // gets the missing-fields message.
        if (email.isEmpty() || password.isEmpty()) {
            activity.showMessage("Por favor, introduce email y contraseña.");
            return;
        }

        // The whole trimmed string must match Android's email pattern, not just a part of it.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            activity.showMessage("Email no válido.");
            return;
        }

        // Guardamos o borramos el email recordado según el estado del checkbox.
        SessionStore sessionStore = activity.sessionStore;
        boolean remember = rememberCheckBox.isChecked();
        SharedPreferences.Editor editor = sessionStore.editor;
        // Written before any network call, so the preference is kept even if the login later
        // fails. apply() saves asynchronously.
        editor.putBoolean("rememberMe", remember);
        if (remember) {
            editor.putString("rememberedEmail", email);
        } else {
            editor.remove("rememberedEmail");
        }
        editor.apply();

        // Blocks repeated submissions. From here on, each failure path must re-enable the button:
        // the JSON catch below does it, and so do the callbacks.
        activity.loginButton.setEnabled(false);

        // The same device id goes into the login body and is handed to ResponseHandler, which
        // reuses it for the profile request.
        String deviceId = DeviceInfo.getDeviceId(activity);
        JSONObject datos = new JSONObject();
        try {
            datos.put("accion", "usuario.login.sisytec");

            JSONObject data = new JSONObject();
            data.put("ema", email);
            data.put("password", password);
            data.put("device_id", deviceId);

            datos.put("data", data);
        } catch (JSONException e) {
            activity.loginButton.setEnabled(true);
            activity.showMessage("Error preparando la petición.");
            return;
        }

        // No token exists yet, hence null. The email and device id are captured for the follow-up
        // request.
        ApiClient.sendRequest(activity, datos, null,
                new ResponseHandler(activity, email, deviceId, 0),
                new ErrorResponseHandler(activity, 0));
    }
}
