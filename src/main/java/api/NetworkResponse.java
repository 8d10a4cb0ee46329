/*
 * Immutable pair of HTTP status and raw body bytes, copied from the network library's response so
 * callers never depend on it.
 */
package api;

/** Estado HTTP y cuerpo de una respuesta de error. */
public final class NetworkResponse {
    public final int statusCode;
    public final byte[] data;

    public NetworkResponse(int statusCode, byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }
}
