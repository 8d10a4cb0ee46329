/*
 * Drives the home screen under Robolectric against the stub server. It logs in first, then checks
 * the status display, clock in and out with and without location, offline and expired-session
 * handling, server state taking priority, and the message for each error code. It also checks hour
 * rounding and navigation to other screens. The helpers wait for the state and the hours text to
 * refresh before asserting, and use the server's own ch.registros answer to check what was stored.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.TextView;

import com.example.sisytecprototipouno.activities.AuthActivity;
import com.example.sisytecprototipouno.activities.HomeActivity;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import api.ApiException;
import api.NetworkResponse;
import app.storage.SessionStore;
import app.ui.ClockResponseCallback;
import app.ui.HomeFragment;
import app.ui.TimeRecordFragment;
import stubs.FakeLocationClient;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends StubServerTest {
    /**
     * The message expected whenever a location cannot be obtained for an account that requires
     * one.
     */
    private static final String LOCATION_REQUIRED = "No se puede fichar sin ubicación. Actívala en Ajustes.";
    private String token;
    private HomeActivity activity;
    private HomeFragment home;

    /**
     * Logs in so the session holds a token, then opens home.
     */
    private void open(String email, String password) throws Exception {
        token = logIn(email, password);
        start();
    }

    /** A new home screen; the system lets an activity ask for permissions only once at a time. */
    private void start() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * The action button becomes enabled only once the ch.estado answer has been applied.
     */
    private void loaded() throws Exception {
        waitFor("ch.estado", home.actionButton::isEnabled);
    }

    /**
     * One press, then a wait until the state matches and the hours text is refreshed.
     */
    private void clock(String expected) throws Exception {
        home.actionButton.performClick();
        // The hours text always ends in "m", such as "0h 0m", so this waits for it to be
        // rewritten.
        waitFor(expected, () -> expected.equals(home.estado) && home.lastStatusText.getText().toString().endsWith("m"));
    }

    /**
     * The newest record of this week's ch.registros answer, read from the server.
     */
    private JSONObject lastRecord() throws Exception {
        return call("ch.registros", new JSONObject().put("token", token).put("periodo", "semana"))
                .getJSONObject("data").getJSONArray("registros").getJSONObject(0);
    }

    @Test
    public void showsTheStatusOfTheSignedInUser() throws Exception {
        open("ana@example.com", "secreto1");
        loaded();
        assertEquals("AG", home.initialsText.getText().toString());
        assertEquals("Ana García López", home.fullNameText.getText().toString());
        assertTrue(home.greetingText.getText().toString().startsWith("Buen"));
        assertTrue(Character.isUpperCase(home.dateText.getText().charAt(0)));
        // This account starts out clocked out with no hours today.
        assertEquals("Fuera", home.statusText.getText().toString());
        assertEquals("Fichar entrada", home.actionLabel.getText().toString());
        assertEquals("0h 0m", home.lastStatusText.getText().toString());
    }

    @Test
    public void offlineBlocksTheButtonAndSendsNothing() throws Exception {
        // Set before opening so the screen starts offline.
        setOnline(app, false);
        open("ana@example.com", "secreto1");
        assertFalse(home.actionButton.isEnabled());
        assertEquals("Sin conexión", home.actionLabel.getText().toString());
        home.actionButton.performClick();
        assertEquals("No hay conexión a internet. Inténtalo más tarde.", ShadowToast.getTextOfLatestToast());
        // The server confirms no entry was made.
        assertFalse(call("ch.estado", new JSONObject().put("token", token)).getJSONObject("data").getBoolean("fichado"));
    }

    @Test
    public void expiredSessionGoesBackToLogin() throws Exception {
        open("ana@example.com", "secreto1");
        // The token is invalidated on the server behind the app's back.
        call("usuario.logout.log", new JSONObject().put("token", token));
        // Calling onResume again asks for the status, which now fails on the expired token.
        home.onResume();
        waitFor("the login screen", activity::isFinishing);
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The token was removed locally as well.
        assertNull(new SessionStore(app, 3).getToken());
    }

    @Test
    public void clockInSendsTheLocationAndClockOutClosesTheRecord() throws Exception {
        // Permission is already granted, so no prompt appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open("ana@example.com", "secreto1");
        loaded();
        // A fake location client stands in for the system one.
        home.locationClient = FakeLocationClient.at(40.4168, -3.7038);
        clock("Dentro");
        assertEquals("Entrada registrada a las " + home.lastTimeText.getText(), ShadowToast.getTextOfLatestToast());
        assertEquals("Fichar salida", home.actionLabel.getText().toString());
        JSONObject record = lastRecord();
        // Right after clocking in, the record has no exit yet.
        assertTrue(record.isNull("sal"));
        assertEquals(40.4168, record.getJSONObject("geo_ent").getDouble("lat"), 1e-9);

        clock("Fuera");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Salida registrada a las "));
        assertEquals("--:--", home.lastTimeText.getText().toString());
        assertEquals(-3.7038, lastRecord().getJSONObject("geo_sal").getDouble("lon"), 1e-9);
    }

    @Test
    public void serverStateWinsWhenItDiffers() throws Exception {
        open("ana@example.com", "secreto1");
        loaded();
        // An entry opened on the server without the app knowing.
        call("ch.entrada", new JSONObject().put("token", token));
        clock("Dentro");
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(message.getText().toString().startsWith("Ya tenías una entrada abierta"));
        // The snackbar allows four lines so the longer explanation is not cut off.
        assertEquals(4, message.getMaxLines());
        // The snackbar action dismisses it.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertFalse(message.isShown());

        // The reverse case: the record is closed on the server while the app still shows Dentro.
        call("ch.salida", new JSONObject().put("token", token));
        clock("Fuera");
        assertEquals("No tenías ninguna entrada abierta.",
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void clockOutRecoversAnUnknownOpenId() throws Exception {
        open("ana@example.com", "secreto1");
        loaded();
        clock("Dentro");
        // An unknown open id still lets the exit close the record on the server.
        home.fichajeIdAbierto = -1;
        clock("Fuera");
        assertFalse(lastRecord().isNull("sal"));

        // The local state is forced to Dentro while the server has no open record.
        home.estado = "Dentro";
        home.actionButton.performClick();
        // The app then falls back to Fuera and to the entry label.
        waitFor("the toast", () -> "No hay ningún fichaje abierto.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Fuera", home.estado);
        assertEquals("Fichar entrada", home.actionLabel.getText().toString());
    }

    @Test
    public void requiredLocationIsAskedForAndNeverSkipped() throws Exception {
        // This account requires location, so a press with no permission asks for it.
        open("luis@example.com", "secreto2");
        loaded();
        home.actionButton.performClick();
        // The permission request is answered as denied.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(LOCATION_REQUIRED, ShadowToast.getTextOfLatestToast());
        // Nothing was sent, so no event type was recorded.
        assertNull(home.lastEventType);

        // A new screen, because a pending permission request would block a second one.
        start();
        loaded();
        home.locationClient = FakeLocationClient.at(41.38, 2.17);
        home.actionButton.performClick();
        request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor("ch.entrada", () -> "Dentro".equals(home.estado));
        assertEquals(41.38, lastRecord().getJSONObject("geo_ent").getDouble("lat"), 1e-9);

        ShadowToast.reset();
        // A failed location task must stop the clock-in just as a denied permission does.
        home.locationClient = FakeLocationClient.of(Tasks.forException(new IllegalStateException("sin señal")));
        home.actionButton.performClick();
        idle();
        assertEquals(LOCATION_REQUIRED, ShadowToast.getTextOfLatestToast());
        // A null location is treated the same as a failure.
        home.locationClient = FakeLocationClient.of(Tasks.forResult((Location) null));
        ShadowToast.reset();
        home.actionButton.performClick();
        idle();
        assertEquals(LOCATION_REQUIRED, ShadowToast.getTextOfLatestToast());
        // Neither attempt reached the server, so the entry stays open.
        assertTrue(lastRecord().isNull("sal"));
    }

    @Test
    public void optionalLocationGoesWithoutAFix() throws Exception {
        open("ana@example.com", "secreto1");
        loaded();
        clock("Dentro");
        // Without permission this account clocks in anyway, sending no location.
        assertTrue(lastRecord().isNull("geo_ent"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted but no location available, the exit is still sent.
        home.locationClient = FakeLocationClient.of(Tasks.forException(new IllegalStateException("sin señal")));
        clock("Fuera");
        assertTrue(lastRecord().isNull("geo_sal"));
    }

    @Test
    public void errorCodesGiveTheirMessages() throws Exception {
        open("luis@example.com", "secreto2");
        loaded();
        // Clearing the stored userCht makes the app skip the location step, so the server's
        // ERCH002 answer gives the message.
        new SessionStore(app, 3).editor.putInt("userCht", 0).apply();
        home.actionButton.performClick();
        waitFor("ERCH002", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Tu cuenta exige ubicación para fichar. Actívala e inténtalo de nuevo.",
                ShadowToast.getTextOfLatestToast());

        // Each pair holds an error code and the expected message. ERCH001 has its own wording, any
        // other code is shown inside a generic message, and no response at all gives the
        // connection message.
        String[][] cases = {{"ERCH001", "Error técnico al fichar (ERCH001)."}, {"ERX9", "Error al fichar (ERX9)."},
                {null, "Error de conexión al fichar."}};
        for (String[] c : cases) {
            NetworkResponse response = c[0] == null ? null
                    : new NetworkResponse(400, ("{\"error\":\"" + c[0] + "\"}").getBytes(StandardCharsets.UTF_8));
            // Tag 6 selects the error handling of a clock request.
            new ClockResponseCallback(home, 6).onError(new ApiException("x", null, response));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // With the server stopped, the status cannot be read, so the button stays disabled.
        stub.stop();
        home.onResume();
        waitFor("the sync error", () -> "No se pudo sincronizar el estado.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(home.actionButton.isEnabled());
    }

    @Test
    public void todaysHoursAreRoundedToMinutes() throws Exception {
        open("ana@example.com", "secreto1");
        loaded();
        // 7.51 hours is 7h plus 0.51 × 60 = 30.6 minutes, rounded to 31.
        new ClockResponseCallback(home, 3).onSuccess(new JSONObject("{\"data\":{\"fichado\":false,\"horas_hoy\":7.51}}"));
        assertEquals("7h 31m", home.lastStatusText.getText().toString());
        // Negative hours show as zero. The entry time is shown as HH:mm, and the open record's id
        // is kept for the exit.
        new ClockResponseCallback(home, 3).onSuccess(new JSONObject("{\"data\":{\"fichado\":true,\"horas_hoy\":-2,\"id\":9,"
                + "\"ent\":\"2026-01-05 08:07:00\"}}"));
        assertEquals("0h 0m", home.lastStatusText.getText().toString());
        assertEquals("08:07", home.lastTimeText.getText().toString());
        assertEquals(9, home.fichajeIdAbierto);
    }

    @Test
    public void detailsAndBottomNavigationSwitchScreens() throws Exception {
        open("ana@example.com", "secreto1");
        // The details button opens the records screen and selects its item in the bottom
        // navigation.
        home.detailsButton.performClick();
        idle();
        BottomNavigationView nav = activity.findViewById(R.id.bottomNavigationView);
        assertEquals(R.id.bottomRecords, nav.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof TimeRecordFragment);
        nav.setSelectedItemId(R.id.bottomProfile);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof app.ui.ProfileFragment);
        nav.setSelectedItemId(R.id.bottomHome);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof HomeFragment);
    }
}
