/*
 * Handles the server reply to a profile save, keeping the name, surname and phone that were sent.
 * When the reply carries "ok" true, it writes them to the session store under userName,
 * userApellido and userTelefono and redraws the fragment header. Any other reply only shows a
 * rejection toast and stores nothing.
 */
package app.ui;

import android.widget.Toast;

import org.json.JSONObject;

import api.SuccessListener;

/** Éxito al guardar → actualiza prefs y el nombre en el header. */

public final class ProfileSaveCallback implements SuccessListener {
    public final ProfileFragment fragment;
    public final String userName;
    public final String userApellido;
    public final String userPhone;

    public ProfileSaveCallback(ProfileFragment fragment, String userName, String userApellido, String userPhone) {
        this.fragment     = fragment;
        this.userName     = userName;
        this.userApellido = userApellido;
        this.userPhone    = userPhone;
    }

    /**
     * Does nothing while the fragment is not added. A missing "ok" counts as false.
     */
    @Override
    public final void onSuccess(JSONObject jsonObject) {
        if (!fragment.isAdded()) return;

        boolean isOk;
        // Only "ok" true counts as success. For example, {"ok": false} and a reply with no "ok"
        // both show the rejection toast.
        if (jsonObject.optBoolean("ok", false)) {
            isOk = true;
        } else {
            isOk = false;
            Toast.makeText(fragment.requireContext(), "La API rechazó el guardado.", Toast.LENGTH_LONG).show();
        }

        if (isOk) {
            Toast.makeText(fragment.requireContext(), "¡Datos guardados correctamente!", Toast.LENGTH_LONG).show();
            // Guardar los datos en las preferencias de sesión
            fragment.prefs.editor.putString("userName", this.userName);
            fragment.prefs.editor.apply();

            fragment.prefs.editor.putString("userApellido", this.userApellido);
            fragment.prefs.editor.apply();

            fragment.prefs.editor.putString("userTelefono", this.userPhone);
            fragment.prefs.editor.apply();

            // The email is not edited on this screen, so the header takes the stored "userEmail",
            // or an empty string when it is absent.
            fragment.bindHeader(
                    this.userName,
                    this.userApellido,
                    fragment.prefs.preferences.getString("userEmail", ""),
                    this.userPhone);
        }
    }
}
