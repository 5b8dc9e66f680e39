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
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before public void allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stopRun() {
        MessageNotificationService.stop(app, true);
    }

    private Intent startIntent(long ticket, String token) {
        return new Intent(app, MessageNotificationService.class).setAction(MessageNotificationService.START)
                .putExtra("startTicket", ticket).putExtra("token", token);
    }

    /** Starts a run as the app does: a fresh ticket from markStarting and the user's token. */
    private MessageNotificationService start(String token) {
        Intent intent = startIntent(MessageNotificationService.markStarting(), token);
        return Robolectric.buildService(MessageNotificationService.class, intent).create().startCommand(0, 1).get();
    }

    private List<Notification> on(String channel) {
        List<Notification> found = new ArrayList<>();
        for (Notification notification : posted.getAllNotifications()) {
            if (channel.equals(notification.getChannelId())) found.add(notification);
        }
        return found;
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    private void assertEnded(MessageNotificationService service, String status) throws Exception {
        for (int wait = 0; wait < 100 && MessageNotificationService.isEnabled(); wait++) Thread.sleep(100);
        assertFalse(MessageNotificationService.isEnabled());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(status, text(posted.getNotification(6101), Notification.EXTRA_TEXT));
    }

    private void assertRefused(MessageNotificationService service) {
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(MessageNotificationService.isEnabled());
    }

    @Test public void badStartsAreRefused() throws Exception {
        String token = new ChatStub("Ann").token;
        assertRefused(start("short-token"));

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertRefused(start(token));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        long old = MessageNotificationService.markStarting();
        MessageNotificationService.markStarting();
        assertRefused(Robolectric.buildService(MessageNotificationService.class, startIntent(old, token)).create().startCommand(0, 1).get());
    }

    @Test public void oldTicketLeavesLiveRunAlone() throws Exception {
        String token = new ChatStub("Ann").token;
        long ticket = MessageNotificationService.markStarting();
        MessageNotificationService live = Robolectric.buildService(MessageNotificationService.class, startIntent(ticket, token))
                .create().startCommand(0, 1).get();
        live.onStartCommand(startIntent(ticket, token), 0, 2);
        assertTrue(MessageNotificationService.isEnabled());
        assertFalse(shadowOf(live).isStoppedBySelf());
        assertFalse(shadowOf(live).isForegroundStopped());
    }

    @Test public void newMessagesBecomeNotificationsOnce() throws Exception {
        ChatStub user = new ChatStub("Ann");
        ChatStub.send("message?to=" + user.id + "&title=backlog");
        start(user.token);
        user.awaitPolls(1);

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ChatStub.send("message?to=" + user.id + "&title=while-open");
        user.awaitPolls(2);
        screen.pause();

        ChatStub.send("message?to=" + user.id + "&id=n1&title=" + "t".repeat(120) + "&body=" + "b".repeat(200));
        ChatStub.send("message?to=" + user.id + "&id=n1&title=again");
        ChatStub.send("message?to=" + user.id + "&title=second");
        user.awaitPolls(3);

        List<Notification> messages = on("ichat_messages");
        assertEquals(2, messages.size());
        Notification cut = text(messages.get(0), Notification.EXTRA_TITLE).equals("second") ? messages.get(1) : messages.get(0);
        Notification second = cut == messages.get(0) ? messages.get(1) : messages.get(0);
        assertEquals("t".repeat(100), text(cut, Notification.EXTRA_TITLE));
        assertEquals(180, text(cut, Notification.EXTRA_TEXT).length());
        assertEquals("second", text(second, Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(cut.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void ringingCallToThisUserBecomesOneCallNotification() throws Exception {
        ChatStub user = new ChatStub("Ann");
        ChatStub friend = new ChatStub("Bob");
        String outgoing = ChatStub.send("call?from=" + user.id + "&to=" + friend.id).getString("id");
        start(user.token);
        user.awaitPolls(1);
        assertTrue(on("ichat_calls").isEmpty());
        MessageNotificationService.stop(app, false);

        ChatStub.send("end?id=" + outgoing);
        ChatStub.send("call?from=" + friend.id + "&to=" + user.id);
        start(user.token);
        user.awaitPolls(3);
        List<Notification> calls = on("ichat_calls");
        assertEquals(1, calls.size());
        assertEquals("Bob", text(calls.get(0), Notification.EXTRA_TITLE));
    }

    @Test public void revokedTokenEndsRunWithLoginExpiredNotice() throws Exception {
        ChatStub user = new ChatStub("Ann");
        ChatStub.send("revoke?token=" + user.token);
        assertEnded(start(user.token), "登录已过期，请打开小紫重新登录后开启提醒");
    }

    @Test public void serverFailureBacksOffAndPicksUpWithoutReposting() throws Exception {
        ChatStub user = new ChatStub("Ann");
        start(user.token);
        user.awaitPolls(1);
        ChatStub.send("fail?count=1");
        ChatStub.send("message?to=" + user.id + "&title=after-outage");
        // The poll at 15 s fails; the next waits 30 s, so nothing is answered at 30 s.
        Thread.sleep(38_000);
        assertEquals(1, ChatStub.send("polls?token=" + user.token).getInt("polls"));
        assertTrue(on("ichat_messages").isEmpty());
        user.awaitPolls(2);
        assertEquals(1, on("ichat_messages").size());
        assertTrue(MessageNotificationService.isEnabled());
    }

    @Test public void fiveHourDeadlineAndSystemTimeoutEndTheRun() throws Exception {
        String token = new ChatStub("Ann").token;
        MessageNotificationService service = start(token);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
        assertEnded(service, "本次持续提醒已结束，请打开小紫手动重新开启");

        service = start(token);
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertEnded(service, "已达到系统允许的后台运行时限，请打开应用后手动开启");
    }
}
