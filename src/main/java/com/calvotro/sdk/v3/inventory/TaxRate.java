/*
 * Holds one tax rate as a JSON-backed record: an id, a name, a TaxType, a rate, a fixed taxAmount
 * and a default flag. Each getter casts what genClient.cacheGet returns for its CacheKey. Each
 * constant's extractValue reads its field from the JSON with extractOther, or with extractEnum for
 * taxType. Setters store values with setOther. resetChangeLog clears what genClient has logged,
 * and that change log travels through CREATOR as a bundle of its own.
 */
package com.calvotro.sdk.v3.inventory;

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
 * A tax rate: a rate (percent times 10^5) or a fixed tax amount, of a tax type.
 */
public class TaxRate extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public TaxRate setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public TaxRate setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public TaxType getTaxType() {
    return (TaxType) genClient.cacheGet(CacheKey.taxType);
  }

  public TaxRate setTaxType(TaxType taxType) {
    return genClient.setOther(taxType, CacheKey.taxType);
  }

  public Long getRate() {
    // Cast to Long to match the Long.class that CacheKey.rate passes to extractOther; the two
    // types must change together or this cast fails at run time.
    return (Long) genClient.cacheGet(CacheKey.rate);
  }

  public TaxRate setRate(Long rate) {
    return genClient.setOther(rate, CacheKey.rate);
  }

  public Long getTaxAmount() {
    return (Long) genClient.cacheGet(CacheKey.taxAmount);
  }

  public boolean hasTaxAmount() {
    // Uses cacheHasKey, which tests whether the key is present, where isNotNullIsDefault uses
    // cacheValueIsNotNull, which tests the value.
    return genClient.cacheHasKey(CacheKey.taxAmount);
  }

  public TaxRate setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, CacheKey.taxAmount);
  }

  public Boolean getIsDefault() {
    return (Boolean) genClient.cacheGet(CacheKey.isDefault);
  }

  public boolean isNotNullIsDefault() {
    return genClient.cacheValueIsNotNull(CacheKey.isDefault);
  }

  public TaxRate setIsDefault(Boolean isDefault) {
    return genClient.setOther(isDefault, CacheKey.isDefault);
  }

  public void resetChangeLog() {
    // Clears, through genClient, the same change log that CREATOR restores as the last bundle of
    // the parcel.
    genClient.resetChangeLog();
  }

  public TaxRate() {
  }

  public TaxRate(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<TaxRate> genClient = new GenericClient<TaxRate>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<TaxRate> {
    id {
      public Object extractValue(TaxRate obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(TaxRate obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    taxType {
      public Object extractValue(TaxRate obj) {
        // Read as a TaxType rather than as a String; its four constants are VAT_TAXABLE,
        // VAT_NON_TAXABLE, VAT_EXEMPT and INTERNAL_TAX.
        return obj.genClient.extractEnum("taxType", TaxType.class);
      }
    },
    rate {
      public Object extractValue(TaxRate obj) {
        return obj.genClient.extractOther("rate", Long.class);
      }
    },
    taxAmount {
      public Object extractValue(TaxRate obj) {
        return obj.genClient.extractOther("taxAmount", Long.class);
      }
    },
    isDefault {
      public Object extractValue(TaxRate obj) {
        return obj.genClient.extractOther("isDefault", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<TaxRate> CREATOR = new Parcelable.Creator<TaxRate>() {
    public TaxRate createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      TaxRate obj = new TaxRate(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // This bundle is read with the class loader of the Creator, while the change log bundle
      // after it is read with the default that readBundle() uses.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public TaxRate[] newArray(int size) {
      return new TaxRate[size];
    }
  };

  public static final JSONifiable.Creator<TaxRate> JSON_CREATOR = new JSONifiable.Creator<TaxRate>() {
    public TaxRate create(JSONObject jsonObject) {
      // Other records pass this to extractRecord to build a TaxRate from nested JSON, in the way
      // TagPrinter uses Tag.JSON_CREATOR.
      return new TaxRate(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
