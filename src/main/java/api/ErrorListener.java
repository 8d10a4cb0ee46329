/*
 * Callback that ApiClient invokes with an ApiException when a request fails.
 */
package api;

/** Recibe el fallo de una petición. */
public interface ErrorListener {
    void onError(ApiException error);
}
