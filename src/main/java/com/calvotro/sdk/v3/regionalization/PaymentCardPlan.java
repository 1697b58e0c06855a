/*
 * Holds a plan for a card brand, exposing only the brand's card symbol, read as a String from the
 * JSON key "cardSymbol" through a CacheKey handed to genClient. Instances come from JSON, from a
 * Parcel, or from PaymentCardResponse, which builds each element of its paymentCardPlans list
 * through JSON_CREATOR.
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
 * A plan (such as instalments) offered for a card brand.
 */
public class PaymentCardPlan extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The cast to String matches the String.class that the cardSymbol extractor asks for.
   */
  public String getCardSymbol() {
    return (String) genClient.cacheGet(CacheKey.cardSymbol);
  }

  public PaymentCardPlan() {
  }

  /**
   * this() runs first, so genClient's initializer has run before setJsonObject.
   */
  public PaymentCardPlan(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<PaymentCardPlan> genClient = new GenericClient<PaymentCardPlan>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PaymentCardPlan> {
    cardSymbol {
      public Object extractValue(PaymentCardPlan obj) {
        return obj.genClient.extractOther("cardSymbol", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PaymentCardPlan> CREATOR = new Parcelable.Creator<PaymentCardPlan>() {
    public PaymentCardPlan createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PaymentCardPlan obj = new PaymentCardPlan(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads with the class loader of these classes, so Parcelable values in the bundle can be
      // unmarshalled; the change log is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PaymentCardPlan[] newArray(int size) {
      return new PaymentCardPlan[size];
    }
  };

  /**
   * PaymentCardResponse passes this creator to extractListRecord, which builds each
   * paymentCardPlans element from its JSONObject.
   */
  public static final JSONifiable.Creator<PaymentCardPlan> JSON_CREATOR = new JSONifiable.Creator<PaymentCardPlan>() {
    public PaymentCardPlan create(JSONObject jsonObject) {
      return new PaymentCardPlan(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
