/*
 * Wraps one address as a JSON object with the keys "id", "address1" to "address3", "city", "state"
 * and "zip", and hands it out either raw through asJson or as the SDK Address type. The JSONObject
 * constructor keeps the caller's object rather than a copy, so later setter calls change that
 * object in place. CustomerImpl relies on this to edit entries inside its "addresses" array.
 */
package com.calvotro.engine.customer;

import com.calvotro.sdk.v1.customer.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressImpl {

  private JSONObject data;

  /**
   * Starts from an empty object. A null argument leaves its key absent, because JSONObject.put
   * with a null value removes the key.
   */
  public AddressImpl(String id, String address1, String address2, String address3, String city, String state, String zip) throws JSONException {
    data = new JSONObject();
    setId(id);
    setAddress1(address1);
    setAddress2(address2);
    setAddress3(address3);
    setCity(city);
    setState(state);
    setZip(zip);
  }

  public Address asAddress() {
    return new Address(data);
  }

  public JSONObject asJson() {
    return data;
  }

  public AddressImpl(String json) throws JSONException {
    this.data = new JSONObject(json);
  }

  public AddressImpl(JSONObject data) throws JSONException {
    this.data = data;
  }

  public String getId() throws JSONException {
    // Returns null when there is no "id" key.
    return data.optString("id", null);
  }

  public void setId(String id) throws JSONException {
    data.put("id", id);
  }

  public void setAddress1(String address1) throws JSONException {
    data.put("address1", address1);
  }

  public void setAddress2(String address2) throws JSONException {
    data.put("address2", address2);
  }

  public void setAddress3(String address3) throws JSONException {
    data.put("address3", address3);
  }

  public void setCity(String city) throws JSONException {
    data.put("city", city);
  }

  public void setState(String state) throws JSONException {
    data.put("state", state);
  }

  public void setZip(String zip) throws JSONException {
    data.put("zip", zip);
  }
}
