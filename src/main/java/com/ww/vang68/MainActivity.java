/*
 * Starts the app by asking the notification helper to fetch and save the push token, requests the
 * notification permission when it is missing, and then reports a notification click carried by the
 * launching intent. A first launch and a later intent delivered to the running activity both go
 * through the same click check, so a click is reported whichever way it arrives.
 */
package com.ww.vang68;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ww.vang68.helpers.NotificationHelper;
import com.ww.vang68.services.NotificationActionReceiver;

/**
 * The app's start: sets up notifications and reports clicks on them.
 */
public class MainActivity extends Activity {

    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationHelper notificationHelper = NotificationHelper.getInstance(this);
        notificationHelper.retrieveAndSaveToken();
        if (!notificationHelper.hasNotificationPermission()) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
        }

        trackNotificationClick(getIntent());
    }

    /**
     * A notification's click intent reaches here when MainActivity is already on top (SINGLE_TOP).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the click intent rather than
        // the one that first created the activity.
        setIntent(intent);
        trackNotificationClick(intent);
    }

    private void trackNotificationClick(Intent intent) {
        // Only intents whose action extra is exactly "clicked" are reported, so a plain launch is
        // ignored. Calling equals on the constant means a missing extra gives false instead of
        // throwing.
        if (intent != null && "clicked".equals(intent.getStringExtra("action"))) {
            NotificationActionReceiver.trackAction(this, intent, "clicked");
        }
    }
}
