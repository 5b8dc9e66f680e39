package com.valdevan.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> screen;

    @Before public void open() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After public void close() {
        screen.pause();
        MessageNotificationService.stop(app, true);
    }

    /** Types the token, taps the button and lets the system deliver the start intent. */
    private MessageNotificationService tapWith(String token) {
        screen.get().token.setText(token);
        screen.get().toggle.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(MessageNotificationService.class, start).create().startCommand(0, 1).get();
    }

    private String label() {
        return screen.get().toggle.getText().toString();
    }

    @Test public void buttonTurnsRemindersOn() throws Exception {
        MessageNotificationService service = tapWith(new ChatStub("Ann").token);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("关闭提醒", ongoing.actions[0].title.toString());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertTrue(MessageNotificationService.isEnabled());
        assertEquals("关闭提醒", label());
    }

    @Test public void notificationButtonAndAppButtonTurnRemindersOff() throws Exception {
        ChatStub user = new ChatStub("Ann");
        MessageNotificationService service = tapWith(user.token);
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        service.onStartCommand(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(MessageNotificationService.isEnabled());

        screen.pause().resume();
        service = tapWith(user.token);
        screen.get().toggle.performClick();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(MessageNotificationService.isEnabled());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertEquals("开启提醒", label());
    }

    @Test public void emptyTokenIsRefused() {
        MessageNotificationService service = tapWith("");
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        screen.pause().resume();
        assertEquals("开启提醒", label());
    }
}
