/*
 * Wraps one additional charge as a JSON object held by a GenericClient. Each getter passes a
 * CacheKey constant to genClient.cacheGet and casts the result, while each setter hands the value
 * and key to genClient.setOther and returns what that call returns, so setters chain. The CacheKey
 * constants decide how each field is read: extractOther with a Java class for plain values, and
 * extractEnum for the type. Objects come from a JSONObject, from JSON_CREATOR, or from a Parcel
 * through CREATOR, and getJSONObject returns genClient's JSON.
 */
package com.calvotro.sdk.v3.payments;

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
 * A merchant's additional charge (a surcharge), as synced from the server.
 */
public class AdditionalCharge extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  /**
   * Returns the object that setOther returns, so calls such as setId(x).setAmount(y) can chain.
   */
  public AdditionalCharge setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public AdditionalChargeType getType() {
    return (AdditionalChargeType) genClient.cacheGet(CacheKey.type);
  }

  public boolean isNotNullType() {
    return genClient.cacheValueIsNotNull(CacheKey.type);
  }

  public AdditionalCharge setType(AdditionalChargeType type) {
    return genClient.setOther(type, CacheKey.type);
  }

  public Long getAmount() {
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  public boolean isNotNullAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.amount);
  }

  public boolean hasAmount() {
    return genClient.cacheHasKey(CacheKey.amount);
  }

  public AdditionalCharge setAmount(Long amount) {
    return genClient.setOther(amount, CacheKey.amount);
  }

  public Long getPercentageDecimal() {
    return (Long) genClient.cacheGet(CacheKey.percentageDecimal);
  }

  public AdditionalCharge setPercentageDecimal(Long percentageDecimal) {
    return genClient.setOther(percentageDecimal, CacheKey.percentageDecimal);
  }

  public Boolean getIsCashbackOnly() {
    return (Boolean) genClient.cacheGet(CacheKey.isCashbackOnly);
  }

  public Boolean getEnabled() {
    return (Boolean) genClient.cacheGet(CacheKey.enabled);
  }

  public boolean isNotNullEnabled() {
    return genClient.cacheValueIsNotNull(CacheKey.enabled);
  }

  public AdditionalCharge setEnabled(Boolean enabled) {
    return genClient.setOther(enabled, CacheKey.enabled);
  }

  public AdditionalCharge() {
  }

  /**
   * Calls this() first. genClient is set by a field initializer, which runs before this body even
   * though the field is declared lower in the class, so setJsonObject finds it ready.
   */
  public AdditionalCharge(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Holds all field state for this object; getJSONObject, every getter and setter, and the Parcel
   * creator all go through it.
   */
  private GenericClient<AdditionalCharge> genClient = new GenericClient<AdditionalCharge>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<AdditionalCharge> {
    id {
      public Object extractValue(AdditionalCharge obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    type {
      public Object extractValue(AdditionalCharge obj) {
        // The type field is read through extractEnum with AdditionalChargeType.class, which
        // matches the cast in getType; the other keys use extractOther.
        return obj.genClient.extractEnum("type", AdditionalChargeType.class);
      }
    },
    amount {
      public Object extractValue(AdditionalCharge obj) {
        return obj.genClient.extractOther("amount", Long.class);
      }
    },
    percentageDecimal {
      public Object extractValue(AdditionalCharge obj) {
        return obj.genClient.extractOther("percentageDecimal", Long.class);
      }
    },
    isCashbackOnly {
      public Object extractValue(AdditionalCharge obj) {
        return obj.genClient.extractOther("isCashbackOnly", Boolean.class);
      }
    },
    enabled {
      public Object extractValue(AdditionalCharge obj) {
        return obj.genClient.extractOther("enabled", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<AdditionalCharge> CREATOR = new Parcelable.Creator<AdditionalCharge>() {
    public AdditionalCharge createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      AdditionalCharge obj = new AdditionalCharge(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous Creator class, so its class loader is the one passed to
      // readBundle for the bundle; the change log bundle below is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public AdditionalCharge[] newArray(int size) {
      return new AdditionalCharge[size];
    }
  };

  /**
   * Builds an AdditionalCharge from a JSONObject; other classes here pass creators of this kind to
   * extractRecord and extractListRecord for nested fields.
   */
  public static final JSONifiable.Creator<AdditionalCharge> JSON_CREATOR = new JSONifiable.Creator<AdditionalCharge>() {
    public AdditionalCharge create(JSONObject jsonObject) {
      return new AdditionalCharge(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
