/*
 * Checks the notification helper: channel setup, permission and system-switch checks, stored token
 * and user values, topic subscription logging, and the topic sync that posts the user to the
 * webhook and applies the lists it gets back. Sync results arrive on another thread, so the
 * callback pushes a short text into a blocking queue and the tests poll it with a timeout. The
 * text holds either the subscribe and unsubscribe counts or the error message.
 */
package com.ww.vang68;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ww.vang68.helpers.NotificationHelper;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private Application app;
    private NotificationHelper helper;
    /**
     * A thread-safe queue, because sync callbacks run off the test thread.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final NotificationHelper.TopicSyncCallback callback = new NotificationHelper.TopicSyncCallback() {
        @Override
        public void onSuccess(int subscribedCount, int unsubscribedCount) {
            // Encodes a result as "ok subscribed/unsubscribed", for example "ok 3/1".
            results.add("ok " + subscribedCount + "/" + unsubscribedCount);
        }

        @Override
        public void onError(String error) {
            results.add("error " + error);
        }
    };

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
        helper = NotificationHelper.getInstance(app);
    }

    @Test
    public void createsThreeChannelsFromStrings() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel announcements = manager.getNotificationChannel("announcement_channel");
        assertEquals("Announcements", announcements.getName());
        assertEquals("Important announcements", announcements.getDescription());
        // The three channels differ in importance: high for announcements, default for the default
        // channel, low for updates.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, announcements.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("default_channel").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("update_channel").getImportance());
        assertEquals(3, manager.getNotificationChannels().size());
    }

    @Test
    public void permissionAndSwitch() {
        // Robolectric starts with POST_NOTIFICATIONS denied, so the check fails until the
        // permission is granted.
        assertFalse(helper.hasNotificationPermission());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(helper.hasNotificationPermission());

        // The permission and the system switch are checked separately. The switch starts enabled
        // and is turned off through the shadow manager.
        assertTrue(helper.areNotificationsEnabled());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(helper.areNotificationsEnabled());
    }

    @Test
    public void tokenIsNullUntilSavedAndRetrievedFromFcm() {
        assertNull(helper.getFcmToken());
        helper.saveFcmToken("t1");
        assertEquals("t1", helper.getFcmToken());

        // Fetching from FCM replaces the manually saved "t1" once the task result is delivered,
        // and idling the main looper runs that delivery.
        helper.retrieveAndSaveToken();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected value comes from the same FirebaseMessaging token task, so the test does
        // not hard-code a token.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), helper.getFcmToken());
    }

    @Test
    public void userInfoAndTokenFlag() {
        assertNull(helper.getUserId());
        helper.saveUserId("u1");
        helper.saveUsername("ann");
        assertEquals("u1", helper.getUserId());
        assertEquals("ann", helper.getUsername());

        assertFalse(helper.isTokenSentToServer());
        helper.markTokenAsSent();
        // The flag survives saving a different token afterwards, so it says that some token was
        // sent, not that the current one was.
        helper.saveFcmToken("t2");
        assertTrue(helper.isTokenSentToServer());
    }

    @Test
    public void topicsGoThroughFirebaseAndFailuresAreLogged() {
        helper.subscribeToTopic("weather");
        helper.unsubscribeFromTopic("weather");
        // The space makes this an invalid topic name, and the test expects the attempt to end in
        // the logged failure line.
        helper.subscribeToTopic("bad topic");
        String logs = TestEnv.logs();
        assertTrue(logs, logs.contains("Subscribed to weather"));
        assertTrue(logs, logs.contains("Unsubscribed from weather"));
        assertTrue(logs, logs.contains("Failed to subscribe: bad topic"));
    }

    @Test
    public void syncPostsUserAndAppliesTheAnswer() throws Exception {
        MockWebServer server = TestEnv.webhook();
        // The answer lists news twice plus an empty name. The expected subscribe count of 3 covers
        // news, news and promo, so only the empty name is skipped from counting, while the saved
        // set holds just news and promo.
        server.enqueue(new MockResponse().setBody(
                "{\"to_subscribe\":[\"news\",\"\",\"news\",\"promo\"],\"to_unsubscribe\":[\"old\"]}"));
        helper.saveUserId("u1");
        // Subscribing to old first gives the sync something to unsubscribe. The log-order check
        // below requires unsubscribes to run before subscribes.
        helper.subscribeToTopic("old");

        helper.syncCustomTopicsFromServer("tok", callback);

        assertEquals("ok 3/1", results.poll(10, TimeUnit.SECONDS));
        RecordedRequest request = server.takeRequest();
        // The sync uses its own path on the same webhook base, separate from the /track-deeplink
        // path used for tracking.
        assertEquals("/webhook/sync-fcm-topic", request.getPath());
        JSONObject sent = new JSONObject(request.getBody().readUtf8());
        assertEquals("tok", sent.getString("fcm_token"));
        assertEquals("u1", sent.getString("user_id"));
        // No username was saved, so an empty string is sent rather than the key being dropped.
        assertEquals("", sent.getString("username"));
        assertEquals(Set.of("news", "promo"), helper.getSyncedTopics());
        String logs = TestEnv.logs();
        assertTrue(logs, logs.indexOf("Unsubscribed from old") < logs.indexOf("Subscribed to promo"));
        server.shutdown();
    }

    @Test
    public void syncErrorsLeaveSavedTopicsUntouched() throws Exception {
        // A null or empty token fails synchronously with the same message, so poll() needs no
        // timeout.
        helper.syncCustomTopicsFromServer(null, callback);
        assertEquals("error FCM token is null", results.poll());
        helper.syncCustomTopicsFromServer("", callback);
        assertEquals("error FCM token is null", results.poll());

        MockWebServer server = TestEnv.webhook();
        // A missing to_unsubscribe key counts as an empty list, giving 1 subscribed and 0
        // unsubscribed.
        server.enqueue(new MockResponse().setBody("{\"to_subscribe\":[\"a\"]}"));
        helper.syncCustomTopicsFromServer("tok", callback);
        assertEquals("ok 1/0", results.poll(10, TimeUnit.SECONDS));

        // From here on, an HTTP error, an unparsable body, an empty answer and an unreachable
        // server must all leave the saved set at {a}, as the last assertion checks.
        server.enqueue(new MockResponse().setResponseCode(500));
        helper.syncCustomTopicsFromServer("tok", callback);
        assertEquals("error HTTP 500", results.poll(10, TimeUnit.SECONDS));

        server.enqueue(new MockResponse().setBody("<html>"));
        helper.syncCustomTopicsFromServer("tok", callback);
        assertTrue(results.poll(10, TimeUnit.SECONDS).startsWith("error Parse error: "));

        // An empty answer succeeds with 0/0, yet it does not clear the saved set.
        server.enqueue(new MockResponse().setBody("{\"to_subscribe\":[],\"to_unsubscribe\":[]}"));
        helper.syncCustomTopicsFromServer("tok", callback);
        assertEquals("ok 0/0", results.poll(10, TimeUnit.SECONDS));

        // With the server shut down, the next request fails at the connection and takes the
        // failure path instead of returning a status.
        server.shutdown();
        helper.syncCustomTopicsFromServer("tok", callback);
        assertTrue(results.poll(10, TimeUnit.SECONDS).startsWith("error "));
        assertEquals(Set.of("a"), helper.getSyncedTopics());
    }
}
