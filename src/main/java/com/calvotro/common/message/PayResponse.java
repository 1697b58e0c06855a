package com.calvotro.common.message;

import com.calvotro.core.api.payments.PaymentRecord;

/**
 * Answer of /cos/v1/pay (or the auth server's pay): the payment as the server recorded it.
 */
public class PayResponse {
  public PaymentRecord payment;
}
