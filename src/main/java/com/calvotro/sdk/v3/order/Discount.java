/*
 * Keeps one discount as a JSON object inside a GenericClient and offers typed getters and
 * chainable setters over it. Plain values (id, name, amount, percentage) go through setOther and
 * extractOther. The nested discount reference goes through setRecord, and extractRecord reads it
 * back with Reference.JSON_CREATOR. Each getter reads through its CacheKey constant, and each
 * setter writes under that same constant. The model is built from a JSONObject, from a deep copy
 * of another Discount, or from a Parcel.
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
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONObject;

/**
 * A discount on an order or a line item: a fixed amount (negative) or a whole percentage, with the
 * inventory discount it came from.
 */
public class Discount extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  /**
   * The return type is Discount, taken from what setOther gives back, so setter calls can be
   * chained.
   */
  public Discount setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public boolean isNotNullName() {
    return genClient.cacheValueIsNotNull(CacheKey.name);
  }

  public Discount setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  public Long getAmount() {
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  public boolean isNotNullAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.amount);
  }

  public boolean hasAmount() {
    return genClient.cacheHasKey(CacheKey.amount);
  }

  public Discount setAmount(Long amount) {
    return genClient.setOther(amount, CacheKey.amount);
  }

  public Long getPercentage() {
    return (Long) genClient.cacheGet(CacheKey.percentage);
  }

  /**
   * Held as a Long, so it takes whole numbers only: a fraction such as 12.5 cannot be stored.
   */
  public Discount setPercentage(Long percentage) {
    return genClient.setOther(percentage, CacheKey.percentage);
  }

  public Reference getDiscount() {
    return (Reference) genClient.cacheGet(CacheKey.discount);
  }

  /**
   * A nested model, so it goes through setRecord rather than setOther, and its CacheKey reads it
   * back with extractRecord.
   */
  public Discount setDiscount(Reference discount) {
    return genClient.setRecord(discount, CacheKey.discount);
  }

  public Discount() {
  }

  public Discount(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** A deep copy of src's fields. */
  public Discount(Discount src) {
    this();
    // Copies only the JSON fields, so the bundle and change log that the Parcel creator restores
    // are not carried over. Because the copy is deep, later edits to either object do not reach
    // the other.
    genClient.setJsonObject(JsonHelper.deepCopy(src.getJSONObject()));
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Discount> genClient = new GenericClient<Discount>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Discount> {
    id {
      public Object extractValue(Discount obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Discount obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    amount {
      public Object extractValue(Discount obj) {
        // The class given to extractOther should agree with the cast in getAmount, Long for Long;
        // a mismatch shows up as a ClassCastException in the getter.
        return obj.genClient.extractOther("amount", Long.class);
      }
    },
    percentage {
      public Object extractValue(Discount obj) {
        return obj.genClient.extractOther("percentage", Long.class);
      }
    },
    discount {
      public Object extractValue(Discount obj) {
        // Hands the nested JSON object to Reference.JSON_CREATOR, which builds the Reference that
        // getDiscount casts.
        return obj.genClient.extractRecord("discount", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Discount> CREATOR = new Parcelable.Creator<Discount>() {
    public Discount createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Discount obj = new Discount(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() is the anonymous Creator here, so the bundle's classes load through the loader
      // that loaded this SDK code.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Discount[] newArray(int size) {
      return new Discount[size];
    }
  };

  public static final JSONifiable.Creator<Discount> JSON_CREATOR = new JSONifiable.Creator<Discount>() {
    public Discount create(JSONObject jsonObject) {
      return new Discount(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
