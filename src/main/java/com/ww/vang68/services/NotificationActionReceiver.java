/*
 * Receives the dismiss broadcast posted with each notification and reports notification actions to
 * the backend. onReceive accepts only the dismiss action and forwards to trackAction. trackAction
 * reads the tracking extras and fills missing user fields from stored values. It then builds a
 * JSON event and hands it to ApiHelper, whose callback only logs failures.
 */
package com.ww.vang68.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.ww.vang68.helpers.ApiHelper;
import com.ww.vang68.helpers.NotificationHelper;

import org.json.JSONObject;

public class NotificationActionReceiver extends BroadcastReceiver {
    private static final String TAG = "NotifReceiver";
    private static final String PREFS_NAME = "APP_PREFS";
    private static final String KEY_USERNAME = "username";

    /**
     * This must match the action of the delete intent built in MyFirebaseMessagingService; any
     * other action is logged and ignored.
     */
    public static final String ACTION_NOTIFICATION_DISMISSED =
            "com.ww.vang68.NOTIFICATION_DISMISSED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        if (!ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            Log.w(TAG, "Ignored unrelated action: " + action);
            return;
        }

        trackAction(context, intent, "dismissed");
    }

    /**
     * Sends the tracking event of a notification's intent for the given action: "dismissed" from
     * the delete intent here, "clicked" from the click intent in MainActivity.
     */
    public static void trackAction(Context context, Intent intent, String action) {
        String deepLink = intent.getStringExtra("deep_link");
        String notificationId = intent.getStringExtra("notification_id");
        String userId = intent.getStringExtra("user_id");
        String username = intent.getStringExtra("username");
        // The click intent carries no timestamp, so click events use the handling time, while
        // dismissals use the posting time.
        long timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis());

        NotificationHelper helper = NotificationHelper.getInstance(context);

        // fallback to stored user info
        if (userId == null || userId.isEmpty()) {
            userId = helper.getUserId();
        }
        if (username == null || username.isEmpty()) {
            username = helper.getUsername();
        }
        if (username == null || username.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            username = prefs.getString(KEY_USERNAME, "");
        }

        if (userId == null || userId.isEmpty()) userId = "unknown";
        if (username == null || username.isEmpty()) username = "guest";

        // Only the notification id is mandatory. A missing deep link is sent as an empty string.
        if (notificationId == null) {
            Log.w(TAG, "⚠️ Missing tracking data in " + action + " intent.");
            return;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("event_type", "notification_action");
            payload.put("notification_id", notificationId);
            payload.put("deep_link", deepLink != null ? deepLink : "");
            payload.put("action", action);
            payload.put("user_id", userId);
            payload.put("username", username);
            payload.put("timestamp", timestamp);
            payload.put("platform", "android");
            // app_state is always sent as "background", whichever action is reported.
            payload.put("app_state", "background");

            String fcmToken = helper.getFcmToken();
            if (fcmToken != null) {
                payload.put("fcm_token", fcmToken);
            }

            // The request completes asynchronously after this method returns. A successful
            // response is ignored and an error is only logged, with no retry.
            ApiHelper.getInstance().trackDeepLink(context, payload.toString(), new ApiHelper.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "❌ Failed to send " + action + " event: " + error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "❌ Error building or sending " + action + " event", e);
        }
    }
}
