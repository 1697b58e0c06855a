/*
 * Keeps a customer's stored card as a record backed by JSON. Each setter hands its value and a
 * CacheKey constant to genClient.setOther and returns what that call gives, typed Card. Each
 * constant's extractValue reads the JSON key of the same name as a String. No getters are declared
 * in this class. Customer builds each element of its cards key through JSON_CREATOR, and CREATOR
 * rebuilds a Card from a Parcel by reading the JSON, then the bundle, then the change log.
 */
package com.calvotro.sdk.v3.customers;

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
 * A customer's stored card: first six and last four digits, expiration date, card type, holder name
 * and token.
 */
public class Card extends GenericParcelable implements JSONifiable, Validator {

  public Card setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  /**
   * first6 and last4 are Strings, so digit groups that start with zero, such as "0123", keep that
   * zero.
   */
  public Card setFirst6(String first6) {
    return genClient.setOther(first6, CacheKey.first6);
  }

  public Card setLast4(String last4) {
    return genClient.setOther(last4, CacheKey.last4);
  }

  /**
   * Takes the expiration date as a plain String. No format is checked here.
   */
  public Card setExpirationDate(String expirationDate) {
    return genClient.setOther(expirationDate, CacheKey.expirationDate);
  }

  public Card setCardType(String cardType) {
    return genClient.setOther(cardType, CacheKey.cardType);
  }

  public Card setFirstName(String firstName) {
    return genClient.setOther(firstName, CacheKey.firstName);
  }

  public Card setLastName(String lastName) {
    return genClient.setOther(lastName, CacheKey.lastName);
  }

  /**
   * Stores the token under its own key, separate from the card digits and the holder name.
   */
  public Card setToken(String token) {
    return genClient.setOther(token, CacheKey.token);
  }

  public Card() {
  }

  /**
   * this() runs first, so genClient has been created when setJsonObject is called.
   */
  public Card(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Card> genClient = new GenericClient<Card>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Card> {
    id {
      public Object extractValue(Card obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    first6 {
      public Object extractValue(Card obj) {
        return obj.genClient.extractOther("first6", String.class);
      }
    },
    last4 {
      public Object extractValue(Card obj) {
        return obj.genClient.extractOther("last4", String.class);
      }
    },
    expirationDate {
      public Object extractValue(Card obj) {
        return obj.genClient.extractOther("expirationDate", String.class);
      }
    },
    cardType {
      public Object extractValue(Card obj) {
        return obj.genClient.extractOther("cardType", String.class);
      }
    },
    firstName {
      public Object extractValue(Card obj) {
        return obj.genClient.extractOther("firstName", String.class);
      }
    },
    lastName {
      public Object extractValue(Card obj) {
        return obj.genClient.extractOther("lastName", String.class);
      }
    },
    token {
      public Object extractValue(Card obj) {
        return obj.genClient.extractOther("token", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
    public Card createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Card obj = new Card(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses this SDK's class loader so Parcelable values stored in the bundle can be rebuilt. The
      // change log is read with no class loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Card[] newArray(int size) {
      return new Card[size];
    }
  };

  public static final JSONifiable.Creator<Card> JSON_CREATOR = new JSONifiable.Creator<Card>() {
    // Customer passes this to extractListRecord for its cards key.
    public Card create(JSONObject jsonObject) {
      return new Card(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
