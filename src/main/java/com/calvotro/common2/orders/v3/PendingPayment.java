package com.calvotro.common2.orders.v3;

import android.os.Parcelable;

import com.calvotro.common.base.PaymentCardWrapper;
import com.calvotro.common.base.PaymentWrapper;
import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.List;

/**
 * A {@link android.os.Parcelable} describing how line items for a payment are added to and updated
 * on an order, and how the resulting payment is built.
 */
public interface PendingPayment extends Parcelable {
  /**
   * Line items this payment adds to the order.
   */
  List<LineItem> getLineItems(Order order);

  /**
   * Returns the payment amount to be charged for the given order.
   */
  long getAmount(Order order);

  /**
   * Returns the tax amount for the given order.
   */
  long getTaxAmount(Order order);

  /**
   * Returns the line items affected when the given payment is applied to the order.
   */
  List<LineItem> update(Order order, Payment payment);
  PaymentWrapper getPayment(Order order, MerchantTenderWrapper merchantTender);
  /**
   * Same as the two-argument form, with card details to build the payment from.
   */
  PaymentWrapper getPayment(Order order, MerchantTenderWrapper merchantTender, PaymentCardWrapper paymentCardWrapper);
}
