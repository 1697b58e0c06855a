/*
 * Base void request holding a payment id, optional extra data and an EMV ICC container; the
 * subclasses here add order and card details.
 */
package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

import java.util.Map;

public class VoidRequest extends CoreBaseRequest {
  public String paymentId;
  public Map<String, String> voidExtraData;
  public String emvIccContainer;

  public VoidRequest() {
    // empty constructor for Jackson
  }

  /**
   * Leaves emvIccContainer and voidExtraData null; subclasses may set voidExtraData themselves.
   */
  public VoidRequest(String paymentId) {
    this.paymentId = paymentId;
  }

  public VoidRequest(String paymentId, String emvIccContainer) {
    this.paymentId = paymentId;
    this.emvIccContainer = emvIccContainer;
  }
}
