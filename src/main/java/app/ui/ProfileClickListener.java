/*
 * Handles three kinds of taps from the profile screen, chosen by the action number given at
 * construction. Action 0 sends a usuario.logout.log request, or signs out locally when it cannot
 * be sent; 1 opens the privacy policy link; any other value validates and saves the edited name,
 * surname and phone. Inputs and the session token come from ProfileFragment fields, requests go
 * through ApiClient, and replies go to ProfileCallback or ProfileSaveCallback.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.sisytecprototipouno.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.util.DeviceInfo;

public final class ProfileClickListener implements View.OnClickListener {
    public final int action;
    public final ProfileFragment fragment;

    public ProfileClickListener(ProfileFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Cerrar sesión: registra el logout en el servidor (usuario.logout.log).
                String tok = fragment.prefs.getToken();
                String devId = DeviceInfo.getDeviceId(fragment.requireContext());
                // Only a null token skips the server call, and the fragment then signs out
                // locally. An empty token is still sent.
                if (tok == null) {
                    fragment.logout();
                    return;
                }

                JSONObject body = new JSONObject();
                try {
                    body.put("accion", "usuario.logout.log");
                    JSONObject data = new JSONObject();
                    data.put("token",     tok);
                    data.put("device_id", devId);
                    body.put("data", data);
                } catch (JSONException e) {
                    Log.e("Profile", "Error construyendo body logout", e);
                    fragment.logout();
                    return;
                }

                // Reply handling is left to two ProfileCallback instances built with 1 and 2; no
                // logout happens directly here.
                ApiClient.sendRequest(fragment.requireContext(), body, tok,
                        new ProfileCallback(fragment, 1),
                        new ProfileCallback(fragment, 2));
                return;
            case 1:
                // Abre la política de privacidad con un Intent ACTION_VIEW.
                final String URL_POLITICA = fragment.getString(R.string.privacy_policy_url);
                try {
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_POLITICA)));
                } catch (ActivityNotFoundException e) {
                    Log.e("Profile", "No hay navegador disponible para abrir " + URL_POLITICA, e);
                    Toast.makeText(fragment.requireContext(), "No se pudo abrir el navegador.", Toast.LENGTH_LONG).show();
                }
                return;
            default:
                // Values are trimmed first, so surrounding spaces neither count toward the length
                // limits nor let a blank field pass.
                final String name     = fragment.nameInput.getText().toString().trim();
                final String surname  = fragment.surnameInput.getText().toString().trim();
                final String phone    = fragment.phoneInput.getText().toString().trim();

                boolean isValid = true;

                // Each field is checked on its own, so all errors appear together, while a valid
                // field clears an earlier error. Limits are 20 characters for name and phone and
                // 30 for surnames. For example, an empty name plus a 25-character phone give two
                // field errors, one toast and no request.
                if (name.isEmpty()) {
                    fragment.nameInput.setError("El nombre no puede estar vacío");
                    isValid = false;
                } else if (name.length() > 20) {
                    fragment.nameInput.setError("Máximo 20 caracteres");
                    isValid = false;
                } else {
                    fragment.nameInput.setError(null);
                }

                if (surname.isEmpty()) {
                    fragment.surnameInput.setError("Los apellidos no pueden estar vacíos");
                    isValid = false;
                } else if (surname.length() > 30) {
                    fragment.surnameInput.setError("Máximo 30 caracteres");
                    isValid = false;
                } else {
                    fragment.surnameInput.setError(null);
                }

                if (phone.isEmpty()) {
                    fragment.phoneInput.setError("El teléfono no puede estar vacío");
                    isValid = false;
                } else if (phone.length() > 20) {
                    fragment.phoneInput.setError("Máximo 20 caracteres");
                    isValid = false;
                } else if (!ProfileFragment.phonePattern.matcher(phone).matches()) {
                    fragment.phoneInput.setError("Solo se permiten números y símbolos (+, -, .)");
                    isValid = false;
                } else {
                    fragment.phoneInput.setError(null);
                }

                if (!isValid) {
                    Toast.makeText(fragment.requireContext(), "Por favor, revisa los errores en el formulario.", Toast.LENGTH_SHORT).show();
                }

                if (isValid) {
                    Toast.makeText(fragment.requireContext(), "Guardando datos...", Toast.LENGTH_SHORT).show();
                    // The inputs are read and trimmed again; these are the values sent and later
                    // stored.
                    final String userName    = fragment.nameInput.getText().toString().trim();
                    final String userApellido = fragment.surnameInput.getText().toString().trim();
                    final String userPhone   = fragment.phoneInput.getText().toString().trim();

                    String tok2 = fragment.prefs.getToken();
                    String devId2 = DeviceInfo.getDeviceId(fragment.requireContext());
                    // Only null is checked here. Without a token a toast is shown and nothing is
                    // sent.
                    if (tok2 != null) {

                        JSONObject body2 = new JSONObject();
                        try {
                            body2.put("accion", "usuario.datos.set");
                            JSONObject data2 = new JSONObject();
                            data2.put("token",     tok2);
                            data2.put("device_id", devId2);
                            data2.put("nom",       userName);
                            data2.put("ape",       userApellido);
                            data2.put("mov",       userPhone);
                            body2.put("data", data2);
                        } catch (JSONException e) {
                            Log.e("Profile", "Error construyendo body datos.set", e);
                            Toast.makeText(fragment.requireContext(),
                                    "Error preparando la petición.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The saved values go with ProfileSaveCallback so it can store them when
                        // the server confirms. Failures go to a ProfileCallback built with 0.
                        ApiClient.sendRequest(fragment.requireContext(), body2, tok2,
                                new ProfileSaveCallback(fragment, userName, userApellido, userPhone),
                                new ProfileCallback(fragment, 0));

                    } else {
                        Toast.makeText(fragment.requireContext(), "Error: No hay token de sesión.", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
        }
    }
}
