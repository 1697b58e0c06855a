/*
 * Holds one card type's count and total within a batch, stored as a JSON object in a
 * GenericClient. Getters fetch through genClient.cacheGet with a CacheKey and cast the result;
 * setters go through genClient.setOther and return its result. BatchDetail turns each element of
 * its cardTotals list into one of these through JSON_CREATOR.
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
 * A batch's count and total for one card type.
 */
public class BatchCardTotal extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Cast to CardType because the cardType key is read with extractEnum and CardType.class.
   */
  public CardType getCardType() {
    return (CardType) genClient.cacheGet(CacheKey.cardType);
  }

  public BatchCardTotal setCardType(CardType cardType) {
    return genClient.setOther(cardType, CacheKey.cardType);
  }

  public Long getCount() {
    return (Long) genClient.cacheGet(CacheKey.count);
  }

  public BatchCardTotal setCount(Long count) {
    return genClient.setOther(count, CacheKey.count);
  }

  /**
   * Separate from getCount: each has its own CacheKey and JSON field, and both are read as Long
   * through extractOther.
   */
  public Long getTotal() {
    return (Long) genClient.cacheGet(CacheKey.total);
  }

  public boolean isNotNullTotal() {
    return genClient.cacheValueIsNotNull(CacheKey.total);
  }

  public boolean hasTotal() {
    return genClient.cacheHasKey(CacheKey.total);
  }

  public BatchCardTotal setTotal(Long total) {
    return genClient.setOther(total, CacheKey.total);
  }

  public BatchCardTotal() {
  }

  /**
   * this() runs first; genClient's field initializer has already run, so setJsonObject finds it
   * ready.
   */
  public BatchCardTotal(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<BatchCardTotal> genClient = new GenericClient<BatchCardTotal>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<BatchCardTotal> {
    cardType {
      public Object extractValue(BatchCardTotal obj) {
        return obj.genClient.extractEnum("cardType", CardType.class);
      }
    },
    count {
      public Object extractValue(BatchCardTotal obj) {
        return obj.genClient.extractOther("count", Long.class);
      }
    },
    total {
      public Object extractValue(BatchCardTotal obj) {
        return obj.genClient.extractOther("total", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<BatchCardTotal> CREATOR = new Parcelable.Creator<BatchCardTotal>() {
    public BatchCardTotal createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      BatchCardTotal obj = new BatchCardTotal(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader of the anonymous Creator is needed for the bundle read; the change log
      // bundle after it is read with none.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public BatchCardTotal[] newArray(int size) {
      return new BatchCardTotal[size];
    }
  };

  /**
   * BatchDetail passes this to extractListRecord for the cardTotals key, so each JSON element
   * there becomes a BatchCardTotal.
   */
  public static final JSONifiable.Creator<BatchCardTotal> JSON_CREATOR = new JSONifiable.Creator<BatchCardTotal>() {
    public BatchCardTotal create(JSONObject jsonObject) {
      return new BatchCardTotal(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
