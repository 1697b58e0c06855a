/*
 * Extends the core RefundRequest, handing the refund and card to its constructor and adding
 * TransactionInfo for the reversal.
 */
package com.calvotro.common.message;

import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.refunds.Refund;
import com.calvotro.sdk.v3.payments.TransactionInfo;

public class ReversalRequest extends com.calvotro.core.api.refunds.requests.RefundRequest {
  public TransactionInfo transactionInfo;

  public ReversalRequest(Refund p, PaymentCard card, TransactionInfo transactionInfo) {
    super(p, card);
    this.transactionInfo = transactionInfo;
  }
}
