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
   * There is one binder per account, action and version. Each is reused across binds and destroyed
   * only when the service is destroyed.
   */
  private final Map<Pair<Account, String>, BaseBinder> binders = new HashMap<Pair<Account, String>, BaseBinder>();

  @Override
  public void onCreate() {
    super.onCreate();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    for (Pair<Account, String> key : binders.keySet()) {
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
    // The action chooses the binder type, so it is part of the key.
    Pair<Account, String> key = new Pair<Account, String>(account, intent.getAction() + "/" + version);
    BaseBinder binder = binders.get(key);
    if (binder==null) {
      binder = InventoryBinderFactory.getBinder(this, account, intent.getAction());
      if (binder != null) {
        binders.put(key, binder);
      }
    }

    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return super.onUnbind(intent);
  }

}
