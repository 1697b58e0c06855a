/*
 * Keeps one payment's share of a line item as a JSON object in a GenericClient, following the same
 * pattern as GiftCardResponse: accessors pass a CacheKey constant to genClient, and that
 * constant's extractValue reads the JSON key with its Java type. The fields are id and binName as
 * strings, percentage as a Long and refunded as a Boolean. Instances are built from a JSONObject,
 * from a Parcel through CREATOR, or by JSON_CREATOR when a Payment reads its lineItemPayments
 * list.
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
 * A payment's share of a line item: the payment id and the percentage paid (percent times 10^5).
 */
public class LineItemPayment extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  /**
   * Asks genClient about the key itself through cacheHasKey, which is a separate check from the
   * cacheValueIsNotNull used by isNotNullId.
   */
  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public LineItemPayment setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public Long getPercentage() {
    // The cast holds because the percentage extractor reads the value as a Long.
    return (Long) genClient.cacheGet(CacheKey.percentage);
  }

  public LineItemPayment setPercentage(Long percentage) {
    return genClient.setOther(percentage, CacheKey.percentage);
  }

  public String getBinName() {
    return (String) genClient.cacheGet(CacheKey.binName);
  }

  public boolean hasBinName() {
    return genClient.cacheHasKey(CacheKey.binName);
  }

  public LineItemPayment setBinName(String binName) {
    return genClient.setOther(binName, CacheKey.binName);
  }

  public Boolean getRefunded() {
    return (Boolean) genClient.cacheGet(CacheKey.refunded);
  }

  public boolean isNotNullRefunded() {
    return genClient.cacheValueIsNotNull(CacheKey.refunded);
  }

  public boolean hasRefunded() {
    return genClient.cacheHasKey(CacheKey.refunded);
  }

  public LineItemPayment setRefunded(Boolean refunded) {
    return genClient.setOther(refunded, CacheKey.refunded);
  }

  public LineItemPayment() {
  }

  public LineItemPayment(JSONObject jsonObject) {
    this();
    // this() runs first, so the genClient field is already initialised when the JSON is stored.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * All field state lives here, and it is initialised before any constructor body even though it
   * is declared after the constructors.
   */
  private GenericClient<LineItemPayment> genClient = new GenericClient<LineItemPayment>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<LineItemPayment> {
    id {
      public Object extractValue(LineItemPayment obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    percentage {
      public Object extractValue(LineItemPayment obj) {
        return obj.genClient.extractOther("percentage", Long.class);
      }
    },
    binName {
      public Object extractValue(LineItemPayment obj) {
        return obj.genClient.extractOther("binName", String.class);
      }
    },
    refunded {
      public Object extractValue(LineItemPayment obj) {
        // refunded is the only Boolean key, and the cast in getRefunded relies on this type.
        return obj.genClient.extractOther("refunded", Boolean.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<LineItemPayment> CREATOR = new Parcelable.Creator<LineItemPayment>() {
    public LineItemPayment createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      LineItemPayment obj = new LineItemPayment(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with the class loader of this Creator's class; the change log that
      // follows is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public LineItemPayment[] newArray(int size) {
      return new LineItemPayment[size];
    }
  };

  public static final JSONifiable.Creator<LineItemPayment> JSON_CREATOR = new JSONifiable.Creator<LineItemPayment>() {
    public LineItemPayment create(JSONObject jsonObject) {
      // Payment's lineItemPayments extractor uses this to turn each element of that JSON list into
      // a LineItemPayment.
      return new LineItemPayment(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
