/*
 * Checks what MainActivity's start does under Robolectric: the notification channels exist, a
 * token is saved, and the notification permission is requested only when it has not already been
 * granted. Each test calls TestEnv.reset() before fetching the application.
 */
package com.ww.vang68;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;

import com.ww.vang68.helpers.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startCreatesChannelsSavesTokenAndAsksForPermission() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Idles the main looper so the asynchronous token fetch delivers its result before the
        // token is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Three is the channel count that NotificationHelperTest also expects from the helper.
        assertEquals(3, app.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertNotNull(NotificationHelper.getInstance(app).getFcmToken());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    }

    @Test
    public void grantedPermissionIsNotAskedFor() {
        // The grant must happen before the activity is built, because onCreate checks the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
