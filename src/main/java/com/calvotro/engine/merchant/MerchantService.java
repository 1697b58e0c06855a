/*
 * Bound service that caches one merchant binder per account-and-version pair. It creates the
 * binder on the first bind from the intent's account and version, and destroys every cached binder
 * when the service is destroyed.
 */
package com.calvotro.engine.merchant;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Pair;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v1.merchant.MerchantIntent;

import java.util.HashMap;
import java.util.Map;

public class MerchantService extends Service {
  /**
   * Pair compares both members with equals, so repeated binds with the same account and version
   * get the same binder instance.
   */
  private final Map<Pair<Account, Integer>, MerchantBinder> binders;

  public MerchantService() {
    binders = new HashMap<Pair<Account, Integer>, MerchantBinder>();
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    for (Pair<Account, Integer> pair : binders.keySet()) {
      binders.get(pair).destroy();
    }
    binders.clear();
  }

  @Override
  public IBinder onBind(Intent intent) {
    Account account = MerchantIntent.getAccount(intent);
    // An intent without an account gets no binder and leaves the cache untouched.
    if (account == null) {
      return null;
    }
    int version = MerchantIntent.getVersion(intent);
    Pair<Account, Integer> key = new Pair<Account, Integer>(account, version);
    MerchantBinder binder = binders.get(key);
    if (binder == null) {
      // If creation throws IllegalArgumentException, nothing is cached and null is returned, so a
      // later bind tries again.
      try {
        binder = MerchantBinderFactory.getBinder(this, account, version);
        binders.put(key, binder);
      } catch (IllegalArgumentException e) {
        ALog.e(this, e, "binder creation failed");
      }
    }
    return binder;
  }
}
