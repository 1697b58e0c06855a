/*
 * Starts the image-print cleanup service at once when the "now" extra is true. Otherwise it
 * schedules a one-shot wakeup alarm that starts the service 15 minutes later.
 */
package com.calvotro.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class ImagePrintCleanupReceiver extends BroadcastReceiver {

  private static final String EXTRA_NOW = "now";

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent service = new Intent(context, ImagePrintCleanupIntentService.class);
    if (intent.getBooleanExtra(EXTRA_NOW, false)) {
      context.startService(service);
    } else {
      AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // The same request code and intent with FLAG_UPDATE_CURRENT reuse one PendingIntent. The set
      // call then replaces any pending alarm, so repeated broadcasts push the cleanup to 15
      // minutes after the latest one.
      PendingIntent pendingIntent = PendingIntent.getService(context, 0, service, PendingIntent.FLAG_UPDATE_CURRENT);
      manager.set(
          AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(15),
          pendingIntent
      );
    }
  }
}
