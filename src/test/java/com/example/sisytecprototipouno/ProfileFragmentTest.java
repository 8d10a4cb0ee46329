/*
 * Tests the profile tab of the home screen against the stub server: showing the stored session,
 * validating and saving edits both locally and on the server, rejected or failed saves, the
 * privacy link and logout. Each test first creates a session through the stub with logIn and then
 * builds HomeActivity on the profile tab. The helpers then fill in and click views by id on that
 * activity, while pref reads the stored session back so the tests can compare the screen, local
 * storage and the stub.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.example.sisytecprototipouno.activities.AuthActivity;
import com.example.sisytecprototipouno.activities.HomeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.storage.SessionStore;
import app.ui.ProfileFragment;
import app.ui.ProfileSaveCallback;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends StubServerTest {
    private HomeActivity home;

    /**
     * The session is stored before the activity is built, so the screen opens already signed in;
     * idle runs the fragment change that the navigation selection queues.
     */
    private String openAsAna() throws Exception {
        String token = logIn("ana@example.com", "secreto1");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.bottomProfile);
        idle();
        return token;
    }

    /**
     * Prefixes each text with "|" and drops the first character, so views showing "A" and "B" give
     * "|A|B" and then "A|B"; it needs at least one id, because substring(1) on an empty builder
     * throws.
     */
    private String texts(int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append("|").append(((TextView) home.findViewById(id)).getText());
        return b.substring(1);
    }

    private EditText field(int id) {
        return home.findViewById(id);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    private void save(String name, String surname, String phone) {
        field(R.id.etNombre).setText(name);
        field(R.id.etApellido).setText(surname);
        field(R.id.etTelefono).setText(phone);
        click(R.id.btnGuardarPerfil);
    }

    /**
     * A new SessionStore is built for each read, so it sees whatever the code under test has
     * committed; an absent key gives null.
     */
    private String pref(String key) {
        return new SessionStore(app, 3).preferences.getString(key, null);
    }

    private void assertLoggedOut() {
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AuthActivity.class, shadowOf(next).getIntentClass());
        // The flags must match exactly: new task plus clear task, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertNull(pref("token"));
        assertNull(pref("userName"));
    }

    @Test
    public void showsTheSessionAndSavesEdits() throws Exception {
        String token = openAsAna();
        assertEquals("Ana|García López|ana@example.com|600111222|Ana García López|ana@example.com|600111222|AG",
                texts(R.id.etNombre, R.id.etApellido, R.id.etEmail, R.id.etTelefono, R.id.textNombreCompleto,
                        R.id.textEmailCabecera, R.id.textTelefonoCabecera, R.id.textIniciales));
        assertTrue(home.findViewById(R.id.layoutTelefono).isShown());

        // The padded name checks trimming: " Ana María " is stored and sent as "Ana María", and
        // the initials come from the first letters of name and surname, giving "AR".
        save(" Ana María ", "Ruiz", "+34 600-111-222");
        // The success toast only appears after Volley's answer has passed through the main looper,
        // so the test polls for it.
        waitFor("the save", () -> "¡Datos guardados correctamente!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ana María|Ruiz|+34 600-111-222", pref("userName") + "|" + pref("userApellido") + "|"
                + pref("userTelefono"));
        assertEquals("Ana María Ruiz|AR|+34 600-111-222",
                texts(R.id.textNombreCompleto, R.id.textIniciales, R.id.textTelefonoCabecera));
        // Reads the profile back from the stub with the same token, to prove the edits reached the
        // server as well as local storage.
        JSONObject d = call("usuario.datos.get", new JSONObject().put("token", token)).getJSONObject("data");
        assertEquals("Ana María|Ruiz|+34 600-111-222", d.get("nom") + "|" + d.get("ape") + "|" + d.get("mov"));
    }

    @Test
    public void badFieldsShowEveryErrorAndSendNothing() throws Exception {
        openAsAna();
        // Each row holds a name, a surname, a phone and the expected errors joined by "|", where
        // "null" means that field has no error: blank fields, each field one character over its
        // limit (20, 30, 20), and then both names exactly at their limit with a phone containing
        // characters outside the allowed set.
        String[][] cases = {
                {"  ", "", " ",
                        "El nombre no puede estar vacío|Los apellidos no pueden estar vacíos|El teléfono no puede estar vacío"},
                {"a".repeat(21), "b".repeat(31), "1".repeat(21), "Máximo 20 caracteres|Máximo 30 caracteres|Máximo 20 caracteres"},
                {"a".repeat(20), "b".repeat(30), "+34 (600) 111-22.2 x",
                        "null|null|Solo se permiten números y símbolos (+, -, .)"},
        };
        for (String[] c : cases) {
            save(c[0], c[1], c[2]);
            assertEquals("Por favor, revisa los errores en el formulario.", ShadowToast.getTextOfLatestToast());
            assertEquals(c[3], field(R.id.etNombre).getError() + "|" + field(R.id.etApellido).getError() + "|"
                    + field(R.id.etTelefono).getError());
        }
        // One toast per case means validation stopped every save before any request was sent.
        assertEquals(cases.length, ShadowToast.shownToastCount()); // no "Guardando datos..."
    }

    @Test
    public void rejectedOrFailedSaveKeepsTheSession() throws Exception {
        String token = openAsAna();
        ProfileFragment f = (ProfileFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Feeds the callback directly with an explicit ok false and with an empty answer; both
        // count as a rejection.
        for (JSONObject answer : new JSONObject[] {new JSONObject().put("ok", false), new JSONObject()}) {
            new ProfileSaveCallback(f, "Eva", "Ruiz", "600").onSuccess(answer);
            assertEquals("La API rechazó el guardado.", ShadowToast.getTextOfLatestToast());
        }
        // With the stub stopped, the real request fails, which must show the error toast while
        // leaving the stored name and token unchanged.
        stub.stop();
        save("Eva", "Ruiz", "600");
        waitFor("the error", () -> "Error al guardar.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ana", pref("userName"));
        assertEquals(token, pref("token"));
        assertFalse(home.isFinishing());
    }

    @Test
    public void privacyButtonOpensThePolicyOrSaysNoBrowser() throws Exception {
        openAsAna();
        click(R.id.btnCancelarPerfil);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.privacy_policy_url), browser.getDataString());

        // Makes startActivity fail when no activity can handle the intent, so the second click
        // reaches the fragment's fallback toast and starts nothing.
        shadowOf(app).checkActivities(true);
        click(R.id.btnCancelarPerfil);
        assertEquals("No se pudo abrir el navegador.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void logoutEndsTheServerSessionOpensLogin() throws Exception {
        String token = openAsAna();
        click(R.id.btnLogout);
        // Logout waits for the server's answer, so the test idles until the activity finishes.
        waitFor("logout", home::isFinishing);
        assertLoggedOut();
        // After logout the stub refuses the old token with this error code, which proves the
        // server session really ended.
        assertEquals("ERT540", call("usuario.datos.get", new JSONObject().put("token", token)).getString("error"));
    }

    @Test
    public void logoutHappensWithoutTokenOrOnErrors() throws Exception {
        openAsAna();
        // Removing the token leaves logout with nothing to send, which is why assertLoggedOut runs
        // straight away without waitFor.
        new SessionStore(app, 3).editor.remove("token").commit();
        click(R.id.btnLogout);
        assertLoggedOut(); // at once: no request

        openAsAna();
        // With the server down the logout request fails, yet the user must still end up on the
        // login screen with the session cleared.
        stub.stop();
        click(R.id.btnLogout);
        waitFor("logout", home::isFinishing);
        assertLoggedOut();
    }
}
