/*
 * Extends the core CreditRequest with a TransactionInfo. The constructor passes orderId before the
 * credit, the reverse of its own parameter order.
 */
package com.calvotro.common.message;

import com.calvotro.core.api.Credit;
import com.calvotro.sdk.v3.payments.TransactionInfo;

public class CreditRequest extends com.calvotro.core.api.CreditRequest {
  public TransactionInfo transactionInfo;

  public CreditRequest(Credit p, String orderId, TransactionInfo transactionInfo) {
    super(orderId, p);
    this.transactionInfo = transactionInfo;
  }
}
