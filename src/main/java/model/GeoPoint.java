/*
 * Immutable pair of coordinates for a record's entry or exit location, with a null-tolerant parser
 * for the API's JSON object.
 */
package model;

import org.json.JSONObject;

/** Coordenadas {lat, lon} de un fichaje. */
public final class GeoPoint {
    public final double lat;
    public final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /** null when the record has no location. */
    public static GeoPoint fromJson(JSONObject json) {
        // optDouble returns NaN for a missing or non-numeric lat or lon, so a partial object still
        // yields a point.
        return json == null ? null : new GeoPoint(json.optDouble("lat"), json.optDouble("lon"));
    }
}
