package com.ww.vang68;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ww.vang68.helpers.NotificationHelper;

import java.lang.reflect.Field;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.shadows.ShadowLog;

/** Shared test set-up: a fresh NotificationHelper each test and a local webhook server. */
public final class TestEnv {

    /** Drops the NotificationHelper of an earlier test, whose context is gone. */
    public static void reset() throws Exception {
        Field instance = NotificationHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        System.setProperty("webhook.base.url", "http://localhost:9/webhook");
    }

    public static MockWebServer webhook() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        System.setProperty("webhook.base.url", server.url("/webhook").toString());
        return server;
    }

    public static String logs() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogs().stream().map(l -> l.tag + ": " + l.msg).collect(Collectors.joining("\n"));
    }
}
