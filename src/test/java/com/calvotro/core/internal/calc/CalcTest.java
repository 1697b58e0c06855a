/*
 * Checks tax, rounding and payment-share arithmetic with hand-worked cent values. Two helpers
 * build a tax rate: rate gives the stored TaxableAmountRate, and summary wraps the same values as
 * a Calc.TaxRate to get a Calc.TaxSummary. Rates are longs on the scale where 875000 is 8.75%. The
 * payment-share tests feed several summaries through getPaymentDetails, and the last test checks
 * that taxable amounts left after refunds leave the record's own figures unchanged.
 */
package com.calvotro.core.internal.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvotro.common.base.PaymentRecordWrapper;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.core.api.taxrates.TaxableAmountRate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tax, rounding and payment-share arithmetic; taxable amounts left after refunds. */
@RunWith(RobolectricTestRunner.class)
public class CalcTest {

  /**
   * rate is a long where 875000 means 8.75% (a percent at scale 5), and flat is an optional fixed
   * tax in cents.
   */
  private static TaxableAmountRate rate(Long rate, Long flat, long taxable, boolean vat) {
    TaxableAmountRate r = new TaxableAmountRate("T1", "Tax", rate, taxable);
    r.flatTaxAmount = flat;
    r.isVat = vat;
    return r;
  }

  /**
   * getRate gives the same long at scale 5, so 875000 becomes 8.75.
   */
  private static Calc.TaxSummary summary(Long rate, Long flat, long taxable, boolean vat) {
    TaxableAmountRate r = rate(rate, flat, taxable, vat);
    return Calc.getTaxSummary(new Calc.TaxRate() {
      public String getId() { return r.id; }
      public Decimal getRate() { return new Decimal(r.rate, 5); }
      public Long getRateAsLong() { return r.rate; }
      public Price getFlatTaxAmount() { return r.flatTaxAmount == null ? null : new Price(r.flatTaxAmount); }
      public String getName() { return r.name; }
      public String getTaxType() { return null; }
    }, new Price(taxable), vat);
  }

  @Test
  public void taxPaidOnMergedAmountsOfOneRate() {
    HashMap<String, TaxableAmountRate> map = new HashMap<>();
    TaxableAmountRate.insertOrUpdateMap(map, "T1", "Sales", 875000L, 1000L);
    // Same id and name, so the two amounts merge under key "T1_Sales" into a taxable amount of
    // 1999.
    TaxableAmountRate.insertOrUpdateMap(map, "T1", "Sales", 875000L, 999L);
    // 1999 × 8.75% = 174.9125 cents
    assertEquals(175L, (long) map.get("T1_Sales").getTaxPaid());
  }

  @Test
  public void percentageTaxRoundsHalfUpAwayFromZero() {
    // 10 × 5% = 0.5 rounds up to 1, and -0.5 rounds away from zero to -1.
    assertEquals(1L, rate(500000L, null, 10L, false).getTaxPaid().longValue());   // 0.5 → 1
    assertEquals(-1L, rate(500000L, null, -10L, false).getTaxPaid().longValue()); // refund
    assertEquals(0L, rate(400000L, null, 10L, false).getTaxPaid().longValue());   // 0.4 → 0
    // 1999 × 8.75% = 174.9125, which rounds to 175, so gross is 1999 + 175 = 2174.
    Calc.TaxSummary s = summary(875000L, null, 1999L, false);
    assertEquals(1999L, s.net.getCents());
    assertEquals(2174L, s.gross.getCents());
  }

  @Test
  public void vatTakesTheTaxOutOfTheGross() {
    // 1210 / 1.21 = 1000 net, which leaves 210 tax inside the gross.
    Calc.TaxSummary s = summary(2100000L, null, 1210L, true);
    assertEquals(1000L, s.net.getCents());
    assertEquals(210L, s.tax.getCents());
    assertEquals(1210L, s.gross.getCents());
    // 999 / 1.19 = 839.496 net, so 159.504 tax rounds to 160 and net + tax stays 999
    s = summary(1900000L, null, 999L, true);
    assertEquals(839L, s.net.getCents());
    assertEquals(160L, s.tax.getCents());
  }

  @Test
  public void flatTaxIsChargedOnceAndNotOnNothing() {
    // The flat 50 is charged on any non-zero taxable amount, is 0 on zero, and becomes -50 on a
    // negative amount.
    assertEquals(50L, rate(0L, 50L, 1234L, false).getTaxPaid().longValue());
    assertEquals(0L, rate(0L, 50L, 0L, false).getTaxPaid().longValue());
    assertEquals(-50L, rate(0L, 50L, -1234L, false).getTaxPaid().longValue());
    // 10% of 1000 is 100, plus the flat 50, which gives 150.
    assertEquals(150L, rate(1000000L, 50L, 1000L, false).getTaxPaid().longValue());
    // For VAT the flat 50 is taken out of the 1050 gross, leaving 1000 net.
    Calc.TaxSummary vat = summary(0L, 50L, 1050L, true);
    assertEquals(1000L, vat.net.getCents());
    assertEquals(50L, vat.tax.getCents());
  }

  @Test
  public void decimalsCompareByValueAndDivideWithoutThrowing() {
    // Equality and hashing go by value, whatever the scale or whether the value is a Price.
    assertTrue(Decimal.ZERO.equals(new Decimal(0, 5)));
    assertTrue(Decimal.ZERO.equals(Price.ZERO));
    assertEquals(new Decimal(875000, 5).hashCode(), new Decimal("8.75").hashCode());
    assertEquals("1.25", Calc.divideFixedScale(Decimal.valueOf(1250), Decimal.valueOf(1000d)).toString());
    assertEquals("0.15", Calc.divideFixedScale(new Decimal(15), Calc.HUNDRED).toString());
    // 10000 / 3 = 3333.33, and longValue keeps 3333.
    assertEquals(3333L, new Decimal(10000).divide(3).longValue());
    // the split helper's price: extended 334 over unitQty 333 of 1000
    Price p = new Price(333).add(new Price(1)).multiply(new Decimal(1000, 7)).divide(new Decimal(333, 7));
    assertEquals(1003L, p.getCents());
    // Decimal(15, 2) is 0.15, and 1000 × 0.15 = 150.
    assertEquals(150L, new Price(1000).multiply(new Decimal(15, 2)).getCents());
    assertEquals(-3L, new Price(-5).divide(new Decimal(2)).getCents()); // -2.5 → -3
  }

  @Test
  public void paymentCarriesItsShareOfTheTax() {
    // 10% of 1000 is 100 (gross 1100), and 5% of 333 is 16.65, rounded to 17 (gross 350).
    List<Calc.TaxSummary> order = Arrays.asList(summary(1000000L, null, 1000L, false),
        summary(500000L, null, 333L, false));
    // order total 1100 + 350 = 1450; a third of it
    Calc.PaymentDetails d = Calc.getPaymentDetails(new Price(483), new Price(1450), order);
    assertEquals(33L, d.taxSummaries.get(0).tax.getCents());  // 100 × 483/1450 = 33.31
    assertEquals(366L, d.taxSummaries.get(0).gross.getCents()); // 366.41
    assertEquals(333L, d.taxSummaries.get(0).net.getCents());
    assertEquals(6L, d.taxSummaries.get(1).tax.getCents());   // 17 × 0.3331 = 5.66
    // The payment's tax is the sum of its rounded shares: 33 + 6 = 39.
    assertEquals(39L, d.tax.getCents());
    // When the payment exceeds the order total, the order's own list comes back unscaled.
    assertSame(order, Calc.getPaymentDetails(new Price(1500), new Price(1450), order).taxSummaries);
    // A zero payment against a zero total is expected to carry the whole order's tax, 100 + 17 =
    // 117.
    assertEquals(117L, Calc.getPaymentDetails(new Price(0), Price.ZERO, order).tax.getCents());
  }

  @Test
  public void partialRefundCarriesItsShareOfTheTax() {
    List<Calc.TaxSummary> refund = Arrays.asList(summary(1000000L, null, -1000L, false));
    // half of a refund of -1100
    assertEquals(-50L, Calc.getPaymentDetails(new Price(-550), new Price(-1100), refund).tax.getCents());
  }

  @Test
  public void remainingTaxableAmountsLeaveThePaymentsOwn() {
    PaymentRecord record = new PaymentRecord();
    record.taxableAmounts = Arrays.asList(rate(875000L, null, 1000L, false));
    record.taxableAmountRefunds = Arrays.asList(rate(875000L, null, 300L, false));
    PaymentRecordWrapper payment = new PaymentRecordWrapper(record);
    // The first call's result is discarded, so the check below also shows that a second call does
    // not subtract the refund again.
    payment.remainingTaxableAmounts();
    assertEquals(700L, (long) payment.remainingTaxableAmounts().get(0).taxableAmount);
    // 1000 − 300 = 700 remains, while the record's own taxable amount stays 1000.
    assertEquals(1000L, (long) record.taxableAmounts.get(0).taxableAmount);
  }
}
