/*
 * Keeps one shared helper that creates the app's three notification channels, stores the Firebase
 * Cloud Messaging token and user details in private shared preferences, and keeps topic
 * subscriptions in step with a server list. syncCustomTopicsFromServer posts the token, user id
 * and username to a webhook. The JSON reply lists topics to drop and to join, and each one is
 * passed to Firebase. The joined list is then stored and the caller's TopicSyncCallback gets the
 * counts. Callers should store a token (saveFcmToken or retrieveAndSaveToken) and the user fields
 * before a sync, or the request falls back to defaults.
 */
package com.ww.vang68.helpers;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ww.vang68.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ============================================================================
 * NOTIFICATION HELPER - QUẢN LÝ FCM TOPICS
 * ============================================================================
 */

public class NotificationHelper {

    /**
     * Preference keys below share the single notification_prefs file, so renaming one orphans data
     * already saved under the old key.
     */
    private static final String TAG = "NotificationHelper";
    private static final String PREF_NAME = "notification_prefs";
    private static final String KEY_FCM_TOKEN = "fcm_token";
    private static final String KEY_SYNCED_TOPICS = "synced_topics";
    private static final String KEY_TOKEN_SENT = "token_sent_to_server";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_USERNAME = "username";

    // n8n Webhook URL
    private static final String N8N_SYNC_WEBHOOK_URL = "https://automation.example/webhook/sync-fcm-topic";

    /**
     * Lazily created by getInstance and then reused for the life of the process.
     */
    private static NotificationHelper instance;
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * One client is shared by every sync, so its connection pool and 30 second timeouts apply to
     * all webhook calls.
     */
    private final OkHttpClient httpClient;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private NotificationHelper(Context context) {
        // The application context is kept instead of the caller's context, so the singleton does
        // not hold an Activity alive.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Thiết lập các timeout của HTTP client (đơn vị giây)
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Channels are registered as soon as the helper first exists, so they are in place before
        // any notification is posted.
        createNotificationChannels();
    }

    /**
     * Synchronized so that two threads calling at once cannot build two instances. Only the first
     * caller's context is used, and later context arguments are ignored.
     */
    public static synchronized NotificationHelper getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * Re-creating a channel with an existing id is allowed by Android and only updates its name
     * and description. Importance and vibration changes made here do not reach channels already
     * created on a device.
     */
    public void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e(TAG, "NotificationManager is null");
            return;
        }

        // Channel 1: Default
        NotificationChannel defaultChannel = new NotificationChannel(
                context.getString(R.string.default_notification_channel_id),
                context.getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        defaultChannel.setDescription(context.getString(R.string.default_notification_channel_description));
        defaultChannel.enableVibration(true);
        defaultChannel.enableLights(true);
        // Default importance: the notification makes a sound but does not pop up as a heads-up
        // alert.
        notificationManager.createNotificationChannel(defaultChannel);

        // Channel 2: Announcements (High Priority)
        NotificationChannel announcementChannel = new NotificationChannel(
                context.getString(R.string.announcement_notification_channel_id),
                context.getString(R.string.announcement_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        announcementChannel.setDescription(context.getString(R.string.announcement_notification_channel_description));
        announcementChannel.enableVibration(true);
        announcementChannel.enableLights(true);
        // High importance lets announcements appear as heads-up alerts.
        notificationManager.createNotificationChannel(announcementChannel);

        // Channel 3: Updates (Low Priority)
        NotificationChannel updateChannel = new NotificationChannel(
                context.getString(R.string.update_notification_channel_id),
                context.getString(R.string.update_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        updateChannel.setDescription(context.getString(R.string.update_notification_channel_description));
        updateChannel.enableVibration(false);
        // Low importance posts silently, and vibration is turned off to match.
        notificationManager.createNotificationChannel(updateChannel);
    }

    // ========================================================================
    // PERMISSION & TOKEN
    // ========================================================================

    public boolean hasNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions it is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Reflects the user's app-level switch in system settings, which can be off even when the
     * permission check above returns true.
     */
    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void saveFcmToken(String token) {
        saveTokenLocally(token);
    }

    /**
     * Asynchronous, so getFcmToken may still return null right after this returns. A failed fetch
     * is only logged and leaves any stored token unchanged.
     */
    public void retrieveAndSaveToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "❌ Fetching FCM token failed", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    saveTokenLocally(token);
                });
    }

    /**
     * Returns null until a token has been saved by saveFcmToken or retrieveAndSaveToken.
     */
    public String getFcmToken() {
        return preferences.getString(KEY_FCM_TOKEN, null);
    }

    // ========================================================================
    // TOPICS - Đăng ký qua n8n
    // ========================================================================

    /**
     * Gọi n8n webhook để đăng ký FCM token và nhận danh sách topics cần subscribe
     */
    public void syncCustomTopicsFromServer(String token, TopicSyncCallback callback) {
        // A null or empty token fails at once through the callback without any network call.
        // Otherwise a new thread builds and enqueues the request.
        if (token != null && !token.isEmpty()) {
            new Thread(() -> performTopicSync(token, callback)).start();
            return;
        }
        Log.w(TAG, "⚠️ Cannot sync topics: FCM token is null");
        if (callback != null) callback.onError("FCM token is null");
    }

    /**
     * Runs on the worker thread started above. The enqueue makes the HTTP call asynchronous as
     * well, so this method returns before any reply arrives.
     */
    private void performTopicSync(String token, TopicSyncCallback callback) {
        try {
            // Tạo request body
            JSONObject requestBody = new JSONObject();
            requestBody.put("fcm_token", token);
            // Missing user fields still produce a valid body: user_id falls back to "unknown" and
            // username to an empty string.
            requestBody.put("user_id", getUserId() != null ? getUserId() : "unknown");
            requestBody.put("username", getUsername() != null ? getUsername() : "");

            RequestBody body = RequestBody.create(
                    requestBody.toString(),
                    JSON
            );

            Request request = new Request.Builder()
                    .url(ApiHelper.webhookUrl(N8N_SYNC_WEBHOOK_URL))
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            // Gọi n8n webhook
            httpClient.newCall(request).enqueue(new Callback() {
                // OkHttp calls these methods on its own background thread, so callback
                // implementations must switch threads before touching UI.
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    Log.e(TAG, "❌ Topic sync failed: " + e.getMessage(), e);
                    if (callback != null) callback.onError(e.getMessage());
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.isSuccessful()) {
                        try {
                            // The success path reads the whole body as a string, and that read
                            // also closes it.
                            String responseBody = response.body().string();

                            JSONObject data = new JSONObject(responseBody);
                            JSONArray toSubscribe = data.optJSONArray("to_subscribe");
                            JSONArray toUnsubscribe = data.optJSONArray("to_unsubscribe");

                            // ✅ Kiểm tra xem có topics để sync không
                            if ((toSubscribe == null || toSubscribe.length() == 0) &&
                                    (toUnsubscribe == null || toUnsubscribe.length() == 0)) {
                                if (callback != null) callback.onSuccess(0, 0);
                                return;
                            }

                            List<String> subscribeList = jsonArrayToList(toSubscribe);
                            List<String> unsubscribeList = jsonArrayToList(toUnsubscribe);

                            processTopicSync(subscribeList, unsubscribeList);
                            // Replaces the whole stored set with this reply's subscribe list.
                            // Topics subscribed in earlier syncs but not listed again are dropped
                            // from the record without being unsubscribed.
                            saveSyncedTopics(subscribeList);
                            if (callback != null) {
                                // Counts are list sizes, so duplicates are counted. A reply of
                                // ["a","a","b"] reports 3 subscribed, yet the stored set holds
                                // only {a, b}.
                                callback.onSuccess(subscribeList.size(), unsubscribeList.size());
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "❌ Error parsing n8n response", e);
                            if (callback != null) callback.onError("Parse error: " + e.getMessage());
                        }
                    } else {
                        Log.e(TAG, "❌ Topic sync failed: HTTP " + response.code());
                        // The response is closed because its body is never read on this path. The
                        // status code is still readable after close.
                        response.close();
                        if (callback != null) callback.onError("HTTP " + response.code());
                    }
                }
            });

        } catch (Exception e) {
            // Catches failures while building the JSON body or the request before anything is
            // enqueued, and reports them through the same onError path.
            Log.e(TAG, "❌ Error syncing topics", e);
            if (callback != null) callback.onError(e.getMessage());
        }
    }



// ========================================================================
// HELPER METHODS
// ========================================================================

    private List<String> jsonArrayToList(JSONArray array) {
        // Always returns a list, never null, so callers can iterate and take sizes without null
        // checks.
        List<String> list = new ArrayList<>();
        if (array == null) return list;

        for (int i = 0; i < array.length(); i++) {
            try {
                // An entry that throws is logged and skipped, and empty strings are dropped.
                // ["news", "", "sport"] becomes [news, sport].
                String topic = array.getString(i);
                if (topic != null && !topic.isEmpty()) {
                    list.add(topic);
                }
            } catch (Exception e) {
                Log.w(TAG, "⚠️ Error parsing topic at index " + i, e);
            }
        }

        return list;
    }


    /**
     * Subscribe/Unsubscribe topics
     */
    private void processTopicSync(List<String> toSubscribe, List<String> toUnsubscribe) {
        // Unsubscribe trước
        for (String topic : toUnsubscribe) {
            // Unsubscribe calls are issued before subscribe calls. Each call only starts a
            // Firebase task, so the order in which they finish is not fixed by this loop.
            unsubscribeFromTopic(topic);
        }

        // Subscribe sau
        for (String topic : toSubscribe) {
            subscribeToTopic(topic);
        }
    }


    /**
     * Lưu danh sách topics đã sync
     */
    private void saveSyncedTopics(List<String> topics) {
        // The list is copied into a new HashSet, which removes duplicates. The set instance passed
        // in is not reused by the editor.
        Set<String> currentTopics = new HashSet<>(topics);
        preferences.edit().putStringSet(KEY_SYNCED_TOPICS, currentTopics).apply();
    }

    public void subscribeToTopic(@NonNull String topic) {
        // Firebase does the work in the background; a failure is only logged and is not reported
        // to any TopicSyncCallback.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "❌ Failed to subscribe: " + topic, task.getException());
                    }
                });
    }

    public void unsubscribeFromTopic(@NonNull String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "❌ Failed to unsubscribe: " + topic, task.getException());
                    }
                });
    }


    /**
     * Sync topics với token cho trước, không có callback
     * Chỉ sync nếu token không rỗng
     */
    public void syncCustomTopicsFromServer(String token) {
        // With a null callback, errors and results of the sync are only visible in the log.
        syncCustomTopicsFromServer(token, null);
    }

    /**
     * Lấy danh sách topics đã sync
     */
    public Set<String> getSyncedTopics() {
        // Returns an empty set when nothing has been synced. Android requires that the set from
        // getStringSet not be modified, so callers should copy it before changing it.
        return preferences.getStringSet(KEY_SYNCED_TOPICS, new HashSet<>());
    }


    // ========================================================================
    // USER INFO
    // ========================================================================

    public void saveUserId(String userId) {
        // apply() writes to disk in the background, but the value is visible to getUserId at once.
        // The next sync sends it.
        preferences.edit().putString(PREF_USER_ID, userId).apply();
    }

    public void saveUsername(String username) {
        preferences.edit().putString(PREF_USERNAME, username).apply();
    }

    public String getUserId() {
        return preferences.getString(PREF_USER_ID, null);
    }

    public String getUsername() {
        return preferences.getString(PREF_USERNAME, null);
    }

    // ========================================================================
    // TOKEN TRACKING
    // ========================================================================

    public boolean isTokenSentToServer() {
        // False until markTokenAsSent has been called.
        return preferences.getBoolean(KEY_TOKEN_SENT, false);
    }

    public void markTokenAsSent() {
        preferences.edit().putBoolean(KEY_TOKEN_SENT, true).apply();
    }

    // ========================================================================
    // PRIVATE
    // ========================================================================

    private void saveTokenLocally(String token) {
        // Overwrites any earlier token. A null token removes the key, so getFcmToken returns null
        // again.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_FCM_TOKEN, token);
        editor.apply();
    }

    // ========================================================================
    // INTERFACE
    // ========================================================================

    public interface TopicSyncCallback {
        /**
         * subscribedCount and unsubscribedCount are the sizes of the filtered lists. Both are 0
         * when the server reply had nothing to change.
         */
        void onSuccess(int subscribedCount, int unsubscribedCount);
        /**
         * Receives the exception message, "HTTP" plus a status code, a "Parse error:" text, or
         * "FCM token is null". The message can be null when the exception had none.
         */
        void onError(String error);
    }
}
