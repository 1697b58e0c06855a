/*
 * Static helpers that read sums, lookups and flags from an order's payments, refunds, credits,
 * pre-auths and line items, and build display strings for card payments. Totals, subtotals, tax
 * and tip come from a new OrderCalc built for each call. getAmountLeftToPay combines that total
 * with payment amounts and tip-free refunds, and isComplete and getPaymentTaxableAmounts build on
 * it. The card text methods form a fallback chain: a decoded application label, then a name for
 * the application identifier, then a caller's verification label, a system debit tender label, and
 * finally the card type string. No state is kept between calls; the only changes made are to line
 * item printed flags and, through PaymentUtils, to a payment inside the order.
 */
package com.calvotro.common2.orders.v3;

import android.content.Context;
import android.text.TextUtils;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.payments.CardExtractor;
import com.calvotro.common2.payments.PaymentUtils;
import com.calvotro.core.CardType;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.terminal.fd40.TransactionData;
import com.calvotro.core.external.tlv.clover.ByteUtils;
import com.calvotro.core.internal.Lists;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.base.TenderConstants;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemPercent;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderCalc;
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.PaymentTaxRate;
import com.calvotro.sdk.v3.payments.Refund;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Used to extract or find app specific information from Orders
 */
@SuppressWarnings("unused")
public class OrderUtils {
  private static final String TAG = "OrderUtils";

  /**
   * Constructors should not actually construct this object.  Only static methods should use this.
   */
  private OrderUtils() {};

  /**
   * Used to negate percentage discounts, so calcAmount returns them as negative amounts.
   */
  private static final Decimal MINUS1 = new Decimal("-1");
  /**
   * Divisor that turns a stored percentage into a fraction before it is applied.
   */
  private static final Decimal HUNDRED = new Decimal("100");

  /**
   * Returns zero when the order has no credits list; each credit amount is added as stored.
   */
  public static long amountCredited(Order order) {
    long amount = 0L;
    if (order.isNotNullCredits()) {
      for (Credit credit : order.getCredits()) {
        amount += credit.getAmount();
      }
    }
    return amount;
  }

  /**
   * Adds only each payment's amount field, so tips and cash back are not included.
   */
  public static long amountPaid(Order order) {
    long amount = 0L;
    if (order.isNotNullPayments()) {
      for (Payment payment : order.getPayments()) {
        amount += payment.getAmount();
      }
    }
    return amount;
  }

  /**
   * Skips refunds with a null amount and refunds whose voided flag is true; a null voided flag
   * counts as not voided.
   */
  public static long amountRefunded(Order order) {
    long amount = 0L;
    if (order.isNotNullRefunds()) {
      for (Refund refund : order.getRefunds()) {
        if (refund.getAmount() != null && !isVoided(refund)) {
          amount += refund.getAmount();
        }
      }
    }
    return amount;
  }

  /**
   * Sums the amounts of all non-voided refunds, subtracting the tip of each
   * payment that a refund refers to.
   */
  public static long amountRefundedWithoutTip(Order order) {
    long amount = 0L;
    if (order.isNotNullRefunds()) {
      for (Refund refund : order.getRefunds()) {
        if (refund.getAmount() != null && !isVoided(refund)) {
          amount += refund.getAmount();
          // The tip correction needs both the order's payments and the refund's payment reference;
          // without either, the full refund amount is kept.
          if (order.isNotNullPayments() && refund.isNotNullPayment()) {
            for (Payment payment : order.getPayments()) {
              // Payments are matched by id, so each refund removes the tip of its own payment.
              // Example: a 1200 refund of a payment with a 200 tip adds 1000. Two refunds of the
              // same payment each subtract that tip.
              if (payment.getId().equals(refund.getPayment().getId())) {
                // Correct for tip.
                amount -= calcTipAmount(payment);
              }
            }
          }
        }
      }
    }
    return amount;
  }

  /**
   * A percentage takes precedence over a fixed amount when both are set. A fixed amount is
   * returned as stored, while a percentage result is negated and rounded HALF_UP to a whole unit.
   * Example: total 2500 and percentage 10 give 10/100 = 0.1, then -1 × 2500 × 0.1 = -250. A null
   * total counts as zero, so a percentage discount then yields zero.
   */
  public static long calcAmount(Discount discount, Long total) {
    if (discount.getPercentage() == null && discount.getAmount() == null) return 0L;

    if (discount.getPercentage() != null) {
      if (total == null) total = 0L;
      Decimal baseAmount = new Decimal(total);
      Decimal percent = Calc.divideFixedScale(new Decimal(discount.getPercentage()), HUNDRED);
      return MINUS1.multiply(baseAmount).multiply(percent).setScale(0, RoundingMode.HALF_UP).longValue();
    } else {
      return discount.getAmount();
    }
  }

  /**
   * @deprecated Use {@link com.calvotro.common.util.Utils#formatPrinterDateTime(java.util.Date)} to get order time for printer
   */
  @Deprecated
  public static String printerDateString(Order order) {
    // An order with no created time is formatted as time zero.
    Long time = (order.isNotNullCreatedTime() ? order.getCreatedTime() : 0);

    Date date = new Date(time);
    return Utils.formatPrinterDateTime(date);
  }

  /**
   * Total minus payment amounts, plus refunds with their tips removed. Payments with a null amount
   * are skipped. Example: total 5000, paid 5000, and a 1200 refund on a payment with a 200 tip
   * gives 5000 - 5000 + 1000 = 1000 still owed. A negative result means more was paid than is
   * owed.
   */
  public static long getAmountLeftToPay(Order order) {
    long amountPaid = 0;
    if (order.isNotNullPayments()) {
      for (Payment payment : order.getPayments()) {
        if (payment.getAmount() != null) {
          amountPaid += payment.getAmount();
        }
      }
    }

    return total(order) - amountPaid + amountRefundedWithoutTip(order);
  }

  /**
   * Only the first customer is returned; null when the list is null or empty.
   */
  public static Customer getCustomer(Order order) {
    List<Customer> customers = order.getCustomers();
    if (customers == null || customers.isEmpty()) return null;
    return customers.get(0);
  }

  /**
   * Builds a new Discount for each order discount, copying its amount, percentage, name and id, so
   * the order's own discounts are not changed.
   */
  public static List<Discount> getDiscountAdjustments(Order order, Long total) {
    List<Discount> discountAdjustments = new ArrayList<>();
    long subtotalAmount = subtotalBeforeRefunds(order);

    LineItemPercent lineItemPercent = LineItemPercent.ONE_HUNDRED;
    // The scaling stays at one hundred percent when no total is given, when the total already
    // equals the subtotal before refunds, or when that subtotal is zero, which keeps a zero
    // divisor out of LineItemPercent.
    if (total != null && total != subtotalAmount && subtotalAmount != 0) {
      lineItemPercent = new LineItemPercent(total, subtotalAmount);
    }
    if (order.isNotNullDiscounts()) {
      for (Discount discount : order.getDiscounts()) {
        Discount discountAdjustment = new Discount();
        discountAdjustment.setAmount(discount.getAmount());
        discountAdjustment.setPercentage(discount.getPercentage());
        discountAdjustment.setName(discount.getName());
        discountAdjustment.setId(discount.getId());
        // Fixed-amount discounts are scaled by lineItemPercent. Discounts without an amount go
        // through calcAmount on the copy, so its percentage is applied to the given total; if the
        // percentage is also null, the result is zero.
        discountAdjustment.setAmount(discount.getAmount() != null ? lineItemPercent.multiply(discount.getAmount()) :
            calcAmount(discountAdjustment, total));
        discountAdjustments.add(discountAdjustment);
      }
    }
    return discountAdjustments;
  }

  /**
   * Returns an immutable empty list when the order has no line items.
   */
  public static List<LineItem> getLineItemsByBin(Order order, String bin) {
    if (!order.isNotNullLineItems()) {
      return Collections.emptyList();
    }
    List<LineItem> lineItems = new ArrayList<>();
    // A null or empty bin selects the items that have no bin name; any other bin must match the
    // item's bin name exactly.
    if (TextUtils.isEmpty(bin)) {
      for (LineItem lineItem : order.getLineItems()) {
        if (TextUtils.isEmpty(lineItem.getBinName()))
          lineItems.add(lineItem);
      }
    } else {
      for (LineItem lineItem : order.getLineItems()) {
        if (bin.equals(lineItem.getBinName()))
          lineItems.add(lineItem);
      }
    }
    return lineItems;
  }

  /**
   * Result keeps the order's line item order, not the order of ids.
   */
  public static List<LineItem> getLineItemsByIds(Order order, List<String> ids) {
    List<LineItem> lineItems = new ArrayList<>();
    for (LineItem lineItem : order.getLineItems()) {
      if (ids.contains(lineItem.getId())) {
        lineItems.add(lineItem);
      }
    }
    return lineItems;
  }

  /**
   * Returns null for a null order, a missing credits list or an empty id; otherwise the first
   * credit whose id equals creditId.
   */
  public static Credit getCreditById(Order order, String creditId) {
    if (order == null) return null;
    List<Credit> credits = order.getCredits();
    if (credits == null) return null;
    if (TextUtils.isEmpty(creditId)) return null;
    for (Credit credit : credits) {
      if (creditId.equals(credit.getId())) return credit;
    }
    return null;
  }

  public static Payment getPaymentById(Order order, String paymentId) {
    if (order == null) return null;
    List<Payment> payments = order.getPayments();
    if (payments == null) return null;
    if (TextUtils.isEmpty(paymentId)) return null;
    for (Payment payment : payments) {
      if (paymentId.equals(payment.getId())) return payment;
    }
    return null;
  }

  /**
   * Unlike the payment lookup, this requires a non-empty pre-auth list before searching.
   */
  public static Payment getPreAuthById(Order order, String preAuthId) {
    if (order == null) return null;
    if (!order.isNotEmptyPreAuths()) return null;
    if (TextUtils.isEmpty(preAuthId)) return null;
    for (Payment payment : order.getPreAuths()) {
      if (preAuthId.equals(payment.getId())) return payment;
    }
    return null;
  }

  public static Payment getVoidById(Order order, String voidId) {
    if (order == null) return null;
    if (!order.isNotEmptyVoids()) return null;
    if (TextUtils.isEmpty(voidId)) return null;
    for (Payment payment : order.getVoids()) {
      if (voidId.equals(payment.getId())) return payment;
    }
    return null;
  }

  /**
   * Payments are searched first, so an id found in both lists resolves to the payment.
   */
  public static Payment getPaymentOrPreAuthById(Order order, String paymentId) {
    Payment payment = getPaymentById(order, paymentId);
    if (payment != null) return payment;
    return getPreAuthById(order, paymentId);
  }

  /**
   * Payments come before pre-auths in a new list, so adding to the result does not change the
   * order's lists.
   */
  public static List<Payment> getPaymentsAndPreAuths(Order order) {
    List<Payment> payments = new ArrayList<>();
    if (order.isNotNullPayments()) {
      payments.addAll(order.getPayments());
    }
    if (order.isNotNullPreAuths()) {
      payments.addAll(order.getPreAuths());
    }
    return payments;
  }

  public static List<TaxableAmountRate> getPaymentTaxableAmounts(Order o, long paymentAmount) {
    return getPaymentTaxableAmounts(o, paymentAmount, o.getLineItems());
  }

  /**
   * Computes per-tax-rate taxable and tax amounts for a payment of paymentAmount. For a payment
   * that pays off the rest of a non-VAT order that already has payments, each rate's amounts
   * become the whole order's amounts minus what earlier payments recorded, so rounding in partial
   * payments adds up to the order's tax. Example: order tax 100 for a rate and two earlier
   * payments recording 33 each gives 100 - 66 = 34 for the last payment, even if the proportional
   * share is 33.
   */
  public static List<TaxableAmountRate> getPaymentTaxableAmounts(Order o, long paymentAmount, List<LineItem> lineItems) {
    List<TaxableAmountRate> taxableAmounts = getTaxableAmounts(o, paymentAmount, lineItems);
    // The proportional amounts are returned unchanged when they are empty, when no payment exists
    // yet, when the order is VAT, or when this payment is less than the amount still owed.
    if (taxableAmounts.isEmpty() || !o.isNotEmptyPayments() || (o.isNotNullIsVat() && o.getIsVat()) || // If order is not empty but no payments have been made - taxableAmounts will not be empty, its dependent on paymentAmount
        paymentAmount < getAmountLeftToPay(o)) { // sometimes order total may be rounded up/down to 1 cent (avg line item price rounding), if partialPaymentAmount is almost whole amount left to pay
      return taxableAmounts;
    }
    // else: paying off an order

    // First pass sums the taxes already recorded on payments, per tax rate id
    Map<String, TaxableAmountRate> paymentSums = new HashMap<>(taxableAmounts.size());
    for (Payment payment : o.getPayments()) {
      if (payment.isNotNullTaxRates()) {
        for (PaymentTaxRate paymentTaxRate : payment.getTaxRates()) {
          TaxableAmountRate paymentTaxRateSum = paymentSums.get(paymentTaxRate.getId());
          if (paymentTaxRateSum == null) {
            // A new per-rate sum starts at zero for both tax and taxable amount; only its id is
            // used later, so name and rate stay null.
            paymentTaxRateSum = new TaxableAmountRate(paymentTaxRate.getId(), null, null, 0l);
            paymentTaxRateSum.taxAmount = 0l;
          }

          // Null tax or taxable amounts on a recorded payment tax rate are counted as zero.
          paymentTaxRateSum.taxAmount += paymentTaxRate.isNotNullTaxAmount() ? paymentTaxRate.getTaxAmount() : 0;
          paymentTaxRateSum.taxableAmount += paymentTaxRate.isNotNullTaxableAmount() ? paymentTaxRate.getTaxableAmount() : 0;
          paymentSums.put(paymentTaxRate.getId(), paymentTaxRateSum);
        }
      }
    }


    // now calculate how much we need to charge now (call it "balance").
    // At the end of everything this method should return "balance"
    List<TaxableAmountRate> totalTaxRates = getTaxableAmounts(o, total(o), o.getLineItems());
    // Built from copies, so the TaxableAmountRate objects in taxableAmounts are left as they are.
    List<TaxableAmountRate> balance = new ArrayList<>(taxableAmounts.size());
    for (TaxableAmountRate taxableAmount : taxableAmounts) {
      // "candidate" for an entry in balance; first, just copy what we got from taxableAmounts
      TaxableAmountRate candidate = new TaxableAmountRate(taxableAmount.id, taxableAmount.name, taxableAmount.rate, taxableAmount.taxableAmount);
      candidate.taxAmount = taxableAmount.taxAmount;
      // null means getPaymentTaxableAmounts somehow disagrees with
      // getTaxableAmounts about what taxes should apply
      TaxableAmountRate totalTaxRate = findRate(taxableAmount, totalTaxRates);
      // A rate missing from the whole-order amounts is dropped from the balance instead of falling
      // back to the proportional list.
      if (totalTaxRate == null) {
        // we don't assume to know what to do here.  Ideally this
        // should never happen
        continue;
      }

      // each taxAmount may be its own rounding error
      TaxableAmountRate paymentTaxRateSum = paymentSums.get(totalTaxRate.id);
      // When no earlier payment recorded this rate, the candidate keeps its proportional amounts.
      if (paymentTaxRateSum != null) {
        candidate.taxAmount = totalTaxRate.taxAmount - paymentTaxRateSum.taxAmount;
        candidate.taxableAmount = totalTaxRate.taxableAmount - paymentTaxRateSum.taxableAmount;
      }
      // A negative remainder for any rate abandons balancing for every rate and returns the
      // proportional list.
      if (candidate.taxAmount < 0 || candidate.taxableAmount < 0) {
        return taxableAmounts;
      }
      balance.add(candidate);
    }
    return balance;
  }

  /**
   * Linear search by id that returns the first match; logs a warning and returns null when none
   * matches.
   */
  private static TaxableAmountRate findRate(TaxableAmountRate match, List<TaxableAmountRate> candidates) {
    for (TaxableAmountRate candidate : candidates) {
      if (candidate.id.equals(match.id)) return candidate;
    }
    ALog.w(OrderUtils.class, "Payment has a tax summary not found previously, candidate.id=%s, candidate.rate=%s, candidate.flatTaxAmount=%s",
        match.id, match.rate, match.flatTaxAmount);
    return null;
  }

  /**
   * OrderCalc splits amountPaid over the given line items into tax summaries. Each summary becomes
   * a TaxableAmountRate named from the TaxRate found on those line items, and summaries whose rate
   * is not found there are skipped. The taxable amount is the net amount unless the order is
   * flagged VAT, in which case it is the gross amount.
   */
  public static List<TaxableAmountRate> getTaxableAmounts(Order order, long amountPaid, List<LineItem> lineItems) {
    Calc.PaymentDetails paymentDetails = new OrderCalc(order).getPaymentDetails(amountPaid, lineItems);

    List<TaxableAmountRate> result = Lists.newArrayList();
    for (Calc.TaxSummary taxSummary : paymentDetails.taxSummaries) {
      //We need to find the actual TaxRate name
      TaxRate taxRate = LineItemUtils.findTaxRate(lineItems, taxSummary.taxRate.getId());
      if (taxRate == null) {
        ALog.w(OrderUtils.class, "Could not find TaxRate object for rate %s", taxSummary.taxRate.getId());
        continue;
      }
      long taxAmount = taxSummary.tax.getCents();

      long taxableAmount;
      if (!order.isNotNullIsVat() || !order.getIsVat()) {
        taxableAmount = taxSummary.net.getCents();
      } else {
        taxableAmount = taxSummary.gross.getCents();
      }

      TaxableAmountRate tart = new TaxableAmountRate(taxRate.getId(), taxRate.getName(), taxRate.getRate(), taxableAmount);

      tart.isVat = order.getIsVat();
      tart.taxAmount = taxAmount;
      result.add(tart);
    }
    return result;
  }

  /**
   * Requires at least one line item, at least one payment or credit, and nothing left to pay.
   * Credits count only toward the presence check, because getAmountLeftToPay does not subtract
   * them.
   */
  public static boolean isComplete(Order order) {
    return order.isNotNullLineItems() && order.getLineItems().size() > 0 &&
        (order.isNotEmptyPayments() || order.isNotEmptyCredits()) &&
        getAmountLeftToPay(order) <= 0L;
  }

  /**
   * Any payment, authorization, credit or refund locks the order.
   */
  public static boolean isLocked(Order order) {
    boolean hasCredits = order.isNotEmptyCredits();
    boolean hasPayments = order.isNotEmptyPayments();
    boolean hasRefunds = order.isNotEmptyRefunds();
    boolean hasAuths = order.isNotEmptyAuthorizations();
    return hasPayments || hasAuths || hasCredits || hasRefunds;
  }

  /**
   * Null ids means every line item is checked; otherwise items whose id is not in ids are ignored.
   * An order without line items gives false, while ids that match no item give true. The loop
   * returns false at the first unprinted item checked.
   */
  public static boolean isAllItemsPrinted(Order order, List<String> ids) {
    boolean printed = true;
    List<LineItem> items = order.getLineItems();
    if (items == null || items.isEmpty())
      return false;
    for (LineItem lineItem : order.getLineItems()) {
      if (ids != null && !ids.contains(lineItem.getId())) {
        continue;
      }
      printed &= lineItem.getPrinted();
      if (!printed) {
        return false;
      }
    }
    return true;
  }

  /**
   * Null ids checks every item; returns true at the first printed item checked, and false when the
   * order has no line items.
   */
  public static boolean isAnyItemPrinted(Order order, List<String> ids) {
    if (order.getLineItems() != null) {
      for (LineItem lineItem : order.getLineItems()) {
        if (ids != null && !ids.contains(lineItem.getId())) {
          continue;
        }
        if (lineItem.getPrinted()) {
          return true;
        }
      }
    }
    return false;
  }

  public static void setLineItemPrinted(LineItem item, boolean printed) {
    item.setPrinted(printed);
  }

  public static void setLineItemsPrinted(Order order, boolean printed) {
    if (order.isNotNullLineItems()) {
      for (LineItem lineItem : order.getLineItems()) {
        setLineItemPrinted(lineItem, printed);
      }
    }
  }

  /**
   * For each id, only the first line item with that id is marked; ids with no matching item are
   * skipped, and a repeated id adds its item again. Returns the marked items in the order of
   * lineItemIds.
   */
  public static List<LineItem> setLineItemsPrinted(Order order, List<String> lineItemIds, boolean printed) {
    final List<LineItem> lineItems = new ArrayList<>();
    if (order.isNotNullLineItems()) {
      for (String id : lineItemIds) {
        for (LineItem lineItem : order.getLineItems()) {
          if (lineItem.getId().equals(id)) {
            setLineItemPrinted(lineItem, printed);
            lineItems.add(lineItem);
            break;
          }
        }
      }
    }
    return lineItems;
  }

  /**
   * Each of these calculation helpers builds a fresh OrderCalc, so every call recomputes from the
   * order's current state.
   */
  public static long subtotal(Order order, List<LineItem> allLineItems) {
    return new OrderCalc(order).getLineSubtotal(allLineItems);
  }

  public static long subtotalBeforeRefunds(Order order) {
    return new OrderCalc(order).getLineSubtotalBeforeRefunds(order.getLineItems());
  }

  public static long tax(Order order) {
    return new OrderCalc(order).getTax();
  }

  public static long tax(Order order, List<LineItem> lineItems) {
    return new OrderCalc(order).getTax(lineItems);
  }

  public static long tip(Order order) {
    return new OrderCalc(order).getTip();
  }

  /**
   * Total over every line item of the order.
   */
  public static long total(Order order) {
    return total(order, order.getLineItems());
  }

  public static long total(Order order, List<LineItem> lineItems) {
    return new OrderCalc(order).getTotal(lineItems);
  }

  public static String displayString(Modification modification, int quantity, Currency currency) {
    // The modification amount is multiplied by quantity before formatting; for example, quantity 3
    // with amount 50 formats 150 in the given currency.
    return modification.getName() + " " + CurrencyUtils.longToAmountString(currency, quantity * modification.getAmount());
  }

  /**
   * A null tip counts as zero.
   */
  public static long calcTipAmount(Payment payment) {
    long tipAmount = 0;
    if (payment.isNotNullTipAmount()) {
      tipAmount = payment.getTipAmount();
    }
    return tipAmount;
  }

  /**
   * The whole amount the card was charged: the amount with its tip and cash back.
   */
  public static String getFullTxnAmountString(Payment payment, Currency currency) {
    Long cashback = payment.getCashbackAmount();
    // Null cash back counts as zero; for example, amount 2000, tip 300 and cash back 1000 give
    // 3300.
    long total = payment.getAmount() + calcTipAmount(payment) + (cashback != null ? cashback : 0);
    return CurrencyUtils.longToAmountString(currency, total);
  }

  /**
   * The card type and the last four digits, e.g. "VISA 1234"; the tender's label for a payment
   * without a card.
   */
  public static String getTypeAndLastFour(Payment payment) {
    CardTransaction cardTransaction = payment.getCardTransaction();
    if (cardTransaction == null) {
      return payment.getTender() != null ? payment.getTender().getLabel() : null;
    }
    // Underscores in the card type name become spaces. With no card type, the leading space left
    // by the format is removed by trim, leaving only the last four digits.
    String type = cardTransaction.getCardType() != null ? cardTransaction.getCardType().toString().replaceAll("_", " ") : "";
    return String.format(Locale.US, "%s %s", type, cardTransaction.getLast4()).trim();
  }

  /**
   * Converts a card entry method into a display string.
   * @param cx an android Context for i18n
   * @param cardEntryType the entry type of the card
   * @return a human readable string for the entry type
   */
  public static String getMethodString(Context cx, CardEntryType cardEntryType) {
    // A null entry type returns null rather than the unknown-entry string.
    if ( null == cardEntryType ) {
      return null;
    }

    switch ( cardEntryType ) {

    case SWIPED:
      return cx.getString(R.string.entry_type_swiped);

    case OFFLINE_SWIPED:
      return cx.getString(R.string.entry_type_offline_swiped);
    // Keyed and pin pad manual entry share one label, and the two contactless types below share
    // another.
    case KEYED:
    case PINPAD_MANUAL_ENTRY:
      return cx.getString(R.string.entry_type_manual);

    case OFFLINE_KEYED:
      return cx.getString(R.string.entry_type_offline_manual);

    case EMV_CONTACT:
      return cx.getString(R.string.entry_type_emv);
    case EMV_CONTACTLESS:
    case MSD_CONTACTLESS:
      return cx.getString(R.string.entry_type_contactless);

    case VAULTED:
      return cx.getString(R.string.entry_type_vaulted);
    case SCANNED:
      return cx.getString(R.string.entry_type_scanned);

    // Any entry type not listed above, including ones added later, gets the unknown label.
    default:
      return cx.getString(R.string.entry_type_unknown);
    }
  }

  public static String getCvmResult(Context cx, CardTransaction cardTransaction) {
    String tenderType = "";
    // Only a non-null cvmResult extra is read; otherwise the result is an empty string.
    if (cardTransaction != null && cardTransaction.isNotNullExtra() && cardTransaction.getExtra().containsKey("cvmResult") && cardTransaction.getExtra().get("cvmResult") != null) {
      String cvmResult = cardTransaction.getExtra().get("cvmResult");
      if (cvmResult.equals(TransactionData.CvmResult.NO_CVM_REQUIRED.name())) {
        tenderType = cx.getString(R.string.cvm_no_cardholder_verification);
      } else if (cvmResult.equals(TransactionData.CvmResult.ONLINE_PIN.name()) || cvmResult.equals(TransactionData.CvmResult.PIN.toString())) {
        tenderType = cx.getString(R.string.cvm_pin_verified);
      } else if (cvmResult.equals(TransactionData.CvmResult.SIGNATURE.name())) {
        tenderType = cx.getString(R.string.cvm_signature_verified);
      } else if (cvmResult.equals(TransactionData.CvmResult.SIGNATURE_AND_PIN.name())) {
        tenderType = cx.getString(R.string.cvm_pin_and_signature_verified);
      } else if (cvmResult.equals(TransactionData.CvmResult.DEVICE.name())) {
        tenderType = cx.getString(R.string.cvm_device_verified);
      } else {
        // An unrecognised value is returned as the raw extra text.
        tenderType = cvmResult;
      }
    }
    return tenderType;
  }

  /**
   * @param cx the application Context
   * @param cardTransaction The {@link CardTransaction} object to query to get the
   *                        embedded application label.
   *
   * @return If the card transaction type is non null, has extra data, contains the key
   * applicationLabel, and the value is also non-null, it will be converted from a
   * hex-encoded string to an ascii string.
   * If the decoded label is not printable, a UnionPay label is returned when the
   * application identifier is one of the UnionPay entries in the
   * {@link ApplicationIdentifier} enum.
   *
   * Returns null for all of the above cases where an empty string is desired.
   */
  public static String getApplicationLabelString(Context cx, CardTransaction cardTransaction) {
    if (null == cardTransaction ||
            !cardTransaction.isNotNullExtra() ||
            !cardTransaction.getExtra().containsKey("applicationLabel")) {
      return null;
    }
    String rawInput =
            cardTransaction.getExtra().get("applicationLabel");

    // Hex text needs two characters per byte, so an empty label or one of odd length returns null
    // before decoding.
    if (null == rawInput || rawInput.isEmpty() || rawInput.length() % 2 != 0) {
      return null;
    }

    try {
      byte[] rawOutputBytes = ByteUtils.fromHexString(rawInput);
      // Bytes are turned into text with the platform default charset.
      String rawOutput = new String(rawOutputBytes);
      if (CardExtractor.isAsciiPrintable(rawOutput)) {
        return rawOutput;
      } else {
        // The application identifier is read only when the decoded label is not printable, and
        // then used to choose a debit or credit label resource.
        ApplicationIdentifier id = cardTransaction.getExtra().containsKey("applicationIdentifier") ? ApplicationIdentifier.fromString(cardTransaction.getExtra().get("applicationIdentifier")) : null;
        if (ApplicationIdentifier.UNION_PAY_COMMON_DEBIT.equals(id) || ApplicationIdentifier.UNION_PAY_DEBIT.equals(id)) {
          return cx.getString(R.string.application_label_UNION_PAY_DEBIT);
        } else if (ApplicationIdentifier.UNION_PAY_CREDIT.equals(id) || ApplicationIdentifier.UNION_PAY_QUASI_CREDIT.equals(id)) {
          return cx.getString(R.string.application_label_UNION_PAY_CREDIT);
        }
        // For any other identifier, the non-printable decoded text is returned as is.
        return rawOutput;
      }
    }
    catch (Exception ex) {
      //invalid format
    }
    // Reached when hex decoding or anything else in the try block throws.
    return null;
  }

  public static String getApplicationIdentifierName(Context cx, CardTransaction cardTransaction) {

    if (cardTransaction == null ||
            cardTransaction.isNotNullExtra() == false ||
            cardTransaction.getExtra().containsKey("applicationIdentifier") == false) {
      return null;
    }

    // An identifier text that fromString does not recognise yields null.
    ApplicationIdentifier appId = ApplicationIdentifier.fromString(cardTransaction.getExtra().get("applicationIdentifier"));
    if (appId == null) {
      return null;
    }

    // App ID to card name
    String identifierName = appId.name();
    // The string resource is found by name at run time: "card_type_" plus the enum constant name.
    // getIdentifier returns 0 when no such resource exists, so renaming a constant or resource
    // moves silently to the card type fallback.
    int resourceId = cx.getResources().getIdentifier("card_type_" + identifierName, "string", cx.getPackageName());
    if (resourceId > 0) {
      return cx.getString(resourceId);
    }

    // Without a matching resource, the identifier's card type supplies the text through
    // getCardTypeString.
    CardType cardType = appId.getCardType();
    if (cardType != null) {
      String typeString = getCardTypeString(cx, cardType);
      if (typeString != null) {
        return typeString;
      }
    }
    return null;
  }

  /**
   * This reads the same cvmResult extra as getCvmResult but returns the payments CvmResult
   * constant of that name.
   */
  public static CvmResult getCvmResultEnum(CardTransaction cardTransaction) {
    if (cardTransaction != null && cardTransaction.isNotNullExtra() && cardTransaction.getExtra().containsKey("cvmResult") && cardTransaction.getExtra().get("cvmResult") != null) {
      // A value that is not a CvmResult constant gives null, unlike getCvmResult, which falls back
      // to the raw text.
      try {
        return CvmResult.valueOf(cardTransaction.getExtra().get("cvmResult"));
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * @param cx The application {@link Context}
   * @param cardTransaction
   *          The {@link CardTransaction} object to query to get the embedded
   *          application label.
   * @param tender
   *          The {@link Tender} object for a potential special case system
   *          debit.
   * @return The typeString and Mpan generated using the logic described in
   *         {@link OrderUtils#getApplicationLabelString}.
   */
  public static String getTypeAndMpanString(Context cx, CardTransaction cardTransaction, Tender tender) {
    return getTypeAndMpanString(cx, cardTransaction, tender, null);
  }

  /**
   * @param cx The application {@link Context}
   * @param cardTransaction
   *          The {@link CardTransaction} object to query to get the embedded
   *          application label.
   * @param tender
   *          The {@link Tender} object for a potential special case system
   *          debit.
   * @param cvmResult
   *          The label used when neither an application label nor an
   *          application identifier name is found
   * @return The typeString and Mpan generated using the logic described in
   *         {@link OrderUtils#getApplicationLabelString}.
   */
  public static String getTypeAndMpanString(Context cx, CardTransaction cardTransaction, Tender tender, String cvmResult) {
    // The decoded application label is preferred; the identifier name is looked up only when no
    // label was found.
    String appLabel = getApplicationLabelString(cx, cardTransaction);
    String appId = null;
    // if no application label found use application id to determine card name
    if (appLabel == null) {
      appId = getApplicationIdentifierName(cx, cardTransaction);
    }

    // The caller's cvmResult text is used only when neither a label nor an identifier name was
    // found.
    String typeString = (appLabel != null) ? appLabel : ((appId != null) ? appId : cvmResult);

    // A system debit tender's label is used only when every earlier source gave null.
    if (typeString == null && tender != null && TenderConstants.isSystemDebitCard(tender.getLabelKey())) {
      typeString = tender.getLabel();
    }

    if (typeString == null) {
      // Last fallback: the card type string, which gives the generic card label for a null card
      // type.
      typeString = getCardTypeString(cx, cardTransaction.getCardType());
    }

    // Twelve X characters come before the last four digits, giving text like "<type>
    // XXXXXXXXXXXX1234".
    return String.format(Locale.US, "%s %s", typeString, "XXXXXXXXXXXX" + cardTransaction.getLast4());

  }

  public static String getTypeAndMpanString(Context cx, PaymentRequestCardDetails cardDetails) {


    // For request card details, only the card type is used for the label.
    String typeString = getCardTypeString(cx, cardDetails.getCardType());

    return String.format(Locale.US, "%s %s", typeString, "XXXXXXXXXXXX" + cardDetails.getLast4());

  }

  public static String getCardTypeString(Context cx, CardType cardType) {
    try {
      // Converts the core CardType to the payments CardType of the same constant name. A name with
      // no match, or any other exception, yields null.
      return getCardTypeString(cx, Enum.valueOf(com.calvotro.sdk.v3.payments.CardType.class, cardType.name()));
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * MC and CHINA_UNION_PAY use string resources, null uses the generic label, and any other
   * constant uses its name with underscores replaced by spaces, so "A_B" becomes "A B".
   */
  public static String getCardTypeString(Context cx, com.calvotro.sdk.v3.payments.CardType cardType) {
    String typeString;
    if (cardType == null) {
      typeString = cx.getString(R.string.card_type_generic);
    } else {
      switch (cardType) {
      case MC:
        typeString = cx.getString(R.string.card_type_MC);
        break;
      case CHINA_UNION_PAY:
        typeString = cx.getString(R.string.card_type_unionpay);
        break;
      default:
        typeString = cardType.toString().replaceAll("_", " ");
      }
    }
    return typeString;
  }

  /**
   * True as soon as any line item has a tax rate with a fixed tax amount above zero. Line items
   * with a null tax rate list are logged as errors and skipped.
   */
  public static boolean checkIfFlatFeeSetUp(Order order) {
    if (order.getLineItems() != null) {
      for (LineItem lineItem : order.getLineItems()) {
        if (lineItem.getTaxRates() != null) {
          for (TaxRate rate : lineItem.getTaxRates()) {
            if (rate.getTaxAmount() != null && rate.getTaxAmount() > 0)
              return true;
          }
        } else {
          String orderId = order.getId();
          String lineItemId = lineItem.getId();
          ALog.e(OrderUtils.class, "Line item tax rate is null! order id = " + orderId + " item id = " + lineItemId);
        }
      }
    }
    return false;
  }

  public static boolean mergePendingPaymentExtraData(Order order, Payment fromPayment) {
    // The payment in the order with the same id as fromPayment receives the merged data; the
    // result is whatever PaymentUtils.mergeTransactionInfo returns.
    Payment destPayment = getPaymentById(order, fromPayment.getId());
    return PaymentUtils.mergeTransactionInfo(destPayment, fromPayment);
  }

  /**
   * A null voided flag counts as not voided.
   */
  private static boolean isVoided(Refund refund) {
    return refund.isNotNullVoided() && refund.getVoided();
  }
}
