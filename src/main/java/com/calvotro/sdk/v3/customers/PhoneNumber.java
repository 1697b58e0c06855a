/*
 * Wraps one JSON object that holds a customer's phone number and carries it across processes. The
 * getter asks the shared GenericClient for a CacheKey constant, whose extractValue reads the
 * phoneNumber key as a String. CREATOR rebuilds an instance from a parcel and JSON_CREATOR builds
 * one from a JSONObject; both go through the JSONObject constructor.
 */
package com.calvotro.sdk.v3.customers;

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
 * A customer's phone number.
 */
public class PhoneNumber extends GenericParcelable implements JSONifiable, Validator {

  public String getPhoneNumber() {
    return (String) genClient.cacheGet(CacheKey.phoneNumber);
  }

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

  /**
   * The initializer runs after the superclass constructor and before any constructor body here, so
   * both constructors can already use it.
   */
  private GenericClient<PhoneNumber> genClient = new GenericClient<PhoneNumber>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PhoneNumber> {
    phoneNumber {
      public Object extractValue(PhoneNumber obj) {
        return obj.genClient.extractOther("phoneNumber", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
    public PhoneNumber createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PhoneNumber obj = new PhoneNumber(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with the class loader of the creator's own class, so parcelable values
      // inside it are instantiated through that loader; the change log bundle after it is read
      // without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PhoneNumber[] newArray(int size) {
      return new PhoneNumber[size];
    }
  };

  public static final JSONifiable.Creator<PhoneNumber> JSON_CREATOR = new JSONifiable.Creator<PhoneNumber>() {
    public PhoneNumber create(JSONObject jsonObject) {
      return new PhoneNumber(jsonObject);
    }
  };

  /**
   * Checks nothing, so an instance passes whatever fields it has.
   */
  @Override
  public void validate() {
  }
}
