package com.calvotro.core.api.reporting.clientreportsvc;

/**
 * Sales of one reported thing: how many were sold (fractional for weighed items), their price and
 * the part that counts as revenue, in cents.
 */
public class BaseSale {
  public String id;
  public String name;
  public double numberSold;
  public long priceSold;
  public long revenueSold;
  public long numNonRevenueSold;

  public BaseSale() {
  }

  public BaseSale(String id, String name) {
    this.id = id;
    this.name = name;
  }
}
