/*
 * Decides how long to pause before each queued task runs. The constructor fixes a floor from the
 * queue size and the age of its oldest task, and reads a separate delay for order sync tasks from
 * settings. throttle then sleeps the calling thread for the larger of the floor and the task's own
 * delay.
 */
package com.calvotro.engine.io;

import android.accounts.Account;
import android.content.Context;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common2.settings.Settings;
import com.calvotro.core.SettingName;
import com.calvotro.sdk.MerchantApplication;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

class TaskQueueThrottler {

  private static final long ONE_HOUR = 60L * 60L * 1000L;

  private static final long ONE_DAY = 24L * ONE_HOUR;

  private final int minimumThrottleMillis;

  private final int orderSyncDelayMillis;

  TaskQueueThrottler(final Context context, final int taskQueueCount, final long oldestTaskTime) {
    minimumThrottleMillis = computeMinimumThrottleMillis(context, taskQueueCount, oldestTaskTime);
    final SettingsConnector settingsConnector = new SettingsConnector(context);
    final Setting syncDelaySetting = settingsConnector.getSetting(SettingName.TASK_QUEUE_SYNC_THROTTLE_MILLIS.name());
    // Read once per throttler; a null setting value means no order sync delay.
    orderSyncDelayMillis = syncDelaySetting.getValue() == null ? 0 : Settings.convertToInt(syncDelaySetting.getValue());
  }

  /**
   * A null task does nothing. SystemClock.sleep blocks the calling thread and ignores interrupts.
   */
  void throttle(final TaskIntentService.NextTask task) {
    if (task == null) {
      return;
    }

    final int throttleMillis = computeTaskThrottleMillis(task);

    if (throttleMillis > 0) {
      ALog.d(this, "Throttling task: %s, %s (%s), for: %dms", task.id, task.uri, task.method, throttleMillis);
      SystemClock.sleep(throttleMillis);
    }
  }

  /**
   * Example: 150 tasks with the oldest 30 minutes old gives 500; off Clover that becomes 700; if
   * the queue holds a pay task or a type 1 task, it halves to 350. On Clover, a floor of 0 skips
   * the account lookup entirely.
   */
  private int computeMinimumThrottleMillis(final Context context, final int taskQueueCount, final long oldestTaskTime) {
    final long oldestTaskAgeMillis = System.currentTimeMillis() - oldestTaskTime;

    int minimumThrottleMillis;

    // The comparisons are strict, so exactly 1000 tasks, or an age of exactly one day, falls into
    // the next tier.
    if (taskQueueCount > 1000 || oldestTaskAgeMillis > ONE_DAY) {
      minimumThrottleMillis = 1 * 1000;
    } else if (taskQueueCount > 100 || oldestTaskAgeMillis > ONE_HOUR) {
      minimumThrottleMillis = 500;
    } else {
      minimumThrottleMillis = 0;
    }

    if (!Platform2.isClover()) {
      minimumThrottleMillis += 200;
    }

    if (minimumThrottleMillis > 0) {
      final Account account = MerchantApplication.getMerchant(context).getAccount();
      if (TaskQueueHelper.queueContainsPay(context, account) || TaskQueueHelper.queueContains(context, account, 1)) {
        minimumThrottleMillis = minimumThrottleMillis / 2;
      }
    }

    return minimumThrottleMillis;
  }

  private int computeTaskThrottleMillis(final TaskIntentService.NextTask task) {
    int minimumThrottleMillis;

    // A switch on a null String would throw NullPointerException, hence the check. An orders task
    // whose method is not sync falls through to default and gets 0.
    if (task.uri != null) {
      switch (task.uri) {
        case "content://com.calvotro.orders":
          if ("sync".equalsIgnoreCase(task.method)) {
            minimumThrottleMillis = orderSyncDelayMillis;
            break;
          }
        default:
          minimumThrottleMillis = 0;
      }
    } else {
      minimumThrottleMillis = 0;
    }

    // The floor applies to every task, so the order sync setting can only lengthen a pause.
    return Math.max(this.minimumThrottleMillis, minimumThrottleMillis);
  }
}
