/*
 * Holds a gift card response as a JSON object inside a GenericClient and exposes its fields as
 * typed values. Each getter hands genClient a CacheKey constant, and that constant's extractValue
 * reads and converts the matching JSON key, so the enum is the one place that maps a field to its
 * key and type. The same state enters and leaves as org.json objects or text, as an Android Parcel
 * through CREATOR, or through Jackson via the private map constructor and toJsonMap. Of the seven
 * fields, only authCode has a setter here.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gift card transaction's result, as printed on a gift card receipt.
 */
public class GiftCardResponse extends GenericParcelable implements JSONifiable, Validator {

  public TxType getTxType() {
    // The cast holds because the txType key is read with extractEnum as a TxType.
    return (TxType) genClient.cacheGet(CacheKey.txType);
  }

  public String getAccountNumber() {
    return (String) genClient.cacheGet(CacheKey.accountNumber);
  }

  public Long getBegBal() {
    // Both balances and the request amount are read as Long by their CacheKey extractors, and
    // these casts depend on that.
    return (Long) genClient.cacheGet(CacheKey.begBal);
  }

  public Long getEndBal() {
    return (Long) genClient.cacheGet(CacheKey.endBal);
  }

  public Long getRequestAmount() {
    return (Long) genClient.cacheGet(CacheKey.requestAmount);
  }

  public String getTransactionId() {
    return (String) genClient.cacheGet(CacheKey.transactionId);
  }

  public String getAuthCode() {
    return (String) genClient.cacheGet(CacheKey.authCode);
  }

  public GiftCardResponse setAuthCode(String authCode) {
    // Writes through genClient under the authCode key and returns a GiftCardResponse, so the call
    // can be chained.
    return genClient.setOther(authCode, CacheKey.authCode);
  }

  public GiftCardResponse() {
  }

  public GiftCardResponse(JSONObject jsonObject) {
    // this() runs first, and the genClient field is initialised before any constructor body, so it
    // exists when the JSON is stored.
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public GiftCardResponse(String json) {
    this();
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      // The checked JSONException becomes unchecked, and the parse error is kept as its cause.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Although it is declared after the constructors, it is initialised before any constructor body
   * runs, so the this() calls above can use it; it is built around this instance.
   */
  private GenericClient<GiftCardResponse> genClient = new GenericClient<GiftCardResponse>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<GiftCardResponse> {
    /**
     * This key is read with extractEnum and the TxType class, while the other six keys use
     * extractOther with a plain Java type.
     */
    txType {
      public Object extractValue(GiftCardResponse obj) {
        return obj.genClient.extractEnum("txType", TxType.class);
      }
    },
    accountNumber {
      public Object extractValue(GiftCardResponse obj) {
        return obj.genClient.extractOther("accountNumber", String.class);
      }
    },
    begBal {
      public Object extractValue(GiftCardResponse obj) {
        return obj.genClient.extractOther("begBal", Long.class);
      }
    },
    endBal {
      public Object extractValue(GiftCardResponse obj) {
        return obj.genClient.extractOther("endBal", Long.class);
      }
    },
    requestAmount {
      public Object extractValue(GiftCardResponse obj) {
        return obj.genClient.extractOther("requestAmount", Long.class);
      }
    },
    transactionId {
      public Object extractValue(GiftCardResponse obj) {
        return obj.genClient.extractOther("transactionId", String.class);
      }
    },
    authCode {
      public Object extractValue(GiftCardResponse obj) {
        return obj.genClient.extractOther("authCode", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<GiftCardResponse> CREATOR = new Parcelable.Creator<GiftCardResponse>() {
    public GiftCardResponse createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      GiftCardResponse obj = new GiftCardResponse(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with the class loader of this Creator's class so that classes inside it
      // can be found; the change log is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public GiftCardResponse[] newArray(int size) {
      return new GiftCardResponse[size];
    }
  };

  public static final JSONifiable.Creator<GiftCardResponse> JSON_CREATOR = new JSONifiable.Creator<GiftCardResponse>() {
    public GiftCardResponse create(JSONObject jsonObject) {
      return new GiftCardResponse(jsonObject);
    }
  };

  /** Jackson reads this model from its JSON object, as in a v2 record's extra data. */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  private GiftCardResponse(Map<String, Object> json) {
    // Jackson has already bound the whole JSON value to a map, and wrapping it in a JSONObject
    // reuses the JSONObject constructor above.
    this(new JSONObject(json));
  }

  /** Jackson writes this model as its JSON object, as in a server request body. */
  @JsonValue
  private Map<String, Object> toJsonMap() {
    // Converts the JSON object from getJSONObject back into a map for Jackson to write.
    return JsonHelper.toMap(getJSONObject());
  }

  /**
   * No checks are made, so every state passes validation.
   */
  @Override
  public void validate() {
  }
}
