/*
 * Bound service that hands out one PrinterBinder per account and version, creating it on first
 * bind and destroying every cached binder when the service is destroyed.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Returns a PrinterBinder for the account and version given in the bind intent,
 * caching one binder per account and version.
 *
 **/

public class PrinterService extends Service {
  /**
   * Pair compares both members with equals, so a second bind with an equal account and version
   * reuses the cached binder.
   */
  private final Map<Pair<Account, Integer>, PrinterBinder> binders = new HashMap<Pair<Account, Integer>, PrinterBinder>();

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Each cached binder is destroyed before the map is cleared, so none outlives the service.
    for (Pair<Account, Integer> pair : binders.keySet()) {
      PrinterBinder binder = binders.get(pair);
      binder.destroy();
    }
    binders.clear();
  }

  @Override
  public IBinder onBind(Intent intent) {
    Account account = intent.getParcelableExtra("clover.intent.extra.ACCOUNT");
    if (account == null) {
      // A bind without an account extra gets no binder.
      return null;
    }
    // Version defaults to 1 when the extra is absent.
    int version = intent.getIntExtra("clover.intent.extra.VERSION", 1);
    Pair<Account, Integer> pair = new Pair<Account, Integer>(account, version);
    PrinterBinder binder = binders.get(pair);
    if (binder == null) {
      binder = PrinterBinderFactory.getBinder(this, account, version);
      binders.put(pair, binder);
    }
    return binder;
  }

}
