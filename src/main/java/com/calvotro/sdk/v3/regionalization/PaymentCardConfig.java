/*
 * Holds a card brand's symbol and the entitlement it needs as read-only String values in a JSON
 * object inside genClient. Each getter passes a CacheKey whose extractor reads the JSON key of the
 * same name as a String. PaymentCardResponse builds each element of its paymentCardConfigs list
 * from JSON through JSON_CREATOR. The Parcel creator rebuilds from JSON and then restores the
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
 * How a card brand (by its symbol) is configured, and the entitlement it needs.
 */
public class PaymentCardConfig extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Read from the JSON key "symbol", where the range, plan and aid classes read "cardSymbol".
   */
  public String getSymbol() {
    return (String) genClient.cacheGet(CacheKey.symbol);
  }

  public String getEntitlement() {
    return (String) genClient.cacheGet(CacheKey.entitlement);
  }

  public PaymentCardConfig() {
  }

  /**
   * this() runs first, so genClient is already set by its initializer when setJsonObject is
   * called.
   */
  public PaymentCardConfig(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * One client per instance, holding the JSON that both getters read.
   */
  private GenericClient<PaymentCardConfig> genClient = new GenericClient<PaymentCardConfig>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PaymentCardConfig> {
    symbol {
      public Object extractValue(PaymentCardConfig obj) {
        return obj.genClient.extractOther("symbol", String.class);
      }
    },
    entitlement {
      public Object extractValue(PaymentCardConfig obj) {
        return obj.genClient.extractOther("entitlement", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PaymentCardConfig> CREATOR = new Parcelable.Creator<PaymentCardConfig>() {
    public PaymentCardConfig createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PaymentCardConfig obj = new PaymentCardConfig(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads with the class loader of these classes, so Parcelable values in the bundle can be
      // unmarshalled; the change log is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PaymentCardConfig[] newArray(int size) {
      return new PaymentCardConfig[size];
    }
  };

  /**
   * PaymentCardResponse passes this creator to extractListRecord, which builds each
   * paymentCardConfigs element from its JSONObject.
   */
  public static final JSONifiable.Creator<PaymentCardConfig> JSON_CREATOR = new JSONifiable.Creator<PaymentCardConfig>() {
    public PaymentCardConfig create(JSONObject jsonObject) {
      return new PaymentCardConfig(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
