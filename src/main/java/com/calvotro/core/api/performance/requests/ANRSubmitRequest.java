/*
 * Builds an error-submission request whose report is a new ANRReport carrying the merchant id,
 * merchant name and body exactly as passed, nulls included.
 */
package com.calvotro.core.api.performance.requests;

import com.calvotro.core.api.performance.ANRReport;

public class ANRSubmitRequest extends ErrorSubmitRequest {

  public static ANRSubmitRequest newInstance(String merchantId, String merchantName, String body) {
    ANRSubmitRequest request = new ANRSubmitRequest();
    request.report = new ANRReport();
    request.report.merchantId = merchantId;
    request.report.merchantName = merchantName;
    request.report.body = body;
    return request;
  }
}
