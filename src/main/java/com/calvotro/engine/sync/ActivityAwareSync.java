/*
 * Decides, per content authority, whether a sync request runs at once or waits until the screen is
 * next turned on. Per-authority settings are parsed from a JSON setting on a background thread.
 * They are reloaded one second after the last change to the settings content. Callers report
 * screen state through setScreenOn. Once the screen has been off longer than an authority's
 * timeout, its syncs are queued, and the next screen-on report runs the whole queue. The public
 * methods lock the instance, and a freshly read config map is swapped in under that same lock.
 */
package com.calvotro.engine.sync;

import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.metrics.Timers;
import com.calvotro.core.SettingName;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.sdk.v3.merchant.SettingsContract;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAwareSync {
  private static ActivityAwareSync instance;

  /**
   * Creates the shared instance lazily, locking on the class so that concurrent first calls still
   * build only one.
   */
  public static synchronized ActivityAwareSync instance(Context context) {
    if (instance == null) {
      instance = new ActivityAwareSync(context);
    }
    return instance;
  }

  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A handler separate from mainHandler, so that clearing its queue in the observer drops only
   * pending config reloads.
   */
  private static final Handler clearDelayHandler = new Handler(Looper.getMainLooper());

  private final Context context;
  /**
   * DeferredSync equality ignores the deferral time. Repeated deferrals of the same authority and
   * merchant therefore keep only the first entry, and HashSet.add leaves that entry's deferredTime
   * unchanged.
   */
  private final Set<DeferredSync> deferredSyncs = new HashSet<>();
  /**
   * Keyed by authority; an authority with no entry is never deferred.
   */
  private final Map<String, Config> configs = new HashMap<>();
  private final ContentObserver settingsObserver;

  /**
   * Null means the screen is on or has never been reported off; otherwise this is the millisecond
   * time the screen went off.
   */
  private Long screenOffTime = null;

  public ActivityAwareSync(Context context) {
    // Keeps the application context, so the long-lived singleton does not hold the caller's
    // context.
    this.context = context.getApplicationContext();
    settingsObserver = new SettingsObserver();
    // With notifyForDescendants false, only changes reported on this exact URI reach the observer.
    this.context.getContentResolver().registerContentObserver(SettingsContract.Setting.CONTENT_URI, false, settingsObserver);
    // The load is asynchronous, so until it completes the map is empty and every sync runs
    // immediately.
    configure();
  }

  private void configure() {
    // Uses the thread pool executor rather than the default serial executor, so the settings read
    // does not wait behind other AsyncTasks.
    new AsyncTask<Void, Void, Map<String, Config>>() {
      @Override
      protected Map<String, Config> doInBackground(Void... voids) {
        Map<String, Config> configs = new HashMap<>();
        SettingsConnector connector = new SettingsConnector(context);
        Setting setting = connector.getSetting(SettingName.ACTIVITY_AWARE_SYNC_CONFIG.name());

        if (setting != null) {
          String json = setting.getValue();
          if (!TextUtils.isEmpty(json)) {
            try {
              // Expects an object whose "configs" array holds entries with "authority", "enabled"
              // and an optional "timeout" in minutes.
              JSONArray jsonArray = new JSONObject(json).getJSONArray("configs");
              for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonConfig = jsonArray.getJSONObject(i);
                ActivityAwareSync.Config config = new ActivityAwareSync.Config(jsonConfig);
                // If the same authority appears twice, the later entry replaces the earlier one.
                configs.put(config.authority, config);
                ALog.d(this, "Read config: %s", config);
              }
            } catch (JSONException e) {
              ALog.e(this, e, "Configure failed, invalid JSON: %s", json);
              // Any parse error throws away the entries already read. Invalid JSON therefore
              // leaves no configs, and no authority is deferred.
              configs.clear();
            }
          }
        }

        return configs;
      }

      @Override
      protected void onPostExecute(Map<String, Config> result) {
        // Replaces the whole map under the same lock the synchronized methods hold, so sync never
        // sees a half-filled map. An absent or empty setting clears the previous configs.
        synchronized (instance) {
          instance.configs.clear();
          instance.configs.putAll(result);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Turning on flushes each queued sync with no payload and no minModified, and records how long
   * each one waited. Turning off stores the current time, and a repeated off report moves that
   * time forward.
   */
  public synchronized void setScreenOn(boolean on) {
    long time = System.currentTimeMillis();
    if (on) {
      ALog.d(this, "Screen on: %d", time);
      screenOffTime = null;

      for (DeferredSync deferredSync : deferredSyncs) {
        doSync(deferredSync.authority, deferredSync.merchantId);
        // Example: an entry deferred at 1000 ms and flushed at 61000 ms records 60000 ms.
        long deferredInterval = time - deferredSync.deferredTime;
        ALog.d(this, "Screen on, syncing deferred sync: %s, deferred for: %dms", deferredSync, deferredInterval);
        Timers.instance(context).record(getClass().getSimpleName() + ".deferred.interval." + deferredSync.authority, deferredInterval);
      }

      // The queue is emptied only after the whole loop. An entry whose merchant can no longer be
      // found is dropped without syncing.
      deferredSyncs.clear();

    } else {
      screenOffTime = time;
      ALog.d(this, "Screen off time: %s", screenOffTime);
    }
  }

  public synchronized void setScreenOn() {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    boolean screenOn;

    // isInteractive exists from API 20 on; older devices fall back to isScreenOn.
    if (Build.VERSION.SDK_INT >= 20) {
      screenOn = powerManager.isInteractive();
    } else {
      //noinspection deprecation
      screenOn = powerManager.isScreenOn();
    }

    setScreenOn(screenOn);
  }

  /**
   * Checks run in this order. A null authority or no active merchant does nothing. No config, a
   * disabled config or the screen being on syncs now. Screen off but within the timeout also syncs
   * now. Otherwise the sync is deferred, and payload and minModified are not kept.
   */
  public synchronized void sync(String authority, String payload, Long minModified) {
    if (authority == null) {
      return;
    }

    EngineMerchantImpl merchant = MerchantFactory.getActive(context);
    if (merchant == null) {
      return;
    }

    Config config = configs.get(authority);
    if (config == null) {
      // No config means no optimization
      ALog.d(this, "No config for authority: %s, syncing", authority);
      syncNow(authority, merchant.getId(), payload, minModified);
      return;
    }

    if (!config.enabled) {
      // If the config says no optimization then get out
      ALog.d(this, "Config not enabled for authority: %s, syncing", authority);
      syncNow(authority, merchant.getId(), payload, minModified);
      return;
    }

    if (screenOffTime == null) {
      // The screen is on, no matter the case, sync now
      ALog.d(this, "Screen is on for authority: %s, syncing", authority);
      syncNow(authority, merchant.getId(), payload, minModified);
      return;
    }

    long timeout = config.timeout;
    long currentTime = System.currentTimeMillis();

    // Example: the screen went off at 0 and the timeout is 600000 ms. A request at 599999 syncs
    // now, while one at 600000 is deferred.
    if (screenOffTime + timeout > currentTime) {
      ALog.d(this, "Screen off, but not timed out for authority: %s, syncing", authority);
      syncNow(authority, merchant.getId(), payload, minModified);
    } else {
      syncDeferred(authority, merchant.getId());
    }
  }

  private void syncNow(String authority, String merchantId, String payload, Long minModified) {
    doSync(authority, merchantId, payload, minModified);
    Counters.instance(context).increment(getClass().getSimpleName() + ".undeferred.count." + authority);
  }

  /**
   * The counter rises even when an equal entry was already queued and add changed nothing.
   */
  private void syncDeferred(String authority, String merchantId) {
    DeferredSync deferredSync = new DeferredSync(authority, merchantId);
    deferredSyncs.add(deferredSync);
    ALog.d(this, "Deferring sync: %s", deferredSync);
    Counters.instance(context).increment(getClass().getSimpleName() + ".deferred.count." + authority);
  }

  private void doSync(String authority, String merchantId) {
    doSync(authority, merchantId, null, null);
  }

  /**
   * Looks the merchant up by id rather than taking the active merchant. A flushed deferred sync
   * therefore targets the merchant that was active when it was deferred, and does nothing if that
   * merchant is gone.
   */
  private void doSync(String authority, String merchantId, String payload, Long minModified) {
    EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(context, merchantId);
    if (merchant == null) {
      return;
    }
    merchant.sync(authority, true, payload, minModified);
  }

  private static class Config {
    /**
     * Ten minutes, 600000 ms.
     */
    private static final long TIMEOUT_DEFAULT = TimeUnit.MINUTES.toMillis(10);

    final String authority;
    final boolean enabled;
    final Long timeout;

    Config(JSONObject jsonObject) throws JSONException {
      // "authority" and "enabled" are required. A missing one throws JSONException, which discards
      // the whole config load.
      authority = jsonObject.getString("authority");
      enabled = jsonObject.getBoolean("enabled");
      // The timeout is given in minutes and stored in milliseconds, so 5 becomes 300000.
      timeout = jsonObject.has("timeout") ? TimeUnit.MINUTES.toMillis(jsonObject.getInt("timeout")) : TIMEOUT_DEFAULT;
    }

    @Override
    public String toString() {
      return "Config{" +
          "authority='" + authority + '\'' +
          ", enabled=" + enabled +
          ", timeout=" + timeout +
          '}';
    }
  }

  private static class DeferredSync {
    final String authority;
    final String merchantId;
    final long deferredTime;

    private DeferredSync(String authority, String merchantId) {
      this.authority = authority;
      this.merchantId = merchantId;
      // Stamped at creation; flushing uses it to measure how long the sync waited.
      this.deferredTime = System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DeferredSync that = (DeferredSync) o;

      if (!authority.equals(that.authority)) return false;
      return merchantId.equals(that.merchantId);

    }

    @Override
    public int hashCode() {
      int result = authority.hashCode();
      result = 31 * result + merchantId.hashCode();
      return result;
    }

    @Override
    public String toString() {
      return "DeferredSync{" +
          "authority='" + authority + '\'' +
          ", merchantId='" + merchantId + '\'' +
          ", deferredTime=" + deferredTime +
          '}';
    }
  }

  /**
   * Reloads the configs whenever the settings content changes.
   */
  private class SettingsObserver extends ContentObserver {
    public SettingsObserver() {
      super(mainHandler);
    }

    @Override
    public void onChange(boolean selfChange) {
      // Cancels any pending reload, so a burst of changes leads to a single reload one second
      // after the last change.
      clearDelayHandler.removeCallbacksAndMessages(null);

      clearDelayHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          configure();
        }
      }, TimeUnit.SECONDS.toMillis(1));
    }
  }
}
