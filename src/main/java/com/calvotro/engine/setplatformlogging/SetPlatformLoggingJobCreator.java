/*
 * Maps android-job tags to job instances for this package. Each tag is the job's class name, and
 * every created job gets the Context given here. An unknown tag returns null, which lets the job
 * manager ask the other registered creators.
 */
package com.calvotro.engine.setplatformlogging;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class SetPlatformLoggingJobCreator implements JobCreator {
  private final Context context;

  public SetPlatformLoggingJobCreator(Context context) {
    this.context = context;
  }

  @Override
  public Job create(String tag) {
    if (SetPlatformLoggingEventJob.JOB_TAG.equals(tag)) {
      return new SetPlatformLoggingEventJob(context);
    } else if (SetPlatformLoggingDisableJob.JOB_TAG.equals(tag)) {
      return new SetPlatformLoggingDisableJob(context);
    }
    return null;
  }
}
