/*
 * Holds the service charge on a payment or refund as three JSON-backed fields: id, name and
 * amount. Getters read from the shared GenericClient by CacheKey, and setters write through
 * setOther with the result typed for chaining. Refund reads its serviceChargeAmount field through
 * this class's JSON_CREATOR, and CREATOR rebuilds an instance from a Parcel. validate checks
 * nothing.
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
 * The service charge as charged on a payment or refund.
 */
public class ServiceChargeAmount extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public ServiceChargeAmount setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public boolean isNotNullName() {
    return genClient.cacheValueIsNotNull(CacheKey.name);
  }

  public ServiceChargeAmount setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public Long getAmount() {
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  /**
   * isNotNullAmount uses cacheValueIsNotNull and hasAmount uses cacheHasKey, so a key that is
   * present but null gives true from hasAmount and false from isNotNullAmount.
   */
  public boolean isNotNullAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.amount);
  }

  public boolean hasAmount() {
    return genClient.cacheHasKey(CacheKey.amount);
  }

  public ServiceChargeAmount setAmount(Long amount) {
    return genClient.setOther(amount, CacheKey.amount);
  }

  public ServiceChargeAmount() {
  }

  /**
   * genClient exists before this body runs because field initializers run first, so the JSON is
   * stored into a ready client.
   */
  public ServiceChargeAmount(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<ServiceChargeAmount> genClient = new GenericClient<ServiceChargeAmount>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<ServiceChargeAmount> {
    id {
      public Object extractValue(ServiceChargeAmount obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(ServiceChargeAmount obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    /**
     * The amount is read as a Long and may be null; callers unboxing it must check isNotNullAmount
     * first.
     */
    amount {
      public Object extractValue(ServiceChargeAmount obj) {
        return obj.genClient.extractOther("amount", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<ServiceChargeAmount> CREATOR = new Parcelable.Creator<ServiceChargeAmount>() {
    public ServiceChargeAmount createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      ServiceChargeAmount obj = new ServiceChargeAmount(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The anonymous Creator's class loader lets the bundle resolve custom Parcelable classes;
      // this read must come before the change-log read.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public ServiceChargeAmount[] newArray(int size) {
      return new ServiceChargeAmount[size];
    }
  };

  public static final JSONifiable.Creator<ServiceChargeAmount> JSON_CREATOR = new JSONifiable.Creator<ServiceChargeAmount>() {
    public ServiceChargeAmount create(JSONObject jsonObject) {
      return new ServiceChargeAmount(jsonObject);
    }
  };

  /**
   * Every field is optional, so nothing is checked.
   */
  @Override
  public void validate() {
  }
}
