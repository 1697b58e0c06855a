/*
 * Void request for a card-present payment that adds order id, reason, source, card details and
 * transaction info to the payment id kept by VoidRequest.
 */
package com.calvotro.common.message;

import com.calvotro.sdk.v3.order.VoidReason;
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails;
import com.calvotro.sdk.v3.payments.TransactionInfo;

import java.util.Map;

public class CardPresentVoidRequest extends VoidRequest {
  public String orderId;
  public VoidReason reason;
  public String source;

  public PaymentRequestCardDetails card;
  public TransactionInfo transactionInfo;

  public CardPresentVoidRequest(String orderId, String paymentId, PaymentRequestCardDetails card, TransactionInfo transactionInfo, VoidReason reason, String source, Map<String, String> data) {
    super(paymentId);
    this.orderId = orderId;
    this.reason = reason;
    this.source = source;
    this.card = card;
    this.transactionInfo = transactionInfo;
    // The map fills the inherited voidExtraData, which the base constructor leaves unset;
    // emvIccContainer stays null here.
    this.voidExtraData = data;
  }
}
