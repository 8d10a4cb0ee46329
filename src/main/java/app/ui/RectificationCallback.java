package app.ui;

import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

import com.example.sisytecprototipouno.R;

import api.ApiException;
import api.ErrorListener;
import api.NetworkResponse;
import api.SuccessListener;
import dialog.RectificationScreen;

/**
 * Reports the outcome of a rectification request on the dialog and reloads the owner's records on
 * success.
 */
public final class RectificationCallback implements ErrorListener, SuccessListener {
    public final RectificationScreen host;

    public RectificationCallback(TimeRecordFragment timerecordfragment, RectificationScreen rectificationscreen) {
        super();

        this.host = rectificationscreen;
    }

    @Override
    public void onSuccess(final JSONObject jsonobject) {
        final Locale locale = TimeRecordFragment.locale;

        final RectificationScreen host = this.host;

        // The outer "ok" must be true. The inner "ok" rejects only when it is present and false.
        if(!jsonobject.optBoolean("ok", false)) {
            host.showError("No se pudo registrar la solicitud.");

            return;
        }

        JSONObject data;

        if((data = jsonobject.optJSONObject("data")) == null) {
            data = jsonobject;
        }

        if(!data.optBoolean("ok", true)) {
            host.showError("La solicitud fue rechazada.");

            return;
        }

        final long id = data.optLong("id", 0L);
        final int value = data.optInt("val", 1);

        final TimeRecordFragment owner;

        // The toast and reload happen only while the owning fragment is attached. Error messages
        // still go to the dialog.
        if (!(owner = (TimeRecordFragment) host.owner).isAdded()) {
            return;
        }

        Toast.makeText(owner.requireContext(), R.string.ctr_rectify_success, Toast.LENGTH_SHORT).show();

        owner.reload();
    }

    @Override
    public void onError(final ApiException apiexception) {

        final String code;
        final Locale locale = TimeRecordFragment.locale;

        Log.e (
            "TimeRecord",
            "Error ch.rectificacion: " + apiexception.toString()
        );

        final NetworkResponse networkResponse;

        byte[] body;

        if((networkResponse = apiexception.networkResponse) != null) {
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

        if (networkResponse == null) {
            body = null;
        }

        else {
            body = networkResponse.data;
        }

        final RectificationScreen host = this.host;

        // The error code from the response body picks the message. Any code not listed gets the
        // generic retry text.
        switch(code = TimeRecordFragment.extractErrorCode(body)) {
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

            default: {
                host.showError("No se pudo registrar la solicitud. Inténtalo de nuevo.");

                break;
            }
        }
    }
}
