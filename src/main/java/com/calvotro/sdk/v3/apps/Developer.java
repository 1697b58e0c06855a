/*
 * Models an app developer read from JSON with an id and a name. Both getters ask one shared
 * GenericClient for their values through CacheKey constants, and each constant reads the JSON key
 * of its own name as a String. CREATOR rebuilds an instance from a parcel, and JSON_CREATOR builds
 * one from a JSON object.
 */
package com.calvotro.sdk.v3.apps;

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
 * The developer of an app.
 */
public class Developer extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    // Passes the id constant to genClient; that constant reads the id key as a String, so the cast
    // holds.
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Developer() {
  }

  public Developer(JSONObject jsonObject) {
    this();
    // genClient was created by its field initializer during this(), so it can take the JSON here.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Shared by the getters, the CacheKey constants and CREATOR, which adds the bundle and change
   * log after construction.
   */
  private GenericClient<Developer> genClient = new GenericClient<Developer>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Developer> {
    id {
      public Object extractValue(Developer obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Developer obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Developer> CREATOR = new Parcelable.Creator<Developer>() {
    public Developer createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Developer obj = new Developer(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader lets Parcelable values inside the bundle be resolved; the change log
      // bundle is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Developer[] newArray(int size) {
      return new Developer[size];
    }
  };

  public static final JSONifiable.Creator<Developer> JSON_CREATOR = new JSONifiable.Creator<Developer>() {
    public Developer create(JSONObject jsonObject) {
      // Builds a Developer from a nested JSON object.
      return new Developer(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
