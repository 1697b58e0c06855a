/*
 * Keeps a cash event as a read-only record backed by JSON. Each getter asks genClient.cacheGet for
 * a CacheKey constant, whose extractValue reads the JSON key of that name with the stated type. No
 * setters are declared, so values come only from the JSONObject given at construction or from a
 * Parcel through CREATOR. This is a different class from CashContract.CashEvent, which only builds
 * the content provider URI.
 */
package com.calvotro.sdk.v3.cash;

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
 * A cash drawer event an app reports: its type (a cash event type name), the amount it changes the drawer by, and a note.
 */
public class CashEvent extends GenericParcelable implements JSONifiable, Validator {

  public String getType() {
    return (String) genClient.cacheGet(CacheKey.type);
  }

  /**
   * Lets a caller tell whether a type was given before comparing the string.
   */
  public boolean isNotNullType() {
    return genClient.cacheValueIsNotNull(CacheKey.type);
  }

  /**
   * Returns a boxed Long, so the amount is a whole number. Test isNotNullAmountChange before
   * unboxing it to long.
   */
  public Long getAmountChange() {
    return (Long) genClient.cacheGet(CacheKey.amountChange);
  }

  public boolean isNotNullAmountChange() {
    return genClient.cacheValueIsNotNull(CacheKey.amountChange);
  }

  public String getNote() {
    return (String) genClient.cacheGet(CacheKey.note);
  }

  public CashEvent() {
  }

  /**
   * this() runs first, so genClient exists before it takes the JSON.
   */
  public CashEvent(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<CashEvent> genClient = new GenericClient<CashEvent>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<CashEvent> {
    type {
      public Object extractValue(CashEvent obj) {
        return obj.genClient.extractOther("type", String.class);
      }
    },
    amountChange {
      public Object extractValue(CashEvent obj) {
        return obj.genClient.extractOther("amountChange", Long.class);
      }
    },
    note {
      public Object extractValue(CashEvent obj) {
        return obj.genClient.extractOther("note", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<CashEvent> CREATOR = new Parcelable.Creator<CashEvent>() {
    public CashEvent createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      CashEvent obj = new CashEvent(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads this bundle with this SDK's class loader so Parcelable values in it can be rebuilt.
      // The change log after it is read with no class loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public CashEvent[] newArray(int size) {
      return new CashEvent[size];
    }
  };

  public static final JSONifiable.Creator<CashEvent> JSON_CREATOR = new JSONifiable.Creator<CashEvent>() {
    // Builds a CashEvent from a bare JSONObject in the same way as the JSON constructor.
    public CashEvent create(JSONObject jsonObject) {
      return new CashEvent(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
