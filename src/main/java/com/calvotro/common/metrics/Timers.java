package com.calvotro.common.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.calvotro.common.analytics.ALog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Buffers recorded durations in memory and sends them to the metrics provider in one batch, about 200
 * seconds after the first buffered one. Every recorded duration is sent as its own timer row.
 */
final public class Timers extends DelayedMetrics {
  private static volatile Timers REFERENCE;
  private final Object mLock = new Object();
  private final List<TimerData> mCache = new ArrayList<>();
  protected UnstableContentResolverClient client = new UnstableContentResolverClient(mResolver, MetricsContract.Timer.CONTENT_URI);

  private Timers(Context context) {
    super(context);
  }

  public static Timers instance(Context context) {
    Timers i = REFERENCE;
    if (i == null) {
      synchronized (Timers.class) {
        i = REFERENCE;
        if (i == null) {
          i = new Timers(context);
          REFERENCE = i;
        }
      }
    }
    return i;
  }

  /** Records a duration in milliseconds under the given name. */
  public void record(String name, long duration) {
    boolean shouldQueueFlush;
    synchronized (mLock) {
      shouldQueueFlush = mCache.isEmpty();
      mCache.add(new TimerData(name, duration));
    }
    if (shouldQueueFlush) {
      queueFlushDelayed();
    }
  }

  @Override
  protected void queueFlushNow() {
    final List<TimerData> batch;
    synchronized (mLock) {
      batch = new ArrayList<>(mCache);
      mCache.clear();
    }
    if (batch.isEmpty()) {
      return;
    }
    try {
      AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
        @Override
        public void run() {
          for (TimerData data : batch) {
            recordBlocking(data.name, data.duration);
          }
        }
      });
    } catch (RejectedExecutionException e) {
      // The pool refused the batch: put it back before anything recorded since, and try again later.
      synchronized (mLock) {
        mCache.addAll(0, batch);
      }
      queueFlushDelayed();
    }
  }

  /** Does provider I/O on the calling thread; skipped when there is no account or no metrics app. */
  private void recordBlocking(String name, long duration) {
    if (!shouldSendMetrics()) {
      ALog.d(this, "skipping timer %s of %s", name, duration);
      return;
    }
    final String pointName = getPointName(name);
    ContentValues values = new ContentValues();
    values.put(MetricsContract.Timer.NAME, pointName);
    values.put(MetricsContract.Timer.VALUE, duration);
    values.put(MetricsContract.Timer.TAGS, getTagsJson(null));
    try {
      client.insert(values, null);
    } catch (Exception e) {
      ALog.w(this, "failed to record %s of %s: %s", pointName, duration, e);
    }
  }

  private static class TimerData {
    final String name;
    final long duration;

    TimerData(String name, long duration) {
      this.name = name;
      this.duration = duration;
    }
  }
}
