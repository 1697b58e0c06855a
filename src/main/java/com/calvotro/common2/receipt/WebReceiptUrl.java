/*
 * Builds receipt and privacy-policy web addresses by appending a fixed path, and for all but one
 * method the given id, to the base URL given to the constructor.
 */
package com.calvotro.common2.receipt;

import android.content.Context;

public class WebReceiptUrl {

  private final String baseUrl;
  private final Context context;
  
  public WebReceiptUrl(Context context, String baseUrl) {
    this.context = context;
    this.baseUrl = baseUrl;
  }

  public String getCredit(String id) {
    // No slash is added, so a base URL ending in "/" gives a double slash such as "base//tx/c/id".
    return baseUrl + "/tx/c/" + id;
  }

  public String getPayment(String id) {
    return baseUrl + "/p/" + id;
  }

  public String getRefund(String id) {
    return baseUrl + "/tx/r/" + id;
  }

  public String getOrder(String id) {
    return baseUrl + "/r/" + id;
  }

  public String getMerchantPrivacyPolicy(String id) {
    return baseUrl + "/pp/m/" + id;
  }
  public String getCloverPrivacyPolicy() {
    return baseUrl + "/pp/clover";
  }
}
