/*
 * Plain data holder that pairs a report body with the merchant's name and ID.
 */
package com.calvotro.core.api.performance;

public class ErrorReport {


  public String merchantName;

  public String merchantId;

  public String body;
}
