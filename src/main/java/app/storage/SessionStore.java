/*
 * Wraps the private "sesion" preferences file holding the token and profile. Every instance opens
 * the same file, so a value written through one store is seen by another created later, as the
 * screens and tests do.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

/** Sesión del usuario en SharedPreferences: token y datos del perfil. */
public final class SessionStore {
    /**
     * Public so callers can read extra keys directly, such as the remember-email flag.
     */
    public final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    /** kind is the tag the screens pass (3); there is one store whatever its value. */
    public SessionStore(Context context, int kind) {
        preferences = context.getSharedPreferences("sesion", Context.MODE_PRIVATE);
        // One editor per store. Anything put on it is written only when apply is called.
        editor = preferences.edit();
    }

    public String getToken() {
        return preferences.getString("token", null);
    }

    /**
     * All profile fields and the token go out in a single apply, so they are written together.
     */
    public void saveProfile(String nom, String ape, String email, String mov, String ent, String token, int cht) {
        editor.putString("userName", nom)
                .putString("userApellido", ape)
                .putString("userEmail", email)
                .putString("userTelefono", mov)
                .putString("userEntidad", ent)
                .putString("token", token)
                .putInt("userCht", cht)
                .apply();
    }
}
