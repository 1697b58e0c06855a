package com.calvotro.core.api.reporting.clientreportsvc;

/**
 * Sales of the items of one category.
 */
public class ItemSalesBucket extends BaseSale {

  public ItemSalesBucket() {
  }

  public ItemSalesBucket(String id, String name) {
    super(id, name);
  }
}
