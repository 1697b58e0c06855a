/*
 * Keeps a postal address as a read-only record backed by JSON. Each getter asks genClient.cacheGet
 * for a CacheKey constant, whose extractValue reads the JSON key of the same name as a String. No
 * setters are declared. Customer builds each element of its addresses list through JSON_CREATOR,
 * and CREATOR rebuilds an Address from a Parcel by reading the JSON first, then the bundle, then
 * the change log.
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
 * A customer's postal address.
 */
public class Address extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The three address lines are separate keys, so any of them can be absent while the others are
   * set.
   */
  public String getAddress1() {
    return (String) genClient.cacheGet(CacheKey.address1);
  }

  public String getAddress2() {
    return (String) genClient.cacheGet(CacheKey.address2);
  }

  public String getAddress3() {
    return (String) genClient.cacheGet(CacheKey.address3);
  }

  public String getCity() {
    return (String) genClient.cacheGet(CacheKey.city);
  }

  public String getState() {
    return (String) genClient.cacheGet(CacheKey.state);
  }

  /**
   * Reads the value as a String rather than a number, so a value such as "02134" keeps its leading
   * zero.
   */
  public String getZip() {
    return (String) genClient.cacheGet(CacheKey.zip);
  }

  public Address() {
  }

  /**
   * this() runs the genClient field initializer before setJsonObject uses it.
   */
  public Address(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Address> genClient = new GenericClient<Address>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Address> {
    address1 {
      public Object extractValue(Address obj) {
        return obj.genClient.extractOther("address1", String.class);
      }
    },
    address2 {
      public Object extractValue(Address obj) {
        return obj.genClient.extractOther("address2", String.class);
      }
    },
    address3 {
      public Object extractValue(Address obj) {
        return obj.genClient.extractOther("address3", String.class);
      }
    },
    city {
      public Object extractValue(Address obj) {
        return obj.genClient.extractOther("city", String.class);
      }
    },
    state {
      public Object extractValue(Address obj) {
        return obj.genClient.extractOther("state", String.class);
      }
    },
    zip {
      public Object extractValue(Address obj) {
        return obj.genClient.extractOther("zip", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
    public Address createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Address obj = new Address(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses this SDK's class loader so Parcelable values in the bundle can be rebuilt. The change
      // log is read with no class loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Address[] newArray(int size) {
      return new Address[size];
    }
  };

  public static final JSONifiable.Creator<Address> JSON_CREATOR = new JSONifiable.Creator<Address>() {
    // Customer passes this factory to extractListRecord for its addresses key, so each Address in
    // that list is built here.
    public Address create(JSONObject jsonObject) {
      return new Address(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
