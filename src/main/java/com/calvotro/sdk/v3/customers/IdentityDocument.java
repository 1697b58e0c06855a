/*
 * Keeps an identity document's type and number as a record backed by JSON. Each getter asks
 * genClient.cacheGet for a CacheKey constant, whose extractValue reads the JSON key of the same
 * name as a String. Each setter hands the value and the key to genClient.setOther and returns what
 * that call gives, typed IdentityDocument. An instance comes from a JSONObject, JSON_CREATOR, or a
 * Parcel through CREATOR.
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
 * An identity document shown for a transaction: its type and number.
 */
public class IdentityDocument extends GenericParcelable implements JSONifiable, Validator {

  public String getType() {
    return (String) genClient.cacheGet(CacheKey.type);
  }

  public IdentityDocument setType(String type) {
    return genClient.setOther(type, CacheKey.type);
  }

  /**
   * Reads the number as a String, so a document number with leading zeros or letters keeps its
   * exact form.
   */
  public String getNumber() {
    return (String) genClient.cacheGet(CacheKey.number);
  }

  public IdentityDocument setNumber(String number) {
    return genClient.setOther(number, CacheKey.number);
  }

  public IdentityDocument() {
  }

  public IdentityDocument(JSONObject jsonObject) {
    // this() runs first, so genClient exists before setJsonObject is called.
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<IdentityDocument> genClient = new GenericClient<IdentityDocument>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<IdentityDocument> {
    type {
      public Object extractValue(IdentityDocument obj) {
        return obj.genClient.extractOther("type", String.class);
      }
    },
    number {
      public Object extractValue(IdentityDocument obj) {
        return obj.genClient.extractOther("number", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<IdentityDocument> CREATOR = new Parcelable.Creator<IdentityDocument>() {
    public IdentityDocument createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      IdentityDocument obj = new IdentityDocument(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads this bundle with this SDK's class loader so Parcelable values in it can be rebuilt.
      // The change log after it is read with no class loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public IdentityDocument[] newArray(int size) {
      return new IdentityDocument[size];
    }
  };

  public static final JSONifiable.Creator<IdentityDocument> JSON_CREATOR = new JSONifiable.Creator<IdentityDocument>() {
    public IdentityDocument create(JSONObject jsonObject) {
      // Builds an IdentityDocument from a bare JSONObject, as the JSON constructor does.
      return new IdentityDocument(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
