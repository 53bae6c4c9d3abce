/*
 * Plays whole pushes through the messaging service and checks the posted notification, its click
 * and delete intents, and the events those intents send to a local webhook server. push() delivers
 * one RemoteMessage and returns the most recently listed notification, and tracked() waits for the
 * next request body, so each test reads the server in the order the events are sent. Token refresh
 * and the service's upstream callbacks are checked through the log.
 */
package com.ww.vang68;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ww.vang68.helpers.NotificationHelper;
import com.ww.vang68.services.MyFirebaseMessagingService;
import com.ww.vang68.services.NotificationActionReceiver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A push as FCM delivers it, shown, and then clicked or dismissed by the user. */
@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {

    private Application app;
    private NotificationManager manager;
    private MyFirebaseMessagingService service;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        server = TestEnv.webhook();
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Notification push(Map<String, String> data, RemoteMessage.Notification notification) {
        service.onMessageReceived(new RemoteMessage(data, notification));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Returns the last entry in the shadow's list, or null when nothing has been posted.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private JSONObject tracked() throws Exception {
        // Waits up to ten seconds for the next request. On timeout, takeRequest gives null and
        // getBody then throws, which fails the test.
        return new JSONObject(server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
    }

    @Test
    public void notificationPushIsShownWithClickAndDeleteIntents() throws Exception {
        NotificationHelper.getInstance(app).saveUserId("u7");
        Notification shown = push(Map.of("notification_id", "n1", "deeplink", "app://promo", "link", "app://other"),
                new RemoteMessage.Notification("Sale", "Half price", null));

        assertEquals("default_channel", shown.getChannelId());
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        // The body is read from EXTRA_BIG_TEXT, since the notification carries it in big-text
        // style.
        assertEquals("Half price", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
        // The deep link becomes the intent's data URI. The "clicked" action extra is the one
        // MainActivity checks before reporting.
        assertEquals("app://promo", click.getDataString());
        assertEquals("clicked", click.getStringExtra("action"));
        assertEquals("u7", click.getStringExtra("user_id"));

        Intent delete = shadowOf(shown.deleteIntent).getSavedIntent();
        assertEquals(NotificationActionReceiver.ACTION_NOTIFICATION_DISMISSED, delete.getAction());
        // The delete intent is limited to this package, so only the app's own receiver gets the
        // broadcast.
        assertEquals(app.getPackageName(), delete.getPackage());
        assertTrue(TestEnv.logs().contains("Logging event: notification_displayed"));
    }

    @Test
    public void dataPushPicksChannelAndImage() throws Exception {
        // Serves the app's real icon so the image decodes as a bitmap. The queued 404 answers the
        // second push's image fetch.
        byte[] png = Files.readAllBytes(Path.of("src/main/res/drawable/ic_notification.png"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png)));
        server.enqueue(new MockResponse().setResponseCode(404));

        Notification shown = push(Map.of("notification_id", "n2", "channel_id", "announcement_channel",
                "title", "News", "body", "Read", "image", server.url("/a.png").toString()), null);
        assertEquals("announcement_channel", shown.getChannelId());
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        // A downloaded image switches the notification to big-picture style.
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));

        shown = push(Map.of("notification_id", "n2", "title", "News", "image", server.url("/gone.png").toString()), null);
        // When the image fetch fails, the notification is still posted, just without a style.
        // Reusing id n2 replaces the first one, leaving a single notification.
        assertNull(shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // A data-only push with no title or body posts nothing, because the new id n3 would
        // otherwise raise the count to two.
        push(Map.of("notification_id", "n3", "url", "app://x"), null);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void dismissIsTrackedOnTheWebhook() throws Exception {
        NotificationHelper.getInstance(app).saveFcmToken("tok");
        Notification shown = push(Map.of("notification_id", "n4", "url", "app://news"),
                new RemoteMessage.Notification("Hi", "There", null));

        // The delete intent is a broadcast. Idling the main looper delivers it to the receiver,
        // which then sends the dismissed event.
        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject event = tracked();
        assertEquals("dismissed", event.getString("action"));
        assertEquals("n4", event.getString("notification_id"));
        // With neither deeplink nor deep_link present, the url key supplies the deep link.
        assertEquals("app://news", event.getString("deep_link"));
        assertEquals("tok", event.getString("fcm_token"));
    }

    @Test
    public void clickIsTrackedWhenMainActivityStartsOrIsOpen() throws Exception {
        Notification first = push(Map.of("notification_id", "n5", "deep_link", "app://a"),
                new RemoteMessage.Notification("A", "a", null));
        Notification second = push(Map.of("notification_id", "n6"), new RemoteMessage.Notification("B", "b", null));

        // The first click builds MainActivity from the recorded start intent, so the click is
        // reported through onCreate.
        first.contentIntent.send();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        JSONObject event = tracked();
        assertEquals("clicked", event.getString("action"));
        assertEquals("n5", event.getString("notification_id"));
        assertEquals("app://a", event.getString("deep_link"));

        // The second click reaches the running activity through newIntent. Because this push had
        // no link, deep_link is reported empty.
        second.contentIntent.send();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        event = tracked();
        assertEquals("n6", event.getString("notification_id"));
        assertEquals("", event.getString("deep_link"));
        // One request per click, so neither path reports a click twice.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void newTokenIsSavedSubscribedAndSynced() throws Exception {
        // Only one answer is queued, and its to_subscribe list is what makes the vip subscription
        // show up in the log.
        server.enqueue(new MockResponse().setBody("{\"to_subscribe\":[\"vip\"]}"));
        service.onNewToken("new-token");

        assertEquals("new-token", NotificationHelper.getInstance(app).getFcmToken());
        assertEquals("new-token", tracked().getString("fcm_token"));
        // Gives the sync response time to be applied and its subscriptions logged before the log
        // is read.
        Thread.sleep(500);
        String logs = TestEnv.logs();
        // The new token subscribes to all_users as well as to the topics the server returns.
        assertTrue(logs, logs.contains("Subscribed to all_users"));
        assertTrue(logs, logs.contains("Subscribed to vip"));
        assertTrue(logs, logs.contains("Logging event: fcm_token_refreshed"));
    }

    @Test
    public void upstreamCallbacksAreLogged() {
        // Each of these callbacks is checked only through the log line it writes.
        service.onMessageSent("m1");
        service.onSendError("m2", new Exception("boom"));
        service.onDeletedMessages();
        String logs = TestEnv.logs();
        assertTrue(logs, logs.contains("Logging event: fcm_message_sent"));
        assertTrue(logs, logs.contains("Send error: m2"));
        assertTrue(logs, logs.contains("Messages deleted on server"));
    }
}
