package com.ww.vang68.helpers;

import D0.A_2;
import D0.B_2;
import D0.D_2;
import D0.d_2;
import D0.p_2;
import D0.w_2;
import D0.x_2;
import D0.y_2;

import E0.b;

import H0.j_2;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * ============================================================================
 * API HELPER - GỬI TRACKING EVENTS QUA n8n
 * ============================================================================
 */
public class ApiHelper {

    private static final String TAG = "ApiHelper";

    // n8n Webhook URLs
    private static final String N8N_WEBHOOK_BASE_URL = "https://automation.example/webhook";
    private static final String N8N_TRACK_WEBHOOK_URL = N8N_WEBHOOK_BASE_URL + "/track-deeplink";

    private static ApiHelper instance;
    private final y_2 httpClient;
    private static final w_2 JSON = p_2.h("application/json; charset=utf-8");

    private ApiHelper() {
        x_2 clientBuilder = new x_2();
        TimeUnit unit = TimeUnit.SECONDS;
        clientBuilder.r = b.b(unit);
        clientBuilder.s = b.b(unit);
        clientBuilder.t = b.b(unit);
        this.httpClient = new y_2(clientBuilder);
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
        return url.replace(N8N_WEBHOOK_BASE_URL, System.getProperty("webhook.base.url", N8N_WEBHOOK_BASE_URL));
    }

    /**
     * POSTs the tracking event to n8n. A 2xx status gives onSuccess with the response body, any
     * other status onError("HTTP <code>"), and a failure onError with its message.
     */
    public void trackDeepLink(Context context, String json, ApiCallback callback) {
        A_2 requestBuilder = new A_2();
        requestBuilder.d(webhookUrl(N8N_TRACK_WEBHOOK_URL));
        requestBuilder.c("POST", B_2.a(json, JSON));
        requestBuilder.c.a("Content-Type", "application/json");

        new j_2(httpClient, requestBuilder.a(), false).e(new D0.e_2() {
            @Override
            public void onFailure(@NonNull d_2 call, @NonNull IOException e) {
                Log.e(TAG, "❌ Tracking failed: " + e.getMessage(), e);
                if (callback != null) callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull d_2 call, @NonNull D_2 response) throws IOException {
                int code = response.f;
                if (200 <= code && code < 300) {
                    String body = response.i.a();
                    if (callback != null) callback.onSuccess(body);
                } else {
                    Log.e(TAG, "❌ Tracking failed: HTTP " + code);
                    response.close();
                    if (callback != null) callback.onError("HTTP " + code);
                }
            }
        });
    }

    public interface ApiCallback {
        void onSuccess(String response);
        void onError(String error);
    }
}
