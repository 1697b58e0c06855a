/*
 * Holds one device's totals within a batch, read through one GenericClient. Getters cast
 * genClient.cacheGet for a CacheKey. Each constant tells the client the JSON key and how to build
 * the value: as a String, as a nested BatchTotalType through its JSON_CREATOR, or as a list of
 * BatchCardTotal through extractListRecord. The model is mostly read-only here, since refunds is
 * the one field with a setter. It is built from a JSONObject, from JSON_CREATOR, or from a Parcel
 * through CREATOR.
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
 * A batch's totals for one device.
 */
public class DeviceTotalStats extends GenericParcelable implements JSONifiable, Validator {

  public String getDeviceSerial() {
    return (String) genClient.cacheGet(CacheKey.deviceSerial);
  }

  public String getDeviceName() {
    return (String) genClient.cacheGet(CacheKey.deviceName);
  }

  public boolean isNotNullDeviceName() {
    return genClient.cacheValueIsNotNull(CacheKey.deviceName);
  }

  public BatchTotalType getSales() {
    // Each of the seven BatchTotalType totals is a nested model extracted with
    // BatchTotalType.JSON_CREATOR. This class neither adds nor compares them, so net is whatever
    // the JSON holds, not a value computed from sales and refunds.
    return (BatchTotalType) genClient.cacheGet(CacheKey.sales);
  }

  public BatchTotalType getRefunds() {
    return (BatchTotalType) genClient.cacheGet(CacheKey.refunds);
  }

  public boolean isNotNullRefunds() {
    return genClient.cacheValueIsNotNull(CacheKey.refunds);
  }

  public boolean hasRefunds() {
    return genClient.cacheHasKey(CacheKey.refunds);
  }

  public DeviceTotalStats setRefunds(BatchTotalType refunds) {
    // The only setter in this class; it uses setRecord because BatchTotalType is a nested model.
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

  public List<BatchCardTotal> getCardTotals() {
    // Unchecked cast: Java erases the List's element type. A wrong element type is not caught here
    // but later, where an element is used as a BatchCardTotal.
    return (List<BatchCardTotal>) genClient.cacheGet(CacheKey.cardTotals);
  }

  public boolean hasCardTotals() {
    return genClient.cacheHasKey(CacheKey.cardTotals);
  }

  public DeviceTotalStats() {
  }

  public DeviceTotalStats(JSONObject jsonObject) {
    this();
    // The JSON object becomes the backing data every getter reads; genClient already exists
    // because field initializers run during this().
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Single store shared by the getters, setRefunds, the CacheKey extractors and CREATOR.
   */
  private GenericClient<DeviceTotalStats> genClient = new GenericClient<DeviceTotalStats>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<DeviceTotalStats> {
    deviceSerial {
      public Object extractValue(DeviceTotalStats obj) {
        return obj.genClient.extractOther("deviceSerial", String.class);
      }
    },
    deviceName {
      public Object extractValue(DeviceTotalStats obj) {
        return obj.genClient.extractOther("deviceName", String.class);
      }
    },
    sales {
      public Object extractValue(DeviceTotalStats obj) {
        return obj.genClient.extractRecord("sales", BatchTotalType.JSON_CREATOR);
      }
    },
    refunds {
      public Object extractValue(DeviceTotalStats obj) {
        return obj.genClient.extractRecord("refunds", BatchTotalType.JSON_CREATOR);
      }
    },
    net {
      public Object extractValue(DeviceTotalStats obj) {
        return obj.genClient.extractRecord("net", BatchTotalType.JSON_CREATOR);
      }
    },
    tax {
      public Object extractValue(DeviceTotalStats obj) {
        return obj.genClient.extractRecord("tax", BatchTotalType.JSON_CREATOR);
      }
    },
    tips {
      public Object extractValue(DeviceTotalStats obj) {
        return obj.genClient.extractRecord("tips", BatchTotalType.JSON_CREATOR);
      }
    },
    giftCardLoads {
      public Object extractValue(DeviceTotalStats obj) {
        return obj.genClient.extractRecord("giftCardLoads", BatchTotalType.JSON_CREATOR);
      }
    },
    giftCardCashOuts {
      public Object extractValue(DeviceTotalStats obj) {
        return obj.genClient.extractRecord("giftCardCashOuts", BatchTotalType.JSON_CREATOR);
      }
    },
    cardTotals {
      public Object extractValue(DeviceTotalStats obj) {
        // Builds each list element with BatchCardTotal.JSON_CREATOR, producing the List that
        // getCardTotals casts.
        return obj.genClient.extractListRecord("cardTotals", BatchCardTotal.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<DeviceTotalStats> CREATOR = new Parcelable.Creator<DeviceTotalStats>() {
    public DeviceTotalStats createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      DeviceTotalStats obj = new DeviceTotalStats(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses the class loader of this SDK code, taken from the anonymous Creator's class, so SDK
      // Parcelable values in the bundle can be rebuilt.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public DeviceTotalStats[] newArray(int size) {
      return new DeviceTotalStats[size];
    }
  };

  /**
   * The hook a model that nests DeviceTotalStats passes to extractRecord or extractListRecord.
   */
  public static final JSONifiable.Creator<DeviceTotalStats> JSON_CREATOR = new JSONifiable.Creator<DeviceTotalStats>() {
    public DeviceTotalStats create(JSONObject jsonObject) {
      return new DeviceTotalStats(jsonObject);
    }
  };

  /**
   * Checks nothing; any set of totals, including none, passes.
   */
  @Override
  public void validate() {
  }
}
