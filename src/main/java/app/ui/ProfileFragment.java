/*
 * Shows and edits the signed-in user's profile using values kept in a SessionStore. After the view
 * is inflated, the inputs and header are filled from stored preferences, and the buttons go to
 * click listeners that hold this fragment. bindHeader derives the header's initials, full name,
 * email and phone row from the four profile strings. logout wipes the stored preferences and, if
 * the fragment is still added, starts AuthActivity in a fresh task. The view fields are null until
 * onViewCreated runs, so bindHeader and logout depend on it having run first.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.sisytecprototipouno.R;
import com.example.sisytecprototipouno.activities.AuthActivity;

import app.storage.SessionStore;

import java.util.regex.Pattern;

public class ProfileFragment extends Fragment {
    /**
     * Matches a whole string of one or more digits, '+', '-', '(', ')', '.' or whitespace
     * characters; an empty string does not match.
     */
    public static final Pattern phonePattern = Pattern.compile("^[0-9+\\-().\\s]+$");

    public SessionStore prefs;
    public EditText nameInput;
    public EditText surnameInput;
    public EditText emailInput;
    public EditText phoneInput;

    public Button saveButton;
    public Button privacyButton;
    public Button logoutButton;

    public TextView initialsView;
    public TextView nameView;
    public TextView emailView;
    public TextView badgeView;
    public TextView phoneView;
    public TextView versionView;

    public View phoneRow;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    /**
     * Fills the inputs and header from the stored session, then wires the buttons. Mode 2 (save)
     * goes to the save button, 0 to logout and 1 (privacy page) to the privacy button.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // A new store is built on each view creation; logout later reads its editor, so logout
        // must not run before this line.
        this.prefs = new SessionStore(this.requireContext(), 3);
        this.nameInput = view.findViewById(R.id.etNombre);
        this.surnameInput = view.findViewById(R.id.etApellido);
        this.emailInput = view.findViewById(R.id.etEmail);
        this.phoneInput = view.findViewById(R.id.etTelefono);
        this.saveButton = view.findViewById(R.id.btnGuardarPerfil);
        this.privacyButton = view.findViewById(R.id.btnCancelarPerfil);
        this.logoutButton = view.findViewById(R.id.btnLogout);
        this.initialsView = view.findViewById(R.id.textIniciales);
        this.nameView = view.findViewById(R.id.textNombreCompleto);
        this.emailView = view.findViewById(R.id.textEmailCabecera);
        this.badgeView = view.findViewById(R.id.textRolBadge);

        this.phoneView = view.findViewById(R.id.textTelefonoCabecera);
        this.versionView = view.findViewById(R.id.textVersion);
        this.phoneRow = view.findViewById(R.id.layoutTelefono);

        // Missing keys fall back to "Usuario" for the name and to empty strings for the rest, so
        // the inputs and header never get null from here.
        String prefName = this.prefs.preferences.getString("userName", "Usuario");
        String prefSurname = this.prefs.preferences.getString("userApellido", "");
        String prefEmail = this.prefs.preferences.getString("userEmail", "");
        String prefPhone = this.prefs.preferences.getString("userTelefono", "");

        this.nameInput.setText(prefName);
        this.surnameInput.setText(prefSurname);
        this.emailInput.setText(prefEmail);
        this.phoneInput.setText(prefPhone);

        // The header is bound from the stored values, not from the inputs, so edits that have not
        // been saved do not change it.
        this.bindHeader(prefName, prefSurname, prefEmail, prefPhone);
        this.versionView.setText("1.0.8");

        this.saveButton.setOnClickListener(new ProfileClickListener(this, 2));
        this.logoutButton.setOnClickListener(new ProfileClickListener(this, 0));
        this.privacyButton.setOnClickListener(new ProfileClickListener(this, 1));
    }

    public final void bindHeader(String name, String surname, String email, String phone) {
        StringBuilder initialsBuilder = new StringBuilder();

        // Example: name " ana " and surname "lópez" give initials "AL"; trimming keeps leading
        // spaces from becoming the initial.
        if(name != null && !name.trim().isEmpty()) {
            initialsBuilder.append(Character.toUpperCase(name.trim().charAt(0)));
        }

        if(surname != null && !surname.trim().isEmpty()) {
            initialsBuilder.append(Character.toUpperCase(surname.trim().charAt(0)));
        }

        // If both parts are null or blank, "?" is shown so the initials view is never empty.
        if(initialsBuilder.length() == 0) {
            initialsBuilder.append("?");
        }

        initialsView.setText(initialsBuilder.toString());

        // Null parts become empty and the joined result is trimmed. A name with no surname gives
        // "Ana", and both missing give an empty string, which is then shown as "Usuario".
        String fullName = new StringBuilder()
            .append(name == null ? "" : name)
            .append(" ")
            .append(surname == null ? "" : surname)
            .toString()
            .trim();

        this.nameView.setText(fullName.isEmpty() ? "Usuario" : fullName);

        this.emailView.setText(email == null ? "" : email);

        // The badge is always hidden here.
        this.badgeView.setVisibility(View.GONE);

        // The row becomes visible only for a non-blank value and is hidden otherwise, so a
        // rebind never leaves stale text showing.
        if(phone != null && !phone.trim().isEmpty()) {
            this.phoneView.setText(phone);
            this.phoneRow.setVisibility(View.VISIBLE);
            return;
        }

        this.phoneRow.setVisibility(View.GONE);
    }

    public final void logout() {
        SharedPreferences.Editor editor = this.prefs.editor;

        // The session is cleared and applied before the isAdded check, so it is wiped even when
        // the fragment is already detached and no navigation follows.
        editor.clear();
        editor.apply();

        if(!this.isAdded()) {
            return;
        }

        // isAdded was checked just above, so requireActivity does not throw here.
        Intent intent = new Intent(this.requireActivity(), AuthActivity.class);

        // New task and clear task, so the user cannot navigate back after logging out
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        this.startActivity(intent);

        this.requireActivity().finish();
    }
}
