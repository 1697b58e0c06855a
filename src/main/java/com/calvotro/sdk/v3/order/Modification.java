/*
 * Holds a modifier applied to a line item (its id, names, amount and nested Modifier record) as
 * JSON kept by a GenericClient. Each getter hands genClient a CacheKey constant, and that
 * constant's extractValue names the JSON key and how to read it: as a plain value or as a Modifier
 * record. Setters write back through genClient, using setOther for plain values and setRecord for
 * the record. A Modification can be built empty, from JSON, from another Modification, or through
 * CREATOR and JSON_CREATOR from a Parcel or a JSONObject.
 */
package com.calvotro.sdk.v3.order;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonHelper;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.inventory.Modifier;

import org.json.JSONObject;

/**
 * A modifier applied to a line item, with its amount.
 */
public class Modification extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * A separate question from hasId: this asks whether the cached value is non-null, while hasId
   * asks only whether the key is present.
   */
  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public Modification setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public boolean isNotNullName() {
    return genClient.cacheValueIsNotNull(CacheKey.name);
  }

  public Modification setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public String getAlternateName() {
    return (String) genClient.cacheGet(CacheKey.alternateName);
  }

  public boolean isNotNullAlternateName() {
    return genClient.cacheValueIsNotNull(CacheKey.alternateName);
  }

  public Modification setAlternateName(String alternateName) {
    return genClient.setOther(alternateName, CacheKey.alternateName);
  }

  /**
   * Boxed, so it can be null; check isNotNullAmount before unboxing to a long.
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

  public Modification setAmount(Long amount) {
    return genClient.setOther(amount, CacheKey.amount);
  }

  public Modifier getModifier() {
    return (Modifier) genClient.cacheGet(CacheKey.modifier);
  }

  public boolean isNotNullModifier() {
    return genClient.cacheValueIsNotNull(CacheKey.modifier);
  }

  /**
   * Uses setRecord, not setOther, because the value is a nested object; CacheKey.modifier reads it
   * back with Modifier.JSON_CREATOR.
   */
  public Modification setModifier(Modifier modifier) {
    return genClient.setRecord(modifier, CacheKey.modifier);
  }

  public Modification() {
  }

  public Modification(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** A deep copy of src's fields. */
  public Modification(Modification src) {
    // Only src's JSON object is carried over; src's bundle and change log are not copied.
    this();
    genClient.setJsonObject(JsonHelper.deepCopy(src.getJSONObject()));
  }

  @Override
  protected GenericClient getGenericClient() {
    // GenericParcelable gets the same client that every accessor uses, so parcelling sees the
    // current fields.
    return genClient;
  }

  /**
   * Although this field is declared below the constructors, Java runs field initializers before
   * any constructor body, so genClient is ready when setJsonObject is called.
   */
  private GenericClient<Modification> genClient = new GenericClient<Modification>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Modification> {
    /**
     * Each constant's extractValue pairs the JSON key with the type to read; renaming a constant
     * does not change the key string passed to genClient.
     */
    id {
      public Object extractValue(Modification obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Modification obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    alternateName {
      public Object extractValue(Modification obj) {
        return obj.genClient.extractOther("alternateName", String.class);
      }
    },
    amount {
      public Object extractValue(Modification obj) {
        return obj.genClient.extractOther("amount", Long.class);
      }
    },
    modifier {
      public Object extractValue(Modification obj) {
        // Parsed as a nested record through Modifier.JSON_CREATOR rather than as a plain value.
        return obj.genClient.extractRecord("modifier", Modifier.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Modification> CREATOR = new Parcelable.Creator<Modification>() {
    public Modification createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Modification obj = new Modification(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Inside the anonymous Creator, getClass() is the Creator's own class, so its class loader
      // is the one used to unmarshal Parcelables stored in the bundle.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // Restores the change log as a second bundle, read with no explicit class loader.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Modification[] newArray(int size) {
      return new Modification[size];
    }
  };

  public static final JSONifiable.Creator<Modification> JSON_CREATOR = new JSONifiable.Creator<Modification>() {
    // Gives generic code one way to build a Modification from JSON, just as CacheKey.modifier uses
    // Modifier.JSON_CREATOR.
    public Modification create(JSONObject jsonObject) {
      return new Modification(jsonObject);
    }
  };

  /**
   * Imposes no checks, so any mix of fields passes, including all of them null.
   */
  @Override
  public void validate() {
  }
}
