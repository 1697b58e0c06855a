/*
 * Exposes only a discount's id, read from its JSON object through a GenericClient. There is no
 * setter, so the id comes only from the JSONObject constructor or from a parcel. CREATOR and
 * JSON_CREATOR rebuild an instance from either form for the inventory service.
 */
package com.calvotro.sdk.v3.inventory;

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
 * A discount of the inventory: a fixed amount or a percentage.
 */
public class Discount extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Reads through CacheKey.id, the enum's only constant, which extracts the id key as a String.
   */
  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Discount() {
  }

  /**
   * The no-arg constructor runs first, which initializes genClient before the JSON is attached.
   */
  public Discount(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Discount> genClient = new GenericClient<Discount>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Discount> {
    id {
      public Object extractValue(Discount obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Discount> CREATOR = new Parcelable.Creator<Discount>() {
    public Discount createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Discount obj = new Discount(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Only this first bundle is read with a class loader, so values parcelled inside it can be
      // resolved.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Discount[] newArray(int size) {
      return new Discount[size];
    }
  };

  /**
   * Builds from JSON alone, so the result has no bundle or change log of the kind a parcel
   * supplies.
   */
  public static final JSONifiable.Creator<Discount> JSON_CREATOR = new JSONifiable.Creator<Discount>() {
    public Discount create(JSONObject jsonObject) {
      return new Discount(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
