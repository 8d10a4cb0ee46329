/*
 * Builds one Volley JSON POST for each call and turns Volley failures into ApiException. All
 * requests go into a single lazily created queue tied to the application context. Success and
 * error callbacks are invoked on Android's main thread, which is how Volley delivers them.
 */
package app.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.sisytecprototipouno.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import api.ApiException;
import api.ErrorListener;
import api.NetworkResponse;
import api.SuccessListener;

/**
 * Envía {accion, data} por POST a la URL de la API y entrega la respuesta en el hilo principal.
 * La URL es el ajuste R.string.api_url, o la propiedad del sistema "api.url" si está puesta.
 */
public final class ApiClient {
    /**
     * Shared queue, reused by all calls. Only read or written while holding the class lock below.
     */
    private static RequestQueue queue;
    /**
     * The context the current queue was built with; a different application context causes a new
     * queue to be built.
     */
    private static Context queueContext;

    private ApiClient() {
    }

    public static void sendRequest(Context context, JSONObject body, String token,
                                   SuccessListener onSuccess, ErrorListener onError) {
        // The application context is used so the queue never keeps an activity alive.
        Context app = context.getApplicationContext();
        String url = System.getProperty("api.url", app.getString(R.string.api_url));
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                onSuccess::onSuccess,
                error -> onError.onError(new ApiException(String.valueOf(error.getMessage()), error,
                        error.networkResponse == null ? null
                                : new NetworkResponse(error.networkResponse.statusCode, error.networkResponse.data)))) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Without a token, such as during login, no Authorization header is sent at all.
                if (token != null) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }
        };
        // The lock keeps two threads from each building a queue, and keeps one from adding to a
        // queue that is being replaced.
        synchronized (ApiClient.class) {
            if (queue == null || queueContext != app) {
                queue = Volley.newRequestQueue(app);
                queueContext = app;
            }
            queue.add(request);
        }
    }
}
