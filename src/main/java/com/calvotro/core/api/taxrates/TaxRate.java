/*
 * Converts tax rates between a percent string, a long holding the percentage times 10^5, and a
 * decimal fraction, and splits VAT-inclusive amounts into pre-tax and tax parts. All arithmetic
 * lives in static methods. The VAT helpers chain: the long overloads turn hundredths into whole
 * units, calcVatTax subtracts calcVatPreTaxAmount from the gross, and that divides by one plus the
 * fractional rate.
 */
package com.calvotro.core.api.taxrates;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TaxRate {

  /**
   * Divisor from the stored long to a fraction: 7% is stored as 700000, and 700000 / 10^7 = 0.07,
   * an exact division for any long.
   */
  public static final BigDecimal TAX_RATE_MULTIPLIER = new BigDecimal(10000000L);
  public static final BigDecimal TAX_RATE_PERCENT_MULTIPLIER = new BigDecimal(100000L);

  public String id;
  public String name;
  public Long rate;
  public Boolean isDefault;
  public Boolean deleted; // optional field
  public Long taxAmount; // Optional
  public String taxType;
  public Boolean isVat;


  public TaxRate() {
  }

  public TaxRate(String id, String name, Long rate, Boolean isDefault, Boolean deleted) {
    this(id, name, rate, isDefault, deleted, null);
  }

  public TaxRate(String id, String name, Long rate, Boolean isDefault, Boolean deleted, Boolean isVat) {
    // Constructors without a tax amount default it to 0, whereas the taxType constructor below
    // leaves it null.
    this(id, name, rate, 0L, isDefault, deleted, isVat);
  }

  public TaxRate(String id, String name, Long rate, Long taxAmount, Boolean isDefault, Boolean deleted,
                 Boolean isVat) {
    this(id, name, rate, taxAmount, null, isDefault, deleted, isVat);
  }

  public TaxRate(String id, String name, Long rate, String taxType, Boolean isDefault, Boolean deleted,
                 Boolean isVat) {
    this(id, name, rate, null, taxType, isDefault, deleted, isVat);
  }

  public TaxRate(String id, String name, Long rate, Long taxAmount, String taxType, Boolean isDefault,
                 Boolean deleted, Boolean isVat) {
    this.id = id;
    this.name = name;
    this.rate = rate; //Stored as percentage rate times 10^5
    this.taxAmount = taxAmount;
    this.taxType = taxType;
    this.isDefault = isDefault;
    this.deleted = deleted;
    this.isVat = isVat;
  }

  public static Long rateFromString(String rateString) {
    if (rateString == null || rateString.length() == 0) {
      return null;
    } else {
      try {
        BigDecimal rate = new BigDecimal(rateString);
        // "7.25" becomes 725000; longValue drops digits beyond five decimals, so "7.123456" gives
        // 712345.
        rate = rate.multiply(TAX_RATE_PERCENT_MULTIPLIER);

        return rate.longValue();
      } catch (NumberFormatException e) {
        // not a number: fall through to null
      }
    }
    return null;
  }

  public static String toPercentString(Long rate) {
    // Exact division because any long over 10^5 terminates: 725000 gives "7.25". A null rate fails
    // on unboxing.
    return new BigDecimal(rate).divide(TAX_RATE_PERCENT_MULTIPLIER).toString();//aka Percent
  }

  /**
   * Get the decimal value for the tax rate; ie. rate of 7% is 0.070000.
   *
   * @return BigDecimal representation of the tax rate
   */
  public BigDecimal rateAsBigDecimal() {
    if (rate == null) return null;
    return rateAsBigDecimal(rate);
  }

  /**
   * Get the decimal value for a tax rate; ie. rate of 7% is 0.070000
   * @param rate The tax rate as an integer
   * @return BigDecimal representation of the tax rate
   */
  public static BigDecimal rateAsBigDecimal(long rate) {
    return new BigDecimal(rate).divide(TAX_RATE_MULTIPLIER);
  }

  public static BigDecimal calcVatTax(long amount, long vatRateInt) {
    // The amount is in hundredths of a unit, so 1070 becomes 10.70 before the VAT split.
    return calcVatTax(new BigDecimal(amount).divide(new BigDecimal(100)), vatRateInt);
  }

  public static BigDecimal calcVatTax(BigDecimal amount, long vatRateInt) {
    return amount.subtract(calcVatPreTaxAmount(amount, vatRateInt));
  }

  public static BigDecimal calcVatPreTaxAmount(long amount, long vatRateInt) {
    return calcVatPreTaxAmount(new BigDecimal(amount).divide(new BigDecimal(100)), vatRateInt);
  }

  public static BigDecimal calcVatPreTaxAmount(BigDecimal amount, long vatRateInt) {
    // Gross over (1 + rate), rounded half up to four places: 10.70 at 700000 gives 10.70 / 1.07 =
    // 10.0000, leaving a tax of 0.7000.
    return amount.divide(new BigDecimal(1).add(TaxRate.rateAsBigDecimal(vatRateInt)), 4, RoundingMode.HALF_UP);
  }

}
