/*
 * Receives the alarm set by schedule, or any other broadcast sent to this receiver, and starts
 * DropBoxReporterService to process the DropBox. schedule arms a one-shot wakeup alarm 15 minutes
 * ahead; because the same PendingIntent is used each time, a later call replaces any alarm still
 * pending.
 */
package com.calvotro.engine.anr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.DropBoxReporterService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DropBoxReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    String tag = intent.getStringExtra("tag");
    // Boxed so a missing extra logs as null instead of as a date built from -1.
    Long time = intent.hasExtra("time") ? intent.getLongExtra("time", -1) : null;

    ALog.d(this, "Received: %s, tag: %s, time %s", intent.getAction(), tag, time != null ? new Date(time) : null);

    context.startService(new Intent(context, DropBoxReporterService.class));
  }

  public static void schedule(Context context) {

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    Intent alarmIntent = new Intent(context, DropBoxReceiver.class);
    PendingIntent pendingIntent =
        PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    long timeFrom = TimeUnit.MINUTES.toMillis(15);

    // Elapsed realtime is not moved by wall-clock changes; 15 minutes is 900,000 ms added to the
    // current value.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeFrom, pendingIntent);

    ALog.i(DropBoxReceiver.class, "Scheduled drop box processing in %dms ...", timeFrom);
  }
}
