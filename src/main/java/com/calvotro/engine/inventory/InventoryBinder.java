/*
 * Marker for inventory binders that restates destroy from the base binder.
 */
package com.calvotro.engine.inventory;

public interface InventoryBinder extends BaseBinder {

  @Override
  public void destroy();

}
