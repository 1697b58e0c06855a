/*
 * Aggregates net taxable and collected totals with per-rate breakdowns of payments, refunds and
 * credits; the lists start empty rather than null, so callers can append at once.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

import com.calvotro.core.api.taxrates.TaxableAmountRateAggregated;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class TaxReport {
  public long netTaxableAmount;
  public long netTaxCollected;
  public List<TaxableAmountRateAggregated> taxPaymentAmounts = new ArrayList<>(); // The amounts/rates of taxes paid
  public List<TaxableAmountRateAggregated> taxRefundAmounts  = new ArrayList<>(); // The amount/rates of taxes refunded
  public List<TaxableAmountRateAggregated> taxCreditAmounts  = new ArrayList<>();
}
