/*
 * Holds customer data as public fields, with nested value types for phone numbers, email
 * addresses, postal addresses, order summaries and cards; the only behaviour is Address.toString,
 * which builds a display address.
 */
package com.calvotro.common.base;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

public class Customer {
  public String id;

  public String firstName;
  public String lastName;

  public List<PhoneNumber> phoneNumbers;
  public List<EmailAddress> emailAddresses;
  public List<Address> addresses;

  public boolean marketingAllowed;

  public List<CustomerOrder> orders;

  public static class PhoneNumber implements Serializable {
    public String id;
    public String phoneNumber;
  }

  public static class EmailAddress implements Serializable {
    public String id;
    public String emailAddress;
  }

  public static class Address implements Serializable {
    public String id;
    public String name;

    public String address1;
    public String address2;
    public String address3;

    public String city;
    public String state;
    public String zip;
    public String country;

    /**
     * Builds up to two lines: the non-blank street lines joined by ", ", then city, state and zip
     * on a new line. For example, address1 "1 Main St", address3 "Apt 2", city "Springfield",
     * state "IL" and zip "62701" give "1 Main St, Apt 2", a newline, then "Springfield, IL 62701".
     */
    public String toString() {
      String fullAddress = "";

    // Address Line 1
      if (address1 != null && !address1.trim().equals("")) {
      fullAddress = fullAddress.concat(this.address1);
        if (address2 == null || address2.trim().equals("")) {
        if (address3 == null || address3.trim().equals("")) {
        } else {
          fullAddress = fullAddress.concat(", ");
        }
        } else {
        fullAddress = fullAddress.concat(", ");
        }
      }

    // Address Line 2
      if (address2 != null && !address2.trim().equals("")) {
      fullAddress = fullAddress.concat(this.address2);
        if (address3 == null || address3.trim().equals("")) {
        } else {
          fullAddress = fullAddress.concat(", ");
        }
      }

    // Address Line 3
      if (address3 != null && !address3.trim().equals("")) {
      fullAddress = fullAddress.concat(this.address3);
      }

    // City
      if (city != null && !city.trim().equals("")) {
      // Values are tested after trimming but appended untrimmed, and the city's ", " and the
      // state's space are written even when nothing follows them.
      fullAddress = fullAddress.concat("\n" + this.city);
      fullAddress = fullAddress.concat(", ");
      }

    // State
      if (state != null && !state.trim().equals("")) {
      fullAddress = fullAddress.concat(this.state);
      fullAddress = fullAddress.concat(" ");
      }

    // Zip
      if (zip != null && !zip.trim().equals("")) {
      fullAddress = fullAddress.concat(this.zip);
      }

      return fullAddress;
    }
  }

  public static class CustomerOrder {
    public Timestamp createdTime;
    public Timestamp modifiedTime;
    public Timestamp deletedTimestamp;

    public String uuid;

    public Long total;
  }

  public static class CustomerCard {
    public String id;
    public String last4;
  }

  public static class CustomerResponse {
    public Customer customer;
  }

}
