/*
 * Carries a failed request's message, the underlying cause and any HTTP response, so listeners can
 * tell a server error from a missing answer.
 */
package api;

/** Fallo de una petición: networkResponse es null cuando no hubo respuesta (sin red, timeout). */
public final class ApiException extends Exception {
    public final NetworkResponse networkResponse;

    public ApiException(String message, Throwable cause, NetworkResponse networkResponse) {
        super(message, cause);
        this.networkResponse = networkResponse;
    }
}
