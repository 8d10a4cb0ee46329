package app.ui;

import android.widget.Toast;

import java.util.regex.Pattern;

import org.json.JSONObject;

/** Éxito al guardar → actualiza prefs y el nombre en el header. */

public final class ProfileSaveCallback implements q0.m_2 {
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
     * Does nothing while s() is false. A missing "ok" counts as false.
     */
    @Override
    public final void b(JSONObject jsonObject) {
        Pattern pattern = ProfileFragment.phonePattern;
        ProfileFragment profile = this.fragment;
        if (!profile.s()) return;

        boolean isOk;
        if (jsonObject.optBoolean("ok", false)) {
            isOk = true;
        } else {
            isOk = false;
            Toast.makeText(profile.O(), "La API rechazó el guardado.", Toast.LENGTH_LONG).show();
        }

        if (isOk) {
            Toast.makeText(profile.O(), "¡Datos guardados correctamente!", Toast.LENGTH_LONG).show();
            // Guardar los datos en las preferencias de sesión
            profile.prefs.editor.putString("userName", this.userName);
            profile.prefs.editor.apply();

            profile.prefs.editor.putString("userApellido", this.userApellido);
            profile.prefs.editor.apply();

            profile.prefs.editor.putString("userTelefono", this.userPhone);
            profile.prefs.editor.apply();

            profile.bindHeader(
                    this.userName,
                    this.userApellido,
                    profile.prefs.preferences.getString("userEmail", ""),
                    profile.prefs.preferences.getString("userEntidad", ""));
        }
    }
}
