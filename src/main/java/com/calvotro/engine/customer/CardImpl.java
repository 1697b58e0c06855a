/*
 * Wraps one payment card as a JSON object with the keys "id", "first6", "last4", "expirationDate",
 * "cardType", "firstName", "lastName" and "token". It exposes that object raw through asJson or as
 * the SDK Card type. The JSONObject constructor keeps the caller's object itself, so setters edit
 * it in place; CustomerImpl.setCard uses this to rewrite entries of its "cards" array without
 * writing them back.
 */
package com.calvotro.engine.customer;

import com.calvotro.sdk.v1.customer.Card;

import org.json.JSONException;
import org.json.JSONObject;

public class CardImpl {

  private JSONObject data;

  /**
   * Each null argument leaves its key out, since put with null removes the mapping.
   */
  public CardImpl(String id, String first6, String last4, String expirationDate, String cardType, String firstName, String lastName, String token) throws JSONException {
    data = new JSONObject();
    setId(id);
    setFirst6(first6);
    setLast4(last4);
    setExpirationDate(expirationDate);
    setCardType(cardType);
    setFirstName(firstName);
    setLastName(lastName);
    setToken(token);
  }

  public Card asCard() {
    return new Card(data);
  }

  public JSONObject asJson() {
    return data;
  }

  public CardImpl(String json) throws JSONException {
    this.data = new JSONObject(json);
  }

  public CardImpl(JSONObject data) throws JSONException {
    this.data = data;
  }

  public String getId() throws JSONException {
    // Yields null when "id" is absent, so such a card never matches an id lookup.
    return data.optString("id", null);
  }

  public void setId(String id) throws JSONException {
    data.put("id", id);
  }

  public void setFirst6(String first6) throws JSONException {
    data.put("first6", first6);
  }

  public void setLast4(String last4) throws JSONException {
    data.put("last4", last4);
  }

  public void setExpirationDate(String expirationDate) throws JSONException {
    data.put("expirationDate", expirationDate);
  }

  public void setCardType(String cardType) throws JSONException {
    data.put("cardType", cardType);
  }

  public void setFirstName(String firstName) throws JSONException {
    data.put("firstName", firstName);
  }

  public void setLastName(String lastName) throws JSONException {
    data.put("lastName", lastName);
  }

  public void setToken(String token) throws JSONException {
    data.put("token", token);
  }
}
