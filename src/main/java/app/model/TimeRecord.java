/*
 * Immutable value for one time record as read from the API, plus the date format that
 * RectificationData.parseDate shares. The two predicates express the rules the screens apply: an
 * open record cannot be rectified, and a record whose rectification asks for deletion drops out of
 * the count.
 */
package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import api.RectificationData;
import model.GeoPoint;

/** Un fichaje: entrada, salida (null si sigue abierto), ubicaciones y estado de validación. */
public final class TimeRecord {
    /** Formato de fecha y hora de la API. */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Server identifier, sent back as idr when a rectification is requested.
     */
    public final long id;
    public final Date start;
    /**
     * null while the record is still open; isLocked and the adapter's labels depend on this.
     */
    public final Date end;
    public final GeoPoint entryGeo;
    public final GeoPoint exitGeo;
    /** 0 validado; cualquier otro valor, rectificación pendiente. */
    public final int state;
    public final RectificationData rectification;

    public TimeRecord(long id, Date start, Date end, GeoPoint entryGeo, GeoPoint exitGeo, int state,
                      RectificationData rectification) {
        this.id = id;
        this.start = start;
        this.end = end;
        this.entryGeo = entryGeo;
        this.exitGeo = exitGeo;
        this.state = state;
        this.rectification = rectification;
    }

    /** An open record, still without exit, can't be rectified. */
    public boolean isLocked() {
        return end == null;
    }

    /** A record whose rectification asks for its deletion is not counted. */
    public boolean isExcluded() {
        // A record without any rectification is never excluded.
        return rectification != null && rectification.delete;
    }
}
