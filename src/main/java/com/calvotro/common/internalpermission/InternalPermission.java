/*
 * Holds an internal permission's label and name in a JSON object owned by a GenericClient, and
 * exposes them as String getters. Each getter hands a CacheKey to genClient.cacheGet, and that
 * key's extractValue pulls the named field out of the JSON as a String. Objects are built empty,
 * from a JSONObject via JSON_CREATOR, or from a Parcel via CREATOR. validate checks both fields
 * against the 127-character limits in Constraints.
 */
package com.calvotro.common.internalpermission;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public class InternalPermission extends GenericParcelable implements JSONifiable, Validator {
  public String getLabel() {
    return (String) genClient.cacheGet(CacheKey.label);
  }
  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }


  public InternalPermission() {
  }

  protected GenericClient getGenericClient() {
    return this.genClient;
  }

  private GenericClient<InternalPermission> genClient = new GenericClient<InternalPermission>(this);

  private static enum CacheKey implements ValueExtractorEnum<InternalPermission> {
    label {
      public Object extractValue(InternalPermission obj) {
        return obj.genClient.extractOther("label", String.class);
      }
    },
    name {
      public Object extractValue(InternalPermission obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    };


  }

  public static final Parcelable.Creator<InternalPermission> CREATOR = new Parcelable.Creator<InternalPermission>() {
    public InternalPermission createFromParcel(Parcel in) {
      // Reads the JSON wrapper, then the value bundle, then the change-log bundle, in the order
      // the parcel holds them; the value bundle uses this creator's class loader.
      InternalPermission object = new InternalPermission(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      object.genClient.setBundle(in.readBundle(this.getClass().getClassLoader()));
      object.genClient.setChangeLog(in.readBundle());
      return object;
    }

    public InternalPermission[] newArray(int size) {
      return new InternalPermission[size];
    }
  };

  public static final JSONifiable.Creator<InternalPermission> JSON_CREATOR = new JSONifiable.Creator<InternalPermission>() {
    public InternalPermission create(JSONObject jsonObject) {
      return new InternalPermission(jsonObject);
    }
  };

  /**
   * Calls the no-arg constructor first so that the genClient field initializer has already run,
   * then stores the given JSON as the backing data.
   */
  public InternalPermission(JSONObject jsonObject) {
    this();
    this.genClient.setJsonObject(jsonObject);
  }

  public JSONObject getJSONObject() {
    return this.genClient.getJSONObject();
  }

  public void validate() {
    genClient.validateLength(getLabel(), Constraints.LABEL_MAX_LEN);
    genClient.validateLength(getName(), Constraints.NAME_MAX_LEN);
  }
  public static interface Constraints  {
    boolean LABEL_IS_REQUIRED = false;
    long LABEL_MAX_LEN = 127L;
    boolean NAME_IS_REQUIRED = false;
    long NAME_MAX_LEN = 127L;

  }
}
