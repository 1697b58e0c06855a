/*
 * Wraps gateway JSON. Its getters return null when keyInfo is missing or not an object, and when
 * paymentGatewayApi is missing or JSON null.
 */
package com.calvotro.common2.clover;

import org.json.JSONObject;

public class MerchantGateway {
  private final JSONObject data;

  public MerchantGateway(JSONObject jsonObject) {
    this.data = jsonObject;
  }

  public JSONObject getKeyInfo() {
    return data.optJSONObject("keyInfo");
  }

  public String getPaymentGatewayApi() {
    return data.isNull("paymentGatewayApi") ? null : data.optString("paymentGatewayApi");
  }

}
