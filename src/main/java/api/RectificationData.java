/*
 * Holds the values of a requested rectification and offers the shared parser that turns the API's
 * date text into a Date. A missing, null, empty or badly formatted value always comes back as null
 * rather than throwing.
 */
package api;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import app.model.TimeRecord;

/** Rectificación solicitada de un fichaje: entrada, salida, observaciones y si pide borrarlo. */
public final class RectificationData {
    public final Date entry;
    public final Date exit;
    public final String note;
    public final boolean delete;

    public RectificationData(Date entry, Date exit, String note, boolean delete) {
        this.entry = entry;
        this.exit = exit;
        this.note = note;
        this.delete = delete;
    }

    /** The date under key, or null when it is missing or unreadable. */
    public static Date parseDate(JSONObject json, String key) {
        // isNull is checked first so a JSON null is treated the same as an absent key and both
        // fall through to the empty-text branch.
        String text = json.isNull(key) ? "" : json.optString(key, "");
        if (text.isEmpty()) {
            return null;
        }
        // The SimpleDateFormat is one shared static instance and is not thread-safe, so every
        // parse locks on that same object.
        synchronized (TimeRecord.dateFormat) {
            try {
                return TimeRecord.dateFormat.parse(text);
            } catch (ParseException e) {
                return null;
            }
        }
    }
}
