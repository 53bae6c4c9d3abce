/*
 * Drives the real app code inside Robolectric, reads every input from JVM system properties and
 * prints results to standard output instead of asserting. The steps run strictly in order: user
 * info is saved before the activity starts, the token reaches the service before the push, and
 * waitForRequests follows each stage that can start HTTP calls, so their log lines exist before
 * the final log dump.
 */
package com.ww.vang68;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.ww.vang68.helpers.NotificationHelper;
import com.ww.vang68.services.MyFirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app with Robolectric as its host (see README). It launches MainActivity,
 * plays FCM's part once (a new token, then one push from -Dpush.* properties), prints what the app
 * posts, plays the user's part (-Dpush.action=click or dismiss) and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationHelper helper = NotificationHelper.getInstance(app);
        // The app's sign-in, which saves these, is not part of this project.
        if (System.getProperty("app.user_id") != null) helper.saveUserId(System.getProperty("app.user_id"));
        if (System.getProperty("app.username") != null) helper.saveUsername(System.getProperty("app.username"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs main-looper tasks queued during startup, such as delivery of the token fetch
        // result, before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            System.out.println("channel " + channel.getId() + " \"" + channel.getName() + "\" importance "
                    + channel.getImportance() + ": " + channel.getDescription());
        }
        // Prints true only if the activity asked for a permission. Once POST_NOTIFICATIONS is
        // granted, it prints false.
        System.out.println("permission requested: " + (shadowOf(main.get()).getLastRequestedPermission() != null));
        System.out.println("token saved: " + helper.getFcmToken());

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Without -Dfcm.token, the token saved at startup is fed back in, so the refresh path runs
        // with the app's own token.
        service.onNewToken(System.getProperty("fcm.token", helper.getFcmToken()));
        waitForRequests();

        Map<String, String> data = new HashMap<>();
        // -Dpush.data is a comma-separated list of key=value pairs. Splitting with limit 2 keeps
        // any further '=' inside the value, and entries with no '=' are dropped, including the
        // single empty entry an unset property gives. For example, "notification_id=n1,
        // channel_id=announcement_channel" yields two trimmed entries.
        for (String pair : System.getProperty("push.data", "").split(",")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) data.put(keyValue[0].trim(), keyValue[1].trim());
        }
        // Put after the parsed pairs, so -Dpush.link overrides any deep_link given in push.data.
        if (System.getProperty("push.link") != null) data.put("deep_link", System.getProperty("push.link"));
        // The message always has a notification part. The title and body fall back to fixed texts,
        // and the image URL is null when unset.
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification(
                System.getProperty("push.title", "Hello"), System.getProperty("push.body", "A push from the host"),
                System.getProperty("push.image"))));

        // Ends up holding the last posted notification, which is the one the simulated user action
        // below targets.
        Notification shown = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown = notification;
            System.out.println("notification on " + notification.getChannelId() + ": \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", style "
                    + notification.extras.getString(Notification.EXTRA_TEMPLATE));
        }

        String action = System.getProperty("push.action", "");
        if (shown != null && action.equals("click")) {
            // Sending the content intent records an activity start. newIntent then hands that
            // intent to the running activity, as a tap would while the app is open.
            shown.contentIntent.send();
            main.newIntent(shadowOf(app).getNextStartedActivity());
        } else if (shown != null && action.equals("dismiss")) {
            // The delete intent is a broadcast, so it reaches its receiver when the main looper is
            // idled below.
            shown.deleteIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
        waitForRequests();

        System.out.println("---- app log ----");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        }
    }

    /** Waits up to ten seconds while OkHttp runs one of the app's calls, on a thread named after its URL. */
    private static void waitForRequests() throws InterruptedException {
        Thread.sleep(300);
        // Polls every 100 ms for at most 100 rounds while any thread name starts with "OkHttp
        // http". Added to the initial 300 ms, the worst case is about 10.3 seconds. The first
        // sleep gives a just-enqueued call time to get a thread.
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("OkHttp http")); i++) {
            Thread.sleep(100);
        }
        // Afterwards, runs anything the finished calls queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
