/*
 * Sends real requests through ApiClient to the stub server this class inherits, and checks how
 * each outcome reaches the listeners. A valid login must reach the success listener with its data.
 * A bad password must reach the error listener with its status and body, and a stopped server must
 * reach it with no response at all.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ApiException;
import app.api.ApiClient;
import app.util.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends StubServerTest {

    /**
     * Builds the {accion, data} body of a login request.
     */
    private static JSONObject login(String email, String password, String device) throws Exception {
        return new JSONObject().put("accion", "usuario.login.sisytec").put("data",
                new JSONObject().put("ema", email).put("password", password).put("device_id", device));
    }

    @Test
    public void postsTheBodyAndHandsTheAnswerToTheSuccessListener() throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        // No token is passed, as at login. The error listener fails the test if it is ever called.
        ApiClient.sendRequest(app, login("ana@example.com", "secreto1", DeviceInfo.getDeviceId(app)), null,
                answer::set, error -> { throw new AssertionError(error); });
        waitFor("the login answer", () -> answer.get() != null);
        assertEquals("ok", answer.get().getJSONObject("data").getString("login"));
        assertEquals("Ana", answer.get().getJSONObject("data").getString("nom"));
    }

    @Test
    public void errorStatusAndCodeReachTheErrorListener() throws Exception {
        AtomicReference<ApiException> failure = new AtomicReference<>();
        ApiClient.sendRequest(app, login("ana@example.com", "mala", "d1"), null,
                response -> { throw new AssertionError(response); }, failure::set);
        waitFor("the error", () -> failure.get() != null);
        assertEquals(401, failure.get().networkResponse.statusCode);
        // The body bytes are passed through untouched, so the error code can still be read from
        // them.
        assertEquals("ERD401", new JSONObject(new String(failure.get().networkResponse.data, StandardCharsets.UTF_8))
                .getString("error"));

        // With the server stopped there is no HTTP answer, so networkResponse must be null.
        stub.stop();
        failure.set(null);
        ApiClient.sendRequest(app, login("ana@example.com", "secreto1", "d1"), null,
                response -> { throw new AssertionError(response); }, failure::set);
        waitFor("the connection error", () -> failure.get() != null);
        assertNull(failure.get().networkResponse);
    }
}
