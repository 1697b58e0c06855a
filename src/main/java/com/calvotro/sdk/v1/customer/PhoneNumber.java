/*
 * Wraps a customer phone number held as a JSON object inside a GenericClient. Its id and
 * phoneNumber fields are exposed as Strings through the CacheKey extractors. Instances are rebuilt
 * from a Parcel or from JSON, and validate checks nothing.
 */
package com.calvotro.sdk.v1.customer;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v1.Validator;

import org.json.JSONObject;

/**
 * A customer's phone number (v1).
 */
public class PhoneNumber extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Holds this object's JSON and bundle state. Every getter and both creators go through it, and
   * the CacheKey constants reach it as owner.genClient.
   */
  private final GenericClient<PhoneNumber> genClient = new GenericClient<PhoneNumber>(this);

  public PhoneNumber() {
  }

  public PhoneNumber(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public String getPhoneNumber() {
    return (String) genClient.cacheGet(CacheKey.phoneNumber);
  }

  @Override
  public void validate() {
  }

  /**
   * Each constant's extractValue names the JSON field and the Java type that
   * genClient.extractOther reads it as. The getters pass the constant to cacheGet.
   */
  private enum CacheKey implements ValueExtractorEnum<PhoneNumber> {
    id {
      public Object extractValue(PhoneNumber owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    phoneNumber {
      public Object extractValue(PhoneNumber owner) {
        return owner.genClient.extractOther("phoneNumber", String.class);
      }
    };
  }

  public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
    @Override
    public PhoneNumber createFromParcel(Parcel in) {
      // Reads the JSON object first, then the bundle with this class's loader, then the change
      // log. The reads must keep the order the parcel was written in, or every later value
      // misaligns.
      PhoneNumber obj = new PhoneNumber(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public PhoneNumber[] newArray(int size) {
      return new PhoneNumber[size];
    }
  };

  public static final JSONifiable.Creator<PhoneNumber> JSON_CREATOR = new JSONifiable.Creator<PhoneNumber>() {
    @Override
    public PhoneNumber create(JSONObject jsonObject) {
      return new PhoneNumber(jsonObject);
    }
  };
}
