/*
 * Keeps one email address as a read-only record backed by JSON. getEmailAddress asks
 * genClient.cacheGet for the single CacheKey constant, whose extractValue reads the emailAddress
 * key as a String. Customer builds each element of its emailAddresses list through JSON_CREATOR,
 * and CREATOR rebuilds one from a Parcel.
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
 * A customer's email address.
 */
public class EmailAddress extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Returns the address text exactly as read from the JSON. No format is checked here.
   */
  public String getEmailAddress() {
    return (String) genClient.cacheGet(CacheKey.emailAddress);
  }

  public EmailAddress() {
  }

  public EmailAddress(JSONObject jsonObject) {
    // this() runs the genClient field initializer before setJsonObject uses it.
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<EmailAddress> genClient = new GenericClient<EmailAddress>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<EmailAddress> {
    emailAddress {
      public Object extractValue(EmailAddress obj) {
        return obj.genClient.extractOther("emailAddress", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<EmailAddress> CREATOR = new Parcelable.Creator<EmailAddress>() {
    public EmailAddress createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      EmailAddress obj = new EmailAddress(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses this SDK's class loader so Parcelable values can be rebuilt. The change log is read
      // with no class loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public EmailAddress[] newArray(int size) {
      return new EmailAddress[size];
    }
  };

  public static final JSONifiable.Creator<EmailAddress> JSON_CREATOR = new JSONifiable.Creator<EmailAddress>() {
    public EmailAddress create(JSONObject jsonObject) {
      // Customer passes this factory to extractListRecord for its emailAddresses key.
      return new EmailAddress(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
