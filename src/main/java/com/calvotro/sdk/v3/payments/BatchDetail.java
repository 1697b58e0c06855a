/*
 * Groups a batch's totals: one BatchTotalStats record plus lists of BatchCardTotal,
 * ServerTotalStats and DeviceTotalStats, all kept as JSON in a GenericClient. Each CacheKey
 * constant reads its field with extractRecord or extractListRecord, using the nested type's
 * JSON_CREATOR. The getters return what genClient.cacheGet gives for that key. Batch reaches this
 * class through its batchDetails key.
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

import java.util.List;

import org.json.JSONObject;

/**
 * The totals of a batch: overall, by card type, by server and by device.
 */
public class BatchDetail extends GenericParcelable implements JSONifiable, Validator {

  public BatchTotalStats getBatchTotals() {
    return (BatchTotalStats) genClient.cacheGet(CacheKey.batchTotals);
  }

  /**
   * Unchecked cast from Object; the list's elements are BatchCardTotal because cardTotals is read
   * with BatchCardTotal.JSON_CREATOR.
   */
  public List<BatchCardTotal> getCardTotals() {
    return (List<BatchCardTotal>) genClient.cacheGet(CacheKey.cardTotals);
  }

  public boolean hasCardTotals() {
    return genClient.cacheHasKey(CacheKey.cardTotals);
  }

  public List<ServerTotalStats> getServerTotals() {
    return (List<ServerTotalStats>) genClient.cacheGet(CacheKey.serverTotals);
  }

  public List<DeviceTotalStats> getDeviceTotals() {
    return (List<DeviceTotalStats>) genClient.cacheGet(CacheKey.deviceTotals);
  }

  public boolean isNotNullDeviceTotals() {
    return genClient.cacheValueIsNotNull(CacheKey.deviceTotals);
  }

  public BatchDetail() {
  }

  /**
   * Field initializers, genClient among them, run before this body, so setJsonObject has a client
   * to call.
   */
  public BatchDetail(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<BatchDetail> genClient = new GenericClient<BatchDetail>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<BatchDetail> {
    batchTotals {
      public Object extractValue(BatchDetail obj) {
        // A single nested object, so extractRecord is used; the three keys below hold lists and
        // use extractListRecord.
        return obj.genClient.extractRecord("batchTotals", BatchTotalStats.JSON_CREATOR);
      }
    },
    cardTotals {
      public Object extractValue(BatchDetail obj) {
        return obj.genClient.extractListRecord("cardTotals", BatchCardTotal.JSON_CREATOR);
      }
    },
    serverTotals {
      public Object extractValue(BatchDetail obj) {
        return obj.genClient.extractListRecord("serverTotals", ServerTotalStats.JSON_CREATOR);
      }
    },
    deviceTotals {
      public Object extractValue(BatchDetail obj) {
        return obj.genClient.extractListRecord("deviceTotals", DeviceTotalStats.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<BatchDetail> CREATOR = new Parcelable.Creator<BatchDetail>() {
    public BatchDetail createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      BatchDetail obj = new BatchDetail(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The anonymous Creator's class loader is used for the bundle; the change log bundle read
      // next is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public BatchDetail[] newArray(int size) {
      return new BatchDetail[size];
    }
  };

  /**
   * Batch passes this to extractRecord for its batchDetails key, turning that nested JSON object
   * into a BatchDetail.
   */
  public static final JSONifiable.Creator<BatchDetail> JSON_CREATOR = new JSONifiable.Creator<BatchDetail>() {
    public BatchDetail create(JSONObject jsonObject) {
      return new BatchDetail(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
