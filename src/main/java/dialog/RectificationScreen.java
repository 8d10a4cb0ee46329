/*
 * Shows the error of a rectification request as a long Toast on the fragment that sent it, doing
 * nothing once that fragment is gone.
 */
package dialog;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

/** The screen that sent a rectification request: its errors are shown there. */
public final class RectificationScreen {
    public final Fragment owner;

    public RectificationScreen(Fragment owner) {
        this.owner = owner;
    }

    public void showError(String message) {
        // requireContext throws when the fragment is detached, so a late answer is dropped rather
        // than crashing.
        if (owner.isAdded()) {
            Toast.makeText(owner.requireContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
