/*
 * Receives the results of the home screen's clock work and writes them back into HomeFragment.
 * These are server replies for status, entry and exit, server errors, the location-permission
 * answer and a location failure in mandatory-location mode. The action field picks the meaning,
 * and success and error use different numbering, so each instance must be built with the code that
 * matches the request it answers. Every success handler updates the same fragment state (estado,
 * fichajeIdAbierto and the time labels) and calls updateStatusUi. The entry and exit handlers then
 * finish with refreshEstado.
 */
package app.ui;

import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnFailureListener;

import api.ApiException;
import api.ErrorListener;
import api.SuccessListener;

public final class ClockResponseCallback implements ErrorListener, ActivityResultCallback<Boolean>, SuccessListener, OnFailureListener {
    /**
     * For onSuccess, 3 is a status reply, 5 an entry reply and any other value an exit reply. For
     * onError, 0 is exit, 1 and 4 are status, and any other value is entry.
     */
    public final int action;
    public final HomeFragment owner;

    public ClockResponseCallback(HomeFragment homeFragment, int action) {
        this.action = action;
        this.owner = homeFragment;
    }

    @Override
    public void onActivityResult(Boolean hasPermission) {
        // The pending type is cleared before branching, so a later permission result cannot replay
        // it; with no pending type the location-required message shows even when permission is
        // granted.
        String eventType = owner.lastEventType;
        owner.lastEventType = null;

        if (hasPermission && eventType != null) {
            owner.requestLocation(eventType);
        } else {
            owner.showLocationRequired();
        }
    }

    @Override
    public void onSuccess(org.json.JSONObject response) {
        switch (action) {
            // Written first but still only the fallback: actions 3 and 5 match their own cases,
            // and every other value lands here.
            default:
                Log.d("HomeFragment", "ch.salida OK: " + response.toString());
                // While owner.isAdded() is false the response is only logged and the UI is not touched.
                if (owner.isAdded()) {
                    try {
                        org.json.JSONObject data = response.getJSONObject("data");
                        // Absent fields fall back to fichado false, sal empty and sync 0, which
                        // routes the reply to the plain exit branch.
                        boolean fichado = data.optBoolean("fichado", false);
                        String sal = data.optString("sal", "");
                        int sync = data.optInt("sync", 0);

                        // With sync 1 the server state wins: fichado true keeps the record open
                        // with its id and entry time, and false clears it. Any other sync value is
                        // taken as a completed exit.
                        if (sync == 1) {
                            owner.estado = fichado ? "Dentro" : "Fuera";
                            if (fichado) {
                                owner.fichajeIdAbierto = data.optInt("id", -1);
                                owner.lastTimeText.setText(HomeFragment.formatTime(data.optString("ent", "")));
                            } else {
                                owner.fichajeIdAbierto = -1;
                                owner.lastTimeText.setText("--:--");
                            }
                            owner.updateStatusUi();
                            owner.showSnackbar(data.optString("mensaje", "Estado sincronizado."));
                        } else {
                            owner.fichajeIdAbierto = -1;
                            owner.estado = "Fuera";
                            owner.updateStatusUi();
                            owner.lastTimeText.setText("--:--");
                            Toast.makeText(owner.requireContext(), "Salida registrada a las " + HomeFragment.formatTime(sal), Toast.LENGTH_SHORT).show();
                        }
                        // refreshEstado runs after both branches and after a malformed reply, so
                        // the status is reloaded for every exit reply handled while the fragment
                        // is attached.
                        owner.refreshEstado();
                    } catch (Exception e) {
                        Log.e("HomeFragment", "Respuesta ch.salida malformada", e);
                        owner.refreshEstado();
                    }
                }
                break;
            case 3:
                Log.d("HomeFragment", "ch.estado OK: " + response.toString());
                if (owner.isAdded()) {
                    try {
                        org.json.JSONObject data = response.getJSONObject("data");
                        boolean fichado = data.optBoolean("fichado", false);
                        double horasHoy = data.optDouble("horas_hoy", 0.0);

                        owner.estado = fichado ? "Dentro" : "Fuera";
                        owner.updateStatusUi();
                        owner.setActionButton(null, true);

                        if (fichado) {
                            String ent = data.optString("ent", "");
                            owner.lastTimeText.setText(HomeFragment.formatTime(ent));
                            owner.fichajeIdAbierto = data.optInt("id", -1);
                        } else {
                            owner.lastTimeText.setText("--:--");
                            owner.fichajeIdAbierto = -1;
                        }

                        // Negative hours count as zero and the total is rounded to whole minutes:
                        // 7.51 h gives 450.6, which rounds to 451 and shows as "7h 31m".
                        int totalMin = (int) Math.round((horasHoy < 0 ? 0.0 : horasHoy) * 60.0);
                        owner.lastStatusText.setText((totalMin / 60) + "h " + (totalMin % 60) + "m");
                    } catch (org.json.JSONException e) {
                        // There is no refreshEstado here, since this reply is itself the status.
                        Log.e("HomeFragment", "Respuesta ch.estado malformada", e);
                    }
                }
                break;
            case 5:
                Log.d("HomeFragment", "ch.entrada OK: " + response.toString());
                if (owner.isAdded()) {
                    try {
                        org.json.JSONObject data = response.getJSONObject("data");
                        // A missing id gives -1, the same value the other branches use for no open
                        // record.
                        owner.fichajeIdAbierto = data.optInt("id", -1);
                        String ent = data.optString("ent", "");
                        // The state becomes "Dentro" without reading fichado.
                        owner.estado = "Dentro";
                        owner.updateStatusUi();
                        owner.lastTimeText.setText(HomeFragment.formatTime(ent));

                        if (data.optInt("sync", 0) == 1) {
                            owner.showSnackbar(data.optString("mensaje", "Estado sincronizado."));
                        } else {
                            Toast.makeText(owner.requireContext(), "Entrada registrada a las " + HomeFragment.formatTime(ent), Toast.LENGTH_SHORT).show();
                        }
                        owner.refreshEstado();
                    } catch (org.json.JSONException e) {
                        Log.e("HomeFragment", "Respuesta ch.entrada malformada", e);
                        owner.refreshEstado();
                    }
                }
                break;
        }
    }

    @Override
    public void onError(ApiException error) {
        switch (action) {
            case 0:
                owner.handleFichajeError("Salida", error);
                break;
            case 1:
                owner.handleEstadoError(error);
                break;
            case 4:
                Log.e("HomeFragment", "ch.estado error: " + error.toString());
                owner.handleEstadoError(error);
                break;
            default:
                owner.handleFichajeError("Entrada", error);
                break;
        }
    }

    @Override
    public void onFailure(Exception exc) {
        // Unlike the best-effort path, a failed location in this mode sends no event; the user
        // only sees the location-required message.
        Log.e("Geo", "Error al obtener ubicación (cht=2)", exc);
        owner.showLocationRequired();
    }
}
