/*
 * Builds an error-submission request whose report is a new CrashReport carrying the merchant id,
 * merchant name and body exactly as passed, nulls included.
 */
package com.calvotro.core.api.performance.requests;

import com.calvotro.core.api.performance.CrashReport;

public class CrashSubmitRequest extends ErrorSubmitRequest {

  public static CrashSubmitRequest newInstance(String merchantId, String merchantName, String body) {
    CrashSubmitRequest request = new CrashSubmitRequest();
    request.report = new CrashReport();
    request.report.merchantId = merchantId;
    request.report.merchantName = merchantName;
    request.report.body = body;
    return request;
  }
}
