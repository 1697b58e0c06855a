/*
 * Models a card token request and its outcome as optional fields held by a GenericClient, which
 * every getter, check and setter reaches through a CacheKey constant. An instance starts empty and
 * is filled by setters, or is loaded from a JSONObject or JSON text. getJSONObject hands back the
 * client's JSON, and CREATOR rebuilds an instance from a Parcel. Nested models (Tender, Reference,
 * CardTransaction, TransactionInfo) go through the client's record calls and their JSON_CREATOR
 * factories, while enums and plain values go through the other calls.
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
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card token request (card verification) and its result.
 */
public class TokenRequest extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Returns whatever the client caches under CacheKey.id, cast to String; an unset field gives
   * null, and a cached value of another type fails here with ClassCastException.
   */
  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * Asks the client's cacheValueIsNotNull, a different query from the cacheHasKey call that hasId
   * makes just below.
   */
  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  /**
   * Plain values and enums are stored with setOther; the result is typed TokenRequest through the
   * client's type parameter.
   */
  public TokenRequest setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  /**
   * Has a null check but no has-check; on the JSON path this field is filled by extractEnum with
   * TokenRequestType as the target class.
   */
  public TokenRequestType getType() {
    return (TokenRequestType) genClient.cacheGet(CacheKey.type);
  }

  public boolean isNotNullType() {
    return genClient.cacheValueIsNotNull(CacheKey.type);
  }

  public TokenRequest setType(TokenRequestType type) {
    return genClient.setOther(type, CacheKey.type);
  }

  public Result getResult() {
    return (Result) genClient.cacheGet(CacheKey.result);
  }

  public boolean isNotNullResult() {
    return genClient.cacheValueIsNotNull(CacheKey.result);
  }

  public TokenRequest setResult(Result result) {
    return genClient.setOther(result, CacheKey.result);
  }

  /**
   * Tender has only this getter and its setter; it has no presence or null check.
   */
  public Tender getTender() {
    return (Tender) genClient.cacheGet(CacheKey.tender);
  }

  /**
   * Nested models are stored with setRecord rather than setOther; on the JSON path the same field
   * is rebuilt by extractRecord with Tender.JSON_CREATOR.
   */
  public TokenRequest setTender(Tender tender) {
    return genClient.setRecord(tender, CacheKey.tender);
  }

  public Reference getEmployee() {
    return (Reference) genClient.cacheGet(CacheKey.employee);
  }

  public boolean isNotNullEmployee() {
    return genClient.cacheValueIsNotNull(CacheKey.employee);
  }

  public boolean hasEmployee() {
    return genClient.cacheHasKey(CacheKey.employee);
  }

  public TokenRequest setEmployee(Reference employee) {
    return genClient.setRecord(employee, CacheKey.employee);
  }

  public CardTransaction getCardTransaction() {
    return (CardTransaction) genClient.cacheGet(CacheKey.cardTransaction);
  }

  public boolean isNotNullCardTransaction() {
    return genClient.cacheValueIsNotNull(CacheKey.cardTransaction);
  }

  public TokenRequest setCardTransaction(CardTransaction cardTransaction) {
    return genClient.setRecord(cardTransaction, CacheKey.cardTransaction);
  }

  /**
   * Boxed Long, so an unset time comes back null, and unboxing that into a long throws
   * NullPointerException.
   */
  public Long getCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.createdTime);
  }

  public boolean isNotNullCreatedTime() {
    return genClient.cacheValueIsNotNull(CacheKey.createdTime);
  }

  public boolean hasCreatedTime() {
    return genClient.cacheHasKey(CacheKey.createdTime);
  }

  public TokenRequest setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  /**
   * Only createdTime and modifiedTime have a clear method; it passes the key to the client's clear
   * call.
   */
  public void clearCreatedTime() {
    genClient.clear(CacheKey.createdTime);
  }

  public Long getModifiedTime() {
    return (Long) genClient.cacheGet(CacheKey.modifiedTime);
  }

  public TokenRequest setModifiedTime(Long modifiedTime) {
    return genClient.setOther(modifiedTime, CacheKey.modifiedTime);
  }

  public void clearModifiedTime() {
    genClient.clear(CacheKey.modifiedTime);
  }

  public String getExternalReferenceId() {
    return (String) genClient.cacheGet(CacheKey.externalReferenceId);
  }

  public TokenRequest setExternalReferenceId(String externalReferenceId) {
    return genClient.setOther(externalReferenceId, CacheKey.externalReferenceId);
  }

  public TransactionInfo getTransactionInfo() {
    return (TransactionInfo) genClient.cacheGet(CacheKey.transactionInfo);
  }

  public boolean isNotNullTransactionInfo() {
    return genClient.cacheValueIsNotNull(CacheKey.transactionInfo);
  }

  public boolean hasTransactionInfo() {
    return genClient.cacheHasKey(CacheKey.transactionInfo);
  }

  public TokenRequest setTransactionInfo(TransactionInfo transactionInfo) {
    return genClient.setRecord(transactionInfo, CacheKey.transactionInfo);
  }

  public TokenRequest() {
  }

  /**
   * this() runs the genClient field initializer first, so the client exists before setJsonObject
   * is called, even though the field is declared further down.
   */
  public TokenRequest(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public TokenRequest(String json) {
    this();
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      // The checked JSONException is rethrown as an unchecked exception, with the original kept as
      // its cause.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * There is one client per instance, and it is given this object; all field values live in it
   * rather than in Java fields.
   */
  private GenericClient<TokenRequest> genClient = new GenericClient<TokenRequest>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<TokenRequest> {
    /**
     * Each constant passes its JSON key as a separate string literal, so renaming a constant does
     * not change the key it reads. A new field needs a constant, a matching key literal and its
     * accessors.
     */
    id {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    type {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractEnum("type", TokenRequestType.class);
      }
    },
    result {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractEnum("result", Result.class);
      }
    },
    tender {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractRecord("tender", Tender.JSON_CREATOR);
      }
    },
    employee {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractRecord("employee", Reference.JSON_CREATOR);
      }
    },
    cardTransaction {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractRecord("cardTransaction", CardTransaction.JSON_CREATOR);
      }
    },
    createdTime {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    modifiedTime {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractOther("modifiedTime", Long.class);
      }
    },
    externalReferenceId {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractOther("externalReferenceId", String.class);
      }
    },
    transactionInfo {
      public Object extractValue(TokenRequest obj) {
        return obj.genClient.extractRecord("transactionInfo", TransactionInfo.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * The three reads must keep their sequence; reordering them would take each value from the wrong
   * bytes of the parcel.
   */
  public static final Parcelable.Creator<TokenRequest> CREATOR = new Parcelable.Creator<TokenRequest>() {
    public TokenRequest createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      TokenRequest obj = new TokenRequest(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Inside the anonymous class, getClass() is the Creator's own class, so the bundle is read
      // with that class's loader; the change log on the next line is read without a loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    // Returns an array of the given size whose slots are all null, as the Parcelable.Creator
    // contract expects.
    public TokenRequest[] newArray(int size) {
      return new TokenRequest[size];
    }
  };

  /**
   * Wraps the JSONObject constructor so that other models can rebuild a nested TokenRequest, in
   * the way CacheKey uses the JSON_CREATOR of each nested type.
   */
  public static final JSONifiable.Creator<TokenRequest> JSON_CREATOR = new JSONifiable.Creator<TokenRequest>() {
    public TokenRequest create(JSONObject jsonObject) {
      return new TokenRequest(jsonObject);
    }
  };

  /**
   * The body is empty, so validation passes for any set of fields, including none.
   */
  @Override
  public void validate() {
  }
}
