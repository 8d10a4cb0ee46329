/*
 * Login screen. It fills in the remembered email when the flag is set and hands the submit,
 * access-link and password-icon clicks to listener objects. Those listeners use the public
 * sessionStore and loginButton, and call showMessage to give feedback.
 */
package com.example.sisytecprototipouno.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.sisytecprototipouno.R;
import com.google.android.material.textfield.TextInputLayout;

import app.auth.callbacks.LoginClickListener;
import app.auth.callbacks.MultiClickListener;
import app.storage.SessionStore;
import app.ui.FieldActionListener;

/** Pantalla de acceso: email, contraseña, recordar email y enlace a la página de acceso. */
public class AuthActivity extends AppCompatActivity {
    /**
     * Public so the login listener can save the profile and the remember-email flag through it.
     */
    public SessionStore sessionStore;
    /**
     * Public so the login listener can disable it while a request is pending and enable it again
     * afterwards.
     */
    public Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        sessionStore = new SessionStore(this, 3);

        EditText emailField = findViewById(R.id.emailField);
        EditText passwordField = findViewById(R.id.passwordField);
        CheckBox rememberCheckBox = findViewById(R.id.rememberCheckBox);
        TextInputLayout passwordLayout = findViewById(R.id.passwordLayout);
        loginButton = findViewById(R.id.loginButton);

        // El email recordado por LoginClickListener.
        if (sessionStore.preferences.getBoolean("rememberMe", false)) {
            // The empty-string default applies if the flag is set but no email was stored.
            emailField.setText(sessionStore.preferences.getString("rememberedEmail", ""));
            rememberCheckBox.setChecked(true);
        }

        // The listener gets the three fields so it reads their current values on each click.
        loginButton.setOnClickListener(new LoginClickListener(this, emailField, passwordField, rememberCheckBox));
        // Tag 0 with the email field opens the browser access page with that email, trimmed and
        // URL-encoded, as the tests check.
        findViewById(R.id.accessLink).setOnClickListener(new MultiClickListener(0, this, emailField));
        // Tag 3 toggles the password between plain and masked text without moving the cursor, as
        // the tests check.
        passwordLayout.setEndIconOnClickListener(new FieldActionListener(3, passwordLayout));
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
