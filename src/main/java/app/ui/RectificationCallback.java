/*
 * Handles the server's reply to a rectification request sent from a RectificationScreen. A success
 * reply needs a true top-level "ok", and a nested "data" object, if present, whose "ok" is not
 * false; otherwise the screen shows an error. On acceptance, the screen's owner is cast to
 * TimeRecordFragment, shows a toast and reloads its records. Failures are logged with their HTTP
 * status and mapped by server error code to a message on the screen.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import com.example.sisytecprototipouno.R;

import api.ApiException;
import api.ErrorListener;
import api.NetworkResponse;
import api.SuccessListener;
import dialog.RectificationScreen;

public final class RectificationCallback implements ErrorListener, SuccessListener {
    public final RectificationScreen host;

    public RectificationCallback(TimeRecordFragment owner, RectificationScreen host) {
        super();

        this.host = host;
    }

    @Override
    public void onSuccess(final JSONObject response) {
        if(!response.optBoolean("ok", false)) {
            host.showError("No se pudo registrar la solicitud.");

            return;
        }

        JSONObject data;

        // Without a nested "data" object the top-level reply is checked again, and its "ok" has
        // already passed as true.
        if((data = response.optJSONObject("data")) == null) {
            data = response;
        }

        if(!data.optBoolean("ok", true)) {
            host.showError("La solicitud fue rechazada.");

            return;
        }

        final TimeRecordFragment owner = (TimeRecordFragment) host.owner;

        // A fragment that is no longer added has no context for the toast, so nothing more is
        // done.
        if (!owner.isAdded()) {
            return;
        }

        Toast.makeText(owner.requireContext(), R.string.ctr_rectify_success, Toast.LENGTH_SHORT).show();

        owner.reload();
    }

    @Override
    public void onError(final ApiException error) {
        Log.e (
            "TimeRecord",
            "Error ch.rectificacion: " + error.toString()
        );

        final NetworkResponse networkResponse = error.networkResponse;

        if(networkResponse != null) {
            Log.e (
                "TimeRecord",
                "  HTTP status: " + networkResponse.statusCode
            );
        }

        else {
            Log.e(
                "TimeRecord", "  networkResponse es NULL (timeout o sin red)"
            );
        }

        final byte[] body = networkResponse == null ? null : networkResponse.data;

        switch(TimeRecordFragment.extractErrorCode(body)) {
            case "ERCH001": {
                host.showError("Error de configuración del dispositivo.");

                break;
            }

            case "ERT540": {
                host.showError("Sesión caducada. Vuelve a iniciar sesión.");

                break;
            }

            case "ERCH008": {
                host.showError("El registro no existe o no te pertenece.");

                break;
            }

            case "ERCH007": {
                host.showError("Faltan la fecha o la hora de entrada o de salida.");

                break;
            }

            // Any code not matched above gets the generic retry message.
            default: {
                host.showError("No se pudo registrar la solicitud. Inténtalo de nuevo.");

                break;
            }
        }
    }
}
