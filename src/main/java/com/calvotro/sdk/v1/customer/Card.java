/*
 * A read-only view of a stored card record whose fields live in a JSON object held by genClient.
 * Each getter passes a CacheKey to genClient.cacheGet, and that key's extractValue reads the JSON
 * field of the same name as a String through extractOther. The card's digits, expiry and token are
 * therefore all exposed as the strings the JSON holds. Cards are built from JSON, through
 * JSON_CREATOR, or from a parcel of a JSON wrapper followed by two bundles.
 */
package com.calvotro.sdk.v1.customer;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v1.Validator;

import org.json.JSONObject;

/**
 * A card kept on file for a customer (v1): its first six and last four digits, expiry, type, holder and vault
 * token.
 */
public class Card extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<Card> genClient = new GenericClient<Card>(this);

  public Card() {
  }

  /**
   * All field reads later go through this JSON object held by genClient.
   */
  public Card(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * Returned as stored text rather than a number, so any leading zeros in the digits are kept.
   */
  public String getFirst6() {
    return (String) genClient.cacheGet(CacheKey.first6);
  }

  public String getLast4() {
    return (String) genClient.cacheGet(CacheKey.last4);
  }

  /**
   * Whatever string the JSON holds for expirationDate; this class does not parse it.
   */
  public String getExpirationDate() {
    return (String) genClient.cacheGet(CacheKey.expirationDate);
  }

  public String getCardType() {
    return (String) genClient.cacheGet(CacheKey.cardType);
  }

  public String getFirstName() {
    return (String) genClient.cacheGet(CacheKey.firstName);
  }

  public String getLastName() {
    return (String) genClient.cacheGet(CacheKey.lastName);
  }

  public String getToken() {
    return (String) genClient.cacheGet(CacheKey.token);
  }

  /**
   * No constraints are checked, so validate never throws for a Card.
   */
  @Override
  public void validate() {
  }

  /**
   * Every key reads its value as String.class, which is why each getter casts the result to
   * String.
   */
  private enum CacheKey implements ValueExtractorEnum<Card> {
    id {
      public Object extractValue(Card owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    first6 {
      public Object extractValue(Card owner) {
        return owner.genClient.extractOther("first6", String.class);
      }
    },
    last4 {
      public Object extractValue(Card owner) {
        return owner.genClient.extractOther("last4", String.class);
      }
    },
    expirationDate {
      public Object extractValue(Card owner) {
        return owner.genClient.extractOther("expirationDate", String.class);
      }
    },
    cardType {
      public Object extractValue(Card owner) {
        return owner.genClient.extractOther("cardType", String.class);
      }
    },
    firstName {
      public Object extractValue(Card owner) {
        return owner.genClient.extractOther("firstName", String.class);
      }
    },
    lastName {
      public Object extractValue(Card owner) {
        return owner.genClient.extractOther("lastName", String.class);
      }
    },
    /**
     * Reads the token field like the other keys, as a plain String.
     */
    token {
      public Object extractValue(Card owner) {
        return owner.genClient.extractOther("token", String.class);
      }
    };
  }

  public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
    @Override
    public Card createFromParcel(Parcel in) {
      // Reads in parcel order: the JSON wrapper, then a bundle through this class's loader, then
      // the change-log bundle. Changing this order breaks existing parcels.
      Card obj = new Card(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Card[] newArray(int size) {
      return new Card[size];
    }
  };

  /**
   * Builds a Card from a JSON object for code that works through JSONifiable creators.
   */
  public static final JSONifiable.Creator<Card> JSON_CREATOR = new JSONifiable.Creator<Card>() {
    @Override
    public Card create(JSONObject jsonObject) {
      return new Card(jsonObject);
    }
  };
}
