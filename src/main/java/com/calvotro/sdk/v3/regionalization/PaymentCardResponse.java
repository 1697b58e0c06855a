/*
 * Holds four lists from one JSON object: card configs, bin ranges, plans and EMV application ids.
 * Each list is read through extractListRecord with the element class's JSON_CREATOR, so every
 * element is a PaymentCardConfig, PaymentCardRange, PaymentCardPlan or PaymentCardAid built from
 * its own JSONObject. Configs and plans can be replaced through setArrayRecord, while ranges and
 * aids have no setter and come only from the JSON. The object can be built from a JSONObject, from
 * JSON text, or from a Parcel, which restores the bundle and change log after the JSON.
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment card configuration the server gives: card configs, bin ranges, plans and EMV application ids.
 */
public class PaymentCardResponse extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The unchecked cast to List<PaymentCardConfig> relies on the paymentCardConfigs extractor
   * building elements with PaymentCardConfig.JSON_CREATOR.
   */
  public List<PaymentCardConfig> getPaymentCardConfigs() {
    return (List<PaymentCardConfig>) genClient.cacheGet(CacheKey.paymentCardConfigs);
  }

  /**
   * Writes the list through setArrayRecord under the same key the getter reads, and returns that
   * call's result typed as this class.
   */
  public PaymentCardResponse setPaymentCardConfigs(List<PaymentCardConfig> paymentCardConfigs) {
    return genClient.setArrayRecord(paymentCardConfigs, CacheKey.paymentCardConfigs);
  }

  /**
   * Read-only here: no setter exists, so the ranges come only from the JSON or Parcel
   * constructors.
   */
  public List<PaymentCardRange> getPaymentCardRanges() {
    return (List<PaymentCardRange>) genClient.cacheGet(CacheKey.paymentCardRanges);
  }

  public List<PaymentCardPlan> getPaymentCardPlans() {
    return (List<PaymentCardPlan>) genClient.cacheGet(CacheKey.paymentCardPlans);
  }

  public PaymentCardResponse setPaymentCardPlans(List<PaymentCardPlan> paymentCardPlans) {
    return genClient.setArrayRecord(paymentCardPlans, CacheKey.paymentCardPlans);
  }

  /**
   * Like ranges, read-only: the aids are built from JSON by PaymentCardAid.JSON_CREATOR and cannot
   * be replaced through this class.
   */
  public List<PaymentCardAid> getPaymentCardAids() {
    return (List<PaymentCardAid>) genClient.cacheGet(CacheKey.paymentCardAids);
  }

  public PaymentCardResponse() {
  }

  public PaymentCardResponse(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public PaymentCardResponse(String json) {
    this();
    // this() runs before the parse, so genClient exists even though the parse may throw.
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      // Wraps the checked JSONException in an unchecked exception, keeping the parse error as its
      // cause, so callers need no try block.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * One client per instance, holding the JSON all four lists are read from and written back to.
   */
  private GenericClient<PaymentCardResponse> genClient = new GenericClient<PaymentCardResponse>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PaymentCardResponse> {
    /**
     * Each list constant ties a JSON array key to the creator that turns each of its objects into
     * an element.
     */
    paymentCardConfigs {
      public Object extractValue(PaymentCardResponse obj) {
        return obj.genClient.extractListRecord("paymentCardConfigs", PaymentCardConfig.JSON_CREATOR);
      }
    },
    paymentCardRanges {
      public Object extractValue(PaymentCardResponse obj) {
        return obj.genClient.extractListRecord("paymentCardRanges", PaymentCardRange.JSON_CREATOR);
      }
    },
    paymentCardPlans {
      public Object extractValue(PaymentCardResponse obj) {
        return obj.genClient.extractListRecord("paymentCardPlans", PaymentCardPlan.JSON_CREATOR);
      }
    },
    paymentCardAids {
      public Object extractValue(PaymentCardResponse obj) {
        return obj.genClient.extractListRecord("paymentCardAids", PaymentCardAid.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PaymentCardResponse> CREATOR = new Parcelable.Creator<PaymentCardResponse>() {
    public PaymentCardResponse createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PaymentCardResponse obj = new PaymentCardResponse(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads with the class loader of these classes, so the Parcelable values in the bundle can
      // be unmarshalled; the change log is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PaymentCardResponse[] newArray(int size) {
      return new PaymentCardResponse[size];
    }
  };

  /**
   * Builds an instance through the JSONObject constructor, for code that takes a
   * JSONifiable.Creator.
   */
  public static final JSONifiable.Creator<PaymentCardResponse> JSON_CREATOR = new JSONifiable.Creator<PaymentCardResponse>() {
    public PaymentCardResponse create(JSONObject jsonObject) {
      return new PaymentCardResponse(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
