/*
 * Bound service that gives out one tender binder per account and API version, both read from the
 * bind intent. Each binder is cached, so repeat binds for the same pair get the same object. When
 * the service is destroyed, every cached binder is destroyed and the cache is emptied.
 */
package com.calvotro.engine.tender;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Pair;

import com.calvotro.sdk.v1.merchant.MerchantIntent;

import java.util.HashMap;
import java.util.Map;

public class TenderService extends Service {
  /**
   * Keyed by (account, version). Pair equality compares both parts, so the new Pair built on each
   * bind still finds the cached entry.
   */
  private final Map<Pair<Account, Integer>, TenderBinder> binders = new HashMap<>();

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    for (Pair<Account, Integer> key: binders.keySet()) {
      binders.get(key).destroy();
    }
    binders.clear();
  }

  @Override
  public IBinder onBind(Intent intent) {
    Account account = MerchantIntent.getAccount(intent);
    // A bind intent without an account yields null, so the client gets no binder.
    if (account == null) {
      return null;
    }
    int version = MerchantIntent.getVersion(intent);
    Pair<Account, Integer> key = new Pair<>(account, version);
    TenderBinder tenderBinder = binders.get(key);
    if (tenderBinder == null) {
      tenderBinder = TenderBinderFactory.getBinder(this, account, version);
      binders.put(key, tenderBinder);
    }
    return tenderBinder;
  }

}
