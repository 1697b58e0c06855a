/*
 * Wraps one phone entry as a JSON object with "id" and "phoneNumber" keys. The JSONObject
 * constructor shares the caller's object, so setPhoneNumber rewrites an entry of CustomerImpl's
 * "phoneNumbers" array in place.
 */
package com.calvotro.engine.customer;

import com.calvotro.sdk.v1.customer.PhoneNumber;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberImpl {

  private JSONObject data;

  /**
   * A null argument leaves that key absent, since put with null removes it.
   */
  public PhoneNumberImpl(String id, String phoneNumber) throws JSONException {
    data = new JSONObject();
    setId(id);
    setPhoneNumber(phoneNumber);
  }

  public PhoneNumber asPhoneNumber() {
    return new PhoneNumber(data);
  }

  public JSONObject asJson() {
    return data;
  }

  public PhoneNumberImpl(String json) throws JSONException {
    this.data = new JSONObject(json);

  }

  public PhoneNumberImpl(JSONObject data) throws JSONException {
    this.data = data;
  }

  public String getId() throws JSONException {
    // Returns null when "id" is missing.
    return data.optString("id", null);
  }

  public void setId(String id) throws JSONException {
    data.put("id", id);
  }

  public void setPhoneNumber(String phoneNumber) throws JSONException {
    data.put("phoneNumber", phoneNumber);
  }
}
