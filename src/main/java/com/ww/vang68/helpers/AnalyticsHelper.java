/*
 * Keeps one lazily created Firebase Analytics instance behind a singleton and forwards each named
 * event, with its parameter bundle, to it.
 */
package com.ww.vang68.helpers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the app's events to Firebase Analytics.
 */
public class AnalyticsHelper {

    private static AnalyticsHelper instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private AnalyticsHelper(Context context) {
        // The application context is passed, so the cached instance is not tied to whichever
        // activity first asked for it.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AnalyticsHelper getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AnalyticsHelper(context);
        }
        return instance;
    }

    public void logEvent(String eventName, Bundle params) {
        firebaseAnalytics.logEvent(eventName, params);
    }
}
