/*
 * Holds a batch's totals for sales, refunds, net, tax, tips, gift card loads and gift card
 * cash-outs, each as a nested BatchTotalType, on top of a GenericClient that owns the JSON object,
 * the bundle and the change log. Getters cast genClient.cacheGet for a CacheKey constant, and that
 * constant's extractValue turns the matching JSON key into a BatchTotalType through its
 * JSON_CREATOR. An instance is built empty, from a JSONObject, through JSON_CREATOR, or from a
 * Parcel through CREATOR, which restores the JSON first and then the two bundles.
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
 * A batch's totals by kind of transaction.
 */
public class BatchTotalStats extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The cast to BatchTotalType holds only because the sales constant builds its value with
   * BatchTotalType.JSON_CREATOR, so a change to either must be made to both.
   */
  public BatchTotalType getSales() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.sales);
  }

  public BatchTotalType getRefunds() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.refunds);
  }

  /**
   * Calls cacheValueIsNotNull, while hasRefunds below calls cacheHasKey; the two checks are
   * separate client calls.
   */
  public boolean isNotNullRefunds() {
    return genClient.cacheValueIsNotNull(CacheKey.refunds);
  }

  public boolean hasRefunds() {
    return genClient.cacheHasKey(CacheKey.refunds);
  }

  /**
   * Nested JSONifiable objects are stored with setRecord, unlike the plain values in
   * BatchTotalType, which use setOther.
   */
  public BatchTotalStats setRefunds(BatchTotalType refunds) {
    return genClient.setRecord(refunds, CacheKey.refunds);
  }

  public BatchTotalType getNet() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.net);
  }

  public BatchTotalType getTax() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.tax);
  }

  public BatchTotalType getTips() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.tips);
  }

  public BatchTotalType getGiftCardLoads() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.giftCardLoads);
  }

  public boolean hasGiftCardLoads() {
    return genClient.cacheHasKey(CacheKey.giftCardLoads);
  }

  public BatchTotalType getGiftCardCashOuts() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.giftCardCashOuts);
  }

  public boolean hasGiftCardCashOuts() {
    return genClient.cacheHasKey(CacheKey.giftCardCashOuts);
  }

  public BatchTotalStats() {
  }

  /**
   * The call to this() runs the field initializer first, so genClient exists before setJsonObject
   * is called on it.
   */
  public BatchTotalStats(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Each instance gets its own client, built with a reference back to this object; every accessor,
   * both creators and getJSONObject go through this one client.
   */
  private GenericClient<BatchTotalStats> genClient = new GenericClient<BatchTotalStats>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<BatchTotalStats> {
    /**
     * All seven constants read a nested record with BatchTotalType.JSON_CREATOR, so every getter
     * in this class returns a BatchTotalType.
     */
    sales {
      public Object extractValue(BatchTotalStats obj) {
        return obj.genClient.extractRecord("sales", BatchTotalType.JSON_CREATOR);
      }
    },
    refunds {
      public Object extractValue(BatchTotalStats obj) {
        return obj.genClient.extractRecord("refunds", BatchTotalType.JSON_CREATOR);
      }
    },
    net {
      public Object extractValue(BatchTotalStats obj) {
        return obj.genClient.extractRecord("net", BatchTotalType.JSON_CREATOR);
      }
    },
    tax {
      public Object extractValue(BatchTotalStats obj) {
        return obj.genClient.extractRecord("tax", BatchTotalType.JSON_CREATOR);
      }
    },
    tips {
      public Object extractValue(BatchTotalStats obj) {
        return obj.genClient.extractRecord("tips", BatchTotalType.JSON_CREATOR);
      }
    },
    giftCardLoads {
      public Object extractValue(BatchTotalStats obj) {
        return obj.genClient.extractRecord("giftCardLoads", BatchTotalType.JSON_CREATOR);
      }
    },
    giftCardCashOuts {
      public Object extractValue(BatchTotalStats obj) {
        return obj.genClient.extractRecord("giftCardCashOuts", BatchTotalType.JSON_CREATOR);
      }
    };
  }

  /**
   * Returns the client's JSON object rather than building one here.
   */
  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<BatchTotalStats> CREATOR = new Parcelable.Creator<BatchTotalStats>() {
    public BatchTotalStats createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      BatchTotalStats obj = new BatchTotalStats(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with this creator's class loader so its contents can be unmarshalled,
      // while the change log that follows is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public BatchTotalStats[] newArray(int size) {
      return new BatchTotalStats[size];
    }
  };

  /**
   * Builds an instance through the JSONObject constructor, the same form of creator that
   * extractRecord takes for nested records elsewhere in this package.
   */
  public static final JSONifiable.Creator<BatchTotalStats> JSON_CREATOR = new JSONifiable.Creator<BatchTotalStats>() {
    public BatchTotalStats create(JSONObject jsonObject) {
      return new BatchTotalStats(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
