/*
 * Models a device type read from JSON that has just a name. The getter gets it from one shared
 * GenericClient through the single CacheKey constant, which reads the name key as a String.
 * CREATOR rebuilds an instance from a parcel, and JSON_CREATOR builds one from a JSON object.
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
 * A type of device an app runs on.
 */
public class DeviceType extends GenericParcelable implements JSONifiable, Validator {

  public String getName() {
    // The name constant extracts with String.class, which matches this cast.
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public DeviceType() {
  }

  public DeviceType(JSONObject jsonObject) {
    this();
    // The field initializer has already made genClient during this(), so the JSON can be set here.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * The CacheKey constant and CREATOR both reach this client through obj.genClient.
   */
  private GenericClient<DeviceType> genClient = new GenericClient<DeviceType>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<DeviceType> {
    name {
      public Object extractValue(DeviceType obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<DeviceType> CREATOR = new Parcelable.Creator<DeviceType>() {
    public DeviceType createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      DeviceType obj = new DeviceType(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader lets Parcelable values inside the bundle be resolved; the change log
      // bundle is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public DeviceType[] newArray(int size) {
      return new DeviceType[size];
    }
  };

  public static final JSONifiable.Creator<DeviceType> JSON_CREATOR = new JSONifiable.Creator<DeviceType>() {
    public DeviceType create(JSONObject jsonObject) {
      // Builds a DeviceType from a nested JSON object.
      return new DeviceType(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
