/*
 * Holds one tax rate with its taxable amount, tax amount and VAT flag as fields backed by JSON.
 * Getters read from the shared GenericClient by CacheKey, and setters write through setOther,
 * returning a TaxableAmountRate so calls chain. Refund builds each element of its
 * taxableAmountRates list with this class's JSON_CREATOR, and CREATOR rebuilds an instance from a
 * Parcel, restoring the JSON, then the bundle, then the change log. validate checks nothing.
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
 * A tax rate and the amount it applies to, as charged on a credit, refund or payment request.
 */
public class TaxableAmountRate extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  /**
   * hasId uses cacheHasKey while isNotNullId uses cacheValueIsNotNull, so a key that is present
   * with a null value passes hasId but fails isNotNullId.
   */
  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public TaxableAmountRate setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public boolean isNotNullName() {
    return genClient.cacheValueIsNotNull(CacheKey.name);
  }

  public TaxableAmountRate setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  /**
   * Rate offers only get and set, with no presence check, so test the returned Long for null
   * before unboxing it.
   */
  public Long getRate() {
    return (Long) genClient.cacheGet(CacheKey.rate);
  }

  public TaxableAmountRate setRate(Long rate) {
    return genClient.setOther(rate, CacheKey.rate);
  }

  public Long getTaxableAmount() {
    return (Long) genClient.cacheGet(CacheKey.taxableAmount);
  }

  public boolean isNotNullTaxableAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.taxableAmount);
  }

  public TaxableAmountRate setTaxableAmount(Long taxableAmount) {
    return genClient.setOther(taxableAmount, CacheKey.taxableAmount);
  }

  public Long getTaxAmount() {
    return (Long) genClient.cacheGet(CacheKey.taxAmount);
  }

  public boolean isNotNullTaxAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.taxAmount);
  }

  public boolean hasTaxAmount() {
    return genClient.cacheHasKey(CacheKey.taxAmount);
  }

  public TaxableAmountRate setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, CacheKey.taxAmount);
  }

  /**
   * The VAT flag is a boxed Boolean; unboxing a null into boolean throws NullPointerException, so
   * use isNotNullIsVat or compare with Boolean.TRUE.
   */
  public Boolean getIsVat() {
    return (Boolean) genClient.cacheGet(CacheKey.isVat);
  }

  public boolean isNotNullIsVat() {
    return genClient.cacheValueIsNotNull(CacheKey.isVat);
  }

  public boolean hasIsVat() {
    return genClient.cacheHasKey(CacheKey.isVat);
  }

  public TaxableAmountRate setIsVat(Boolean isVat) {
    return genClient.setOther(isVat, CacheKey.isVat);
  }

  public TaxableAmountRate() {
  }

  /**
   * Field initializers run before this body, so genClient is ready to take the JSON.
   */
  public TaxableAmountRate(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<TaxableAmountRate> genClient = new GenericClient<TaxableAmountRate>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<TaxableAmountRate> {
    id {
      public Object extractValue(TaxableAmountRate obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(TaxableAmountRate obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    rate {
      public Object extractValue(TaxableAmountRate obj) {
        return obj.genClient.extractOther("rate", Long.class);
      }
    },
    taxableAmount {
      public Object extractValue(TaxableAmountRate obj) {
        return obj.genClient.extractOther("taxableAmount", Long.class);
      }
    },
    taxAmount {
      public Object extractValue(TaxableAmountRate obj) {
        return obj.genClient.extractOther("taxAmount", Long.class);
      }
    },
    isVat {
      public Object extractValue(TaxableAmountRate obj) {
        return obj.genClient.extractOther("isVat", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<TaxableAmountRate> CREATOR = new Parcelable.Creator<TaxableAmountRate>() {
    public TaxableAmountRate createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      TaxableAmountRate obj = new TaxableAmountRate(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The anonymous Creator's class loader lets the bundle unmarshal custom Parcelable values;
      // keep this read ahead of the change-log read.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public TaxableAmountRate[] newArray(int size) {
      return new TaxableAmountRate[size];
    }
  };

  /**
   * Refund's taxableAmountRates key passes this creator to extractListRecord, which builds one
   * TaxableAmountRate for each JSON element.
   */
  public static final JSONifiable.Creator<TaxableAmountRate> JSON_CREATOR = new JSONifiable.Creator<TaxableAmountRate>() {
    public TaxableAmountRate create(JSONObject jsonObject) {
      return new TaxableAmountRate(jsonObject);
    }
  };

  /**
   * No field is required, so nothing is checked.
   */
  @Override
  public void validate() {
  }
}
