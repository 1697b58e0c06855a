/*
 * Lists the payment states and derives one from nullable paid, refunded, credited and total
 * amounts.
 */
package com.calvotro.core.api;

public enum PaymentState {
  OPEN,
  PAID,
  REFUNDED,
  CREDITED,
  PARTIALLY_PAID,
  PARTIALLY_REFUNDED;

  /**
   * Refund is checked first, then credit, then payment. For example, paid 1000 with refund 400
   * gives PARTIALLY_REFUNDED, paid 800 against amount 1000 gives PARTIALLY_PAID, and all nulls
   * give OPEN.
   */
  public static PaymentState calcPaymentState(Long paidAmount, Long refundedAmount, Long creditedAmount, Long amount) {
    PaymentState paymentState;
    if (refundedAmount != null) {
      paymentState = (paidAmount == null || refundedAmount >= paidAmount) ? PaymentState.REFUNDED : PaymentState.PARTIALLY_REFUNDED;
    } else if (creditedAmount != null) {
      paymentState = PaymentState.CREDITED;
    } else if (paidAmount != null) {
      paymentState = (amount == null || amount <= paidAmount) ? PaymentState.PAID : PaymentState.PARTIALLY_PAID;
    } else {
      paymentState = PaymentState.OPEN;
    }

    return paymentState;
  }
}
