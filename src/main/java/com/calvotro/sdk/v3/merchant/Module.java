/*
 * Wraps a JSON object for a merchant module that has no typed fields. No method reads or writes a
 * key, so its content is reached only as a whole object through getJSONObject. An instance is
 * built empty, from a JSONObject or from a parcel by CREATOR, and other records build one from
 * nested JSON with JSON_CREATOR.
 */
package com.calvotro.sdk.v3.merchant;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * A module of the merchant's service plan that an app needs.
 */
public class Module extends GenericParcelable implements JSONifiable, Validator {

  public Module() {
  }

  public Module(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * The only instance state; with no CacheKey enum in this class, genClient only holds the JSON
   * and hands it back.
   */
  private GenericClient<Module> genClient = new GenericClient<Module>(this);

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Module> CREATOR = new Parcelable.Creator<Module>() {
    public Module createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Module obj = new Module(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Module[] newArray(int size) {
      return new Module[size];
    }
  };

  public static final JSONifiable.Creator<Module> JSON_CREATOR = new JSONifiable.Creator<Module>() {
    public Module create(JSONObject jsonObject) {
      return new Module(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
