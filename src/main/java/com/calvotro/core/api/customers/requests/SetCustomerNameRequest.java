/*
 * Request body setting a customer's first and last name; newInstance fills both fields, and either
 * may be null.
 */
package com.calvotro.core.api.customers.requests;

import com.calvotro.core.CoreBaseRequest;

public class SetCustomerNameRequest extends CoreBaseRequest {
  public String firstName;
  public String lastName;

  public static SetCustomerNameRequest newInstance(String firstName, String lastName) {
    SetCustomerNameRequest request = new SetCustomerNameRequest();
    request.firstName = firstName;
    request.lastName = lastName;
    return request;
  }
}
