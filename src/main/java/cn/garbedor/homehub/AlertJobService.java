/*
 * Runs one AlertEngine poll per scheduled job on its own single-thread worker and reports the
 * result on the main thread. A job is skipped when alerts are disabled or AlertJobs reports
 * continuous mode.
 */
package cn.garbedor.homehub;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AlertJobService extends JobService {
  /**
   * Maps each running job id to its Work, so finish, stop and destroy all act on the same
   * instance.
   */
  final ConcurrentMap<Integer, Work> active = new ConcurrentHashMap<>();

  @Override public boolean onStartJob(JobParameters parameters) {
    if (!getSharedPreferences("alerts", MODE_PRIVATE).getBoolean("enabled", false)
        || AlertJobs.continuous(this)) {
      return false;
    }
    var work = new Work();
    if (active.putIfAbsent(parameters.getJobId(), work) != null) {
      work.stop();
      return true;
    }
    work.worker.execute(() -> {
      boolean complete = work.engine.poll();
      new Handler(Looper.getMainLooper()).post(() -> {
        if (active.remove(parameters.getJobId(), work)) {
          // Removing only this exact Work keeps a stopped job from being finished. An incomplete
          // poll asks the scheduler to reschedule.
          jobFinished(parameters, !complete);
        }
      });
      work.worker.shutdown();
    });
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    var work = active.remove(parameters.getJobId());
    if (work != null) work.stop();
    // A stopped job is rescheduled only while alerts remain enabled.
    return getSharedPreferences("alerts", MODE_PRIVATE).getBoolean("enabled", false);
  }

  @Override public void onDestroy() {
    for (var work : active.values()) work.stop();
    active.clear();
    super.onDestroy();
  }

  final class Work {
    final AlertEngine engine = new AlertEngine(AlertJobService.this);
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    void stop() {
      engine.stop();
      worker.shutdownNow();
    }
  }
}
