/*
 * Carries discount sales split into an order-level list and a line-item-level list.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

import java.util.List;

public class DiscountReport {
  public List<DiscountSales> orderDiscounts;
  public List<DiscountSales> lineItemDiscounts;
}
