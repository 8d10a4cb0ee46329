package app.ui;

import android.util.Log;
import android.widget.Toast;

import java.util.regex.Pattern;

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

    public ProfileCallback(final ProfileFragment profile, final int i_1) {
        super();

        this.mode = i_1;
        this.profile = profile;
    }

    @Override
    public void onSuccess(JSONObject jsonobject) {
        final Pattern phonePattern = ProfileFragment.phonePattern;
        final ProfileFragment source = this.profile;

        source.logout();
    }

    /**
     * A save error shows a message only while source.isAdded() holds. In any other mode the user is
     * logged out even though the request failed.
     */
    @Override
    public void onError(final ApiException error) {
        final int i_1 = this.mode;
        final ProfileFragment source = this.profile;

        if(i_1 == 0) {
            final Pattern phonePattern = ProfileFragment.phonePattern;

            if(source.isAdded()) {
                Log.e("Profile", "Error API al guardar datos", error);

                Toast.makeText(source.requireContext(), "Error al guardar.", Toast.LENGTH_LONG).show();
            }
        }
        else {
            final Pattern phonePattern = ProfileFragment.phonePattern;

            source.logout();
        }
    }
}
