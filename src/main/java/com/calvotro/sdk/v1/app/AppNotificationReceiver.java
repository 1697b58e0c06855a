package com.calvotro.sdk.v1.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver of the APP_NOTIFICATION broadcast: hands each notification to onReceive(Context, AppNotification).
 */
public abstract class AppNotificationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (AppIntent.ACTION_APP_NOTIFICATION.equals(intent.getAction())) {
      onReceive(context, new AppNotification(intent));
    }
  }

  public abstract void onReceive(Context context, AppNotification notification);

  /**
   * Starts hearing the app notifications the engine sends to this app, for as long as the app runs (the engine holds
   * the sender permission, another app does not).
   */
  public void register(Context context) {
    context.getApplicationContext().registerReceiver(this, new IntentFilter(AppIntent.ACTION_APP_NOTIFICATION),
        "com.calvotro.permission.SEND_APP_NOTIFICATION", null);
  }
}
