package com.calvotro.engine.inventory;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Pair;

import com.calvotro.sdk.v1.inventory.InventoryIntent;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic inventory read/write service.
 * 
 */
public class InventoryService extends Service {

  /**
   * There is one binder per account and version. Each is reused across binds and destroyed only
   * when the service is destroyed.
   */
  private final Map<Pair<Account, Integer>, BaseBinder> binders = new HashMap<Pair<Account, Integer>, BaseBinder>();

  @Override
  public void onCreate() {
    super.onCreate();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    for (Pair<Account, Integer> key : binders.keySet()) {
      BaseBinder binder = binders.get(key);
      binder.destroy();
    }
    binders.clear();

  }

  @Override
  public IBinder onBind(Intent intent) {
    Account account = InventoryIntent.getAccount(intent);
    // Without an account no binder is returned, so the client gets no interface.
    if (account==null) {
      return null;
    }
    int version = InventoryIntent.getVersion(intent);
    Pair<Account, Integer> key = new Pair<Account, Integer>(account, version);
    BaseBinder binder = binders.get(key);
    if (binder==null) {
      // The action chooses the binder type only when this key has no binder yet.
      binder = InventoryBinderFactory.getBinder(this, account, intent.getAction());
      binders.put(key, binder);
    }

    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }

}
