/*
 * Returns an identifier for this installation from the private "dispositivo" preferences, creating
 * a random UUID the first time. Every request body sends it as device_id.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Identificador estable del dispositivo: se genera una vez y se guarda. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dispositivo", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        // apply updates the in-memory preferences at once, so a second call in the same process
        // already finds the saved id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
