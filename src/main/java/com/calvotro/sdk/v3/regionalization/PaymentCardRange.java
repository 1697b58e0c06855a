/*
 * Holds one bin range of a card brand: the brand's card symbol plus low and high bounds. All three
 * are read-only Strings in a JSON object inside genClient, each read through a CacheKey whose
 * extractor takes the JSON key of the same name. PaymentCardResponse builds its paymentCardRanges
 * list from JSON through JSON_CREATOR. The Parcel creator rebuilds from JSON and then restores the
 * bundle and change log.
 */
package com.calvotro.sdk.v3.regionalization;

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
 * A range of card bins (eight digits, low and high inclusive) that belongs to a card brand.
 */
public class PaymentCardRange extends GenericParcelable implements JSONifiable, Validator {

  public String getCardSymbol() {
    return (String) genClient.cacheGet(CacheKey.cardSymbol);
  }

  /**
   * Returned as the String from the JSON, not parsed to a number here; any comparison with a
   * card's digits is left to the caller.
   */
  public String getLow() {
    return (String) genClient.cacheGet(CacheKey.low);
  }

  /**
   * Like getLow, a String read from the key "high" with no parsing or check that it is not below
   * low.
   */
  public String getHigh() {
    return (String) genClient.cacheGet(CacheKey.high);
  }

  public PaymentCardRange() {
  }

  /**
   * this() runs first, so genClient is already set by its initializer when setJsonObject is
   * called.
   */
  public PaymentCardRange(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<PaymentCardRange> genClient = new GenericClient<PaymentCardRange>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PaymentCardRange> {
    cardSymbol {
      public Object extractValue(PaymentCardRange obj) {
        return obj.genClient.extractOther("cardSymbol", String.class);
      }
    },
    low {
      public Object extractValue(PaymentCardRange obj) {
        return obj.genClient.extractOther("low", String.class);
      }
    },
    high {
      public Object extractValue(PaymentCardRange obj) {
        return obj.genClient.extractOther("high", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PaymentCardRange> CREATOR = new Parcelable.Creator<PaymentCardRange>() {
    public PaymentCardRange createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PaymentCardRange obj = new PaymentCardRange(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads with the class loader of these classes, so Parcelable values in the bundle can be
      // unmarshalled; the change log is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PaymentCardRange[] newArray(int size) {
      return new PaymentCardRange[size];
    }
  };

  /**
   * PaymentCardResponse passes this creator to extractListRecord, which builds each
   * paymentCardRanges element from its JSONObject.
   */
  public static final JSONifiable.Creator<PaymentCardRange> JSON_CREATOR = new JSONifiable.Creator<PaymentCardRange>() {
    public PaymentCardRange create(JSONObject jsonObject) {
      return new PaymentCardRange(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
