package com.calvotro.engine.msr.yj1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;

/**
 * BroadcastReceiver that handles broadcasts when a card MSR is swiped.
 */
public class Yj1MsrReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ALog.i(this, "action: %s", intent.getAction());
    Yj1BroadcastData bd = new Yj1BroadcastData(intent);

    // pass it off to the worker service
    final Intent serviceIntent = new Intent(context, Yj1MsrWorkerService.class);
    serviceIntent.putExtras(intent.getExtras());
    context.startService(serviceIntent);
  }
}
