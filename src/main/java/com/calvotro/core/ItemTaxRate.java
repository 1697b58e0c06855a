package com.calvotro.core;

/**
 * Link between an item and a tax rate; deleted marks a link the server has removed.
 */
public class ItemTaxRate {
  public String itemId;
  public String taxRateId;
  public boolean deleted;

  public ItemTaxRate() {
  }

  public ItemTaxRate(String itemId, String taxRateId, boolean deleted) {
    this.itemId = itemId;
    this.taxRateId = taxRateId;
    this.deleted = deleted;
  }
}
