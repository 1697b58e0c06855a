/*
 * On each broadcast, starts AnalyticsService with force set to true for the account returned by
 * CloverAccount. The schedule method registers an inexact repeating alarm that wakes the device
 * every fifteen minutes, with the first broadcast fifteen minutes from now.
 */
package com.calvotro.engine.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.CloverAccount;

public class AnalyticsReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ALog.d(this, "onReceive intent=%s", intent);
    AnalyticsService.start(context, CloverAccount.getAccount(context), true);
  }

  public static void schedule(Context context) {
    ALog.d(AnalyticsReceiver.class, "schedule inexact repeating broadcast every fifteen minutes");
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
    // rescheduling replaces the existing alarm rather than adding another.
    PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AnalyticsReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
        AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
  }
}
