/*
 * Starts the reboot sync service at once when the intent has a true "now" extra. Otherwise it
 * schedules the service through AlarmManager fifteen minutes later.
 */
package com.calvotro.engine.rebootsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class RebootSyncReceiver extends BroadcastReceiver {

  private static final String EXTRA_NOW = "now";

  @Override
  public void onReceive(Context context, Intent intent) {

    Intent i = new Intent(context, RebootSyncService.class);

    if (intent.getBooleanExtra(EXTRA_NOW, false)) {
      context.startService(i);
    } else {
      AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent. A repeated broadcast
      // therefore replaces the earlier alarm instead of adding another.
      PendingIntent pending = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
      // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device when the alarm fires.
      mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(15), pending);
    }
  }
}
