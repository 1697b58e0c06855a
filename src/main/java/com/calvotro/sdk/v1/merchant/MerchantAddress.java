/*
 * Postal address of a merchant, whose seven string values are kept by a GenericClient rather than
 * in fields of this class. It is built from separate strings (as Merchant.getAddress does from the
 * merchant properties), from a JSONObject, or from a parcel. Getters read through
 * genClient.cacheGet, keyed by CacheKey, and each CacheKey constant extracts the JSON member of
 * the same name as a String.
 */
package com.calvotro.sdk.v1.merchant;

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
 * A merchant's postal address (v1), as a client sets it through the merchant service.
 */
public class MerchantAddress extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Holds all of the state; it is created together with this object so that the CacheKey
   * extractors can reach it through owner.genClient.
   */
  private final GenericClient<MerchantAddress> genClient = new GenericClient<MerchantAddress>(this);

  public MerchantAddress() {
  }

  public MerchantAddress(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * Merchant.getAddress passes null for any property its bundle lacks, so any of these values may
   * be null.
   */
  public MerchantAddress(String address1, String address2, String address3, String city, String state, String zip, String country) {
    this();
    genClient.setOther(address1, CacheKey.address1);
    genClient.setOther(address2, CacheKey.address2);
    genClient.setOther(address3, CacheKey.address3);
    genClient.setOther(city, CacheKey.city);
    genClient.setOther(state, CacheKey.state);
    genClient.setOther(zip, CacheKey.zip);
    genClient.setOther(country, CacheKey.country);
    // Runs last, after every value is set, so this constructor ends with the change log reset.
    genClient.resetChangeLog();
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public String getAddress1() {
    // The cast holds because each CacheKey extractor asks extractOther for a String.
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

  public String getCountry() {
    return (String) genClient.cacheGet(CacheKey.country);
  }

  @Override
  public void validate() {
  }

  /**
   * Each constant's name matches both the JSON member it reads and the getter that uses it; for
   * example, city backs getCity through extractOther("city").
   */
  private enum CacheKey implements ValueExtractorEnum<MerchantAddress> {
    address1 {
      public Object extractValue(MerchantAddress owner) {
        return owner.genClient.extractOther("address1", String.class);
      }
    },
    address2 {
      public Object extractValue(MerchantAddress owner) {
        return owner.genClient.extractOther("address2", String.class);
      }
    },
    address3 {
      public Object extractValue(MerchantAddress owner) {
        return owner.genClient.extractOther("address3", String.class);
      }
    },
    city {
      public Object extractValue(MerchantAddress owner) {
        return owner.genClient.extractOther("city", String.class);
      }
    },
    state {
      public Object extractValue(MerchantAddress owner) {
        return owner.genClient.extractOther("state", String.class);
      }
    },
    zip {
      public Object extractValue(MerchantAddress owner) {
        return owner.genClient.extractOther("zip", String.class);
      }
    },
    country {
      public Object extractValue(MerchantAddress owner) {
        return owner.genClient.extractOther("country", String.class);
      }
    };
  }

  public static final Parcelable.Creator<MerchantAddress> CREATOR = new Parcelable.Creator<MerchantAddress>() {
    @Override
    public MerchantAddress createFromParcel(Parcel in) {
      // Reads three items in a fixed order (the wrapped JSON object, the cache bundle, then the
      // change log), so the writer must emit them in that order.
      MerchantAddress obj = new MerchantAddress(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The cache bundle is read with a class loader from this code so that Parcelable values
      // inside it can be rebuilt; the change log is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public MerchantAddress[] newArray(int size) {
      return new MerchantAddress[size];
    }
  };

  public static final JSONifiable.Creator<MerchantAddress> JSON_CREATOR = new JSONifiable.Creator<MerchantAddress>() {
    @Override
    public MerchantAddress create(JSONObject jsonObject) {
      // Lets JSON-based readers build an address through the same constructor that the parcel
      // creator uses.
      return new MerchantAddress(jsonObject);
    }
  };
}
