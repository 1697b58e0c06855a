/*
 * Wraps one email entry as a JSON object with "id" and "emailAddress" keys. The JSONObject
 * constructor shares the caller's object, so setEmailAddress edits an entry of CustomerImpl's
 * "emailAddresses" array directly.
 */
package com.calvotro.engine.customer;

import com.calvotro.sdk.v1.customer.EmailAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAddressImpl {

  private JSONObject data;

  /**
   * A null argument leaves its key out, because put with null removes it.
   */
  public EmailAddressImpl(String id, String emailAddress) throws JSONException {
    data = new JSONObject();
    setId(id);
    setEmailAddress(emailAddress);
  }

  public EmailAddress asEmailAddress() {
    return new EmailAddress(data);
  }

  public JSONObject asJson() {
    return data;
  }

  public EmailAddressImpl(String json) throws JSONException {
    this.data = new JSONObject(json);
  }

  public EmailAddressImpl(JSONObject data) throws JSONException {
    this.data = data;
  }

  public String getId() throws JSONException {
    // Returns null when "id" is missing.
    return data.optString("id", null);
  }

  public void setId(String id) throws JSONException {
    data.put("id", id);
  }

  public void setEmailAddress(String emailAddress) throws JSONException {
    data.put("emailAddress", emailAddress);
  }
}
