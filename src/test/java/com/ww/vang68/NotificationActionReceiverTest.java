/*
 * Exercises the receiver's dismiss handling against a local webhook server. dismiss() builds the
 * dismiss broadcast, passes it straight to onReceive, and parses the one request the server
 * records. The tests pin down how user id and username fall back from intent extras to the helper,
 * then APP_PREFS, then fixed defaults. They also check that other actions, a null intent and a
 * missing notification id send nothing, and that an HTTP error is logged.
 */
package com.ww.vang68;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ww.vang68.helpers.NotificationHelper;
import com.ww.vang68.services.NotificationActionReceiver;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionReceiverTest {

    private Application app;
    private MockWebServer server;
    /**
     * One instance is reused, since onReceive is called directly rather than through the system.
     */
    private final NotificationActionReceiver receiver = new NotificationActionReceiver();

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        server = TestEnv.webhook();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private JSONObject dismiss(String notificationId, String userId, String username) throws Exception {
        Intent intent = new Intent(NotificationActionReceiver.ACTION_NOTIFICATION_DISMISSED)
                .putExtra("notification_id", notificationId)
                .putExtra("user_id", userId)
                .putExtra("username", username);
        receiver.onReceive(app, intent);
        // Waits at most two seconds. A null result means nothing was sent, and dismiss returns
        // null for that case.
        RecordedRequest request = server.takeRequest(2, TimeUnit.SECONDS);
        return request == null ? null : new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void userFallsBackToHelperThenAppPrefsThenDefaults() throws Exception {
        // An empty user_id extra counts as absent, like a null one, so with nothing stored the
        // event falls back to "unknown" and "guest". With no saved token, the fcm_token key is
        // left out entirely.
        JSONObject event = dismiss("n1", "", null);
        assertEquals("unknown", event.getString("user_id"));
        assertEquals("guest", event.getString("username"));
        assertEquals("", event.getString("deep_link"));
        assertFalse(event.has("fcm_token"));

        // apply() writes to disk asynchronously but updates the in-memory prefs at once, so the
        // next dismiss already sees the name.
        app.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit().putString("username", "prefs-name").apply();
        assertEquals("prefs-name", dismiss("n2", null, null).getString("username"));

        NotificationHelper helper = NotificationHelper.getInstance(app);
        helper.saveUserId("u1");
        helper.saveUsername("helper-name");
        helper.saveFcmToken("tok");
        // Helper values win over the APP_PREFS name still stored, and the empty username extra
        // again counts as absent.
        event = dismiss("n3", null, "");
        assertEquals("u1", event.getString("user_id"));
        assertEquals("helper-name", event.getString("username"));
        assertEquals("tok", event.getString("fcm_token"));

        // Non-empty extras win over stored values. An empty notification id is still sent, unlike
        // a null one.
        event = dismiss("", "u2", "bob");
        assertEquals("u2", event.getString("user_id"));
        assertEquals("bob", event.getString("username"));
        assertEquals("", event.getString("notification_id"));
    }

    @Test
    public void otherActionsAndMissingIdSendNothing() throws Exception {
        receiver.onReceive(app, new Intent("com.ww.vang68.OTHER").putExtra("notification_id", "n1"));
        // A null intent must be ignored without throwing.
        receiver.onReceive(app, null);
        assertEquals(null, dismiss(null, "u1", "bob"));
        // The two-second wait inside dismiss also gives any request from the first two calls time
        // to arrive, so a count of zero shows that none of the three sent anything.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverErrorIsLogged() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        dismiss("n1", "u1", "bob");
        // Gives the asynchronous error callback time to log after the request has reached the
        // server.
        Thread.sleep(300);
        String logs = TestEnv.logs();
        assertTrue(logs, logs.contains("Failed to send dismissed event: HTTP 503"));
    }
}
