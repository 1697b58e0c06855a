/*
 * Builds a one-line or multi-line postal address from street lines, city, state and zip, using
 * separators the caller supplies. Blank or whitespace-only parts are dropped. Separators only go
 * between the parts that remain, so there are no stray or doubled separators.
 */
package com.calvotro.common2.orders.v3;

import android.text.TextUtils;

import com.calvotro.sdk.v3.customers.Address;

import java.util.ArrayList;
import java.util.List;

public class CustomerUtils {
  /**
   * Passes the Address fields on to the string overload; a null address throws.
   */
  public static String addressToString(Address address, String streetSep, String statezipSep, String cityStateSep, String cityStateZipSep) {
    return addressToString(
        address.getAddress1(),
        address.getAddress2(),
        address.getAddress3(),
        address.getCity(),
        address.getState(),
        address.getZip(),
        streetSep,
        statezipSep,
        cityStateSep,
        cityStateZipSep);
  }
  /**
   * Joins in three stages: the street lines with streetSep, state and zip with statezipSep, then
   * city and that state-zip text with cityStateSep. The street text and the city text are then
   * joined with cityStateZipSep. With lines "1 Main St" and "  ", city "Springfield", state "IL",
   * zip "62701", separators ", ", " ", ", " and a newline, the result is "1 Main St", a newline,
   * then "Springfield, IL 62701".
   */
  public static String addressToString(String addressLine1,
                                       String addressLine2,
                                       String addressLine3,
                                       String city,
                                       String state,
                                       String zip,
                                       String streetSep,
                                       String statezipSep,
                                       String cityStateSep,
                                       String cityStateZipSep) {

    List<String> streetEntries = new ArrayList<String>();
    List<String> statezipEntries = new ArrayList<String>();
    List<String> cityStatezipEntries = new ArrayList<String>();
    List<String> addressElements = new ArrayList<String>();

    // create the street string.
    if (!TextUtils.isEmpty(addressLine1) && !addressLine1.trim().equals("")) {
      // A kept line is added untrimmed; the trim only decides whether the line is blank.
      streetEntries.add(addressLine1);
    }
    if (!TextUtils.isEmpty(addressLine2) && !addressLine2.trim().equals("")) {
      streetEntries.add(addressLine2);
    }
    if (!TextUtils.isEmpty(addressLine3) && !addressLine3.trim().equals("")) {
      streetEntries.add(addressLine3);
    }
    String streetString = TextUtils.join(streetSep, streetEntries);

    // create the state and zip string.
    if (!TextUtils.isEmpty(state) && !state.trim().equals("")) {
      statezipEntries.add(state);
    }
    if (!TextUtils.isEmpty(zip) && !zip.trim().equals("")) {
      statezipEntries.add(zip);
    }
    String statezipString = TextUtils.join(statezipSep, statezipEntries);

    // create the city, state, and zip string.
    if (!TextUtils.isEmpty(city) && !city.trim().equals("")) {
      cityStatezipEntries.add(city);
    }
    // statezipString is empty when both state and zip were dropped, so no empty piece is joined
    // with city.
    if (!TextUtils.isEmpty(statezipString)) {
      cityStatezipEntries.add(statezipString);
    }
    String cityStatezipString = TextUtils.join(cityStateSep, cityStatezipEntries);

    // create the final string.
    if (!TextUtils.isEmpty(streetString)) {
      addressElements.add(streetString);
    }
    if (!TextUtils.isEmpty(cityStatezipString)) {
      addressElements.add(cityStatezipString);
    }
    // Returns an empty string when every part is blank.
    return TextUtils.join(cityStateZipSep, addressElements);
  }
}
