/*
 * Request body setting a customer's address, and home of the package-private address helper that
 * the create request also uses.
 */
package com.calvotro.core.api.customers.requests;

import com.calvotro.common.base.Customer;
import com.calvotro.core.CoreBaseRequest;

public class SetCustomerAddressRequest extends CoreBaseRequest {
  public Customer.Address address;

  public static SetCustomerAddressRequest newInstance(String id, String address1, String address2, String address3,
                                                      String city, String state, String zip) {
    SetCustomerAddressRequest request = new SetCustomerAddressRequest();
    request.address = address(id, address1, address2, address3, city, state, zip);
    return request;
  }

  /**
   * Package-private so CreateCustomerAddressRequest can build the same Customer.Address; copies
   * each argument into its field as given, with no checks, so nulls pass through.
   */
  static Customer.Address address(String id, String address1, String address2, String address3,
                                  String city, String state, String zip) {
    Customer.Address address = new Customer.Address();
    address.id = id;
    address.address1 = address1;
    address.address2 = address2;
    address.address3 = address3;
    address.city = city;
    address.state = state;
    address.zip = zip;
    return address;
  }
}
