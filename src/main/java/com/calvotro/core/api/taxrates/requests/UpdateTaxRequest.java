/*
 * Wraps one TaxRate as a request body; createInstance stores the given reference without checking
 * or copying it.
 */
package com.calvotro.core.api.taxrates.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.taxrates.TaxRate;

public class UpdateTaxRequest extends CoreBaseRequest {
  public TaxRate taxRate;

  public static UpdateTaxRequest createInstance(TaxRate taxRate) {
    UpdateTaxRequest request = new UpdateTaxRequest();
    request.taxRate = taxRate;
    return request;
  }
}
