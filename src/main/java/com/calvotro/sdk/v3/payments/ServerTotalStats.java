/*
 * Holds one employee's totals within a batch: an id, a name, and BatchTotalType records for sales,
 * refunds, net, tax, tips, gift card loads and gift card cash outs. Values live in a shared
 * GenericClient and are read by CacheKey, with each total built through
 * BatchTotalType.JSON_CREATOR. refunds is the only field with a setter, so the rest can come only
 * from the JSON given at construction or from a Parcel through CREATOR. validate checks nothing.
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
 * A batch's totals for one employee.
 */
public class ServerTotalStats extends GenericParcelable implements JSONifiable, Validator {

  /**
   * This field and most others have only a getter, so their values must already be present in the
   * JSON this object was built from.
   */
  public String getEmployeeId() {
    return (String) genClient.cacheGet(CacheKey.employeeId);
  }

  public String getEmployeeName() {
    return (String) genClient.cacheGet(CacheKey.employeeName);
  }

  public BatchTotalType getSales() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.sales);
  }

  public BatchTotalType getRefunds() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.refunds);
  }

  /**
   * isNotNullRefunds asks cacheValueIsNotNull while hasRefunds below asks cacheHasKey, so a key
   * that is present with a null value can satisfy one check but not the other.
   */
  public boolean isNotNullRefunds() {
    return genClient.cacheValueIsNotNull(CacheKey.refunds);
  }

  public boolean hasRefunds() {
    return genClient.cacheHasKey(CacheKey.refunds);
  }

  /**
   * refunds is a nested BatchTotalType, so it goes through setRecord, and the result is typed as
   * ServerTotalStats for chaining.
   */
  public ServerTotalStats setRefunds(BatchTotalType refunds) {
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

  public ServerTotalStats() {
  }

  /**
   * The genClient field is initialized before this body runs despite being declared below, so the
   * JSON can be stored right away.
   */
  public ServerTotalStats(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<ServerTotalStats> genClient = new GenericClient<ServerTotalStats>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<ServerTotalStats> {
    employeeId {
      public Object extractValue(ServerTotalStats obj) {
        return obj.genClient.extractOther("employeeId", String.class);
      }
    },
    employeeName {
      public Object extractValue(ServerTotalStats obj) {
        return obj.genClient.extractOther("employeeName", String.class);
      }
    },
    /**
     * Each total is a nested object built by BatchTotalType.JSON_CREATOR; the six keys after this
     * one use the same creator.
     */
    sales {
      public Object extractValue(ServerTotalStats obj) {
        return obj.genClient.extractRecord("sales", BatchTotalType.JSON_CREATOR);
      }
    },
    refunds {
      public Object extractValue(ServerTotalStats obj) {
        return obj.genClient.extractRecord("refunds", BatchTotalType.JSON_CREATOR);
      }
    },
    net {
      public Object extractValue(ServerTotalStats obj) {
        return obj.genClient.extractRecord("net", BatchTotalType.JSON_CREATOR);
      }
    },
    tax {
      public Object extractValue(ServerTotalStats obj) {
        return obj.genClient.extractRecord("tax", BatchTotalType.JSON_CREATOR);
      }
    },
    tips {
      public Object extractValue(ServerTotalStats obj) {
        return obj.genClient.extractRecord("tips", BatchTotalType.JSON_CREATOR);
      }
    },
    giftCardLoads {
      public Object extractValue(ServerTotalStats obj) {
        return obj.genClient.extractRecord("giftCardLoads", BatchTotalType.JSON_CREATOR);
      }
    },
    giftCardCashOuts {
      public Object extractValue(ServerTotalStats obj) {
        return obj.genClient.extractRecord("giftCardCashOuts", BatchTotalType.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<ServerTotalStats> CREATOR = new Parcelable.Creator<ServerTotalStats>() {
    public ServerTotalStats createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      ServerTotalStats obj = new ServerTotalStats(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses the anonymous Creator's class loader so custom Parcelable values in the bundle can be
      // resolved; the change-log read that follows must stay second.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public ServerTotalStats[] newArray(int size) {
      return new ServerTotalStats[size];
    }
  };

  public static final JSONifiable.Creator<ServerTotalStats> JSON_CREATOR = new JSONifiable.Creator<ServerTotalStats>() {
    public ServerTotalStats create(JSONObject jsonObject) {
      return new ServerTotalStats(jsonObject);
    }
  };

  /**
   * No field is required, so nothing is checked.
   */
  @Override
  public void validate() {
  }
}
