/*
 * Carries an EMV application id, its label, the card symbol it belongs to and its EMV source. None
 * of these has a setter: they come in through the JSON or Parcel constructors and go out through
 * the getters and getJSONObject. Each getter hands a CacheKey to genClient; aid, appLabel and
 * cardSymbol are read as String and emvSource as an EMVSource enum. PaymentCardResponse builds
 * each element of its paymentCardAids list through JSON_CREATOR.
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
 * An EMV application id of a card brand, for one EMV interface, with its application label.
 */
public class PaymentCardAid extends GenericParcelable implements JSONifiable, Validator {

  public String getAid() {
    return (String) genClient.cacheGet(CacheKey.aid);
  }

  public String getAppLabel() {
    return (String) genClient.cacheGet(CacheKey.appLabel);
  }

  /**
   * Read from the JSON key "cardSymbol", the same key name that PaymentCardRange and
   * PaymentCardPlan read.
   */
  public String getCardSymbol() {
    return (String) genClient.cacheGet(CacheKey.cardSymbol);
  }

  /**
   * Read through extractEnum with EMVSource.class, so the caller gets an EMVSource constant rather
   * than the JSON text.
   */
  public EMVSource getEmvSource() {
    return (EMVSource) genClient.cacheGet(CacheKey.emvSource);
  }

  public PaymentCardAid() {
  }

  /**
   * this() runs first, so genClient's initializer has run before setJsonObject. Field initializers
   * run after the superclass constructor and before any constructor body.
   */
  public PaymentCardAid(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<PaymentCardAid> genClient = new GenericClient<PaymentCardAid>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PaymentCardAid> {
    aid {
      public Object extractValue(PaymentCardAid obj) {
        return obj.genClient.extractOther("aid", String.class);
      }
    },
    appLabel {
      public Object extractValue(PaymentCardAid obj) {
        return obj.genClient.extractOther("appLabel", String.class);
      }
    },
    cardSymbol {
      public Object extractValue(PaymentCardAid obj) {
        return obj.genClient.extractOther("cardSymbol", String.class);
      }
    },
    emvSource {
      public Object extractValue(PaymentCardAid obj) {
        return obj.genClient.extractEnum("emvSource", EMVSource.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PaymentCardAid> CREATOR = new Parcelable.Creator<PaymentCardAid>() {
    public PaymentCardAid createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PaymentCardAid obj = new PaymentCardAid(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Reads with the class loader of these classes, so Parcelable values in the bundle can be
      // unmarshalled; the change log is read with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PaymentCardAid[] newArray(int size) {
      return new PaymentCardAid[size];
    }
  };

  /**
   * PaymentCardResponse's paymentCardAids extractor passes this creator to extractListRecord, so
   * each list element is built here from its JSONObject.
   */
  public static final JSONifiable.Creator<PaymentCardAid> JSON_CREATOR = new JSONifiable.Creator<PaymentCardAid>() {
    public PaymentCardAid create(JSONObject jsonObject) {
      return new PaymentCardAid(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
