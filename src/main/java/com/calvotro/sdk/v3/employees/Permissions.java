/*
 * Holds one permission bit mask as a Long through a GenericClient, which is given the JSON the
 * object is built from and, when the object is read from a Parcel, the bundle and change log as
 * well. getBits and setBits go through the client under the single CacheKey constant, whose
 * extractor reads the JSON key bits as a Long. RolesContract.PermissionSets writes this mask to
 * the bits column and stores 0 when there is none.
 */
package com.calvotro.sdk.v3.employees;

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
 * The permission bits of a permission set.
 */
public class Permissions extends GenericParcelable implements JSONifiable, Validator {

  public Long getBits() {
    return (Long) genClient.cacheGet(CacheKey.bits);
  }

  public Permissions setBits(Long bits) {
    return genClient.setOther(bits, CacheKey.bits);
  }

  public Permissions() {
  }

  public Permissions(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Field initializers run before any constructor body, so genClient exists when the JSONObject
   * constructor calls setJsonObject, even though the field is declared below it.
   */
  private GenericClient<Permissions> genClient = new GenericClient<Permissions>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Permissions> {
    bits {
      public Object extractValue(Permissions obj) {
        return obj.genClient.extractOther("bits", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Permissions> CREATOR = new Parcelable.Creator<Permissions>() {
    public Permissions createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Permissions obj = new Permissions(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle gets the creator's class loader so any app classes inside it can be resolved;
      // the change log is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Permissions[] newArray(int size) {
      return new Permissions[size];
    }
  };

  public static final JSONifiable.Creator<Permissions> JSON_CREATOR = new JSONifiable.Creator<Permissions>() {
    public Permissions create(JSONObject jsonObject) {
      return new Permissions(jsonObject);
    }
  };

  /**
   * No field is checked, so any bits value, null included, passes.
   */
  @Override
  public void validate() {
  }
}
