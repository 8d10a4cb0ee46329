package api;

import org.json.JSONObject;

/** Recibe la respuesta JSON de una petición correcta. */
public interface SuccessListener {
    void onSuccess(JSONObject response);
}
