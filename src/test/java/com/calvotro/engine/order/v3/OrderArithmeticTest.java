/*
 * Checks order arithmetic against hand-worked cent values: line totals after modifiers and
 * discounts, subtotals with and without refunded lines, the order discount, the service charge,
 * tax split over several rates, VAT-inclusive prices, tax shares across payments, and splitting a
 * line into parts. Each test builds an Order from JSON and compares what OrderUtils,
 * LineItemUtils, OrderCalc, TaxRateHelper and ItemSplitHelper return with exact numbers, so a
 * rounding change in any of them shows up as an off-by-one here. Tax rates use a scale where
 * 1000000 is ten percent, as the third test shows (10.00 taxed to 11.00).
 */
package com.calvotro.engine.order.v3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.orders.v3.TaxRateHelper;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemPercent;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderCalc;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.PaymentTaxRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The totals that payments and receipts rest on, on orders of several lines. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OrderArithmeticTest {

  /**
   * On that scale 875000 is 8.75% and 500000 is 5%; the apples carry both rates, while the burger
   * and the soda carry only SALES.
   */
  private static final String SALES = "{\"id\":\"T1\",\"name\":\"Sales\",\"rate\":875000}";
  private static final String CITY = "{\"id\":\"T2\",\"name\":\"City\",\"rate\":500000}";

  /**
   * A burger 10.00 with cheese 2.00 and 10% off (10.80), 2.5 kg of apples at 2.50 with 1.00 off
   * (5.25), a refunded 5.00 soda; 10% off the order and a 10% service charge.
   */
  private static Order dinner() {
    // The unit quantity is in thousandths (2500 is 2.5 kg), and the fixed discount is stored as a
    // negative amount.
    return new Order("{\"id\":\"O1\",\"lineItems\":{\"elements\":["
        + "{\"id\":\"L1\",\"name\":\"Burger\",\"price\":1000,\"modifications\":{\"elements\":[{\"id\":\"M1\",\"amount\":200}]},"
        + "\"discounts\":{\"elements\":[{\"id\":\"D1\",\"percentage\":10}]},\"taxRates\":{\"elements\":[" + SALES + "]}},"
        + "{\"id\":\"L2\",\"name\":\"Apples\",\"price\":250,\"unitQty\":2500,\"unitName\":\"kg\","
        + "\"discounts\":{\"elements\":[{\"id\":\"D2\",\"amount\":-100}]},\"taxRates\":{\"elements\":[" + SALES + "," + CITY + "]}},"
        + "{\"id\":\"L3\",\"name\":\"Soda\",\"price\":500,\"refunded\":true,\"taxRates\":{\"elements\":[" + SALES + "]}}]},"
        + "\"discounts\":{\"elements\":[{\"id\":\"D3\",\"percentage\":10}]},"
        + "\"serviceCharge\":{\"id\":\"S1\",\"name\":\"Service\",\"percentageDecimal\":100000}}");
  }

  @Test
  public void dinnerTotalsWithModificationsDiscountsServiceChargeAndTax() {
    Order order = dinner();
    OrderCalc calc = new OrderCalc(order);
    // The modifier is added before the percentage discount: (1000 + 200) less 10% is 1080, where
    // discounting first would give 1100.
    assertEquals(1080, LineItemUtils.totalAfterDiscountAndModifiers(order.getLineItems().get(0)));
    // 250 * 2500 / 1000 = 625, less the 100 fixed discount, is 525.
    assertEquals(525, LineItemUtils.totalAfterDiscountAndModifiers(order.getLineItems().get(1)));
    // 1080 + 525 leaves out the refunded soda.
    assertEquals(1605, calc.getLineSubtotal(order.getLineItems()));
    // Before refunds the soda's 500 counts: 1605 + 500.
    assertEquals(2105, OrderUtils.subtotalBeforeRefunds(order));
    // 10% of 16.05 off (-1.61): 14.44, on which the service charge is 1.44; Sales 8.75% of 14.44
    // (1.26) and City 5% of the apples' part, 5.25 * 14.44 / 16.05 (0.24)
    assertEquals(-161, OrderUtils.getDiscountAdjustments(order, 1605L).get(0).getAmount().longValue());
    assertEquals(144, calc.getServiceCharge(order.getLineItems()));
    // 126 + 24: the tax base is the discounted 14.44, without the service charge on top.
    assertEquals(150, OrderUtils.tax(order));
    // The total adds the discounted subtotal, the service charge and the tax.
    assertEquals(1444 + 144 + 150, OrderUtils.total(order));
    // the soda counts again before refunds: 21.05 - 2.11 + 1.89 service + 1.65 + 0.24 tax
    assertEquals(1894 + 189 + 166 + 24, calc.getTotalBeforeRefunds(order.getLineItems()));
    // tax taken off the order, or a line of it
    assertEquals(1444 + 144, OrderUtils.total(new Order(dinner().getJSONObject().toString()).setTaxRemoved(true)));
    // For the apples alone: City 0.24 plus Sales on their share, 8.75% of 5.25 * 14.44 / 16.05
    // (about 4.72), which is 0.41.
    assertEquals(24 + 41, OrderUtils.tax(order, order.getLineItems().subList(1, 2)));
  }

  @Test
  public void vatPricesHoldTheirTax() {
    // isVat makes the prices include their tax: at 19%, 1190 holds 190 and 595 holds 95, 285 in
    // all.
    Order order = new Order("{\"isVat\":true,\"lineItems\":{\"elements\":["
        + "{\"price\":1190,\"taxRates\":{\"elements\":[{\"id\":\"V\",\"rate\":1900000}]}},"
        + "{\"price\":595,\"taxRates\":{\"elements\":[{\"id\":\"V\",\"rate\":1900000}]}}]}}");
    // No tax is added on top, so the total is just the sum of the prices.
    assertEquals(1785, OrderUtils.total(order));
    assertEquals(285, OrderUtils.tax(order));
    // For the full payment the first share's taxable amount is the tax-inclusive 1785, not the net
    // 1500.
    List<TaxableAmountRate> share = OrderUtils.getTaxableAmounts(order, 1785, order.getLineItems());
    assertEquals(1785, share.get(0).taxableAmount.longValue());
    assertEquals(285, share.get(0).taxAmount.longValue());
  }

  @Test
  public void paymentsShareTheTaxAndTheLastOneTakesWhatRoundingLeft() {
    // Two lines at 10% give 1000 taxable, 100 tax and 1100 total.
    Order order = new Order("{\"isVat\":false,\"lineItems\":{\"elements\":["
        + "{\"id\":\"L1\",\"price\":600,\"taxRates\":{\"elements\":[{\"id\":\"T\",\"name\":\"Tax\",\"rate\":1000000}]}},"
        + "{\"id\":\"L2\",\"price\":400,\"taxRates\":{\"elements\":[{\"id\":\"T\",\"name\":\"Tax\",\"rate\":1000000}]}}]}}");
    assertEquals(1100, OrderUtils.total(order));
    List<Payment> payments = new ArrayList<>();
    long taxed = 0;
    long taxable = 0;
    // The three amounts add up to 1100. Each pass hands the order the payments made so far, so
    // every share is computed against what earlier payments already took.
    for (long amount : new long[] {367, 367, 366}) {
      order.setPayments(payments);
      List<TaxableAmountRate> share = OrderUtils.getPaymentTaxableAmounts(order, amount);
      // The computed share is stored on the payment's tax rate, and that is how the next pass sees
      // it.
      PaymentTaxRate rate = new PaymentTaxRate().setId("T").setTaxAmount(share.get(0).taxAmount)
          .setTaxableAmount(share.get(0).taxableAmount);
      // Each payment has a 50 tip apart from its amount; the id comes from the list size before
      // adding.
      payments.add(new Payment().setId("P" + payments.size()).setAmount(amount).setTipAmount(50L)
          .setTaxRates(Arrays.asList(rate)));
      taxed += share.get(0).taxAmount;
      taxable += share.get(0).taxableAmount;
    }
    // each third carries 0.33 of the 1.00 tax, and the last payment the 0.34 left
    assertEquals(34, payments.get(2).getTaxRates().get(0).getTaxAmount().longValue());
    // The shares add back exactly to the order's tax and taxable amount.
    assertEquals(100, taxed);
    assertEquals(1000, taxable);
    order.setPayments(payments);
    assertEquals(150, OrderUtils.tip(order));
    // 367 + 367 + 366 covers the 1100 total, and the tips do not count toward it.
    assertEquals(0, OrderUtils.getAmountLeftToPay(order));
    // The tax is computed straight from the line's rates, with no payments involved.
    assertEquals(100, TaxRateHelper.getTaxAmount(1000, order.getLineItems().get(0).getTaxRates()));
  }

  @Test
  public void splitPartsAddBackToTheLine() {
    // The first line is 100 plus a 200 modifier, with a fixed -10 and a 5% discount; L2 stays
    // whole.
    Order order = new Order("{\"lineItems\":{\"elements\":["
        + "{\"id\":\"L1\",\"price\":100,\"modifications\":{\"elements\":[{\"id\":\"M1\",\"amount\":200}]},"
        + "\"discounts\":{\"elements\":[{\"id\":\"D1\",\"amount\":-10},{\"id\":\"D2\",\"percentage\":5}]}},"
        + "{\"id\":\"L2\",\"price\":999}]}}");
    LineItem line = order.getLineItems().get(0);
    // The unit quantity of 1000 thousandths becomes 334, 333 and 333, the first part taking the
    // extra thousandth.
    List<LineItem> parts = new ItemSplitHelper(order).split(line, 3);
    OrderCalc calc = new OrderCalc(order);
    // The parts' subtotals add up to the whole line's, so rounding neither loses nor makes a cent.
    assertEquals(calc.getLineSubtotal(Arrays.asList(line)), calc.getLineSubtotal(parts));
    assertEquals(Arrays.asList(334, 333, 333), Arrays.asList(parts.get(0).getUnitQty(), parts.get(1).getUnitQty(), parts.get(2).getUnitQty()));
    // The first part's share of the 200 modifier is 67.
    assertEquals(67L, parts.get(0).getModifications().get(0).getAmount().longValue());
    // The fixed discount is divided (-10 into -3, -3, -4), while the percentage discount is copied
    // unchanged.
    assertEquals(-4L, parts.get(2).getDiscounts().get(0).getAmount().longValue());
    assertEquals(5L, parts.get(2).getDiscounts().get(1).getPercentage().longValue());
    // For this negative value the remainder goes to the last part, whereas the quantity split gave
    // its extra to the first.
    assertArrayEquals(new long[] {-3, -3, -4}, ItemSplitHelper.splitValue(-10, 3));
    // a bundle's share of a line: half the second line
    LineItemUtils.setPercent(order.getLineItems().get(1), new LineItemPercent(2));
    // LineItemPercent(2) makes the line count as half: 999 / 2 = 499.5, rounded to 500.
    assertEquals(500, LineItemUtils.price(order.getLineItems().get(1)));
    // Neither line has tax rates, so the total is the halved line plus the first line's subtotal.
    assertEquals(500 + calc.getLineSubtotal(Arrays.asList(line)), OrderUtils.total(order));
  }
}
