/*
 * Builds a receipt-sending request for an order, addressed by email and/or phone, with a marketing
 * consent flag. It can also carry payment, refund and credit ids.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class SendReceipt {
  public static class SendReceiptRequest extends CoreBaseRequest {
    public String orderId;
    public String email;
    public String phone;
    public String paymentId;
    public String refundId;
    public String creditId;
    /**
     * A primitive, so it reads false when absent.
     */
    public boolean marketingAllowed;
  }

  static public SendReceiptRequest createRequest(String orderId, String email, String phone, boolean marketingAllowed) {
    // The short form leaves paymentId, refundId and creditId null.
    return SendReceipt.createRequest(orderId, email, phone, marketingAllowed, null, null, null);
  }
  static public SendReceiptRequest createRequest(String orderId, String email, String phone, boolean marketingAllowed, String paymentId, String refundId, String creditId) {
    SendReceiptRequest request = new SendReceiptRequest();
    request.orderId = orderId;
    request.email = email;
    request.phone = phone;
    request.marketingAllowed = marketingAllowed;
    request.paymentId = paymentId;
    request.refundId = refundId;
    request.creditId = creditId;
    return request;
  }
}
