/*
 * Shared base for the two platform-logging jobs: it keeps the Context they pass to Csf and
 * Counters, and the metric names they increment.
 */
package com.calvotro.engine.setplatformlogging;

import android.content.Context;

import com.evernote.android.job.Job;

abstract class SetPlatformLoggingJob extends Job {

  protected static final String POINT_ENABLED = "platform.logging.enabled";
  protected static final String POINT_DISABLED = "platform.logging.disabled";

  protected final Context context;

  public SetPlatformLoggingJob(Context context) {
    this.context = context;
  }
}
