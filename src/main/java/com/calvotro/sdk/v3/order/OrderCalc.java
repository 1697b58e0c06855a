package com.calvotro.sdk.v3.order;

import android.os.Parcelable;

import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.sdk.v3.base.ServiceCharge;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.payments.Payment;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An order's figures in cents, worked out from its line items, discounts, service charge, tax
 * rates and payments:
 * <ul>
 * <li>a line is its price times its unit quantity (thousandths; none is one unit), plus its
 * modifications and discounts (a percentage discount is taken off the price after modifications),
 * all scaled by the share of the line in its bundle's "percent" (see
 * LineItemUtils.setPercent);</li>
 * <li>the subtotal sums the lines; refunded and exchanged lines count for nothing, except that the
 * *BeforeRefunds figures keep the refunded ones;</li>
 * <li>the order's discounts come off the subtotal as receipts show them: a percentage of it, or a
 * fixed amount scaled to the part of the order's subtotal the lines make;</li>
 * <li>the service charge is its percentage of the discounted subtotal;</li>
 * <li>each line's tax rates apply to its share of the discounted subtotal, summed by rate (see
 * Calc.getTaxSummary); a VAT order's prices hold their tax, and a tax-removed order has none;</li>
 * <li>the total is the discounted subtotal plus service charge plus tax (but for VAT), without
 * tips.</li>
 * </ul>
 */
public class OrderCalc {

  /** Unit quantities are in thousandths. */
  private static final Decimal UNIT_QTY_SCALE = new Decimal(1000L);
  /** A service charge's percentageDecimal is its percentage times 10^4. */
  private static final Decimal SERVICE_CHARGE_SCALE = new Decimal(10000L);

  private final Order order;

  public OrderCalc(Order order) {
    this.order = order;
  }

  /** The line's price times its unit quantity, scaled by its share. */
  public long getLineExtendedPrice(LineItem lineItem) {
    long price = lineItem.getPrice() == null ? 0 : lineItem.getPrice();
    if (lineItem.getUnitQty() != null) {
      price = round(new Decimal(price).multiply(new Decimal(lineItem.getUnitQty()).divide(UNIT_QTY_SCALE)));
    }
    return share(lineItem).multiply(price);
  }

  public long getLineSubtotal(List<LineItem> lineItems) {
    return subtotal(lineItems, false);
  }

  public long getLineSubtotalBeforeRefunds(List<LineItem> lineItems) {
    return subtotal(lineItems, true);
  }

  public long getServiceCharge(List<LineItem> lineItems) {
    return serviceCharge(discountedSubtotal(lineItems, false));
  }

  public long getTax() {
    return getTax(order.getLineItems());
  }

  public long getTax(List<LineItem> lineItems) {
    return tax(getTaxSummaries(lineItems));
  }

  /** The tips of the order's payments. */
  public long getTip() {
    long tip = 0;
    if (order.isNotNullPayments()) {
      for (Payment payment : order.getPayments()) {
        if (payment.getTipAmount() != null) {
          tip += payment.getTipAmount();
        }
      }
    }
    return tip;
  }

  public long getTotal(List<LineItem> lineItems) {
    return total(lineItems, false);
  }

  public long getTotalBeforeRefunds(List<LineItem> lineItems) {
    return total(lineItems, true);
  }

  public List<Calc.TaxSummary> getTaxSummaries(List<LineItem> lineItems) {
    return taxSummaries(lineItems, false);
  }

  /** The summaries with refunded lines kept, scaled to percent (25 for a quarter) unless null. */
  public List<Calc.TaxSummary> getTaxSummariesBeforeRefunds(List<LineItem> lineItems, Decimal percent) {
    List<Calc.TaxSummary> summaries = taxSummaries(lineItems, true);
    return percent == null ? summaries : Calc.scaleTaxSummaries(summaries, percent);
  }

  /** The share of the lines' tax that a payment of amountPaid towards their total carries. */
  public Calc.PaymentDetails getPaymentDetails(long amountPaid, List<LineItem> lineItems) {
    return Calc.getPaymentDetails(new Price(amountPaid), new Price(getTotal(lineItems)), getTaxSummaries(lineItems));
  }

  private long total(List<LineItem> lineItems, boolean withRefunded) {
    long discounted = discountedSubtotal(lineItems, withRefunded);
    long total = discounted + serviceCharge(discounted);
    return isVat() ? total : total + tax(taxSummaries(lineItems, withRefunded));
  }

  private List<LineItem> counted(List<LineItem> lineItems, boolean withRefunded) {
    List<LineItem> counted = new ArrayList<>();
    if (lineItems != null) {
      for (LineItem lineItem : lineItems) {
        if (!Boolean.TRUE.equals(lineItem.getExchanged())
            && (withRefunded || !Boolean.TRUE.equals(lineItem.getRefunded()))) {
          counted.add(lineItem);
        }
      }
    }
    return counted;
  }

  private long subtotal(List<LineItem> lineItems, boolean withRefunded) {
    long subtotal = 0;
    for (LineItem lineItem : counted(lineItems, withRefunded)) {
      subtotal += lineSubtotal(lineItem);
    }
    return subtotal;
  }

  private long lineSubtotal(LineItem lineItem) {
    LineItemPercent share = share(lineItem);
    long total = getLineExtendedPrice(lineItem);
    if (lineItem.isNotNullModifications()) {
      for (Modification modification : lineItem.getModifications()) {
        if (modification.getAmount() != null) {
          total += share.multiply(modification.getAmount());
        }
      }
    }
    long discounts = 0;
    if (lineItem.isNotNullDiscounts()) {
      for (Discount discount : lineItem.getDiscounts()) {
        discounts += discount.getAmount() != null ? share.multiply(discount.getAmount()) : percentOff(discount, total);
      }
    }
    return total + discounts;
  }

  /** The order's discounts, on a subtotal of some of its lines. */
  private long orderDiscounts(long subtotal) {
    long discounts = 0;
    if (order.isNotNullDiscounts()) {
      long orderSubtotal = getLineSubtotalBeforeRefunds(order.getLineItems());
      LineItemPercent part = subtotal != orderSubtotal && orderSubtotal != 0
          ? new LineItemPercent(subtotal, orderSubtotal) : LineItemPercent.ONE_HUNDRED;
      for (Discount discount : order.getDiscounts()) {
        discounts += discount.getAmount() != null ? part.multiply(discount.getAmount()) : percentOff(discount, subtotal);
      }
    }
    return discounts;
  }

  private long discountedSubtotal(List<LineItem> lineItems, boolean withRefunded) {
    long subtotal = subtotal(lineItems, withRefunded);
    return subtotal + orderDiscounts(subtotal);
  }

  private long serviceCharge(long discountedSubtotal) {
    ServiceCharge serviceCharge = order.getServiceCharge();
    if (serviceCharge == null) {
      return 0;
    }
    Decimal percent;
    if (serviceCharge.getPercentageDecimal() != null) {
      percent = new Decimal(serviceCharge.getPercentageDecimal()).divide(SERVICE_CHARGE_SCALE);
    } else if (serviceCharge.getPercentage() != null) {
      percent = new Decimal(serviceCharge.getPercentage());
    } else {
      return 0;
    }
    return round(new Decimal(discountedSubtotal).multiply(percent).divide(Calc.HUNDRED));
  }

  private List<Calc.TaxSummary> taxSummaries(List<LineItem> lineItems, boolean withRefunded) {
    if (Boolean.TRUE.equals(order.getTaxRemoved())) {
      return new ArrayList<>();
    }
    List<LineItem> counted = counted(lineItems, withRefunded);
    long subtotal = 0;
    for (LineItem lineItem : counted) {
      subtotal += lineSubtotal(lineItem);
    }
    // The order's discounts reach each line in proportion to the line's part of the subtotal.
    Decimal discountFactor = subtotal == 0 ? new Decimal(1L)
        : new Decimal(subtotal + orderDiscounts(subtotal)).divide(subtotal);
    Map<String, Calc.TaxRate> rates = new LinkedHashMap<>();
    Map<String, Price> taxables = new LinkedHashMap<>();
    for (LineItem lineItem : counted) {
      if (!lineItem.isNotNullTaxRates()) {
        continue;
      }
      Price taxable = new Price(lineSubtotal(lineItem)).multiply(discountFactor);
      for (TaxRate taxRate : lineItem.getTaxRates()) {
        String id = taxRate.getId();
        if (!rates.containsKey(id)) {
          rates.put(id, new TaxRateCalc(taxRate));
          taxables.put(id, Price.ZERO);
        }
        taxables.put(id, taxables.get(id).add(taxable));
      }
    }
    List<Calc.TaxSummary> summaries = new ArrayList<>(rates.size());
    for (Map.Entry<String, Calc.TaxRate> rate : rates.entrySet()) {
      summaries.add(Calc.getTaxSummary(rate.getValue(), taxables.get(rate.getKey()), isVat()));
    }
    return summaries;
  }

  private static long tax(List<Calc.TaxSummary> summaries) {
    long tax = 0;
    for (Calc.TaxSummary summary : summaries) {
      tax += summary.tax.getCents();
    }
    return tax;
  }

  private boolean isVat() {
    return Boolean.TRUE.equals(order.getIsVat());
  }

  /** A percentage discount of amount, as a negative amount (see OrderUtils.calcAmount). */
  private static long percentOff(Discount discount, long amount) {
    if (discount.getPercentage() == null) {
      return 0;
    }
    return -round(new Decimal(amount).multiply(new Decimal(discount.getPercentage())).divide(Calc.HUNDRED));
  }

  private static LineItemPercent share(LineItem lineItem) {
    Parcelable share = lineItem.getBundle().getParcelable("percent");
    return share instanceof LineItemPercent ? (LineItemPercent) share : LineItemPercent.ONE_HUNDRED;
  }

  private static long round(Decimal amount) {
    return amount.setScale(0, RoundingMode.HALF_UP).longValue();
  }
}
