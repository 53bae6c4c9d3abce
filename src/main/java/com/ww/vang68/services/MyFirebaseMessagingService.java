/*
 * Receives Firebase Cloud Messaging callbacks, turns each incoming message into a posted system
 * notification, and reports what happened to analytics. onMessageReceived takes the title, body
 * and image URL from the notification payload, or from the data payload when there is no title,
 * and picks a deep link from the data map. It passes all of this to showNotification. That method
 * builds a click intent for MainActivity and a dismiss broadcast for NotificationActionReceiver,
 * optionally downloads a picture, posts the notification and logs a display event. onNewToken
 * stores a refreshed token and renews topic subscriptions, while the remaining callbacks only log.
 * The analyticsHelper field is set in onCreate, which the platform runs before any of the
 * callbacks that use it.
 */
package com.ww.vang68.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ww.vang68.MainActivity;
import com.ww.vang68.R;
import com.ww.vang68.helpers.AnalyticsHelper;
import com.ww.vang68.helpers.NotificationHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 🔥 MyFirebaseMessagingService - Image & Deep Link Support
 * ✅ Display notifications với image từ FCM hoặc Backend
 * ✅ Extract deep links từ notification data hoặc custom payload
 * ✅ Track notification events
 * ✅ Handle click actions với deep link routing
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Tag shared by every Log call in this service.
     */
    private static final String TAG = "FCMService";

    // ✅ Analytics helper
    private AnalyticsHelper analyticsHelper;
    @Override
    public void onCreate() {
        super.onCreate();
        // One helper is fetched per service instance and reused by the display, token-refresh and
        // message-sent callbacks.
        analyticsHelper = AnalyticsHelper.getInstance(this);
    }

    /**
     * ✅ Handle notification với image & deep link
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data-only messages arrive with getNotification() null, so this map is then the only
        // source of content.
        Map<String, String> data = remoteMessage.getData();
        String title = null;
        String body = null;
        String imageUrl = null;

        // Extract from notification payload
        if (remoteMessage.getNotification() != null) {
            // Notification-payload values take priority; the data payload is consulted only when
            // no title comes from here.
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();

            // ✅ Extract image URL from FCM notification
            if (remoteMessage.getNotification().getImageUrl() != null) {
                imageUrl = remoteMessage.getNotification().getImageUrl().toString();
            }
        }

        // Fall back to data payload when there is no title
        if (title == null && data != null) {
            // This branch replaces body and imageUrl too, even if the notification payload set
            // them. For example, a notification with a body but no title ends up with the data
            // map's "body" value, or null if that key is absent.
            title = data.get("title");
            body = data.get("body");
            imageUrl = data.get("image"); // Custom field for image URL
        }

        // ✅ Extract deep link from data payload
        String deepLink = extractDeepLink(data);

        // Show notification if we have content
        if (title != null || body != null) {
            // A message with neither title nor body is dropped without a notification or an
            // analytics event.
            showNotification(title, body, imageUrl, deepLink, data);
        }
    }

    private void showNotification(String title, String body, String imageUrl,
                                  String deepLink, Map<String, String> data) {
        // Generate notification ID
        String notificationId = data != null ? data.get("notification_id") : null;
        // Without a usable notification_id, the current time in milliseconds becomes the id, so
        // such messages normally get distinct notifications.
        if (notificationId == null || notificationId.isEmpty()) {
            notificationId = String.valueOf(System.currentTimeMillis());
        }

        // notify() and the PendingIntent request codes need an int. Two messages with the same
        // notification_id map to the same int, so the later one replaces the earlier notification
        // and updates its pending intents.
        int notificationIdInt = Math.abs(notificationId.hashCode());

        // ✅ Get user info
        NotificationHelper helper = NotificationHelper.getInstance(this);
        // User info is stored on both intents so that trackAction can report who acted without
        // depending on later state.
        String userId = helper.getUserId();
        String username = helper.getUsername();

        // ================================================
        // 1. CONTENT INTENT (Click handling)
        // ================================================
        Intent clickIntent = new Intent(this, MainActivity.class);

        // Add tracking
        clickIntent.putExtra("notification_id", notificationId);
        clickIntent.putExtra("action", "clicked");
        clickIntent.putExtra("user_id", userId);
        clickIntent.putExtra("username", username);

        // CLEAR_TOP with SINGLE_TOP delivers the click to an existing MainActivity on top instead
        // of stacking a new copy. NEW_TASK allows the launch from a non-activity context.
        clickIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK
        );

        // Add deep link
        if (deepLink != null && !deepLink.isEmpty()) {
            // With a deep link, the click becomes an ACTION_VIEW intent whose data is the parsed
            // URI, and the link is also kept as an extra for tracking.
            clickIntent.setAction(Intent.ACTION_VIEW);
            clickIntent.setData(Uri.parse(deepLink));
            clickIntent.putExtra("deep_link", deepLink);
        }

        // Copy extras
        if (data != null) {
            // Data entries are copied after the fixed extras, so a data key such as "action" or
            // "notification_id" overwrites the value set above. For example, data {"action":"x"}
            // makes the click intent carry "x" instead of "clicked".
            for (Map.Entry<String, String> entry : data.entrySet()) {
                clickIntent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // The request code ties this PendingIntent to the notification id. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent with the same code, and FLAG_IMMUTABLE
        // is required on recent Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                notificationIdInt,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // ================================================
        // 2. DELETE INTENT (Dismiss handling)
        // ================================================
        Intent deleteIntent = new Intent(NotificationActionReceiver.ACTION_NOTIFICATION_DISMISSED);
        // The dismiss broadcast carries the same id and user info, so the click and dismiss events
        // can be matched on the backend.
        deleteIntent.putExtra("notification_id", notificationId);
        deleteIntent.putExtra("action", "dismissed");
        deleteIntent.putExtra("deep_link", deepLink != null ? deepLink : "");
        // This is the time the notification was posted, and trackAction reports it as the event
        // time for dismissals.
        deleteIntent.putExtra("timestamp", System.currentTimeMillis());
        deleteIntent.putExtra("user_id", userId);
        deleteIntent.putExtra("username", username);
        // Setting the package makes the broadcast explicit, so it goes only to this app's
        // receiver.
        deleteIntent.setPackage(getPackageName());

        // A request code one above the click intent's keeps the two PendingIntents of one
        // notification distinct.
        PendingIntent dismissedIntent = PendingIntent.getBroadcast(
                this,
                notificationIdInt + 1,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // ================================================
        // 3. BUILD NOTIFICATION
        // ================================================
        String defaultChannelId = getString(R.string.default_notification_channel_id);

        // Get channel from data or use default
        String channelId = (data != null && data.containsKey("channel_id"))
                ? data.get("channel_id")
                : defaultChannelId;

        // Create channels if not exists
        helper.createNotificationChannels();

        // Auto-cancel removes the notification once it is tapped, which fires the content intent
        // rather than the delete intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent)
                .setDeleteIntent(dismissedIntent);

        // ✅ Add big picture style if image URL exists
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The download blocks the thread that runs onMessageReceived. If it fails, no style is
            // set at all, not even BigTextStyle, and a plain notification is shown.
            Bitmap bitmap = downloadImage(imageUrl);
            if (bitmap != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setBigContentTitle(title)
                        .setSummaryText(body));
            }
        } else {
            // Big text style for longer content
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(body));
        }

        // Show notification
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // If the system service is unavailable, nothing is shown, but the display event below is
        // still logged.
        if (notificationManager != null) {
            notificationManager.notify(notificationIdInt, builder.build());
        }

        // ✅ Log analytics
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("notification_id", notificationId);
        analyticsBundle.putString("deep_link", deepLink);
        // has_image records that a URL was present, not that the download succeeded.
        analyticsBundle.putBoolean("has_image", imageUrl != null && !imageUrl.isEmpty());
        analyticsHelper.logEvent("notification_displayed", analyticsBundle);
    }

    /**
     * ✅ Download image from URL for BigPictureStyle
     */
    private Bitmap downloadImage(String imageUrl) {
        // Any failure is logged and null is returned: a malformed URL, a non-HTTP scheme that
        // fails the cast, a connection error or an HTTP error stream. BitmapFactory also returns
        // null for data it cannot decode.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error downloading image: " + e.getMessage());
            return null;
        } finally {
            // The connection is released on every path, including the early return from inside the
            // try-with-resources block.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * ✅ Extract deep link từ data payload
     */
    private String extractDeepLink(Map<String, String> data) {
        // Keys are checked in priority order. For example, data {"link":"a","url":"b"} yields "a",
        // and an empty "deep_link" is skipped in favour of later keys.
        if (data == null) return null;

        // Check common deep link keys
        String[] keys = {"deep_link", "deeplink", "link", "url"};

        for (String key : keys) {
            String value = data.get(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }

        return null;
    }

    /**
     * Handle new FCM token
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // The token is saved before the topic calls, which may depend on it. Only the token's
        // length is sent to analytics, never the token itself.
        NotificationHelper notificationHelper = NotificationHelper.getInstance(this);
        notificationHelper.saveFcmToken(token);
        notificationHelper.subscribeToTopic("all_users");
        notificationHelper.syncCustomTopicsFromServer(token);

        // ✅ Log analytics
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("token_length", String.valueOf(token.length()));
        analyticsBundle.putLong("timestamp", System.currentTimeMillis());
        analyticsHelper.logEvent("fcm_token_refreshed", analyticsBundle);
    }

    /**
     * Handle message sent successfully
     */
    @Override
    public void onMessageSent(@NonNull String msgId) {
        // ✅ Log analytics
        analyticsHelper.logEvent("fcm_message_sent", null);
    }

    /**
     * Handle send error
     */
    @Override
    public void onSendError(@NonNull String msgId, @NonNull Exception exception) {
        // Upstream send failures are only logged; nothing is retried.
        Log.e(TAG, "❌ Send error: " + msgId, exception);
    }

    /**
     * Handle deleted messages
     */
    @Override
    public void onDeletedMessages() {
        // The callback only warns; no resync of missed messages is started here.
        Log.w(TAG, "⚠️ Messages deleted on server");
    }
}
