/*
 * Holds the id, type and amount of an additional charge in a JSON object kept by a GenericClient.
 * Getters pass a CacheKey constant to genClient.cacheGet and cast what comes back, and setters
 * hand the value to genClient.setOther and return its result for chaining. Each CacheKey constant
 * reads its field from the JSON by name: the type through extractEnum and the rest through
 * extractOther. Instances are built from a JSONObject, from JSON_CREATOR, or from a Parcel read by
 * CREATOR.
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
 * An additional charge as charged on a payment.
 */
public class AdditionalChargeAmount extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public AdditionalChargeAmount setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public AdditionalChargeType getType() {
    return (AdditionalChargeType) genClient.cacheGet(CacheKey.type);
  }

  public boolean isNotNullType() {
    return genClient.cacheValueIsNotNull(CacheKey.type);
  }

  public AdditionalChargeAmount setType(AdditionalChargeType type) {
    return genClient.setOther(type, CacheKey.type);
  }

  /**
   * Cast to Long because the amount key is extracted with Long.class.
   */
  public Long getAmount() {
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  public boolean isNotNullAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.amount);
  }

  public boolean hasAmount() {
    return genClient.cacheHasKey(CacheKey.amount);
  }

  public AdditionalChargeAmount setAmount(Long amount) {
    return genClient.setOther(amount, CacheKey.amount);
  }

  public AdditionalChargeAmount() {
  }

  /**
   * genClient is set up by its field initializer before this body runs, so setJsonObject can be
   * called right after this().
   */
  public AdditionalChargeAmount(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<AdditionalChargeAmount> genClient = new GenericClient<AdditionalChargeAmount>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<AdditionalChargeAmount> {
    id {
      public Object extractValue(AdditionalChargeAmount obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    type {
      public Object extractValue(AdditionalChargeAmount obj) {
        // Names AdditionalChargeType.class so the JSON value is read as that enum, matching the
        // cast in getType.
        return obj.genClient.extractEnum("type", AdditionalChargeType.class);
      }
    },
    amount {
      public Object extractValue(AdditionalChargeAmount obj) {
        return obj.genClient.extractOther("amount", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<AdditionalChargeAmount> CREATOR = new Parcelable.Creator<AdditionalChargeAmount>() {
    public AdditionalChargeAmount createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      AdditionalChargeAmount obj = new AdditionalChargeAmount(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader of the anonymous Creator is used to read the bundle; the change log that
      // follows is read with readBundle() and no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public AdditionalChargeAmount[] newArray(int size) {
      return new AdditionalChargeAmount[size];
    }
  };

  /**
   * Lets code holding only a JSONObject build an AdditionalChargeAmount, in the form that
   * extractRecord and extractListRecord take elsewhere in this package.
   */
  public static final JSONifiable.Creator<AdditionalChargeAmount> JSON_CREATOR = new JSONifiable.Creator<AdditionalChargeAmount>() {
    public AdditionalChargeAmount create(JSONObject jsonObject) {
      return new AdditionalChargeAmount(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
