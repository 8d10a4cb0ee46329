package app.ui;

import android.widget.Toast;

import java.util.regex.Pattern;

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
     * Does nothing while s() is false. A missing "ok" counts as false.
     */
    @Override
    public final void onSuccess(JSONObject jsonObject) {
        Pattern pattern = ProfileFragment.phonePattern;
        ProfileFragment profile = this.fragment;
        if (!profile.isAdded()) return;

        boolean isOk;
        if (jsonObject.optBoolean("ok", false)) {
            isOk = true;
        } else {
            isOk = false;
            Toast.makeText(profile.requireContext(), "La API rechazó el guardado.", Toast.LENGTH_LONG).show();
        }

        if (isOk) {
            Toast.makeText(profile.requireContext(), "¡Datos guardados correctamente!", Toast.LENGTH_LONG).show();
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
                    this.userPhone);
        }
    }
}
