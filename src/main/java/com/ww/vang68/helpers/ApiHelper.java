/*
 * Sends tracking events as JSON in an asynchronous POST to a webhook and reports the outcome
 * through a two-method callback. One singleton owns one OkHttp client with 30-second connect, read
 * and write timeouts, so every call shares that client's connection pool and dispatcher threads.
 * The target address is rebuilt on each call, which lets a system property redirect requests to
 * another base without rebuilding the client.
 */
package com.ww.vang68.helpers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * ============================================================================
 * API HELPER - GỬI TRACKING EVENTS QUA n8n
 * ============================================================================
 */
public class ApiHelper {

    private static final String TAG = "ApiHelper";

    // n8n Webhook URLs
    private static final String N8N_WEBHOOK_BASE_URL = "https://automation.example/webhook";
    /**
     * The track path is appended to the default base. webhookUrl later swaps only that base prefix
     * and keeps the path.
     */
    private static final String N8N_TRACK_WEBHOOK_URL = N8N_WEBHOOK_BASE_URL + "/track-deeplink";

    private static ApiHelper instance;
    private final OkHttpClient httpClient;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private ApiHelper() {
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static synchronized ApiHelper getInstance() {
        if (instance == null) {
            instance = new ApiHelper();
        }
        return instance;
    }

    /**
     * The system property webhook.base.url, when set, replaces the webhook base of the given URL.
     * It is read on every request.
     */
    public static String webhookUrl(String url) {
        // String.replace swaps every occurrence of the default base, so a URL not built from it
        // passes through unchanged. With the property unset, the base is replaced by itself. For
        // example, a property value B turns the track URL into B + "/track-deeplink".
        return url.replace(N8N_WEBHOOK_BASE_URL, System.getProperty("webhook.base.url", N8N_WEBHOOK_BASE_URL));
    }

    /**
     * POSTs the tracking event to n8n. A 2xx status gives onSuccess with the response body, any
     * other status onError("HTTP <code>"), and a failure onError with its message.
     */
    public void trackDeepLink(Context context, String json, ApiCallback callback) {
        Request request = new Request.Builder()
                .url(webhookUrl(N8N_TRACK_WEBHOOK_URL))
                .post(RequestBody.create(json, JSON))
                .addHeader("Content-Type", "application/json")
                .build();

        // enqueue returns at once, and the callback methods run later on an OkHttp worker thread
        // rather than the caller's thread. A caller that touches views must switch threads first.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "❌ Tracking failed: " + e.getMessage(), e);
                // A null callback is allowed, and the failure is then only logged. Note that
                // e.getMessage() can itself be null.
                if (callback != null) callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes the response, so this branch needs
                    // no explicit close.
                    String body = response.body().string();
                    if (callback != null) callback.onSuccess(body);
                } else {
                    Log.e(TAG, "❌ Tracking failed: HTTP " + response.code());
                    // Closing releases the connection. The status code was already read with the
                    // headers, so response.code() still works afterwards.
                    response.close();
                    if (callback != null) callback.onError("HTTP " + response.code());
                }
            }
        });
    }

    /**
     * Callers get either the raw response body or a short error text: the exception message, or
     * "HTTP " followed by the status code.
     */
    public interface ApiCallback {
        void onSuccess(String response);
        void onError(String error);
    }
}
