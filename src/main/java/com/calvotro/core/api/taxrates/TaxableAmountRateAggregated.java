/*
 * getTaxPaid returns the stored, possibly null taxPaid, while calcTax still reaches the inherited
 * computation.
 */
package com.calvotro.core.api.taxrates;

@Deprecated
public class TaxableAmountRateAggregated extends TaxableAmountRate {
  public Long taxPaid;

  @Override
  public Long getTaxPaid() {
    return taxPaid;
  }

  protected long calcTax() {
    return super.getTaxPaid();
  }
}
