/*
 * Wraps a merchant category code in a read-only JSON-backed record. Its one getter returns the
 * code that CacheKey.code reads from the JSON as an Integer, and the class has no setter. An
 * instance is built from a JSONObject, from JSON text, or from a parcel by CREATOR.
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
 * A merchant category code.
 */
public class Mcc extends GenericParcelable implements JSONifiable, Validator {

  public Integer getCode() {
    // Cast to Integer to match the Integer.class that CacheKey.code passes to extractOther; change
    // both together.
    return (Integer) genClient.cacheGet(CacheKey.code);
  }

  public Mcc() {
  }

  public Mcc(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public Mcc(String json) {
    this();
    try {
      // The JSONException is kept as the cause of the IllegalArgumentException, so the parse error
      // stays visible to the caller.
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Mcc> genClient = new GenericClient<Mcc>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Mcc> {
    code {
      public Object extractValue(Mcc obj) {
        return obj.genClient.extractOther("code", Integer.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Mcc> CREATOR = new Parcelable.Creator<Mcc>() {
    public Mcc createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Mcc obj = new Mcc(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Constructing from the unwrapped JSON sets the fields first; the bundle and the change log
      // are then laid on that same genClient.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Mcc[] newArray(int size) {
      return new Mcc[size];
    }
  };

  public static final JSONifiable.Creator<Mcc> JSON_CREATOR = new JSONifiable.Creator<Mcc>() {
    public Mcc create(JSONObject jsonObject) {
      return new Mcc(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
