/*
 * Final step of the login: handles the usuario.datos.get reply. Missing profile fields are filled
 * from the login response, and the result is stored with the token in SessionStore. It then starts
 * HomeActivity in a cleared task. If anything throws, the user sees an error and stays on the
 * login screen.
 */
package app.auth.callbacks;

import android.content.Intent;
import android.util.Log;

import com.example.sisytecprototipouno.activities.AuthActivity;
import com.example.sisytecprototipouno.activities.HomeActivity;

import org.json.JSONObject;

import api.SuccessListener;

/**
 * Procesa la respuesta de {@code usuario.datos.get}, guarda el perfil en la sesión
 * y abre {@link HomeActivity}. El constructor recibe los datos obtenidos en el login.
 */
public final class ProfileResponseHandler implements SuccessListener {
    public final AuthActivity activity;
    public final String defaultName;
    public final String defaultSurname;
    public final int defaultCht;
    public final String email;
    public final String token;

    public ProfileResponseHandler(AuthActivity activity, String defaultName, String defaultSurname,
                                  int defaultCht, String email, String token) {
        this.activity = activity;
        this.defaultName = defaultName;
        this.defaultSurname = defaultSurname;
        this.defaultCht = defaultCht;
        this.email = email;
        this.token = token;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // Re-enabled first, so the button is usable again even if processing fails below.
        activity.loginButton.setEnabled(true);
        try {
            JSONObject data = response.optJSONObject("data");
            // Fields are read from "data" when it is a JSON object, otherwise from the top level
            // of the response.
            JSONObject perfil = data != null ? data : response;
            String mov = perfil.optString("mov", "");
            String ent = perfil.optString("ent", "");
            // The constructor defaults apply when the key is absent.
            String nom = perfil.optString("nom", defaultName);
            String ape = perfil.optString("ape", defaultSurname);
            // An Integer is used as is. Text is trimmed and parsed, so " 7 " gives 7. Anything
            // unparsable, such as "abc", or a double like 3.0 (seen as "3.0"), keeps defaultCht.
            int cht = defaultCht;
            if (perfil.has("cht")) {
                Object chtRaw = perfil.opt("cht");
                if (chtRaw != null) {
                    if (chtRaw instanceof Integer) cht = (Integer) chtRaw;
                    else {
                        try { cht = Integer.parseInt(String.valueOf(chtRaw).trim()); }
                        catch (NumberFormatException e) { /* se mantiene el valor por defecto */ }
                    }
                }
            }
            activity.sessionStore.saveProfile(nom, ape, email, mov, ent, token, cht);
            Intent homeIntent = new Intent(activity, HomeActivity.class);
            // Clearing the task removes the login screen from the back stack, and finish() ends
            // this activity.
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(homeIntent);
            activity.finish();
        } catch (Exception e) {
            Log.e("AuthAPI", "Error procesando perfil", e);
            activity.showMessage("Error procesando datos del perfil.");
        }

    }
}
