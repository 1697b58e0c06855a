/*
 * Represents one link between a tax rule and a tax rate, kept as JSON inside a GenericClient.
 * Getters read their field through genClient by CacheKey constant. Both ids come out as Reference
 * records built by extractRecord, and isDeleted comes out as a Boolean. CREATOR restores an
 * instance from a parcel in the write order: JSON object, then the bundle, then the change log.
 * JSON_CREATOR wraps a JSONObject.
 */
package com.calvotro.sdk.v3.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

import org.json.JSONObject;

/**
 * Links a tax rule to a tax rate, in the item sync; isDeleted marks a removed link.
 */
public class SyncTaxRuleTaxRate extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Returns a Reference record, not a String, even though the name ends in Id; getTaxRateId does
   * the same.
   */
  public Reference getTaxRuleId() {
    return (Reference) genClient.cacheGet(CacheKey.taxRuleId);
  }

  public Reference getTaxRateId() {
    return (Reference) genClient.cacheGet(CacheKey.taxRateId);
  }

  /**
   * Boxed, so a null value is returned as null rather than false.
   */
  public Boolean getIsDeleted() {
    return (Boolean) genClient.cacheGet(CacheKey.isDeleted);
  }

  public SyncTaxRuleTaxRate() {
  }

  public SyncTaxRuleTaxRate(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** Jackson reads this model from its JSON object, as in a server response body. */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  private SyncTaxRuleTaxRate(Map<String, Object> json) {
    // Copies Jackson's map of the whole object into a JSONObject, then continues through the
    // public constructor.
    this(new JSONObject(json));
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Field initializers run ahead of the constructor bodies, so genClient exists before
   * setJsonObject is called on it.
   */
  private GenericClient<SyncTaxRuleTaxRate> genClient = new GenericClient<SyncTaxRuleTaxRate>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<SyncTaxRuleTaxRate> {
    taxRuleId {
      public Object extractValue(SyncTaxRuleTaxRate obj) {
        return obj.genClient.extractRecord("taxRuleId", Reference.JSON_CREATOR);
      }
    },
    taxRateId {
      public Object extractValue(SyncTaxRuleTaxRate obj) {
        // extractRecord builds the nested object into a Reference with its JSON_CREATOR.
        return obj.genClient.extractRecord("taxRateId", Reference.JSON_CREATOR);
      }
    },
    isDeleted {
      public Object extractValue(SyncTaxRuleTaxRate obj) {
        return obj.genClient.extractOther("isDeleted", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<SyncTaxRuleTaxRate> CREATOR = new Parcelable.Creator<SyncTaxRuleTaxRate>() {
    public SyncTaxRuleTaxRate createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      SyncTaxRuleTaxRate obj = new SyncTaxRuleTaxRate(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous creator, whose loader resolves the bundle's values.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public SyncTaxRuleTaxRate[] newArray(int size) {
      return new SyncTaxRuleTaxRate[size];
    }
  };

  public static final JSONifiable.Creator<SyncTaxRuleTaxRate> JSON_CREATOR = new JSONifiable.Creator<SyncTaxRuleTaxRate>() {
    public SyncTaxRuleTaxRate create(JSONObject jsonObject) {
      return new SyncTaxRuleTaxRate(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
