/*
 * Holds a printer's type and MAC address in a JSON object inside genClient. Getters pass a
 * CacheKey constant to genClient: "type" is read as a PrinterType enum and "mac" as a String, and
 * setters write back through setOther under the same constants. The Parcel creator rebuilds from
 * JSON first, then restores the bundle and change log into the same client.
 */
package com.calvotro.sdk.v3.printer;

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
 * A printer, by its type and its MAC address.
 */
public class Printer extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Read through extractEnum with PrinterType.class, so the caller gets a PrinterType constant
   * rather than the JSON text.
   */
  public PrinterType getType() {
    return (PrinterType) genClient.cacheGet(CacheKey.type);
  }

  public Printer setType(PrinterType type) {
    return genClient.setOther(type, CacheKey.type);
  }

  public String getMac() {
    return (String) genClient.cacheGet(CacheKey.mac);
  }

  /**
   * No format check on the address is made here; the value goes to setOther unchanged.
   */
  public Printer setMac(String mac) {
    return genClient.setOther(mac, CacheKey.mac);
  }

  public Printer() {
  }

  /**
   * this() runs first, so genClient is already set by its initializer when setJsonObject is
   * called.
   */
  public Printer(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Printer> genClient = new GenericClient<Printer>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Printer> {
    type {
      public Object extractValue(Printer obj) {
        return obj.genClient.extractEnum("type", PrinterType.class);
      }
    },
    mac {
      public Object extractValue(Printer obj) {
        return obj.genClient.extractOther("mac", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Printer> CREATOR = new Parcelable.Creator<Printer>() {
    public Printer createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Printer obj = new Printer(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads with the class loader of these classes, so Parcelable values in the bundle can be
      // unmarshalled; the change log is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Printer[] newArray(int size) {
      return new Printer[size];
    }
  };

  /**
   * Builds an instance through the JSONObject constructor, for code that takes a
   * JSONifiable.Creator.
   */
  public static final JSONifiable.Creator<Printer> JSON_CREATOR = new JSONifiable.Creator<Printer>() {
    public Printer create(JSONObject jsonObject) {
      return new Printer(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
