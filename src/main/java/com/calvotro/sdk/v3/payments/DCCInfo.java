/*
 * Holds a dynamic currency conversion record in one GenericClient. Getters cast genClient.cacheGet
 * for a CacheKey, and setters store plain values with setOther and return a DCCInfo for chaining.
 * Each CacheKey constant names a JSON key and the Java class to extract it as. Every field is a
 * plain value, so no nested model or JSON_CREATOR is involved. inquiryRateId can be set but has no
 * getter here.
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
 * Dynamic currency conversion of a payment: the foreign amount and the exchange rate used.
 */
public class DCCInfo extends GenericParcelable implements JSONifiable, Validator {

  public Boolean getDccApplied() {
    // Boxed Boolean: unboxing a null result into a boolean throws NullPointerException, so callers
    // should check before using it as a flag.
    return (Boolean) genClient.cacheGet(CacheKey.dccApplied);
  }

  public DCCInfo setDccApplied(Boolean dccApplied) {
    return genClient.setOther(dccApplied, CacheKey.dccApplied);
  }

  public String getForeignCurrencyCode() {
    return (String) genClient.cacheGet(CacheKey.foreignCurrencyCode);
  }

  public DCCInfo setForeignCurrencyCode(String foreignCurrencyCode) {
    return genClient.setOther(foreignCurrencyCode, CacheKey.foreignCurrencyCode);
  }

  public Long getForeignAmount() {
    // Stored and returned as given; nothing in this class converts it with exchangeRate or checks
    // it against the original amount.
    return (Long) genClient.cacheGet(CacheKey.foreignAmount);
  }

  public DCCInfo setForeignAmount(Long foreignAmount) {
    return genClient.setOther(foreignAmount, CacheKey.foreignAmount);
  }

  public Double getExchangeRate() {
    // Read as a Double via extractOther; this class derives nothing from it.
    return (Double) genClient.cacheGet(CacheKey.exchangeRate);
  }

  public DCCInfo setExchangeRate(Double exchangeRate) {
    return genClient.setOther(exchangeRate, CacheKey.exchangeRate);
  }

  public String getMarginRatePercentage() {
    // Kept as a String, not a number, so any arithmetic requires the caller to parse it first.
    return (String) genClient.cacheGet(CacheKey.marginRatePercentage);
  }

  public DCCInfo setMarginRatePercentage(String marginRatePercentage) {
    return genClient.setOther(marginRatePercentage, CacheKey.marginRatePercentage);
  }

  public String getExchangeRateSourceName() {
    return (String) genClient.cacheGet(CacheKey.exchangeRateSourceName);
  }

  public DCCInfo setExchangeRateSourceName(String exchangeRateSourceName) {
    return genClient.setOther(exchangeRateSourceName, CacheKey.exchangeRateSourceName);
  }

  public String getExchangeRateSourceTimeStamp() {
    // Also a String; this class does no date parsing.
    return (String) genClient.cacheGet(CacheKey.exchangeRateSourceTimeStamp);
  }

  public DCCInfo setExchangeRateSourceTimeStamp(String exchangeRateSourceTimeStamp) {
    return genClient.setOther(exchangeRateSourceTimeStamp, CacheKey.exchangeRateSourceTimeStamp);
  }

  /**
   * The only accessor for this field in this class, though the inquiryRateId constant still
   * defines how it is extracted.
   */
  public DCCInfo setInquiryRateId(Long inquiryRateId) {
    return genClient.setOther(inquiryRateId, CacheKey.inquiryRateId);
  }

  public DCCInfo() {
  }

  public DCCInfo(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * The one store shared by the accessors, the CacheKey extractors and CREATOR; it is initialized
   * before either constructor body runs.
   */
  private GenericClient<DCCInfo> genClient = new GenericClient<DCCInfo>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<DCCInfo> {
    dccApplied {
      public Object extractValue(DCCInfo obj) {
        return obj.genClient.extractOther("dccApplied", Boolean.class);
      }
    },
    foreignCurrencyCode {
      public Object extractValue(DCCInfo obj) {
        return obj.genClient.extractOther("foreignCurrencyCode", String.class);
      }
    },
    foreignAmount {
      public Object extractValue(DCCInfo obj) {
        return obj.genClient.extractOther("foreignAmount", Long.class);
      }
    },
    exchangeRate {
      public Object extractValue(DCCInfo obj) {
        return obj.genClient.extractOther("exchangeRate", Double.class);
      }
    },
    marginRatePercentage {
      public Object extractValue(DCCInfo obj) {
        return obj.genClient.extractOther("marginRatePercentage", String.class);
      }
    },
    exchangeRateSourceName {
      public Object extractValue(DCCInfo obj) {
        return obj.genClient.extractOther("exchangeRateSourceName", String.class);
      }
    },
    exchangeRateSourceTimeStamp {
      public Object extractValue(DCCInfo obj) {
        return obj.genClient.extractOther("exchangeRateSourceTimeStamp", String.class);
      }
    },
    inquiryRateId {
      public Object extractValue(DCCInfo obj) {
        return obj.genClient.extractOther("inquiryRateId", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<DCCInfo> CREATOR = new Parcelable.Creator<DCCInfo>() {
    public DCCInfo createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      DCCInfo obj = new DCCInfo(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses the class loader of this SDK code, taken from the anonymous Creator's class, so SDK
      // Parcelable values inside the bundle can be rebuilt.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public DCCInfo[] newArray(int size) {
      return new DCCInfo[size];
    }
  };

  /**
   * The hook a model that nests DCCInfo passes to extractRecord to rebuild it from JSON.
   */
  public static final JSONifiable.Creator<DCCInfo> JSON_CREATOR = new JSONifiable.Creator<DCCInfo>() {
    public DCCInfo create(JSONObject jsonObject) {
      return new DCCInfo(jsonObject);
    }
  };

  /**
   * Checks nothing; every field may be absent.
   */
  @Override
  public void validate() {
  }
}
