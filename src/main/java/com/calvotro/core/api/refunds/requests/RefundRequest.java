package com.calvotro.core.api.refunds.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.refunds.Refund;

/**
 * Body of a refund; card is set for a refund to a card read at the time.
 */
public class RefundRequest extends CoreBaseRequest {
  public Refund refund;
  public PaymentCard card;

  public RefundRequest() {
  }

  public RefundRequest(Refund refund, PaymentCard card) {
    this.refund = refund;
    this.card = card;
  }

  public static RefundRequest createInstance(Refund refund) {
    return new RefundRequest(refund, null);
  }
}
