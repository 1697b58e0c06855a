/*
 * Keeps a stored card's first six and last four digits, cardholder name, expiration date and token
 * as String values in a JSON object held by genClient. Each getter hands a CacheKey constant to
 * genClient, whose extractValue reads the JSON key of the same name as a String. Each setter
 * writes through setOther under that same constant. Instances come from the no-argument
 * constructor, a JSONObject, JSON_CREATOR or the Parcel creator, which rebuilds from JSON and then
 * restores the client's bundle and change log.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A card stored for later payments.
 */
public class VaultedCard extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The cast to String matches the String.class that the first6 extractor asks for; the same holds
   * for every getter in this class.
   */
  public String getFirst6() {
    return (String) genClient.cacheGet(CacheKey.first6);
  }

  /**
   * Writes under CacheKey.first6, the key that getFirst6 reads, and returns setOther's result
   * typed as VaultedCard; no length or digit check is made here.
   */
  public VaultedCard setFirst6(String first6) {
    return genClient.setOther(first6, CacheKey.first6);
  }

  public String getLast4() {
    return (String) genClient.cacheGet(CacheKey.last4);
  }

  public VaultedCard setLast4(String last4) {
    return genClient.setOther(last4, CacheKey.last4);
  }

  public String getCardholderName() {
    return (String) genClient.cacheGet(CacheKey.cardholderName);
  }

  public VaultedCard setCardholderName(String cardholderName) {
    return genClient.setOther(cardholderName, CacheKey.cardholderName);
  }

  public String getExpirationDate() {
    return (String) genClient.cacheGet(CacheKey.expirationDate);
  }

  public VaultedCard setExpirationDate(String expirationDate) {
    return genClient.setOther(expirationDate, CacheKey.expirationDate);
  }

  public String getToken() {
    return (String) genClient.cacheGet(CacheKey.token);
  }

  /**
   * Like the other setters, passes the value to setOther unchanged, with no check or masking of
   * the token here.
   */
  public VaultedCard setToken(String token) {
    return genClient.setOther(token, CacheKey.token);
  }

  public VaultedCard() {
  }

  /**
   * this() runs first, so genClient's initializer has already run before setJsonObject. Field
   * initializers run after the superclass constructor and before any constructor body.
   */
  public VaultedCard(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * One client per instance; getters, setters, extractors, getJSONObject and the Parcel creator
   * all use it.
   */
  private GenericClient<VaultedCard> genClient = new GenericClient<VaultedCard>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<VaultedCard> {
    first6 {
      public Object extractValue(VaultedCard obj) {
        return obj.genClient.extractOther("first6", String.class);
      }
    },
    last4 {
      public Object extractValue(VaultedCard obj) {
        return obj.genClient.extractOther("last4", String.class);
      }
    },
    cardholderName {
      public Object extractValue(VaultedCard obj) {
        return obj.genClient.extractOther("cardholderName", String.class);
      }
    },
    expirationDate {
      public Object extractValue(VaultedCard obj) {
        return obj.genClient.extractOther("expirationDate", String.class);
      }
    },
    /**
     * The last constant ends the list with a semicolon. A new field needs a constant here, with
     * the JSON key and type its extractor reads, plus a getter that passes it to genClient.
     */
    token {
      public Object extractValue(VaultedCard obj) {
        return obj.genClient.extractOther("token", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<VaultedCard> CREATOR = new Parcelable.Creator<VaultedCard>() {
    public VaultedCard createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      VaultedCard obj = new VaultedCard(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads with the class loader of these classes, so Parcelable values in the bundle can be
      // unmarshalled; the change log bundle that follows is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public VaultedCard[] newArray(int size) {
      return new VaultedCard[size];
    }
  };

  /**
   * Builds an instance through the JSONObject constructor, for code that takes a
   * JSONifiable.Creator.
   */
  public static final JSONifiable.Creator<VaultedCard> JSON_CREATOR = new JSONifiable.Creator<VaultedCard>() {
    public VaultedCard create(JSONObject jsonObject) {
      return new VaultedCard(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
