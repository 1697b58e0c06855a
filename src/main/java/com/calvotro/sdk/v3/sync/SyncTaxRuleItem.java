/*
 * Represents one link between a tax rule and an item, held as JSON in a GenericClient. The getters
 * fetch fields through genClient by CacheKey. The two id fields are nested objects that
 * extractRecord turns into Reference records, and isDeleted is a plain Boolean. CREATOR restores
 * an instance from a parcel, reading the JSON object first and then two bundles, and JSON_CREATOR
 * builds one from a JSONObject.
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
 * Links a tax rule to an item, in the item sync; isDeleted marks a removed link.
 */
public class SyncTaxRuleItem extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Despite the name, this returns a Reference record rather than a String id; the same holds for
   * getItemId.
   */
  public Reference getTaxRuleId() {
    return (Reference) genClient.cacheGet(CacheKey.taxRuleId);
  }

  public Reference getItemId() {
    return (Reference) genClient.cacheGet(CacheKey.itemId);
  }

  /**
   * A boxed Boolean, so a null value passes through unchanged instead of becoming false.
   */
  public Boolean getIsDeleted() {
    return (Boolean) genClient.cacheGet(CacheKey.isDeleted);
  }

  public SyncTaxRuleItem() {
  }

  public SyncTaxRuleItem(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** Jackson reads this model from its JSON object, as in a server response body. */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  private SyncTaxRuleItem(Map<String, Object> json) {
    // Jackson's map is copied into a new JSONObject and goes through the public JSONObject
    // constructor.
    this(new JSONObject(json));
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Initialized before any constructor body runs, so the JSONObject constructor can use it.
   */
  private GenericClient<SyncTaxRuleItem> genClient = new GenericClient<SyncTaxRuleItem>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<SyncTaxRuleItem> {
    taxRuleId {
      public Object extractValue(SyncTaxRuleItem obj) {
        // Nested records go through extractRecord with Reference.JSON_CREATOR; the isDeleted flag
        // uses extractOther with Boolean.class.
        return obj.genClient.extractRecord("taxRuleId", Reference.JSON_CREATOR);
      }
    },
    itemId {
      public Object extractValue(SyncTaxRuleItem obj) {
        return obj.genClient.extractRecord("itemId", Reference.JSON_CREATOR);
      }
    },
    isDeleted {
      public Object extractValue(SyncTaxRuleItem obj) {
        return obj.genClient.extractOther("isDeleted", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<SyncTaxRuleItem> CREATOR = new Parcelable.Creator<SyncTaxRuleItem>() {
    public SyncTaxRuleItem createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      SyncTaxRuleItem obj = new SyncTaxRuleItem(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() names the anonymous creator, whose class loader is used for the bundle's
      // values.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public SyncTaxRuleItem[] newArray(int size) {
      return new SyncTaxRuleItem[size];
    }
  };

  public static final JSONifiable.Creator<SyncTaxRuleItem> JSON_CREATOR = new JSONifiable.Creator<SyncTaxRuleItem>() {
    public SyncTaxRuleItem create(JSONObject jsonObject) {
      return new SyncTaxRuleItem(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
