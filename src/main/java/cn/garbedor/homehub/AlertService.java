/*
 * Foreground service for continuous alert mode. onCreate posts ongoing notification 1 and creates
 * a single-thread scheduled executor and an AlertEngine; onStartCommand either handles the
 * notification's STOP action or, once per instance, enrolls on the worker thread and then starts a
 * self-rescheduling poll loop that refreshes the notification text from the stored status.
 * onDestroy sets stopped, stops the engine, shuts the worker down and clears "running" and the
 * notification, and every worker task checks stopped before acting.
 */
package cn.garbedor.homehub;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AlertService extends Service {

    /**
     * Single thread, so enrollment and each poll run one after another and never overlap.
     */
    ScheduledExecutorService worker;

    AlertEngine engine;
    android.app.NotificationManager manager;

    /**
     * Consecutive failed polls; only read and written on the worker thread.
     */
    int failures;

    /**
     * Volatile because onDestroy sets it on the main thread while worker tasks read it.
     */
    volatile boolean stopped;

    /**
     * Guards against enrolling again when further start commands arrive for the same instance.
     */
    boolean started;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new android.app.NotificationChannel(
                "connection", "持续提醒连接", android.app.NotificationManager.IMPORTANCE_LOW));
        Notification notification = connection("正在连接");
        // Android 14+ requires a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 and later need an explicit type here, and special use is the one chosen.
            startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, notification);
        }
        worker = Executors.newSingleThreadScheduledExecutor();
        engine = new AlertEngine(this);
    }

    Notification connection(String text) {
        // Distinct request codes 1 and 2 keep the open and stop PendingIntents from replacing each
        // other.
        android.app.PendingIntent open = android.app.PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).putExtra("open_alerts", true),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        | android.app.PendingIntent.FLAG_IMMUTABLE);
        android.app.PendingIntent stop = android.app.PendingIntent.getService(this, 2,
                new Intent(this, AlertService.class).setAction("STOP"),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        | android.app.PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(this, "connection")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("喵居持续提醒")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(new Notification.Action.Builder(null, "停止提醒", stop).build())
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            // AlertJobs.disable clears the flags, cancels the jobs and stops this service.
            AlertJobs.disable(this);
            return START_NOT_STICKY;
        }
        if (stopped || started) return START_STICKY;
        // Alerts turned off before the start command arrived: stop without enrolling.
        if (!getSharedPreferences("alerts", MODE_PRIVATE).getBoolean("enabled", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        started = true;
        // A system restart after START_STICKY delivers a null intent, so enrollment then gets no
        // pair code.
        String pairCode = intent == null ? null : intent.getStringExtra("pair_code");
        worker.execute(() -> {
            try {
                engine.enroll(pairCode);
                if (stopped) return;
                // If the mode switched to light during enrollment, scheduling is handed back to
                // AlertJobs and the service ends.
                if (!AlertJobs.continuous(this)) {
                    AlertJobs.enable(this);
                    stopSelf();
                    return;
                }
                getSharedPreferences("alerts", MODE_PRIVATE).edit().putBoolean("running", true).apply();
                schedule(0);
            } catch (Exception ignored) {
                // A failure after stop, or for a session that is no longer current, ends quietly
                // without touching the stored status or flags.
                if (stopped || !engine.currentSession()) {
                    stopSelf();
                    return;
                }
                engine.status("配对未完成，请重新开启提醒");
                // A failed enrollment turns alerts off so later starts stop at once.
                getSharedPreferences("alerts", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
                stopSelf();
            }
        });
        return START_STICKY;
    }

    // Polls after the delay, then every minute; failures back off by a minute each, up to five.
    void schedule(long delaySeconds) {
        if (stopped) return;
        try {
            worker.schedule(() -> {
                if (stopped) return;
                // A session that is no longer current ends the loop before polling.
                if (!engine.currentSession()) {
                    stopSelf();
                    return;
                }
                boolean ok = engine.poll();
                // The poll may have turned alerts off, so the flag is read again afterwards.
                if (!getSharedPreferences("alerts", MODE_PRIVATE).getBoolean("enabled", false)) {
                    stopSelf();
                    return;
                }
                // Skipped once stopped so the notification is not reposted after onDestroy cancels
                // it.
                if (!stopped)
                    manager.notify(1, connection(getSharedPreferences("alerts", MODE_PRIVATE).getString("status", "连接中")));
                failures = ok ? 0 : failures + 1;

                // Worked backoff: success waits 60 s; failures 1, 3 and 6 wait 60, 180 and
                // min(300, 360) = 300 s.
                schedule(ok ? 60 : Math.min(300, failures * 60L));
            }, delaySeconds, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // The worker is shut down once the service is destroyed.
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Set first so worker tasks still pending return before the executor is shut down.
        stopped = true;
        if (engine != null) engine.stop();
        if (worker != null) worker.shutdownNow();
        getSharedPreferences("alerts", MODE_PRIVATE).edit().putBoolean("running", false).apply();
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (manager != null) manager.cancel(1);
        super.onDestroy();
    }
}
