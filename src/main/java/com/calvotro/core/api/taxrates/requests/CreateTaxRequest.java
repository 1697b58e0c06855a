/*
 * Wraps one TaxRate as a request body; createInstance stores the given reference without checking
 * or copying it.
 */
package com.calvotro.core.api.taxrates.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.taxrates.TaxRate;

public class CreateTaxRequest extends CoreBaseRequest {
  public TaxRate taxRate;

  public static CreateTaxRequest createInstance(TaxRate taxRate) {
    CreateTaxRequest request = new CreateTaxRequest();
    request.taxRate = taxRate;
    return request;
  }
}
