/*
 * Holds one sync-settings record as a JSON object inside a GenericClient. The authority string and
 * the nullable periodicEnabled flag are read by key through CacheKey. The record is built from a
 * JSONObject, from JSON text or from a Parcel, and getJSONObject writes it back out. The Parcel
 * creator rebuilds the JSON first and then restores the bundle and the change log, in that order.
 */
package com.calvotro.sdk.v3.merchant;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the merchant's data under one authority syncs.
 */
public class SyncSettings extends GenericParcelable implements JSONifiable, Validator {

  public String getAuthority() {
    return (String) genClient.cacheGet(CacheKey.authority);
  }

  /**
   * Boxed, so an absent or null value comes back as null, and unboxing it straight into a boolean
   * throws NullPointerException; check isNotNullPeriodicEnabled first.
   */
  public Boolean getPeriodicEnabled() {
    return (Boolean) genClient.cacheGet(CacheKey.periodicEnabled);
  }

  public boolean isNotNullPeriodicEnabled() {
    return genClient.cacheValueIsNotNull(CacheKey.periodicEnabled);
  }

  public SyncSettings() {
  }

  /**
   * Field initializers, genClient among them, run before this body, so genClient is ready here
   * even though it is declared further down.
   */
  public SyncSettings(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public SyncSettings(String json) {
    this();
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<SyncSettings> genClient = new GenericClient<SyncSettings>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<SyncSettings> {
    authority {
      public Object extractValue(SyncSettings obj) {
        return obj.genClient.extractOther("authority", String.class);
      }
    },
    periodicEnabled {
      public Object extractValue(SyncSettings obj) {
        // The class given to extractOther should agree with the cast in getPeriodicEnabled,
        // Boolean for Boolean, or that getter throws ClassCastException.
        return obj.genClient.extractOther("periodicEnabled", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<SyncSettings> CREATOR = new Parcelable.Creator<SyncSettings>() {
    public SyncSettings createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      SyncSettings obj = new SyncSettings(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous Creator, so the classes in the bundle load through the
      // loader that loaded this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public SyncSettings[] newArray(int size) {
      return new SyncSettings[size];
    }
  };

  /**
   * Builds the model from a nested JSON object, the way Discount reads its discount field with
   * Reference.JSON_CREATOR.
   */
  public static final JSONifiable.Creator<SyncSettings> JSON_CREATOR = new JSONifiable.Creator<SyncSettings>() {
    public SyncSettings create(JSONObject jsonObject) {
      return new SyncSettings(jsonObject);
    }
  };

  /**
   * Has no checks, so any field values pass.
   */
  @Override
  public void validate() {
  }
}
