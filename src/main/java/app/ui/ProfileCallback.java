package app.ui;

import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import api.ApiException;
import api.ErrorListener;
import api.SuccessListener;

/**
 * Serves both the save request (mode 0) and the logout request. On success, both modes log out. On
 * error, the mode decides whether to report or log out.
 */
public final class ProfileCallback implements ErrorListener, SuccessListener {

    public final int mode;

    public final ProfileFragment profile;

    public ProfileCallback(final ProfileFragment profile, final int mode) {
        super();

        this.mode = mode;
        this.profile = profile;
    }

    @Override
    public void onSuccess(JSONObject response) {
        profile.logout();
    }

    /**
     * A save error shows a message only while profile.isAdded() holds. In any other mode the user is
     * logged out even though the request failed.
     */
    @Override
    public void onError(final ApiException error) {
        if(mode == 0) {
            if(profile.isAdded()) {
                Log.e("Profile", "Error API al guardar datos", error);

                Toast.makeText(profile.requireContext(), "Error al guardar.", Toast.LENGTH_LONG).show();
            }
        }
        else {
            profile.logout();
        }
    }
}
