package com.calvotro.core.api;

import com.calvotro.core.CoreBaseRequest;

/**
 * Body of a manual credit (money given to a customer without a payment) on an order.
 */
public class CreditRequest extends CoreBaseRequest {
  public String orderId;
  public Credit credit;

  public CreditRequest() {
  }

  public CreditRequest(String orderId, Credit credit) {
    this.orderId = orderId;
    this.credit = credit;
  }

  public static CreditRequest createRequest(String orderId, Credit credit) {
    return new CreditRequest(orderId, credit);
  }
}
