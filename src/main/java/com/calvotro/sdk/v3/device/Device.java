/*
 * Holds one device as a JSON object with three string fields: id, serial and deviceTypeName. Each
 * getter asks the GenericClient for a CacheKey constant, and that constant's extractValue reads
 * the key of the same name as a String. Instances are built empty, from a JSONObject, through
 * JSON_CREATOR, or from a parcel through CREATOR. The class has no setters, so its fields come
 * only from the JSON object it was built with.
 */
package com.calvotro.sdk.v3.device;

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
 * A device of the merchant, by its id, serial and device type.
 */
public class Device extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public String getSerial() {
    return (String) genClient.cacheGet(CacheKey.serial);
  }

  public String getDeviceTypeName() {
    return (String) genClient.cacheGet(CacheKey.deviceTypeName);
  }

  public Device() {
  }

  public Device(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Assigned once per instance before any constructor body runs; getGenericClient returns this
   * same client, and every accessor goes through it.
   */
  private GenericClient<Device> genClient = new GenericClient<Device>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Device> {
    id {
      public Object extractValue(Device obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    serial {
      public Object extractValue(Device obj) {
        return obj.genClient.extractOther("serial", String.class);
      }
    },
    deviceTypeName {
      public Object extractValue(Device obj) {
        return obj.genClient.extractOther("deviceTypeName", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
    public Device createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Device obj = new Device(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader of the anonymous creator's class is used for the first bundle, while the
      // change log that follows is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Device[] newArray(int size) {
      return new Device[size];
    }
  };

  public static final JSONifiable.Creator<Device> JSON_CREATOR = new JSONifiable.Creator<Device>() {
    public Device create(JSONObject jsonObject) {
      return new Device(jsonObject);
    }
  };

  /**
   * Empty, so a Device passes validation even with every field absent.
   */
  @Override
  public void validate() {
  }
}
