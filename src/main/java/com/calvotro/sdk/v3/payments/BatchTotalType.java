/*
 * Holds a count and a total, both Long, for one kind of transaction in a batch, and
 * BatchTotalStats builds it through JSON_CREATOR for each of its nested records. Getters and
 * setters go through a per-instance GenericClient keyed by the two CacheKey constants. CREATOR
 * restores it from a Parcel in the same order as the other records: JSON, then bundle, then change
 * log.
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
 * A count and a total amount of one kind of transaction in a batch.
 */
public class BatchTotalType extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Returns a boxed Long, so a caller must check for null before unboxing it into a long.
   */
  public Long getCount() {
    return (Long) genClient.cacheGet(CacheKey.count);
  }

  /**
   * Plain values go through setOther, and the argument is passed to genClient as it is given,
   * including null.
   */
  public BatchTotalType setCount(Long count) {
    return genClient.setOther(count, CacheKey.count);
  }

  public Long getTotal() {
    return (Long) genClient.cacheGet(CacheKey.total);
  }

  /**
   * Only total has isNotNull and has checks, backed by cacheValueIsNotNull and cacheHasKey; count
   * has neither.
   */
  public boolean isNotNullTotal() {
    return genClient.cacheValueIsNotNull(CacheKey.total);
  }

  public boolean hasTotal() {
    return genClient.cacheHasKey(CacheKey.total);
  }

  public BatchTotalType setTotal(Long total) {
    return genClient.setOther(total, CacheKey.total);
  }

  public BatchTotalType() {
  }

  /**
   * The field initializer has already set genClient by the time this() returns.
   */
  public BatchTotalType(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<BatchTotalType> genClient = new GenericClient<BatchTotalType>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<BatchTotalType> {
    /**
     * Both constants extract with Long.class, which matches the Long casts in getCount and
     * getTotal.
     */
    count {
      public Object extractValue(BatchTotalType obj) {
        return obj.genClient.extractOther("count", Long.class);
      }
    },
    total {
      public Object extractValue(BatchTotalType obj) {
        return obj.genClient.extractOther("total", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<BatchTotalType> CREATOR = new Parcelable.Creator<BatchTotalType>() {
    public BatchTotalType createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      BatchTotalType obj = new BatchTotalType(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader is passed only for this bundle; the change-log bundle after it is read
      // without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public BatchTotalType[] newArray(int size) {
      return new BatchTotalType[size];
    }
  };

  public static final JSONifiable.Creator<BatchTotalType> JSON_CREATOR = new JSONifiable.Creator<BatchTotalType>() {
    public BatchTotalType create(JSONObject jsonObject) {
      return new BatchTotalType(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
