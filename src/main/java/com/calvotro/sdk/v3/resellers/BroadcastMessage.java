/*
 * Holds a message broadcast by the merchant's reseller, exposing only its type, read as a String
 * from the JSON key "type" through a CacheKey handed to genClient. Nothing here sets the type; it
 * comes from the JSON or Parcel constructors and goes out through getType and getJSONObject. The
 * Parcel creator rebuilds from JSON first, then restores the bundle and change log.
 */
package com.calvotro.sdk.v3.resellers;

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
 * A message the merchant's reseller broadcasts, by its type.
 */
public class BroadcastMessage extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Returned as a plain String, not an enum, so any type text in the JSON passes through
   * unchecked.
   */
  public String getType() {
    return (String) genClient.cacheGet(CacheKey.type);
  }

  public BroadcastMessage() {
  }

  /**
   * this() runs first, so genClient is already set by its initializer when setJsonObject is
   * called.
   */
  public BroadcastMessage(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<BroadcastMessage> genClient = new GenericClient<BroadcastMessage>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<BroadcastMessage> {
    type {
      public Object extractValue(BroadcastMessage obj) {
        return obj.genClient.extractOther("type", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<BroadcastMessage> CREATOR = new Parcelable.Creator<BroadcastMessage>() {
    public BroadcastMessage createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      BroadcastMessage obj = new BroadcastMessage(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads with the class loader of these classes, so Parcelable values in the bundle can be
      // unmarshalled; the change log bundle is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public BroadcastMessage[] newArray(int size) {
      return new BroadcastMessage[size];
    }
  };

  /**
   * Builds an instance through the JSONObject constructor, for code that takes a
   * JSONifiable.Creator.
   */
  public static final JSONifiable.Creator<BroadcastMessage> JSON_CREATOR = new JSONifiable.Creator<BroadcastMessage>() {
    public BroadcastMessage create(JSONObject jsonObject) {
      return new BroadcastMessage(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
