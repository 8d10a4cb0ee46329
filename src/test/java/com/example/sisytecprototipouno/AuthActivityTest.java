/*
 * Drives the login screen under Robolectric against the stub server. It covers validation before
 * sending, saving the profile and opening home, the message chosen for each error code or status,
 * the remember-email flag across new screens, the access link, and the password visibility icon.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.sisytecprototipouno.activities.AuthActivity;
import com.example.sisytecprototipouno.activities.HomeActivity;
import com.google.android.material.R.id;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import api.ApiException;
import api.NetworkResponse;
import app.auth.callbacks.ErrorResponseHandler;
import app.storage.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest extends StubServerTest {

    /**
     * A new, fully started login screen each time, which reads the stored preferences again.
     */
    private AuthActivity open() {
        return Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    /**
     * Fills the form, sets the remember box and presses the login button, in that order.
     */
    private static void type(AuthActivity a, String email, String password, boolean remember) {
        ((EditText) a.findViewById(R.id.emailField)).setText(email);
        ((EditText) a.findViewById(R.id.passwordField)).setText(password);
        ((CheckBox) a.findViewById(R.id.rememberCheckBox)).setChecked(remember);
        a.loginButton.performClick();
    }

    @Test
    public void goodLoginSavesTheProfileAndOpensHome() throws Exception {
        AuthActivity a = open();
        // The spaces around the email must be trimmed, because the stored userEmail has none.
        type(a, " ana@example.com ", "secreto1", false);
        // The button is disabled as soon as the request is sent.
        assertFalse(a.loginButton.isEnabled());
        waitFor("home to open", a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        SessionStore session = new SessionStore(app, 3);
        assertEquals("Ana", session.preferences.getString("userName", null));
        assertEquals("García López", session.preferences.getString("userApellido", null));
        assertEquals("ana@example.com", session.preferences.getString("userEmail", null));
        assertEquals("600111222", session.preferences.getString("userTelefono", null));
        assertEquals("Oficina Central", session.preferences.getString("userEntidad", null));
        assertEquals(1, session.preferences.getInt("userCht", -1));
        // The saved token is the one the server returned, so its length is checked.
        assertEquals(48, session.getToken().length());
    }

    @Test
    public void errorAnswersGiveTheirMessageAndFreeTheButton() throws Exception {
        // Each row holds email, password and the expected message. The same screen is reused, so
        // the button must be enabled again after each answer.
        String[][] cases = {
                {"ana@example.com", "mala", "Email o contraseña incorrectos."},
                {"baja@example.com", "secreto3", "Tu cuenta no está activa. Contacta con tu administrador."},
                {"nadie@example.com", "x", "Usuario no encontrado. Contacta con tu administrador."},
        };
        AuthActivity a = open();
        for (String[] c : cases) {
            type(a, c[0], c[1], false);
            waitFor(c[2], a.loginButton::isEnabled);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // With the server stopped, the connection message appears and home is not opened.
        stub.stop();
        type(a, "ana@example.com", "secreto1", false);
        waitFor("connection error", a.loginButton::isEnabled);
        assertEquals("Error de conexión con el servidor.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void errorCodeOrStatusPicksTheMessage() {
        AuthActivity a = open();
        // Each row holds status, body and expected message. It shows that the "error" key is
        // preferred over "message", a 403 with an empty body still maps by status, "codigo",
        // "code" and "mensaje" are also read, and a 500 with a body that is not JSON gives the
        // server message.
        Object[][] cases = {
                {0, "{\"message\":\"ERD402\",\"error\":\"ERD401\"}", "Email o contraseña incorrectos."},
                {403, "", "Tu cuenta no está activa. Contacta con tu administrador."},
                {400, "{\"codigo\":\"ERD404\"}", "Usuario no encontrado. Contacta con tu administrador."},
                {400, "{\"code\":\"ERCH001\"}", "Datos incompletos en la petición."},
                {400, "{\"mensaje\":\"ERD001\"}", "Datos incompletos en la petición."},
                {500, "no json", "Error del servidor. Inténtalo de nuevo."},
        };
        for (Object[] c : cases) {
            // Disabled first, so the assertion below proves the handler enabled it again.
            a.loginButton.setEnabled(false);
            new ErrorResponseHandler(a, 0).onError(new ApiException("x", null,
                    new NetworkResponse((Integer) c[0], ((String) c[1]).getBytes(StandardCharsets.UTF_8))));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(a.loginButton.isEnabled());
        }
        a.loginButton.setEnabled(false);
        // Tag 1 with no response gives the profile download message instead of a connection
        // message.
        new ErrorResponseHandler(a, 1).onError(new ApiException("x", null, null));
        assertEquals("Error al descargar el perfil.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.loginButton.isEnabled());
    }

    @Test
    public void validationComesFirstAndSendsNothing() throws Exception {
        AuthActivity a = open();
        // An empty email stops the login before anything is sent.
        type(a, "", "secreto1", true);
        assertEquals("Por favor, introduce email y contraseña.", ShadowToast.getTextOfLatestToast());
        // An email without a dot in its domain is rejected.
        type(a, "ana@example", "secreto1", true);
        assertEquals("Email no válido.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.loginButton.isEnabled());
        // Validation comes before the remember flag is written, so a rejected form stores nothing.
        assertFalse(new SessionStore(app, 3).preferences.contains("rememberMe"));
    }

    @Test
    public void rememberedEmailIsShownNextTime() throws Exception {
        AuthActivity a = open();
        type(a, "ana@example.com", "mala", true);
        // The flag is saved when the request is sent, before any answer arrives.
        assertTrue(new SessionStore(app, 3).preferences.getBoolean("rememberMe", false));
        waitFor("the answer", a.loginButton::isEnabled);

        ActivityController<AuthActivity> again = Robolectric.buildActivity(AuthActivity.class).setup();
        assertEquals("ana@example.com", ((EditText) again.get().findViewById(R.id.emailField)).getText().toString());
        assertTrue(((CheckBox) again.get().findViewById(R.id.rememberCheckBox)).isChecked());

        // Submitting with the box cleared clears the flag, so the third screen starts empty.
        type(again.get(), "ana@example.com", "mala", false);
        waitFor("the answer", again.get().loginButton::isEnabled);
        AuthActivity third = open();
        assertEquals("", ((EditText) third.findViewById(R.id.emailField)).getText().toString());
        assertFalse(((CheckBox) third.findViewById(R.id.rememberCheckBox)).isChecked());
    }

    @Test
    public void accessLinkOpensTheBrowserWithTheEmail() {
        AuthActivity a = open();
        ((EditText) a.findViewById(R.id.emailField)).setText(" ana+1@example.com ");
        a.findViewById(R.id.accessLink).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://crm.company.example/acceso/index.php?rc=1&em=ana%2B1%40example.com",
                browser.getDataString());

        // With this set, Robolectric refuses to start an activity no app can handle, so the
        // failure message shows and nothing starts.
        shadowOf(app).checkActivities(true);
        a.findViewById(R.id.accessLink).performClick();
        assertEquals("No se pudo abrir el navegador.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void passwordEndIconShowsAndHidesThePassword() {
        AuthActivity a = open();
        EditText password = a.findViewById(R.id.passwordField);
        password.setText("secreto1");
        password.setSelection(3);
        View icon = a.findViewById(R.id.passwordLayout).findViewById(id.text_input_end_icon);
        icon.performClick();
        // No transformation means the password is shown in plain text.
        assertNull(password.getTransformationMethod());
        // The cursor stays where it was when the mode changes.
        assertEquals(3, password.getSelectionEnd());
        icon.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
