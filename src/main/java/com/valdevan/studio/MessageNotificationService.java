/*
 * Keeps a foreground data-sync service polling the chat server for new notifications and turns
 * them into system notifications, for at most five hours per run. The static flags starting and
 * running, together with startTicket, link callers to the service. onStartCommand accepts a start
 * only while starting is set and only if the intent carries the current ticket. Each accepted
 * start increments generation. poll, fetchObject, postMessage and finishRun compare their run
 * number to generation and quit when it differs, so work left from an earlier run, or after
 * stopCleanly, changes nothing. Polls run on one scheduled worker thread: the first records a
 * cursor, later ones fetch what came after it, and failures back off exponentially.
 */
package com.valdevan.studio;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageNotificationService extends Service {
    /**
     * START is the only action that begins a run; STOP is sent by the ongoing notification's
     * button and, like a null intent, ends the service.
     */
    public static final String START = "com.valdevan.studio.NOTIFICATIONS_START";
    private static final String STOP = "com.valdevan.studio.NOTIFICATIONS_STOP";
    private static final String ONGOING = "ichat_sync";
    private static final String MESSAGES = "ichat_messages";
    private static final String CALLS = "ichat_calls";
    private static final int FOREGROUND_ID = 6100;
    private static final int STATUS_ID = 6101;
    /**
     * Five hours in milliseconds, 18,000,000. Both the main-thread deadline and the elapsed-time
     * check in poll enforce it.
     */
    private static final long MAX_RUN = 5L * 60L * 60L * 1000L;
    /**
     * Lets the static stop reach the live instance; set in onCreate and cleared in onDestroy.
     */
    private static volatile MessageNotificationService activeService;
    private static volatile boolean starting;
    private static volatile boolean running;
    /**
     * Incremented by markStarting, clearStarting and stop, so a start intent carrying an older
     * ticket is rejected in onStartCommand.
     */
    private static volatile long startTicket;

    /**
     * True from markStarting until a run begins or is cancelled, and for the whole run.
     */
    static boolean isEnabled() { return running || starting; }

    static long markStarting() {
        starting = true;
        return ++startTicket;
    }

    static void clearStarting() {
        starting = false;
        ++startTicket;
    }

    /**
     * Flags are cleared and the ticket bumped before anything else, so a start intent delivered
     * later no longer matches. stopService also covers the case where no instance has been created
     * yet. cancelAll removes every notification this app posted, including messages.
     */
    static void stop(Context context, boolean cancelDisplayed) {
        starting = false;
        running = false;
        ++startTicket;
        MessageNotificationService service = activeService;
        if (service != null) {
            service.stopCleanly();
        }
        context.stopService(new Intent(context, MessageNotificationService.class));
        if (cancelDisplayed) {
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    private NotificationManager notifications;
    private volatile String token;
    /**
     * since, cursor, baseline, failures and userId are per-run polling state; they are reset on
     * each accepted start and written under the lock after checking the run.
     */
    private String since = "";
    private long cursor;
    private int failures;
    /**
     * Run number. Each start and each stopCleanly increments it, making every task captured with
     * an older value stale.
     */
    private volatile int generation;
    private long startedAt;
    private boolean baseline = true;
    private String userId = "";
    /**
     * IDs already posted, kept in insertion order and capped at 256 so the oldest can be evicted
     * first.
     */
    private final LinkedHashSet<String> shown = new LinkedHashSet<>();
    private Runnable deadline;
    private final Handler deadlineHandler = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService worker;
    /**
     * The request in flight, held so that stopCleanly or a new start can disconnect it from
     * another thread.
     */
    private volatile HttpsURLConnection connection;

    @Override public void onCreate() {
        super.onCreate();
        activeService = this;
        notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createChannels();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Channels exist only from API 26; calls get high importance, messages default, the ongoing
     * status low.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(new NotificationChannel(ONGOING, "小紫在提醒状态", NotificationManager.IMPORTANCE_LOW));
            notifications.createNotificationChannel(new NotificationChannel(MESSAGES, "小紫在聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
            notifications.createNotificationChannel(new NotificationChannel(CALLS, "小紫在通话邀请", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Needs the runtime permission on API 33 and later and notifications not turned off for the
     * app.
     */
    private boolean canNotify() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && notifications.areNotificationsEnabled();
    }

    private int icon() {
        int res = getResources().getIdentifier("ic_notification", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable named ic_notification exists, so a platform
        // icon is used instead.
        return res == 0 ? android.R.drawable.stat_notify_chat : res;
    }

    private PendingIntent openApp() {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification.Builder builder(String channel) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, channel) : new Notification.Builder(this))
                .setColor(0xFF7B1989);
    }

    /**
     * Shown while in the foreground. Its action sends STOP back to this service, which is handled
     * at the top of onStartCommand.
     */
    private Notification ongoing() {
        Intent stopIntent = new Intent(this, MessageNotificationService.class).setAction(STOP);
        PendingIntent stop = PendingIntent.getService(this, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder(ONGOING).setSmallIcon(icon()).setContentTitle("小紫在持续消息提醒已开启")
                .setContentText("定期同步消息提醒 · 本次最长 5 小时 · 点此返回应用")
                .setContentIntent(openApp()).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null, "关闭提醒", stop).build()).build();
    }

    /**
     * Synchronized so it cannot interleave with stopCleanly, finishRun, postMessage or the locked
     * blocks in poll.
     */
    @Override public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || STOP.equals(intent.getAction())) {
            stopCleanly();
            return START_NOT_STICKY;
        }
        long ticket = intent.getLongExtra("startTicket", -1);
        // A stale or unexpected start leaves an active run untouched. With no active run, the
        // service stops, so it is not left started without being in the foreground.
        if (ticket != startTicket || !starting) {
            if (!running) stopCleanly();
            return START_NOT_STICKY;
        }
        String token = intent.getStringExtra("token");
        // The token must be 32 to 200 URL-safe characters, and notifications must be allowed,
        // before the service goes into the foreground.
        if (!START.equals(intent.getAction()) || token == null || !token.matches("[A-Za-z0-9_-]{32,200}") || !canNotify()) {
            stopCleanly();
            return START_NOT_STICKY;
        }
        // startForeground can throw, for example when the system refuses a foreground start. The
        // user then gets a status notice and the service stops.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(FOREGROUND_ID, ongoing(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(FOREGROUND_ID, ongoing());
            }
        } catch (Exception e) {
            postStatus("系统暂停了持续提醒，请打开小紫后重新开启");
            stopCleanly();
            return START_NOT_STICKY;
        }
        // The new generation invalidates tasks from the previous run. Its worker is shut down and
        // its connection is closed off-thread, because disconnect may block.
        final int run = ++generation;
        if (worker != null) worker.shutdownNow();
        final HttpsURLConnection previousConnection = connection;
        if (previousConnection != null) closeAsync(previousConnection);
        this.token = token;
        running = true;
        starting = false;
        userId = "";
        since = "";
        cursor = 0;
        baseline = true;
        failures = 0;
        shown.clear();
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so the
        // five-hour limit holds.
        startedAt = SystemClock.elapsedRealtime();
        if (deadline != null) deadlineHandler.removeCallbacks(deadline);
        // Captures run, so a deadline outliving a restart does nothing in finishRun.
        deadline = () -> finishRun(run, "本次持续提醒已结束，请打开小紫手动重新开启");
        deadlineHandler.postDelayed(deadline, MAX_RUN);
        worker = Executors.newSingleThreadScheduledExecutor();
        worker.execute(() -> poll(run));
        return START_NOT_STICKY;
    }

    private void poll(final int run) {
        final String currentToken = token;
        // The token is read once; if stop clears it or a restart replaces it, the check before
        // rescheduling sees the change.
        if (!running || currentToken == null || run != generation) return;
        if (SystemClock.elapsedRealtime() - startedAt >= MAX_RUN) {
            finishRun(run, "本次持续提醒已结束，请打开小紫手动重新开启");
            return;
        }
        if (!canNotify()) {
            finishRun(run, null);
            return;
        }
        long delay = 15_000;
        try {
            // The user ID is loaded once per run and is needed to recognise incoming calls. A null
            // result means the run ended, so the loop stops without rescheduling; a missing ID
            // counts as a failure.
            if (userId.isEmpty()) {
                JSONObject me = fetchObject("/api/me", currentToken, run);
                if (me == null) return;
                JSONObject user = me.optJSONObject("user");
                String loadedUserId = user == null ? "" : user.optString("id", "");
                if (loadedUserId.isEmpty()) throw new Exception();
                synchronized (this) {
                    if (run != generation) return;
                    userId = loadedUserId;
                }
            }

            // The first poll only records the cursor; later polls ask for what came after it.
            String path = "/api/notifications";
            if (!baseline) {
                path += "?after=" + cursor + "&since=" + URLEncoder.encode(since, "UTF-8");
            }
            final JSONObject data = fetchObject(path, currentToken, run);
            if (data == null) return;
            final long nextCursor = data.optLong("cursor", -1);
            final String nextSince = data.optString("serverTime", "");
            // A negative cursor or a serverTime outside 10 to 50 characters counts as a failure,
            // and the stored position is not advanced.
            if (nextCursor < 0 || nextSince.length() < 10 || nextSince.length() > 50) throw new Exception();
            final JSONArray notices = data.optJSONArray("notifications");
            // During the baseline poll the backlog is skipped. After that, at most 50 notices are
            // posted per poll.
            if (!baseline && notices != null) {
                for (int index = 0; index < Math.min(notices.length(), 50); index++) {
                    final JSONObject notice = notices.optJSONObject(index);
                    if (notice != null) postMessage(run, notice);
                }
            }
            final JSONObject call = data.optJSONObject("call");
            final JSONObject callee = call == null ? null : call.optJSONObject("callee");
            // Only a ringing call where this user is the callee is posted. The "call:" ID makes
            // repeated polls of the same call collapse through shown.
            if (call != null && callee != null && userId.equals(callee.optString("id")) && "ringing".equals(call.optString("state"))) {
                final JSONObject caller = call.optJSONObject("caller");
                postMessage(run, NativeActions.object(
                        "id", "call:" + call.optString("id"),
                        "kind", "call",
                        "title", caller == null ? "小紫在来电" : caller.optString("displayName", "小紫在来电"),
                        "body", "有人邀请你通话，点此打开小紫在"
                ));
            }
            // The position is committed only after posting, and only if the run is still current,
            // so a stale poll cannot overwrite a new run's cursor.
            synchronized (this) {
                if (run != generation) return;
                cursor = nextCursor;
                since = nextSince;
                baseline = false;
                failures = 0;
            }
        } catch (Exception ignored) {
            // Exponential backoff, capped at five minutes.
            synchronized (this) {
                if (run != generation) return;
                // failures stops at 5: delays go 30 s, 60 s, 120 s, 240 s, then 15,000 × 32 =
                // 480,000, clipped to 300,000.
                failures = Math.min(failures + 1, 5);
                delay = Math.min(300_000, 15_000 * (1L << failures));
            }
        }
        // worker is copied because stopCleanly may null it. schedule can still throw if shutdown
        // races this check, and the loop then simply ends.
        final ScheduledExecutorService scheduler = worker;
        if (!running || run != generation || !currentToken.equals(token) || scheduler == null || scheduler.isShutdown()) return;
        try {
            scheduler.schedule(() -> poll(run), delay, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the run has ended or been replaced, and throws on any other failure so
     * poll backs off.
     */
    private JSONObject fetchObject(String path, String currentToken, int run) throws Exception {
        final HttpsURLConnection current = (HttpsURLConnection) new URL(System.getProperty("chat.server", "https://chat.server.example") + path).openConnection();
        try {
            // Registration happens under the lock: stopCleanly either sees this connection and
            // closes it, or this check sees the run has stopped.
            synchronized (this) {
                if (!running || run != generation) {
                    return null;
                }
                connection = current;
            }
            // Redirects are not followed, so a redirect ends up as a non-200 status and a failure.
            current.setInstanceFollowRedirects(false);
            current.setConnectTimeout(10_000);
            current.setReadTimeout(15_000);
            current.setRequestProperty("Authorization", "Bearer " + currentToken);
            int status = current.getResponseCode();
            // 401 ends the run with a login-expired notice instead of backing off.
            if (status == 401) {
                finishRun(run, "登录已过期，请打开小紫重新登录后开启提醒");
                return null;
            }
            if (status != 200) throw new Exception();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = current.getInputStream()) {
                byte[] data = new byte[8192];
                int length;
                while ((length = input.read(data)) != -1) {
                    // Checked per chunk, so a stop or restart ends a long read early.
                    if (!running || run != generation || !currentToken.equals(token)) return null;
                    // Caps the body at 768 KiB, 786,432 bytes.
                    if (buffer.size() + length > 768 * 1024) throw new Exception();
                    buffer.write(data, 0, length);
                }
            }
            if (!running || run != generation || !currentToken.equals(token)) return null;
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            current.disconnect();
            // The shared field is cleared only if it still holds this connection, since a newer
            // request may already have replaced it; the lock keeps that check and the clear together.
            synchronized (this) {
                if (connection == current) connection = null;
            }
        }
    }

    private String shortText(String value, int max) {
        // Cuts by UTF-16 units, so a surrogate pair at the limit can be split.
        return value.length() > max ? value.substring(0, max) : value;
    }

    private synchronized void postMessage(int run, JSONObject notice) {
        if (!running || run != generation || !canNotify()) return;
        String id = notice.optString("id", "");
        // An ID is recorded even when the app is in the foreground, so the same notice is not
        // posted later.
        if (id.isEmpty() || shown.contains(id)) return;
        shown.add(id);
        if (shown.size() > 256) shown.remove(shown.iterator().next());
        if (MainActivity.isInForeground()) return;
        boolean call = "call".equals(notice.optString("kind"));
        String title = shortText(notice.optString("title", "小紫在"), 100);
        String body = shortText(notice.optString("body", "有新的消息"), 180);
        // Replaces title and body on a secure lock screen with a generic text.
        Notification publicView = builder(call ? CALLS : MESSAGES).setSmallIcon(icon())
                .setContentTitle("小紫在有新的消息").setContentText("解锁后查看").build();
        Notification notification = builder(call ? CALLS : MESSAGES).setSmallIcon(icon()).setContentTitle(title).setContentText(body)
                .setContentIntent(openApp()).setAutoCancel(true).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicView).setCategory(call ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE).build();
        try {
            // The hash is masked to 30 bits and offset by 10,000, giving 10,000 to 1,073,751,823,
            // always above FOREGROUND_ID and STATUS_ID. The same ID updates one notification, but
            // different IDs can hash alike.
            notifications.notify((id.hashCode() & 0x3fffffff) + 10_000, notification);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Uses the fixed STATUS_ID, so a newer status replaces the older one.
     */
    private void postStatus(String text) {
        if (notifications == null || !canNotify()) return;
        try {
            notifications.notify(STATUS_ID, builder(ONGOING).setSmallIcon(icon()).setContentTitle("小紫在持续提醒已暂停").setContentText(text)
                    .setContentIntent(openApp()).setAutoCancel(true).build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Shared end point for the deadline, poll and fetchObject; a run that is no longer current
     * cannot stop its successor.
     */
    private synchronized void finishRun(int run, String status) {
        if (run != generation) return;
        if (status != null) postStatus(status);
        stopCleanly();
    }

    private static void closeAsync(HttpsURLConnection current) {
        // Disconnect runs on a daemon thread, so callers holding the lock or on the main thread
        // don't block on the network.
        Thread closer = new Thread(current::disconnect, "iChat-close-sync");
        closer.setDaemon(true);
        closer.start();
    }

    private synchronized void stopCleanly() {
        // Incrementing generation first makes every pending poll, fetch and post from this run
        // exit at its next check.
        generation++;
        running = false;
        starting = false;
        token = null;
        userId = "";
        if (deadline != null) {
            deadlineHandler.removeCallbacks(deadline);
            deadline = null;
        }
        HttpsURLConnection current = connection;
        connection = null;
        if (current != null) closeAsync(current);
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
        shown.clear();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // stopSelf leads to onDestroy, which calls this again; the second pass only repeats the
        // clearing.
        stopSelf();
    }

    /**
     * The system calls this when the foreground service type's time limit runs out.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        postStatus("已达到系统允许的后台运行时限，请打开应用后手动开启");
        stopCleanly();
    }

    @Override public void onDestroy() {
        stopCleanly();
        // Cleared only if it still points here, so a newer instance is not forgotten.
        if (activeService == this) activeService = null;
        super.onDestroy();
    }
}
