/*
 * Maps a bind intent's action to an inventory binder, with one action giving the v1 binder and the
 * other the v3 binder.
 */
package com.calvotro.engine.inventory;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.engine.inventory.v1.V1InventoryBinder;
import com.calvotro.engine.inventory.v3.V3InventoryBinder;

/**
 * Factory for getting inventory binders.
 */
public class InventoryBinderFactory {
  
  /**
   * Private so the class is never instantiated and only the static method is used.
   */
  private InventoryBinderFactory() { }
  
  public static InventoryBinder getBinder(Context context, Account account, String action) {
    if ("com.calvotro.sdk.inventory.intent.action.INVENTORY_SERVICE".equals(action)) {
      return new V1InventoryBinder(context, account);
    } else if ("com.calvotro.sdk.inventory.intent.action.INVENTORY_SERVICE_V3".equals(action)) {
      return new V3InventoryBinder(context, account);
    }
    // Any other action, including null, yields null, and the service then neither caches nor
    // returns a binder.
    return null;
  }

}
