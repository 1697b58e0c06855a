/*
 * Holds one tax line of a payment as fields backed by JSON. Every getter asks the shared
 * GenericClient for a value by its CacheKey, and every setter hands the new value and that key
 * back to the same client. Each CacheKey constant names its JSON key and Java type and fetches its
 * value through the client's extract methods. Instances are built empty, from a JSONObject
 * (directly or through JSON_CREATOR), or from a Parcel through CREATOR, which rebuilds the JSON
 * before restoring the bundle and change log. validate performs no checks, so any field may be
 * absent.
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
 * A tax rate as charged on a payment: the rate (percent times 10^5), the taxable amount and the
 * tax.
 */
public class PaymentTaxRate extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * isNotNullId asks cacheValueIsNotNull while hasId asks cacheHasKey, so the two answers can
   * differ; check the one that matches the question, presence of the key or a usable value.
   */
  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  /**
   * The client's setOther result is typed as PaymentTaxRate, which lets setters be chained in one
   * expression.
   */
  public PaymentTaxRate setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public boolean isNotNullName() {
    return genClient.cacheValueIsNotNull(CacheKey.name);
  }

  public PaymentTaxRate setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  /**
   * Rate has only a getter and a setter, with no has or isNotNull check, so callers must test the
   * returned Long for null themselves; unboxing a null into a long throws NullPointerException.
   */
  public Long getRate() {
    return (Long) genClient.cacheGet(CacheKey.rate);
  }

  public PaymentTaxRate setRate(Long rate) {
    return genClient.setOther(rate, CacheKey.rate);
  }

  public Long getTaxableAmount() {
    return (Long) genClient.cacheGet(CacheKey.taxableAmount);
  }

  public boolean isNotNullTaxableAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.taxableAmount);
  }

  public PaymentTaxRate setTaxableAmount(Long taxableAmount) {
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

  public PaymentTaxRate setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, CacheKey.taxAmount);
  }

  public Boolean getIsVat() {
    return (Boolean) genClient.cacheGet(CacheKey.isVat);
  }

  public boolean isNotNullIsVat() {
    return genClient.cacheValueIsNotNull(CacheKey.isVat);
  }

  public boolean hasIsVat() {
    return genClient.cacheHasKey(CacheKey.isVat);
  }

  public PaymentTaxRate setIsVat(Boolean isVat) {
    return genClient.setOther(isVat, CacheKey.isVat);
  }

  public PaymentTaxRate() {
  }

  /**
   * Field initializers run before any constructor body whatever their textual order, so genClient
   * below already exists when setJsonObject is called here.
   */
  public PaymentTaxRate(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * The single client that holds this object's state; every accessor, the CREATOR and
   * getJSONObject go through it.
   */
  private GenericClient<PaymentTaxRate> genClient = new GenericClient<PaymentTaxRate>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PaymentTaxRate> {
    id {
      public Object extractValue(PaymentTaxRate obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(PaymentTaxRate obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    rate {
      public Object extractValue(PaymentTaxRate obj) {
        return obj.genClient.extractOther("rate", Long.class);
      }
    },
    taxableAmount {
      public Object extractValue(PaymentTaxRate obj) {
        return obj.genClient.extractOther("taxableAmount", Long.class);
      }
    },
    taxAmount {
      public Object extractValue(PaymentTaxRate obj) {
        return obj.genClient.extractOther("taxAmount", Long.class);
      }
    },
    isVat {
      public Object extractValue(PaymentTaxRate obj) {
        return obj.genClient.extractOther("isVat", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PaymentTaxRate> CREATOR = new Parcelable.Creator<PaymentTaxRate>() {
    public PaymentTaxRate createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PaymentTaxRate obj = new PaymentTaxRate(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous Creator, so its class loader is the one that loaded this
      // SDK class, which the bundle needs to unmarshal any custom Parcelable values it holds.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // This read must come after the bundle read; swapping the two would put the change log into
      // the bundle and the bundle into the change log.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PaymentTaxRate[] newArray(int size) {
      return new PaymentTaxRate[size];
    }
  };

  public static final JSONifiable.Creator<PaymentTaxRate> JSON_CREATOR = new JSONifiable.Creator<PaymentTaxRate>() {
    public PaymentTaxRate create(JSONObject jsonObject) {
      return new PaymentTaxRate(jsonObject);
    }
  };

  /**
   * No field is required, so nothing is checked and nothing is thrown.
   */
  @Override
  public void validate() {
  }
}
