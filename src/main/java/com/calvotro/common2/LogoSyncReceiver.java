/*
 * Starts the logo sync service for any broadcast it gets, except app notifications whose event is
 * not a merchant-props refresh.
 */
package com.calvotro.common2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.sdk.v1.app.AppNotification;

public class LogoSyncReceiver extends BroadcastReceiver {
  private static final String EVENT_REFRESH_MERCHANT_PROPS = "refresh_merchant_props";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Short-circuiting means an AppNotification is built only for the app-notification action.
    if (!"com.calvotro.sdk.app.intent.action.APP_NOTIFICATION".equals(intent.getAction()) ||
        EVENT_REFRESH_MERCHANT_PROPS.equals(new AppNotification(intent).appEvent)) {
      Intent service = new Intent(context, LogoSyncService.class);
      context.startService(service);
    }
  }
}
