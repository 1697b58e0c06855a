/*
 * Request to adjust the tip on a payment, plus a response type that has no fields.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

public class TipAdjust {
  public static class TipAdjustRequest extends CoreBaseRequest {
    public String paymentId;
    public Long tip;
  }

  public static class TipAdjustResponse {
  }

  static public TipAdjustRequest createRequest(String paymentId, long tip) {
    TipAdjustRequest request = new TipAdjustRequest();
    request.paymentId = paymentId;
    // Zero or negative tips become null, e.g. 0 gives null and 150 gives 150.
    if (tip > 0) {
      request.tip = tip;
    } else {
      request.tip = null;
    }
    return request;
  }
}
