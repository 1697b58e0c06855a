/*
 * A read-only view of an address record stored as JSON inside genClient. It has no setters. Each
 * getter passes a CacheKey to genClient.cacheGet, and that key's extractValue reads the matching
 * JSON field as a String through extractOther. An Address is built from a JSON object directly,
 * through JSON_CREATOR, or from a parcel that carries the JSON together with two bundles.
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
 * A customer's postal address (v1), a JSON object under the customer's addresses.
 */
public class Address extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<Address> genClient = new GenericClient<Address>(this);

  public Address() {
  }

  /**
   * Hands the given object to genClient, which answers every later getter from it.
   */
  public Address(JSONObject jsonObject) {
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

  /**
   * Each getter casts the value from cacheGet to String, matching the String.class that its key
   * passes to extractOther.
   */
  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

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

  public String getZip() {
    return (String) genClient.cacheGet(CacheKey.zip);
  }

  /**
   * No field is checked, so validate never throws for an Address.
   */
  @Override
  public void validate() {
  }

  /**
   * The constant names match the JSON keys they read, so renaming a constant is a separate change
   * from renaming a key.
   */
  private enum CacheKey implements ValueExtractorEnum<Address> {
    id {
      public Object extractValue(Address owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    address1 {
      public Object extractValue(Address owner) {
        return owner.genClient.extractOther("address1", String.class);
      }
    },
    address2 {
      public Object extractValue(Address owner) {
        return owner.genClient.extractOther("address2", String.class);
      }
    },
    address3 {
      public Object extractValue(Address owner) {
        return owner.genClient.extractOther("address3", String.class);
      }
    },
    city {
      public Object extractValue(Address owner) {
        return owner.genClient.extractOther("city", String.class);
      }
    },
    state {
      public Object extractValue(Address owner) {
        return owner.genClient.extractOther("state", String.class);
      }
    },
    zip {
      public Object extractValue(Address owner) {
        return owner.genClient.extractOther("zip", String.class);
      }
    };
  }

  public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
    @Override
    public Address createFromParcel(Parcel in) {
      // The reads must keep this order: the JSON wrapper, then a bundle through this class's
      // loader, then the change-log bundle. A mismatch would misread every later field.
      Address obj = new Address(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Address[] newArray(int size) {
      return new Address[size];
    }
  };

  /**
   * Lets generic JSON code build an Address without naming its constructor.
   */
  public static final JSONifiable.Creator<Address> JSON_CREATOR = new JSONifiable.Creator<Address>() {
    @Override
    public Address create(JSONObject jsonObject) {
      return new Address(jsonObject);
    }
  };
}
