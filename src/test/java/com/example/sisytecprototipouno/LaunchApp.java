/*
 * Drives the real login and home screens under Robolectric against whichever server the api.url
 * property names, pumping the main looper between steps and printing what the screens show instead
 * of asserting anything. Login runs first; the intent it starts is handed to HomeActivity, and
 * when login starts nothing the latest toast is printed and the run stops.
 */
package com.example.sisytecprototipouno;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.example.sisytecprototipouno.activities.AuthActivity;
import com.example.sisytecprototipouno.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ui.HomeFragment;

/**
 * Starts the app in its host: the manifest's launcher (AuthActivity) against the API server given
 * by -Dapi.url, signs in as -Demail / -Dpassword and shows the home screen. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /**
     * Runs pending main-looper work and sleeps 10 ms per round, for at most 1000 rounds (about 10
     * s plus the idling), returning when the condition holds; unlike StubServerTest.waitFor it
     * never fails on timeout, so printing goes ahead with whatever is on screen.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        System.out.println("API: " + System.getProperty("api.url"));
        // Marks the device as having validated internet before login; setOnline is package-private
        // and static, so it can be used here without extending StubServerTest.
        StubServerTest.setOnline(org.robolectric.RuntimeEnvironment.getApplication(), true);
        AuthActivity login = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.emailField)).setText(System.getProperty("email", "ana@example.com"));
        ((EditText) login.findViewById(R.id.passwordField)).setText(System.getProperty("password", "secreto1"));
        login.loginButton.performClick();
        // Successful login finishes the activity, and a failed one enables the button again, so
        // either outcome ends the wait.
        idleUntil(() -> login.isFinishing() || login.loginButton.isEnabled());
        // A null intent means login did not move on to another screen, and the toast is the only
        // report of why.
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            System.out.println("Login: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // Starts the home screen with the intent login produced, so it gets the same extras the
        // app would pass.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // An enabled action button is taken as the sign that the home data has arrived.
        idleUntil(home.actionButton::isEnabled);
        System.out.println(home.greetingText.getText() + " " + home.fullNameText.getText() + " — " + home.dateText.getText());
        System.out.println("Estado: " + home.statusText.getText() + " | Entrada: " + home.lastTimeText.getText()
                + " | Horas hoy: " + home.lastStatusText.getText() + " | Botón: " + home.actionLabel.getText());
    }
}
