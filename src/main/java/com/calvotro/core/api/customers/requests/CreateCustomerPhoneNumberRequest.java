/*
 * Request body adding a phone number to a customer, pairing an id with the number; newInstance
 * sets both fields.
 */
package com.calvotro.core.api.customers.requests;

import com.calvotro.core.CoreBaseRequest;

public class CreateCustomerPhoneNumberRequest extends CoreBaseRequest {
  public String id;
  public String phoneNumber;

  public static CreateCustomerPhoneNumberRequest newInstance(String id, String phoneNumber) {
    CreateCustomerPhoneNumberRequest request = new CreateCustomerPhoneNumberRequest();
    request.id = id;
    request.phoneNumber = phoneNumber;
    return request;
  }
}
