package com.calvotro.core.internal.calc;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Tax and percentage arithmetic under the order, payment and receipt totals. Amounts are Prices;
 * a tax rate is a percentage (8.75 for 8.75%) and may carry a flat amount besides. Every tax is
 * rounded half up to a cent, and a negative taxable amount (a refund) gives the negated tax of the
 * positive one.
 */
public final class Calc {

  public static final Decimal HUNDRED = Decimal.HUNDRED;

  /** Scale of divideFixedScale's quotient. */
  private static final int FIXED_SCALE = 10;

  private Calc() {
  }

  /** A tax rate as the calculator reads it. */
  public interface TaxRate {
    String getId();

    /** The percentage, e.g. 8.75. */
    Decimal getRate();

    /** The percentage times 10^5, e.g. 875000. */
    Long getRateAsLong();

    /** A fixed tax amount, charged besides the percentage; null or zero for none. */
    Price getFlatTaxAmount();

    String getName();

    String getTaxType();
  }

  /** What one rate makes of an amount: gross = net + tax. */
  public static class TaxSummary {
    public final Price gross;
    public final Price net;
    public final Price tax;
    public final TaxRate taxRate;

    public TaxSummary(Price gross, Price net, Price tax, TaxRate taxRate) {
      this.gross = gross;
      this.net = net;
      this.tax = tax;
      this.taxRate = taxRate;
    }
  }

  /** A payment's share of an order's tax: tax is the sum of the taxSummaries' tax. */
  public static class PaymentDetails {
    public final Price amount;
    public final Price tax;
    public final List<TaxSummary> taxSummaries;

    public PaymentDetails(Price amount, Price tax, List<TaxSummary> taxSummaries) {
      this.amount = amount;
      this.tax = tax;
      this.taxSummaries = taxSummaries;
    }
  }

  /** dividend / divisor to FIXED_SCALE places, rounded half up; e.g. 1250 / 1000 is 1.25. */
  public static Decimal divideFixedScale(Decimal dividend, Decimal divisor) {
    return dividend.divide(divisor, FIXED_SCALE, RoundingMode.HALF_UP);
  }

  /**
   * The tax that taxRate charges on taxable. Without VAT taxable is the net and the tax comes on
   * top: tax = taxable × rate / 100 + flat. With VAT taxable is the gross, which already holds the
   * tax: net = (taxable − flat) × 100 / (100 + rate), tax = taxable − net. The flat amount is
   * charged once a call, and not at all on a zero amount.
   */
  public static TaxSummary getTaxSummary(TaxRate taxRate, Price taxable, boolean isVat) {
    Decimal rate = taxRate.getRate() == null ? Decimal.ZERO : taxRate.getRate();
    Price flat = taxRate.getFlatTaxAmount() == null ? Price.ZERO : taxRate.getFlatTaxAmount();
    flat = flat.multiply(new Decimal(taxable.signum()));
    if (isVat) {
      Price net = cents(taxable.subtract(flat).multiply(HUNDRED).divide(HUNDRED.add(rate)));
      return new TaxSummary(taxable, net, taxable.subtract(net), taxRate);
    }
    Price tax = cents(taxable.multiply(rate).divide(HUNDRED).add(flat));
    return new TaxSummary(taxable.add(tax), taxable, tax, taxRate);
  }

  /**
   * The summaries scaled to percent of their amounts (25 for a quarter), e.g. for a partial
   * payment. Gross and tax are scaled and rounded to cents; net is what stays between them.
   */
  public static List<TaxSummary> scaleTaxSummaries(List<TaxSummary> summaries, Decimal percent) {
    List<TaxSummary> scaled = new ArrayList<>(summaries.size());
    for (TaxSummary s : summaries) {
      Price gross = cents(s.gross.multiply(percent).divide(HUNDRED));
      Price tax = cents(s.tax.multiply(percent).divide(HUNDRED));
      scaled.add(new TaxSummary(gross, gross.subtract(tax), tax, s.taxRate));
    }
    return scaled;
  }

  /**
   * The tax a payment of amount towards an order of total carries: the order's summaries scaled by
   * amount / total. A payment of the whole total or more, or towards a zero total, carries all of it.
   */
  public static PaymentDetails getPaymentDetails(Price amount, Price total, List<TaxSummary> orderSummaries) {
    Decimal sign = new Decimal(total.signum());
    List<TaxSummary> summaries = total.signum() == 0 || amount.multiply(sign).compareTo(total.multiply(sign)) >= 0
        ? orderSummaries
        : scaleTaxSummaries(orderSummaries, amount.multiply(HUNDRED).divide(total));
    Price tax = Price.ZERO;
    for (TaxSummary s : summaries) {
      tax = tax.add(s.tax);
    }
    return new PaymentDetails(amount, tax, summaries);
  }

  private static Price cents(Price price) {
    return new Price(price.getCents());
  }
}
