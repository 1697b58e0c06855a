/*
 * Holds an asset of the merchant's reseller brand, exposing only its type, read as a String from
 * the JSON key "type" through a CacheKey handed to genClient. There is no setter, so the type
 * comes only from the JSON or Parcel constructors. The Parcel creator rebuilds from JSON and then
 * restores the bundle and change log into the same client.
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
 * An asset (such as a logo) of the merchant's reseller brand, by its type.
 */
public class BrandAsset extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Returned as a plain String rather than an enum, so any type text in the JSON passes through
   * unchecked.
   */
  public String getType() {
    return (String) genClient.cacheGet(CacheKey.type);
  }

  public BrandAsset() {
  }

  /**
   * this() runs first, so genClient's initializer has run before setJsonObject. Field initializers
   * run after the superclass constructor and before any constructor body.
   */
  public BrandAsset(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<BrandAsset> genClient = new GenericClient<BrandAsset>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<BrandAsset> {
    type {
      public Object extractValue(BrandAsset obj) {
        return obj.genClient.extractOther("type", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<BrandAsset> CREATOR = new Parcelable.Creator<BrandAsset>() {
    public BrandAsset createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      BrandAsset obj = new BrandAsset(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads with the class loader of these classes, so Parcelable values in the bundle can be
      // unmarshalled; the change log is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public BrandAsset[] newArray(int size) {
      return new BrandAsset[size];
    }
  };

  /**
   * Builds an instance through the JSONObject constructor, for code that takes a
   * JSONifiable.Creator.
   */
  public static final JSONifiable.Creator<BrandAsset> JSON_CREATOR = new JSONifiable.Creator<BrandAsset>() {
    public BrandAsset create(JSONObject jsonObject) {
      return new BrandAsset(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
