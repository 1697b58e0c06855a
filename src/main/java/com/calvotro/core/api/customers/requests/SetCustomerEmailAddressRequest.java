/*
 * Request body setting a customer's email address; unlike the create request, it carries no id.
 */
package com.calvotro.core.api.customers.requests;

import com.calvotro.core.CoreBaseRequest;

public class SetCustomerEmailAddressRequest extends CoreBaseRequest {
  public String emailAddress;

  public static SetCustomerEmailAddressRequest newInstance(String emailAddress) {
    SetCustomerEmailAddressRequest request = new SetCustomerEmailAddressRequest();
    request.emailAddress = emailAddress;
    return request;
  }
}
