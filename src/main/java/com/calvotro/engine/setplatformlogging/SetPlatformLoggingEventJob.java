/*
 * Turns a JSON event into a platform-logging change. scheduleNow stores the raw string in the job
 * extras, and onRunJob reads it back and handles it. An enabling event turns logging on at once,
 * counts it, and schedules SetPlatformLoggingDisableJob after the timeout, so every enable is
 * paired with a later disable. A disabling event schedules an immediate disable job instead of
 * calling Csf here.
 */
package com.calvotro.engine.setplatformlogging;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common2.csf.Csf;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPlatformLoggingEventJob extends SetPlatformLoggingJob {
  public static final String JOB_TAG = SetPlatformLoggingEventJob.class.getName();

  /**
   * Timeout in minutes used when the event gives none, i.e. three hours.
   */
  private static final int DEFAULT_TIMEOUT = 180;

  private static final String EXTRA_EVENT_DATA = "event_data";

  public static void scheduleNow(String eventData) {
    PersistableBundleCompat extra = new PersistableBundleCompat();
    extra.putString(EXTRA_EVENT_DATA, eventData);

    new JobRequest.Builder(JOB_TAG)
        .addExtras(extra)
        .setUpdateCurrent(true)
        .startNow()
        .build()
        .schedule();
  }

  public SetPlatformLoggingEventJob(Context context) {
    super(context);
  }

  @Override
  protected Result onRunJob(Params params) {
    handleEvent(params.getExtras());
    return Result.SUCCESS;
  }

  private void handleEvent(PersistableBundleCompat extras) {
    ALog.i(this, "Handling event...");
    String eventData = extras.getString(EXTRA_EVENT_DATA, null);
    try {
      JSONObject json = new JSONObject(eventData);
      // getBoolean throws JSONException when "enabled" is missing or not a boolean, so such events
      // end in the catch below.
      boolean enabled = json.getBoolean("enabled");
      ALog.i(this, "Enabled? %b", enabled);
      if (enabled) {
        // optInt falls back when the key is absent or not numeric, e.g. {"enabled":true} schedules
        // the disable 180 minutes later.
        int timeout = json.optInt("timeout", DEFAULT_TIMEOUT);
        ALog.i(this, "Timeout: %d", timeout);

        Csf.instance(context).setPlatformLogging(true);
        Counters.instance(context).increment(POINT_ENABLED);

        SetPlatformLoggingDisableJob.schedule(timeout);
      } else {
        SetPlatformLoggingDisableJob.scheduleNow();
      }
    } catch (JSONException e) {
      ALog.e(this, e, "Error parsing event data: %s", eventData);
    }
  }
}
