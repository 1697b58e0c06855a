/*
 * Job that switches platform logging off through Csf and counts the change under the disabled
 * metric. SetPlatformLoggingEventJob schedules it either after a timeout or right away. Because
 * setUpdateCurrent is true, a new request replaces any pending one with the same tag.
 */
package com.calvotro.engine.setplatformlogging;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common2.csf.Csf;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class SetPlatformLoggingDisableJob extends SetPlatformLoggingJob {
  static final String JOB_TAG = SetPlatformLoggingDisableJob.class.getName();

  /**
   * Converts minutes to milliseconds for setExact, e.g. 180 minutes becomes 10,800,000 ms; a later
   * call replaces the pending disable, so only the newest timeout takes effect.
   */
  static void schedule(int timeoutInMinutes) {
    new JobRequest.Builder(JOB_TAG)
        .setExact(TimeUnit.MINUTES.toMillis(timeoutInMinutes))
        .setUpdateCurrent(true)
        .build()
        .schedule();
  }

  static void scheduleNow() {
    new JobRequest.Builder(JOB_TAG)
        .startNow()
        .setUpdateCurrent(true)
        .build()
        .schedule();
  }

  public SetPlatformLoggingDisableJob(Context context) {
    super(context);
  }

  @Override
  protected Result onRunJob(Params params) {
    ALog.i(this, "Disabling platform logging");
    Csf.instance(context).setPlatformLogging(false);
    Counters.instance(context).increment(POINT_DISABLED);
    return Result.SUCCESS;
  }
}
