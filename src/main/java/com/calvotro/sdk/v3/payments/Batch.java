/*
 * Holds a batch's id, created time and nested batch details in a JSON object managed by a
 * GenericClient. Getters look up a CacheKey through genClient.cacheGet. The batchDetails key reads
 * its nested object with extractRecord and BatchDetail.JSON_CREATOR, so getBatchDetails returns a
 * BatchDetail built from that part of the JSON. A Batch can be made from a JSONObject, from JSON
 * text, from a Parcel via CREATOR, or through JSON_CREATOR.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A closed batch of payments with its totals.
 */
public class Batch extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public Batch setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public Long getCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.createdTime);
  }

  public boolean isNotNullCreatedTime() {
    return genClient.cacheValueIsNotNull(CacheKey.createdTime);
  }

  public boolean hasCreatedTime() {
    return genClient.cacheHasKey(CacheKey.createdTime);
  }

  public Batch setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  /**
   * Goes through genClient.clear with the createdTime key, not through setOther.
   */
  public void clearCreatedTime() {
    genClient.clear(CacheKey.createdTime);
  }

  /**
   * Returns the BatchDetail that the batchDetails key's extractRecord builds from the nested JSON
   * object.
   */
  public BatchDetail getBatchDetails() {
    return (BatchDetail) genClient.cacheGet(CacheKey.batchDetails);
  }

  public Batch() {
  }

  public Batch(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public Batch(String json) {
    this();
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      // Wraps the checked JSONException and keeps it as the cause, so callers need no try block
      // for it.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Batch> genClient = new GenericClient<Batch>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Batch> {
    id {
      public Object extractValue(Batch obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    createdTime {
      public Object extractValue(Batch obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    batchDetails {
      public Object extractValue(Batch obj) {
        // The nested JSON object under batchDetails becomes a BatchDetail through its
        // JSON_CREATOR, which calls the BatchDetail(JSONObject) constructor.
        return obj.genClient.extractRecord("batchDetails", BatchDetail.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Batch> CREATOR = new Parcelable.Creator<Batch>() {
    public Batch createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Batch obj = new Batch(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses the anonymous Creator's class loader for the bundle read; the change log is read next
      // with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Batch[] newArray(int size) {
      return new Batch[size];
    }
  };

  public static final JSONifiable.Creator<Batch> JSON_CREATOR = new JSONifiable.Creator<Batch>() {
    public Batch create(JSONObject jsonObject) {
      return new Batch(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
