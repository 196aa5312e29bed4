/*
 * Starts and stops background alert checking from the "alerts" preferences: mode "continuous" runs
 * the foreground AlertService, and any other mode runs AlertJobService through a persisted
 * periodic job plus a one-shot job. enable and checkNow do nothing while alerts are disabled or
 * suspended, so disable and suspend first change those flags and then cancel both jobs and stop
 * the service. invalidate bumps a "generation" counter under AlertEngine.SESSION_LOCK for both
 * cases.
 */
package cn.garbedor.homehub;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

final class AlertJobs {
    /**
     * JobScheduler id of the persisted periodic check; NOW is the id of the one-shot near-term
     * check, and both are cancelled together wherever jobs are torn down.
     */
    static final int PERIODIC = 13371;

    static final int NOW = 13372;

    static boolean continuous(Context c) {
        // The mode defaults to "light", so a missing or unknown value counts as job-based mode.
        return c.getSharedPreferences("alerts", Context.MODE_PRIVATE).getString("mode", "light").equals("continuous");
    }

    static void enable(Context c) {
        if (!c.getSharedPreferences("alerts", Context.MODE_PRIVATE).getBoolean("enabled", false)
                || c.getSharedPreferences("alerts", Context.MODE_PRIVATE).getBoolean("suspended", false))
            return;

        JobScheduler jobs = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Continuous mode cancels both jobs so that scheduled checks do not run alongside the
        // service.
        if (continuous(c)) {
            jobs.cancel(PERIODIC);
            jobs.cancel(NOW);
            c.startForegroundService(new Intent(c, AlertService.class).setAction("START"));
            return;
        }

        // Job-based mode stops any running service so that only one mechanism polls.
        c.stopService(new Intent(c, AlertService.class));

        ComponentName component = new ComponentName(c, AlertJobService.class);
        // Scheduling only when nothing is pending keeps repeated enable calls from restarting the
        // period; the status string is written only when a schedule is attempted, choosing a
        // waiting message on success and a retry message on failure.
        if (jobs.getPendingJob(PERIODIC) == null) {
            // 900000 ms is a 15-minute period, and the job is persisted so it survives a reboot.
            int result = jobs.schedule(new JobInfo.Builder(PERIODIC, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000).setPersisted(true).build());

            c.getSharedPreferences("alerts", Context.MODE_PRIVATE).edit()
                    .putString("status",
                            result == JobScheduler.RESULT_SUCCESS
                            ? "轻量提醒 · 等待系统检查"
                            : "后台任务未安排，请稍后重试")
                    .apply();
        }
    }

    static void checkNow(Context c) {
        if (!c.getSharedPreferences("alerts", Context.MODE_PRIVATE).getBoolean("enabled", false)
                || c.getSharedPreferences("alerts", Context.MODE_PRIVATE).getBoolean("suspended", false)
                || continuous(c))
            return;

        JobScheduler jobs = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // An already queued check is left as is, so its original latency stands.
        if (jobs.getPendingJob(NOW) != null)
            return;

        // Run roughly ten seconds after the last poll, but no sooner than one second from now.
        long last = c.getSharedPreferences("alerts", Context.MODE_PRIVATE).getLong("last_poll", 0);
        // Worked latency: a last poll 4000 ms ago gives 10000 - 4000 = 6000 ms; 12000 ms ago gives
        // -2000, raised to 1000; no recorded poll (0) also gives 1000; a last poll in the future
        // is capped at 10000.
        jobs.schedule(new JobInfo.Builder(NOW, new ComponentName(c, AlertJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(Math.max(1000, Math.min(10000, 10000 - (System.currentTimeMillis() - last)))).build());
    }

    static void invalidate(Context c, boolean disable) {
        // The read-increment-write of "generation" runs under the same lock AlertEngine uses, so
        // it cannot interleave with code holding that lock; the first call moves it from the
        // default 0 to 1.
        synchronized (AlertEngine.SESSION_LOCK) {
            SharedPreferences p = c.getSharedPreferences("alerts", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit()
                    .putLong("generation", p.getLong("generation", 0) + 1);
            // Disabling clears "enabled" and "running"; suspending keeps "enabled" but sets
            // "suspended" and a paused status, which makes enable and checkNow return early until
            // something clears that flag.
            if (disable)
                editor.putBoolean("enabled", false).putBoolean("running", false);
            else {
                editor.putBoolean("suspended", true).putString("status", "提醒已暂停 · 等待账号核验");
            }
            editor.apply();
        }
    }

    static void disable(Context c) {
        // The flags change before the jobs are cancelled, so enable or checkNow calls made
        // afterwards return early instead of rescheduling.
        invalidate(c, true);
        JobScheduler jobs = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.cancel(PERIODIC);
        jobs.cancel(NOW);
        c.stopService(new Intent(c, AlertService.class));
    }

    static void suspend(Context c) {
        invalidate(c, false);
        JobScheduler jobs = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.cancel(PERIODIC);
        jobs.cancel(NOW);
        c.stopService(new Intent(c, AlertService.class));
    }
}
