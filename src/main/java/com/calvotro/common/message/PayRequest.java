/*
 * Request to pay an order, built by createRequest from an order id and a payment.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.payments.Payment;

import java.util.Map;

public class PayRequest extends CoreBaseRequest {
  public String orderId;
  public com.calvotro.core.api.payments.Payment payment;
  /**
   * createRequest does not set this, so it stays null unless the caller assigns it.
   */
  public Map<String, String> gatewayInfo;

  static public PayRequest createRequest(String orderId, Payment payment) {
    PayRequest request = new PayRequest();
    request.orderId = orderId;
    request.payment = payment;
    return request;
  }
}
