/*
 * Request body setting a customer's phone number; unlike the create request, it carries no id.
 */
package com.calvotro.core.api.customers.requests;

import com.calvotro.core.CoreBaseRequest;

public class SetCustomerPhoneNumberRequest extends CoreBaseRequest {
  public String phoneNumber;

  public static SetCustomerPhoneNumberRequest newInstance(String phoneNumber) {
    SetCustomerPhoneNumberRequest request = new SetCustomerPhoneNumberRequest();
    request.phoneNumber = phoneNumber;
    return request;
  }
}
