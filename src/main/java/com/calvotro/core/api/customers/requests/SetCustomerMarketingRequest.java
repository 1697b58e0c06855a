/*
 * Request body setting whether a customer allows marketing; the primitive boolean is false unless
 * newInstance sets it.
 */
package com.calvotro.core.api.customers.requests;

import com.calvotro.core.CoreBaseRequest;

public class SetCustomerMarketingRequest extends CoreBaseRequest {
  public boolean marketingAllowed;

  public static SetCustomerMarketingRequest newInstance(boolean marketingAllowed) {
    SetCustomerMarketingRequest request = new SetCustomerMarketingRequest();
    request.marketingAllowed = marketingAllowed;
    return request;
  }
}
