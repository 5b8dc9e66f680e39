/*
 * The start command's host, not a test: runs the app in Robolectric against the chat-server
 * stand-in. It opens MainActivity, enters the token given as -Dtoken, taps the button, leaves the
 * app and, for -Dseconds, prints each notification the app posts. README.md shows how to run it.
 */
package com.valdevan.studio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().token.setText(System.getProperty("token", ""));
        screen.get().toggle.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MessageNotificationService.class, start).create().startCommand(0, 1);
        screen.pause();
        Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (long second = Long.getLong("seconds", 60); second > 0; second--) {
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                if (printed.add(notification)) {
                    System.out.println("[" + notification.getChannelId() + "] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        MessageNotificationService.stop(app, true);
    }
}
