/*
 * Starts CoalescePrintersService for any broadcast this receiver gets, passing the current account
 * as the "account" extra; the service does the work and limits how often it runs.
 */
package com.calvotro.engine.printers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.sdk.util.CloverAccount;

public class CoalescePrintersReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Intent svc = new Intent(context, CoalescePrintersService.class);
    svc.putExtra("account", CloverAccount.getAccount(context));
    context.startService(svc);
  }
}
