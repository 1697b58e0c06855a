package com.calvotro.sdk.v1.inventory;

import com.calvotro.sdk.v1.Intents;

/**
 * Bind action of the engine's inventory service (v1), and the account and version extras it reads.
 */
public class InventoryIntent extends Intents {

  public static final String ACTION_INVENTORY_SERVICE = "com.calvotro.sdk.inventory.intent.action.INVENTORY_SERVICE";

  private InventoryIntent() {
  }
}
