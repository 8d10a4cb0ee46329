/*
 * Subclasses get a per-test lifecycle: before each test a stub server is loaded from the users
 * file, bound, published through the api.url property and the device is marked online, and after
 * each test it is stopped. The helpers pump the main looper, poll until an asynchronous answer
 * lands, post requests to the stub as this device, and create a session the way the login screen
 * stores it.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.storage.SessionStore;
import app.util.DeviceInfo;
import stubs.StubApiServer;

/** Base of the tests: a fresh stub API server on a free port, the API URL setting pointed at it. */
public abstract class StubServerTest {
    /**
     * Built fresh for every test, so saves and logouts made by one test never reach the next.
     */
    protected StubApiServer stub;
    protected Application app;

    @Before
    public void startStub() {
        app = RuntimeEnvironment.getApplication();
        // A relative path, so it is resolved against the working directory of the test run.
        stub = new StubApiServer(Path.of("stubs/users.json"));
        // Port 0 asks for any free port, so api.url can only be set after start, from stub.url().
        stub.start("127.0.0.1", 0);
        System.setProperty("api.url", stub.url());
        setOnline(app, true);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** The device's network: validated internet access, or none. */
    static void setOnline(Application app, boolean online) {
        // The capabilities start empty, so passing false leaves the active network with no
        // internet capability at all.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (Volley answers arrive through it). */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows 10 s. Idling once before the first check lets an answer that is already queued
        // count, and the final assert turns a timeout into a failure that names what was awaited.
        long deadline = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Sends a request straight to the stub as this device. */
    protected JSONObject call(String accion, JSONObject data) throws Exception {
        // Adds device_id to the caller's own object, so the stub sees the same device as the app.
        data.put("device_id", DeviceInfo.getDeviceId(app));
        HttpURLConnection c = (HttpURLConnection) new URL(stub.url()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The envelope has the form {"accion": ..., "data": ...}, sent as a UTF-8 JSON body.
            out.write(new JSONObject().put("accion", accion).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        }
        boolean ok = c.getResponseCode() == 200;
        // Non-200 answers are read from the error stream, so error bodies such as a code under
        // "error" can still be parsed.
        byte[] body = (ok ? c.getInputStream() : c.getErrorStream()).readAllBytes();
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    /** Logs in through the stub and keeps the session as the login screen would; returns the token. */
    protected String logIn(String email, String password) throws Exception {
        // Two calls: login returns the token, and the profile fetched with it supplies the fields
        // that saveProfile stores together with the email given.
        JSONObject data = call("usuario.login.sisytec",
                new JSONObject().put("ema", email).put("password", password)).getJSONObject("data");
        JSONObject profile = call("usuario.datos.get", new JSONObject().put("token", data.getString("token")))
                .getJSONObject("data");
        new SessionStore(app, 3).saveProfile(profile.getString("nom"), profile.getString("ape"), email,
                profile.getString("mov"), profile.getString("ent"), data.getString("token"), profile.getInt("cht"));
        return data.getString("token");
    }
}
