/*
 * Merchant address fields whose toString joins the non-blank parts into a single line.
 */
package com.calvotro.common.message;

public class MerchantAddress {

  public String address1;
  public String address2;
  public String address3;
  public String city;
  public String state;
  public String zip;
  public String country;
  public String phoneNumber;


  @Override
  public String toString() {
    // Each part is appended with its separator, e.g. "1 Main St", "Springfield", "IL", "62701"
    // gives "1 Main St, Springfield, IL 62701". A blank zip leaves a trailing ", " or " ", country
    // and phoneNumber never appear, and all-blank input yields "".
    String addr = "";
    
    if(address1 != null && !address1.trim().equals("")) {
      addr = addr.concat(address1) + ", ";
    }
    if (address2 != null && !address2.trim().equals("")) {
      addr = addr.concat(address2) + ", ";
    }
    if (address3 != null && !address3.trim().equals("")) {
      addr = addr.concat(address3) + ", ";
    }
    if (city != null && !city.trim().equals("")) {
      addr = addr.concat(city) + ", ";
    }
    if (state != null && !state.trim().equals("")) {
      addr = addr.concat(state) + " ";
    }
    if (zip != null && !zip.trim().equals("")) {
      addr = addr.concat(zip);
    }
    
    return addr;
  }
}
