/*
 * Request body adding an email address to a customer, pairing an id with the address; newInstance
 * sets both fields.
 */
package com.calvotro.core.api.customers.requests;

import com.calvotro.core.CoreBaseRequest;

public class CreateCustomerEmailAddressRequest extends CoreBaseRequest {
  public String id;
  public String emailAddress;

  public static CreateCustomerEmailAddressRequest newInstance(String id, String emailAddress) {
    CreateCustomerEmailAddressRequest request = new CreateCustomerEmailAddressRequest();
    request.id = id;
    request.emailAddress = emailAddress;
    return request;
  }
}
