/*
 * Request body creating a customer; newInstance builds a new Customer from the given id, first and
 * last name and marketing choice.
 */
package com.calvotro.core.api.customers.requests;

import com.calvotro.common.base.Customer;
import com.calvotro.core.CoreBaseRequest;

public class CreateCustomerRequest extends CoreBaseRequest {
  public Customer customer;

  public static CreateCustomerRequest newInstance(String id, String firstName, String lastName, boolean marketingAllowed) {
    CreateCustomerRequest request = new CreateCustomerRequest();
    // Every other Customer field keeps the value the Customer constructor gives it.
    request.customer = new Customer();
    request.customer.id = id;
    request.customer.firstName = firstName;
    request.customer.lastName = lastName;
    request.customer.marketingAllowed = marketingAllowed;
    return request;
  }
}
