/*
 * Holds a customer record as one JSON object with scalar fields plus four arrays: "phoneNumbers",
 * "emailAddresses", "addresses" and "cards", each element carrying its own "id". Each list has the
 * same three operations. Add appends an object the caller has built. Set finds entries by id and
 * rewrites their fields in place through the matching wrapper class. Delete rebuilds the array
 * without the entries whose id matches. The wrappers share the element objects rather than copying
 * them, so their edits land directly in this customer's data.
 */
package com.calvotro.engine.customer;

import com.calvotro.sdk.v1.customer.Customer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerImpl {

  private JSONObject data;

  /**
   * The four lists start absent and are created by the first add to each.
   */
  public CustomerImpl(String id, String firstName, String lastName, boolean marketingAllowed) throws JSONException {
    data = new JSONObject();
    setId(id);
    setFirstName(firstName);
    setLastName(lastName);
    setMarketingAllowed(marketingAllowed);
  }

  public Customer asCustomer() {
    return new Customer(data);
  }

  public JSONObject asJson() {
    return data;
  }

  public CustomerImpl(String json) throws JSONException {
    this.data = new JSONObject(json);
  }

  public CustomerImpl(JSONObject data) throws JSONException {
    this.data = data;
  }

  public void setId(String id) throws JSONException {
    data.put("id", id);
  }

  public void setFirstName(String firstName) throws JSONException {
    data.put("firstName", firstName);
  }

  public void setLastName(String lastName) throws JSONException {
    data.put("lastName", lastName);
  }

  public void setMarketingAllowed(boolean marketingAllowed) throws JSONException {
    data.put("marketingAllowed", marketingAllowed);
  }

  /**
   * The object is appended as given, with no check for an existing entry with the same id, so
   * duplicates can arise. Putting the array back is what stores a newly created one and is
   * harmless when it already existed.
   */
  public void addPhoneNumber(JSONObject phoneNumberData) throws JSONException {
    JSONArray phoneNumbers = data.optJSONArray("phoneNumbers");
    if (phoneNumbers == null) {
      phoneNumbers = new JSONArray();
    }
    phoneNumbers.put(phoneNumberData);
    data.put("phoneNumbers", phoneNumbers);
  }

  /**
   * The id must be non-null, since equals is called on it. Every entry with a matching id is
   * updated, not only the first. An element that is not a JSON object makes getJSONObject throw.
   * When the array is missing, an empty one is stored under the key.
   */
  public void setPhoneNumber(String id, String newPhoneNumber) throws JSONException {
    JSONArray phoneNumbers = data.optJSONArray("phoneNumbers");
    if (phoneNumbers == null) {
      phoneNumbers = new JSONArray();
    }
    for (int i=0; i<phoneNumbers.length(); i++) {
      // The wrapper shares the element object, so setPhoneNumber changes the array entry itself
      // and no write-back is needed.
      PhoneNumberImpl phoneNumber = new PhoneNumberImpl(phoneNumbers.getJSONObject(i));
      if (id.equals(phoneNumber.getId())) {
        phoneNumber.setPhoneNumber(newPhoneNumber);
      }
    }
    data.put("phoneNumbers", phoneNumbers);
  }

  /**
   * Builds a fresh array of the remaining entries in their original order; for example, ids [a, b,
   * a] with id a leave [b]. An unknown id leaves the contents unchanged, and a missing array ends
   * up stored as empty.
   */
  public void deletePhoneNumber(String id) throws JSONException {
    JSONArray phoneNumbers = data.optJSONArray("phoneNumbers");
    if (phoneNumbers == null) {
      phoneNumbers = new JSONArray();
    }
    JSONArray newPhoneNumbers = new JSONArray();
    for (int i=0; i<phoneNumbers.length(); i++) {
      PhoneNumberImpl phoneNumber = new PhoneNumberImpl(phoneNumbers.getJSONObject(i));
      if (!id.equals(phoneNumber.getId())) {
        newPhoneNumbers.put(phoneNumber.asJson());
      }
    }
    data.put("phoneNumbers", newPhoneNumbers);
  }

  public void addEmailAddress(JSONObject emailAddressData) throws JSONException {
    JSONArray emailAddresses = data.optJSONArray("emailAddresses");
    if (emailAddresses == null) {
      emailAddresses = new JSONArray();
    }
    emailAddresses.put(emailAddressData);
    data.put("emailAddresses", emailAddresses);
  }

  /**
   * Like setPhoneNumber, this updates every email entry whose id matches, in place.
   */
  public void setEmailAddress(String id, String newEmailAddress) throws JSONException {
    JSONArray emailAddresses = data.optJSONArray("emailAddresses");
    if (emailAddresses == null) {
      emailAddresses = new JSONArray();
    }
    for (int i=0; i<emailAddresses.length(); i++) {
      EmailAddressImpl emailAddress = new EmailAddressImpl(emailAddresses.getJSONObject(i));
      if (id.equals(emailAddress.getId())) {
        emailAddress.setEmailAddress(newEmailAddress);
      }
    }
    data.put("emailAddresses", emailAddresses);
  }

  public void deleteEmailAddress(String id) throws JSONException {
    JSONArray emailAddresses = data.optJSONArray("emailAddresses");
    if (emailAddresses == null) {
      emailAddresses = new JSONArray();
    }
    JSONArray newEmailAddresses = new JSONArray();
    for (int i=0; i<emailAddresses.length(); i++) {
      EmailAddressImpl emailAddress = new EmailAddressImpl(emailAddresses.getJSONObject(i));
      // An entry without an "id" gives null from getId, so it never equals the id and is always
      // kept.
      if (!id.equals(emailAddress.getId())) {
        newEmailAddresses.put(emailAddress.asJson());
      }
    }
    data.put("emailAddresses", newEmailAddresses);
  }

  public void addAddress(JSONObject addressData) throws JSONException {
    JSONArray addresses = data.optJSONArray("addresses");
    if (addresses == null) {
      addresses = new JSONArray();
    }
    addresses.put(addressData);
    data.put("addresses", addresses);
  }

  /**
   * All six fields are overwritten together. Passing null for one of them removes that key from
   * the matched address instead of keeping its old value.
   */
  public void setAddress(String id, String newAddress1, String newAddress2, String newAddress3, String newCity, String newState, String newZip) throws JSONException {
    JSONArray addresses = data.optJSONArray("addresses");
    if (addresses == null) {
      addresses = new JSONArray();
    }
    for (int i=0; i<addresses.length(); i++) {
      AddressImpl address = new AddressImpl(addresses.getJSONObject(i));
      if (id.equals(address.getId())) {
          address.setAddress1(newAddress1);
          address.setAddress2(newAddress2);
          address.setAddress3(newAddress3);
          address.setCity(newCity);
          address.setState(newState);
          address.setZip(newZip);
      }
    }
    data.put("addresses", addresses);
  }

  public void deleteAddress(String id) throws JSONException {
    JSONArray addresses = data.optJSONArray("addresses");
    if (addresses == null) {
      addresses = new JSONArray();
    }
    JSONArray newAddresses = new JSONArray();
    for (int i=0; i<addresses.length(); i++) {
      AddressImpl address = new AddressImpl(addresses.getJSONObject(i));
      if (!id.equals(address.getId())) {
        newAddresses.put(address.asJson());
      }
    }
    data.put("addresses", newAddresses);
  }

  public void addCard(JSONObject cardData) throws JSONException {
    JSONArray cards = data.optJSONArray("cards");
    if (cards == null) {
      cards = new JSONArray();
    }
    cards.put(cardData);
    data.put("cards", cards);
  }

  /**
   * Every card field except the id is replaced. For example, a null newToken drops the "token" key
   * from each matched card.
   */
  public void setCard(String id, String newFirst6, String newLast4, String newExpirationDate, String newCardType, String newFirstName, String newLastName, String newToken) throws JSONException {
    JSONArray cards = data.optJSONArray("cards");
    if (cards == null) {
      cards = new JSONArray();
    }
    for (int i=0; i<cards.length(); i++) {
      CardImpl card = new CardImpl(cards.getJSONObject(i));
      if (id.equals(card.getId())) {
          card.setFirst6(newFirst6);
          card.setLast4(newLast4);
          card.setExpirationDate(newExpirationDate);
          card.setCardType(newCardType);
          card.setFirstName(newFirstName);
          card.setLastName(newLastName);
          card.setToken(newToken);
      }
    }
    data.put("cards", cards);
  }

  public void deleteCard(String id) throws JSONException {
    JSONArray cards = data.optJSONArray("cards");
    if (cards == null) {
      cards = new JSONArray();
    }
    JSONArray newCards = new JSONArray();
    for (int i=0; i<cards.length(); i++) {
      CardImpl card = new CardImpl(cards.getJSONObject(i));
      // Cards are matched by id alone, and duplicates sharing the id are all removed.
      if (!id.equals(card.getId())) {
        newCards.put(card.asJson());
      }
    }
    data.put("cards", newCards);
  }
}
