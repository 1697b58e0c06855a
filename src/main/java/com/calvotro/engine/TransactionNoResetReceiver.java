/*
 * Starts TransactionNoResetService when an app notification reports that a closeout was queued;
 * all other app events are ignored.
 */
package com.calvotro.engine;

import android.content.Context;
import android.content.Intent;

import com.calvotro.sdk.v1.app.AppNotification;
import com.calvotro.sdk.v1.app.AppNotificationReceiver;

public class TransactionNoResetReceiver extends AppNotificationReceiver {

  private static final String EVENT_CLOSEOUT_QUEUED = "closeout_queued";

  @Override
  public void onReceive(Context context, AppNotification notification) {
    if (EVENT_CLOSEOUT_QUEUED.equals(notification.appEvent)) {
      context.startService(new Intent(context, TransactionNoResetService.class));
    }
  }
}
