/*
 * Re-arms UpdateService's daily update check after the device boots; any other broadcast is only
 * logged.
 */
package com.calvotro.engine.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;

public class UpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ALog.d(this, "onReceive called action=%s", intent.getAction());

    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      UpdateService.scheduleDailyCheck(context);
    }
  }
}
