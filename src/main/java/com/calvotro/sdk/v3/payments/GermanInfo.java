/*
 * Holds a transaction's German receipt data as string fields in one GenericClient. Getters cast
 * genClient.cacheGet for a CacheKey, and each constant extracts its JSON key with String.class, so
 * every field here is a String. Only receiptNumber can be checked for presence and set; the rest
 * are read-only through this class. Besides the JSONObject constructor, JSON_CREATOR and the
 * Parcel CREATOR, Jackson can read and write the model through the private creator and toJsonMap.
 * Both of those go through the same JSONObject form.
 */
package com.calvotro.sdk.v3.payments;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonHelper;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import org.json.JSONObject;

/**
 * German (girocard and SEPA) receipt data of a transaction.
 */
public class GermanInfo extends GenericParcelable implements JSONifiable, Validator {

  public String getCardTrack2() {
    // Like every getter here, the cast matches the String.class in its constant. Values are
    // returned as stored, with no parsing or formatting.
    return (String) genClient.cacheGet(CacheKey.cardTrack2);
  }

  public String getCardSequenceNumber() {
    return (String) genClient.cacheGet(CacheKey.cardSequenceNumber);
  }

  public String getTransactionCaseGermany() {
    return (String) genClient.cacheGet(CacheKey.transactionCaseGermany);
  }

  public String getTransactionTypeGermany() {
    return (String) genClient.cacheGet(CacheKey.transactionTypeGermany);
  }

  public String getTerminalID() {
    return (String) genClient.cacheGet(CacheKey.terminalID);
  }

  public String getTraceNumber() {
    return (String) genClient.cacheGet(CacheKey.traceNumber);
  }

  public String getOldTraceNumber() {
    // Kept under its own key, separate from traceNumber; this class does not relate the two.
    return (String) genClient.cacheGet(CacheKey.oldTraceNumber);
  }

  public String getReceiptNumber() {
    return (String) genClient.cacheGet(CacheKey.receiptNumber);
  }

  public boolean hasReceiptNumber() {
    // The only presence check in this class; every other field has just a getter.
    return genClient.cacheHasKey(CacheKey.receiptNumber);
  }

  public GermanInfo setReceiptNumber(String receiptNumber) {
    // The only setter here: it stores a plain value with setOther and returns a GermanInfo for
    // chaining.
    return genClient.setOther(receiptNumber, CacheKey.receiptNumber);
  }

  public String getTransactionAID() {
    return (String) genClient.cacheGet(CacheKey.transactionAID);
  }

  public String getConfigMerchantId() {
    return (String) genClient.cacheGet(CacheKey.configMerchantId);
  }

  public String getConfigProductLabel() {
    return (String) genClient.cacheGet(CacheKey.configProductLabel);
  }

  public String getHostResponseAidParBMP53() {
    // Returned as the raw String stored under hostResponseAidParBMP53; nothing in this class
    // interprets its contents.
    return (String) genClient.cacheGet(CacheKey.hostResponseAidParBMP53);
  }

  public String getHostResponsePrintDataBM60() {
    return (String) genClient.cacheGet(CacheKey.hostResponsePrintDataBM60);
  }

  public String getCustomerTransactionDOLValues() {
    return (String) genClient.cacheGet(CacheKey.customerTransactionDOLValues);
  }

  public String getMerchantTransactionDOLValues() {
    return (String) genClient.cacheGet(CacheKey.merchantTransactionDOLValues);
  }

  public String getSepaElvReceiptFormat() {
    return (String) genClient.cacheGet(CacheKey.sepaElvReceiptFormat);
  }

  public String getSepaElvCreditorId() {
    return (String) genClient.cacheGet(CacheKey.sepaElvCreditorId);
  }

  public String getSepaElvExtAppLabel() {
    return (String) genClient.cacheGet(CacheKey.sepaElvExtAppLabel);
  }

  public String getSepaElvIban() {
    return (String) genClient.cacheGet(CacheKey.sepaElvIban);
  }

  public String getSepaElvMandate() {
    return (String) genClient.cacheGet(CacheKey.sepaElvMandate);
  }

  public String getSepaElvMandateId() {
    return (String) genClient.cacheGet(CacheKey.sepaElvMandateId);
  }

  public String getSepaElvPreNotification() {
    return (String) genClient.cacheGet(CacheKey.sepaElvPreNotification);
  }

  public String getReceiptType() {
    // Read as a plain String, not an enum, so any value in the JSON is accepted as is.
    return (String) genClient.cacheGet(CacheKey.receiptType);
  }

  public GermanInfo() {
  }

  public GermanInfo(JSONObject jsonObject) {
    this();
    // The JSON object becomes the backing data that every getter and CacheKey constant reads.
    // genClient already exists because field initializers run during this().
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Declared after the constructors but initialized before any constructor body runs. It is the
   * one store shared by getters, setReceiptNumber, the CacheKey extractors, CREATOR and the
   * Jackson methods.
   */
  private GenericClient<GermanInfo> genClient = new GenericClient<GermanInfo>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<GermanInfo> {
    cardTrack2 {
      public Object extractValue(GermanInfo obj) {
        // Every constant in this enum uses extractOther with String.class; a field that needs
        // another type must change its constant and its getter's cast together.
        return obj.genClient.extractOther("cardTrack2", String.class);
      }
    },
    cardSequenceNumber {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("cardSequenceNumber", String.class);
      }
    },
    transactionCaseGermany {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("transactionCaseGermany", String.class);
      }
    },
    transactionTypeGermany {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("transactionTypeGermany", String.class);
      }
    },
    terminalID {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("terminalID", String.class);
      }
    },
    traceNumber {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("traceNumber", String.class);
      }
    },
    oldTraceNumber {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("oldTraceNumber", String.class);
      }
    },
    receiptNumber {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("receiptNumber", String.class);
      }
    },
    transactionAID {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("transactionAID", String.class);
      }
    },
    configMerchantId {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("configMerchantId", String.class);
      }
    },
    configProductLabel {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("configProductLabel", String.class);
      }
    },
    hostResponseAidParBMP53 {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("hostResponseAidParBMP53", String.class);
      }
    },
    hostResponsePrintDataBM60 {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("hostResponsePrintDataBM60", String.class);
      }
    },
    customerTransactionDOLValues {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("customerTransactionDOLValues", String.class);
      }
    },
    merchantTransactionDOLValues {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("merchantTransactionDOLValues", String.class);
      }
    },
    sepaElvReceiptFormat {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("sepaElvReceiptFormat", String.class);
      }
    },
    sepaElvCreditorId {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("sepaElvCreditorId", String.class);
      }
    },
    sepaElvExtAppLabel {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("sepaElvExtAppLabel", String.class);
      }
    },
    sepaElvIban {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("sepaElvIban", String.class);
      }
    },
    sepaElvMandate {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("sepaElvMandate", String.class);
      }
    },
    sepaElvMandateId {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("sepaElvMandateId", String.class);
      }
    },
    sepaElvPreNotification {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("sepaElvPreNotification", String.class);
      }
    },
    receiptType {
      public Object extractValue(GermanInfo obj) {
        return obj.genClient.extractOther("receiptType", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<GermanInfo> CREATOR = new Parcelable.Creator<GermanInfo>() {
    public GermanInfo createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      GermanInfo obj = new GermanInfo(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Uses the class loader of this SDK code, taken from the anonymous Creator's class, so SDK
      // Parcelable values in the bundle can be rebuilt.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public GermanInfo[] newArray(int size) {
      return new GermanInfo[size];
    }
  };

  /**
   * The hook CreditRefund's germanInfo constant passes to extractRecord to rebuild a nested
   * GermanInfo.
   */
  public static final JSONifiable.Creator<GermanInfo> JSON_CREATOR = new JSONifiable.Creator<GermanInfo>() {
    public GermanInfo create(JSONObject jsonObject) {
      return new GermanInfo(jsonObject);
    }
  };

  /** Jackson reads this model from its JSON object, as in a v2 record's extra data. */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  private GermanInfo(Map<String, Object> json) {
    // In DELEGATING mode Jackson first binds the whole JSON value to a Map and then calls this
    // constructor. The map becomes a JSONObject and goes to the public JSON constructor, so
    // Jackson input and JSON_CREATOR input end in the same state. Jackson can call an annotated
    // creator even though it is private.
    this(new JSONObject(json));
  }

  /** Jackson writes this model as its JSON object, as in a server request body. */
  @JsonValue
  private Map<String, Object> toJsonMap() {
    // Built from getJSONObject, so Jackson writes the same fields the model holds, as a Map in the
    // shape the creator above accepts.
    return JsonHelper.toMap(getJSONObject());
  }

  /**
   * Checks nothing; every field may be absent.
   */
  @Override
  public void validate() {
  }
}
