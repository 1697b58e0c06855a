/*
 * Void request that adds order id, reason, source and an optional PaymentCard to the payment id
 * and EMV ICC container stored by VoidRequest.
 */
package com.calvotro.common.message;

import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.sdk.v3.order.VoidReason;

public class DetailedVoidRequest extends VoidRequest {
  public String orderId;
  public VoidReason reason;
  public String source;

  public PaymentCard card;

  public DetailedVoidRequest(String orderId, String paymentId, String emvIccContainer, VoidReason reason, String source) {
    super(paymentId, emvIccContainer);
    this.orderId = orderId;
    this.reason = reason;
    this.source = source;
  }

  /**
   * Delegates to the five-argument constructor, then sets card; through that shorter constructor
   * card stays null.
   */
  public DetailedVoidRequest(String orderId, String paymentId, String emvIccContainer, PaymentCard card, VoidReason reason, String source) {
    this(orderId, paymentId, emvIccContainer, reason, source);
    this.card = card;
  }
}
