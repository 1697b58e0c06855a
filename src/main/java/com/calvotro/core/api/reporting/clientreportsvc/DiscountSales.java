package com.calvotro.core.api.reporting.clientreportsvc;

/**
 * Sales of one discount: how often it was applied and the amounts it took off.
 */
public class DiscountSales extends BaseSale {

  public DiscountSales() {
  }

  public DiscountSales(String id, String name) {
    super(id, name);
  }
}
