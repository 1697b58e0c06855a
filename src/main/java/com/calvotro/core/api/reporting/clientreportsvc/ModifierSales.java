/*
 * Counts modifier sales on BaseSale totals: the two-argument addModifier always adds the full
 * amount to priceSold, then zeroes it for non-revenue sales before the one-argument form counts
 * one unit and adds the revenue.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

public class ModifierSales extends BaseSale {

  public ModifierSales(String id, String name) {
    super(id, name);
  }

  public void addModifier(Long amount) {
    numberSold++;
    revenueSold += amount;
  }

  public void addModifier(Long amount, Boolean isRevenue) {
    priceSold += amount;
    if (!isRevenue) {
      numNonRevenueSold++;
      amount = 0l;
    }
    this.addModifier(amount);
  }

  public long discountAmount;        // Amount of discount applied to the modifiers
}
