/*
 * Wraps a tax rate's JSON in a GenericClient. Each getter looks up a CacheKey whose extractor
 * reads the field by name as a String, Long or Boolean. Item's taxRates extractor builds TaxRate
 * objects through JSON_CREATOR. A TaxRate comes from JSON, from seven values, or from a parcel,
 * and has no setters.
 */
package com.calvotro.sdk.v1.inventory;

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
 * A tax rate (v1): rate in units of 1/100000 percent, or a flat amount in cents for the tax type that has one.
 */
public class TaxRate extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<TaxRate> genClient = new GenericClient<TaxRate>(this);

  public TaxRate() {
  }

  public TaxRate(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * All seven values go through setOther, and resetChangeLog runs last.
   */
  public TaxRate(String id, String name, Long rate, Boolean isDefault, Boolean isVat, String taxType, Long taxAmount) {
    this();
    genClient.setOther(id, CacheKey.id);
    genClient.setOther(name, CacheKey.name);
    genClient.setOther(rate, CacheKey.rate);
    genClient.setOther(isDefault, CacheKey.isDefault);
    genClient.setOther(isVat, CacheKey.isVat);
    genClient.setOther(taxType, CacheKey.taxType);
    genClient.setOther(taxAmount, CacheKey.taxAmount);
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

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  /**
   * Per the class comment the unit is 1/100000 percent, so 825000 means 8.25 percent. The getter
   * returns the stored Long without converting it.
   */
  public Long getRate() {
    return (Long) genClient.cacheGet(CacheKey.rate);
  }

  public Boolean getIsDefault() {
    return (Boolean) genClient.cacheGet(CacheKey.isDefault);
  }

  public Boolean getIsVat() {
    return (Boolean) genClient.cacheGet(CacheKey.isVat);
  }

  /**
   * A plain String, not an enum; nothing here checks it against known tax types or ties it to
   * taxAmount.
   */
  public String getTaxType() {
    return (String) genClient.cacheGet(CacheKey.taxType);
  }

  /**
   * In cents per the class comment, so 50 stands for 0.50. rate and taxAmount are separate fields,
   * and neither is computed from the other.
   */
  public Long getTaxAmount() {
    return (Long) genClient.cacheGet(CacheKey.taxAmount);
  }

  @Override
  public void validate() {
    // Only name is checked; rate and taxAmount may both be null.
    genClient.validateNull(getName(), "name");
  }

  private enum CacheKey implements ValueExtractorEnum<TaxRate> {
    id {
      public Object extractValue(TaxRate owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(TaxRate owner) {
        return owner.genClient.extractOther("name", String.class);
      }
    },
    rate {
      public Object extractValue(TaxRate owner) {
        return owner.genClient.extractOther("rate", Long.class);
      }
    },
    isDefault {
      public Object extractValue(TaxRate owner) {
        return owner.genClient.extractOther("isDefault", Boolean.class);
      }
    },
    isVat {
      public Object extractValue(TaxRate owner) {
        return owner.genClient.extractOther("isVat", Boolean.class);
      }
    },
    taxType {
      public Object extractValue(TaxRate owner) {
        return owner.genClient.extractOther("taxType", String.class);
      }
    },
    taxAmount {
      public Object extractValue(TaxRate owner) {
        return owner.genClient.extractOther("taxAmount", Long.class);
      }
    };
  }

  public static final Parcelable.Creator<TaxRate> CREATOR = new Parcelable.Creator<TaxRate>() {
    @Override
    public TaxRate createFromParcel(Parcel in) {
      // The first bundle is read with this creator class's loader so the classes it holds can be
      // found; the change log bundle that follows is read without one.
      TaxRate obj = new TaxRate(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public TaxRate[] newArray(int size) {
      return new TaxRate[size];
    }
  };

  public static final JSONifiable.Creator<TaxRate> JSON_CREATOR = new JSONifiable.Creator<TaxRate>() {
    @Override
    public TaxRate create(JSONObject jsonObject) {
      return new TaxRate(jsonObject);
    }
  };
}
