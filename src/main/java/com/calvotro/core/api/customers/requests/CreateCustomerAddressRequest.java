/*
 * Request body adding an address to a customer; newInstance reuses
 * SetCustomerAddressRequest.address to build the Customer.Address.
 */
package com.calvotro.core.api.customers.requests;

import com.calvotro.common.base.Customer;
import com.calvotro.core.CoreBaseRequest;

public class CreateCustomerAddressRequest extends CoreBaseRequest {
  public String id;
  public Customer.Address address;

  public static CreateCustomerAddressRequest newInstance(String id, String address1, String address2, String address3,
                                                         String city, String state, String zip) {
    CreateCustomerAddressRequest request = new CreateCustomerAddressRequest();
    request.id = id;
    // The same id goes both on the request and on the address it carries.
    request.address = SetCustomerAddressRequest.address(id, address1, address2, address3, city, state, zip);
    return request;
  }
}
