/*
 * Collects counter metrics in memory and writes them in batches to a content provider. Callers use
 * set for an absolute value and increment to add to a running total. Both record into caches under
 * one lock, and when the caches were empty they schedule a delayed flush from the base class. When
 * that flush fires, queueFlushNow swaps out the caches, and a pool thread writes each absolute
 * value as an insert and then each accumulated total as an update. If the pool refuses the work,
 * the entries are merged back and another flush is scheduled.
 */
package com.calvotro.common.metrics;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.calvotro.common.ThreadValues;
import com.calvotro.common.analytics.ALog;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

final public class Counters extends DelayedMetrics {
  /**
   * Volatile so that the double-checked creation in init publishes a fully built instance to other
   * threads.
   */
  private static volatile Counters REFERENCE;
  private final Object mLock = new Object();
  /**
   * Latest absolute value per name from set; a later set for the same name replaces the earlier
   * one.
   */
  private final HashMap<String, CounterData> mInsertCache = new HashMap<>();
  /**
   * Running total per name from increment, kept until the next flush takes it.
   */
  private final HashMap<String, CounterData> mUpdateCache = new HashMap<>();
  private final ThreadValues mValues = new ThreadValues();
  /**
   * Field initializers run after the super constructor, so mResolver is already assigned when this
   * client is built.
   */
  protected UnstableContentResolverClient client = new UnstableContentResolverClient(mResolver, MetricsContract.Counter.CONTENT_URI);

  private Counters(Context context) {
    super(context);
  }

  public static Counters instance(Context context) {
    Counters i = REFERENCE;
    if (i == null) {
      i = init(context);
    }
    return i;
  }

  public void set(String name, int value) {
    boolean shouldRequeueFlush = false;
    synchronized (mLock) {
      // Checked before the put, so only the call that finds both caches empty schedules a flush; a
      // burst of calls yields one scheduled flush.
      shouldRequeueFlush = shouldFlushLocked();
      mInsertCache.put(name, new CounterData(value));
    }
    if (shouldRequeueFlush) {
      queueFlushDelayed();
    }
  }

  public void increment(String name) {
    this.increment(name, 1);
  }

  public void increment(String name, int value) {
    this.increment(name, value, null);
  }

  public void increment(String name, int value, List<Tag> tags) {
    boolean shouldRequeueFlush = false;
    synchronized (mLock) {
      shouldRequeueFlush = shouldFlushLocked();
      updateLocked(name, new CounterData(value, tags));
    }
    if (shouldRequeueFlush) {
      queueFlushDelayed();
    }
  }

  /**
   * Adds to any pending total and keeps the newest tags. For example, a pending 3 followed by an
   * increment of 2 leaves 5 with the tags of the second call. The caller must hold mLock.
   */
  private void updateLocked(String name, CounterData data) {
    CounterData curVal = mUpdateCache.get(name);
    int value = curVal == null ? 0 : curVal.getValue();
    mUpdateCache.put(name, new CounterData(value + data.getValue(), data.getTags()));
  }

  private boolean shouldFlushLocked() {
    return mInsertCache.isEmpty() && mUpdateCache.isEmpty();
  }

  @Override
  protected void queueFlushNow() {
    final HashMap<String, CounterData> inserts, updates;
    synchronized (mLock) {
      // Copies and clears under the lock, so new set and increment calls start a fresh batch while
      // this one is written outside the lock.
      inserts = (HashMap<String, CounterData>) mInsertCache.clone();
      updates = (HashMap<String, CounterData>) mUpdateCache.clone();
      mInsertCache.clear();
      mUpdateCache.clear();
    }
    if (inserts.isEmpty() && updates.isEmpty()) {
      return; // nothing to flush
    }

    Runnable command = new Runnable() {
      @Override
      public void run() {
        // Inserts run before updates, inside one task.
        for (String name : inserts.keySet()) {
          CounterData data = inserts.get(name);
          setBlocking(name, data.getValue(), data.getTags());
        }
        for (String name : updates.keySet()) {
          CounterData data = updates.get(name);
          incBlocking(name, data.getValue(), data.getTags());
        }
      }
    };

    try {
      AsyncTask.THREAD_POOL_EXECUTOR.execute(command);
    } catch (RejectedExecutionException e) {
      synchronized (mLock) {
        // Merging the snapshot under the current cache and then back into it lets values set since
        // the snapshot win over older ones.
        inserts.putAll(mInsertCache);
        mInsertCache.putAll(inserts);

        // Totals are added back rather than replaced, so increments made since the snapshot are
        // kept; for example, a snapshot of 4 plus a new 1 becomes 5.
        for (String key : updates.keySet()) {
          CounterData data = updates.get(key);
          updateLocked(key, data);
        }
      }
      queueFlushDelayed();
    }
  }

  private static Counters init(Context context) {
    Counters i = REFERENCE;
    if (i == null) {
      synchronized (Counters.class) {
        i = REFERENCE;
        if (i == null) {
          i = new Counters(context);
          REFERENCE = i;
        }
      }
    }
    return i;
  }

  /**
   * Runs on the calling thread and waits on the provider. It skips quietly unless the device has
   * an account and the metrics package. A failing insert is logged and the value is dropped.
   */
  public void setBlocking(String name, int value, List<Tag> tags) {
    if (!shouldSendMetrics()) {
      ALog.d(this, "skipping set %s to %s", name, value);
      return;
    }
    final String pointName = getPointName(name);

    ContentValues values = mValues.get();
    values.put("name", pointName);
    values.put("value", value);
    values.put("tags", getTagsJson(tags));
    try {
      client.insert(values, null);
    } catch (Exception e) {
      ALog.w(this, "failed to set %s to %s: %s", pointName, value, e);
    }
  }

  /**
   * Like setBlocking, but it issues an update carrying the accumulated amount instead of an
   * insert; a failure is logged and the amount is dropped.
   */
  public void incBlocking(String name, int value, List<Tag> tags) {
    if (!shouldSendMetrics()) {
      ALog.d(this, "skipping inc %s by %s", name, value);
      return;
    }
    final String pointName = getPointName(name);
    ContentValues values = mValues.get();
    values.put("name", pointName);
    values.put("value", value);
    String tagsJson = getTagsJson(tags);
    if (tagsJson != null) {
      values.put("tags", tagsJson);
    }
    try {
      client.update(values, null, null, 0);
    } catch (Exception e) {
      ALog.w(this, "failed to inc %s by %s: %s", pointName, value, e);
    }
  }

  /**
   * Immutable value plus optional tags for one pending counter entry; the tags may be null.
   */
  private static class CounterData {
    private final int mValue;
    private final List<Tag> mTags;

    public CounterData(int value) {
      this(value, null);
    }

    public CounterData(int value, List<Tag> tags) {
      mValue = value;
      mTags = tags;
    }

    public int getValue() {
      return mValue;
    }

    public List<Tag> getTags() {
      return mTags;
    }
  }
}
