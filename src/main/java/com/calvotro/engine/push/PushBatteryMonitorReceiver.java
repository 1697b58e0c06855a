/*
 * Keeps the push service running only while the screen is on or power is connected. Each event
 * records its state in private shared preferences named after this class. Screen-off stops
 * PushService only if the stored power flag is false, and power-disconnect stops it only if the
 * stored screen flag is false. Screen-on and power-connected always start it for the active
 * merchant's id. Both flags default to true, so a screen-off before any power event stops nothing.
 */
package com.calvotro.engine.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.Merchant;

/**
 * Turns off the push notification process when the screen goes off and there's no active power source
 */
public class PushBatteryMonitorReceiver extends BroadcastReceiver {

  /**
   * Context for register and unregister; onReceive uses the context the framework passes in.
   */
  private final Context context;

  public PushBatteryMonitorReceiver(Context context) {
    this.context = context;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction() == null) return;

    ALog.d(this, "Got action%s", intent.getAction());

    final Merchant merchant = MerchantFactory.getActive(context);
    // Without an active merchant the event is ignored, so neither flag is updated.
    if (merchant == null) return;
    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
      // Reads the other flag before recording this one.
      if (!isPowerConnected(context))
        PushService.stopAll(context);
      setScreenOn(context, false);
    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
      PushService.start(context, merchant.getId());
      setScreenOn(context, true);
    } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
      PushService.start(context, merchant.getId());
      setPowerConnected(context, true);
    } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
      if (!isScreenOn(context))
        PushService.stopAll(context);
      setPowerConnected(context, false);
    }
  }

  public void register() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_POWER_CONNECTED);
    filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    // Screen on and off broadcasts are delivered only to receivers registered at runtime, which is
    // why registration goes through the stored context.
    context.registerReceiver(this, filter);
  }

  public void unregister() {
    // Must follow register on the same context; unregistering a receiver that is not registered
    // throws IllegalArgumentException.
    context.unregisterReceiver(this);
  }

  private static boolean isScreenOn(Context context) {
    // Defaults to true when no screen event has been recorded yet.
    return context.getSharedPreferences(PushBatteryMonitorReceiver.class.getSimpleName(), Context.MODE_PRIVATE)
        .getBoolean("screen_on", true);
  }

  private static void setScreenOn(Context context, boolean screenOn) {
    context.getSharedPreferences(PushBatteryMonitorReceiver.class.getSimpleName(), Context.MODE_PRIVATE)
        .edit()
        .putBoolean("screen_on", screenOn)
        .apply();
  }

  private static boolean isPowerConnected(Context context) {
    // Defaults to true when no power event has been recorded yet.
    return context.getSharedPreferences(PushBatteryMonitorReceiver.class.getSimpleName(), Context.MODE_PRIVATE)
        .getBoolean("power_connected", true);
  }

  private static void setPowerConnected(Context context, boolean isConnected) {
    context.getSharedPreferences(PushBatteryMonitorReceiver.class.getSimpleName(), Context.MODE_PRIVATE)
        .edit()
        .putBoolean("power_connected", isConnected)
        .apply();
  }
}
