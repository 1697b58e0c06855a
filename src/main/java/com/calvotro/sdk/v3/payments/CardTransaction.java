/*
 * Carries the card side of a transaction: brand, how the card was read, first six and last four
 * digits, transaction type and state, auth and reference codes, a string map of extras, a token, a
 * vaulted card, an AVS result and balances. Every accessor goes through one GenericClient. Enum
 * fields are read with extractEnum, text and numbers with extractOther, the vaulted card with
 * extractRecord, and the extras with extractMap followed by a copy. Setters store through
 * setOther, except setVaultedCard, which uses setRecord; getJSONObject and the Parcel creator
 * expose the same client state.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The card side of a payment, credit or refund: card type, entry type, state, auth code and the
 * reader's extras.
 */
public class CardTransaction extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The cast relies on the cardType constant extracting with CardType.class, so changing the enum
   * type means changing both places.
   */
  public CardType getCardType() {
    return (CardType) genClient.cacheGet(CacheKey.cardType);
  }

  public CardTransaction setCardType(CardType cardType) {
    return genClient.setOther(cardType, CacheKey.cardType);
  }

  /**
   * Returns the CardEntryType constant that extractEnum picks for the entryType string in the
   * JSON.
   */
  public CardEntryType getEntryType() {
    return (CardEntryType) genClient.cacheGet(CacheKey.entryType);
  }

  public CardTransaction setEntryType(CardEntryType entryType) {
    return genClient.setOther(entryType, CacheKey.entryType);
  }

  /**
   * Both digit fields are plain strings from extractOther, and no length or format is checked in
   * this class.
   */
  public String getFirst6() {
    return (String) genClient.cacheGet(CacheKey.first6);
  }

  public CardTransaction setFirst6(String first6) {
    return genClient.setOther(first6, CacheKey.first6);
  }

  public String getLast4() {
    return (String) genClient.cacheGet(CacheKey.last4);
  }

  public CardTransaction setLast4(String last4) {
    return genClient.setOther(last4, CacheKey.last4);
  }

  public CardTransactionType getType() {
    return (CardTransactionType) genClient.cacheGet(CacheKey.type);
  }

  public boolean isNotNullType() {
    return genClient.cacheValueIsNotNull(CacheKey.type);
  }

  public CardTransaction setType(CardTransactionType type) {
    return genClient.setOther(type, CacheKey.type);
  }

  public String getAuthCode() {
    return (String) genClient.cacheGet(CacheKey.authCode);
  }

  public CardTransaction setAuthCode(String authCode) {
    return genClient.setOther(authCode, CacheKey.authCode);
  }

  public String getReferenceId() {
    return (String) genClient.cacheGet(CacheKey.referenceId);
  }

  public CardTransaction setReferenceId(String referenceId) {
    return genClient.setOther(referenceId, CacheKey.referenceId);
  }

  public String getTransactionNo() {
    return (String) genClient.cacheGet(CacheKey.transactionNo);
  }

  public CardTransaction setTransactionNo(String transactionNo) {
    return genClient.setOther(transactionNo, CacheKey.transactionNo);
  }

  public CardTransactionState getState() {
    return (CardTransactionState) genClient.cacheGet(CacheKey.state);
  }

  public boolean isNotNullState() {
    return genClient.cacheValueIsNotNull(CacheKey.state);
  }

  public boolean hasState() {
    return genClient.cacheHasKey(CacheKey.state);
  }

  public CardTransaction setState(CardTransactionState state) {
    return genClient.setOther(state, CacheKey.state);
  }

  /**
   * This is an unchecked cast. The extra constant yields either a HashMap copy from mutableMap or
   * null, and setExtra stores whatever map the caller passes.
   */
  public Map<String, String> getExtra() {
    return (Map<String, String>) genClient.cacheGet(CacheKey.extra);
  }

  public boolean isNotNullExtra() {
    return genClient.cacheValueIsNotNull(CacheKey.extra);
  }

  public boolean hasExtra() {
    return genClient.cacheHasKey(CacheKey.extra);
  }

  public CardTransaction setExtra(Map<String, String> extra) {
    return genClient.setOther(extra, CacheKey.extra);
  }

  public String getCardholderName() {
    return (String) genClient.cacheGet(CacheKey.cardholderName);
  }

  public CardTransaction setCardholderName(String cardholderName) {
    return genClient.setOther(cardholderName, CacheKey.cardholderName);
  }

  public String getToken() {
    return (String) genClient.cacheGet(CacheKey.token);
  }

  public CardTransaction setToken(String token) {
    return genClient.setOther(token, CacheKey.token);
  }

  /**
   * Uses setRecord, as other nested JSONifiable records do; the AVS result below is an enum and
   * uses setOther.
   */
  public CardTransaction setVaultedCard(VaultedCard vaultedCard) {
    return genClient.setRecord(vaultedCard, CacheKey.vaultedCard);
  }

  public CardTransaction setAvsResult(AVSResult avsResult) {
    return genClient.setOther(avsResult, CacheKey.avsResult);
  }

  /**
   * Both balances are Long values read with extractOther, and this class offers only getters for
   * them.
   */
  public Long getBegBalance() {
    return (Long) genClient.cacheGet(CacheKey.begBalance);
  }

  public Long getEndBalance() {
    return (Long) genClient.cacheGet(CacheKey.endBalance);
  }

  public CardTransaction() {
  }

  /**
   * The call to this() leaves genClient initialized, so setJsonObject has a client to act on.
   */
  public CardTransaction(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * This single client holds every field of the instance and is shared by both creators.
   */
  private GenericClient<CardTransaction> genClient = new GenericClient<CardTransaction>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<CardTransaction> {
    cardType {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractEnum("cardType", CardType.class);
      }
    },
    entryType {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractEnum("entryType", CardEntryType.class);
      }
    },
    first6 {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractOther("first6", String.class);
      }
    },
    last4 {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractOther("last4", String.class);
      }
    },
    type {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractEnum("type", CardTransactionType.class);
      }
    },
    authCode {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractOther("authCode", String.class);
      }
    },
    referenceId {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractOther("referenceId", String.class);
      }
    },
    transactionNo {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractOther("transactionNo", String.class);
      }
    },
    state {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractEnum("state", CardTransactionState.class);
      }
    },
    /**
     * The result of extractMap goes through mutableMap, so a caller who edits the returned map
     * changes a separate HashMap, not the one extractMap returned.
     */
    extra {
      public Object extractValue(CardTransaction obj) {
        return mutableMap(obj.genClient.extractMap("extra"));
      }
    },
    cardholderName {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractOther("cardholderName", String.class);
      }
    },
    token {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractOther("token", String.class);
      }
    },
    /**
     * This is the only record-valued key here; VaultedCard.JSON_CREATOR turns the nested JSON
     * object into a VaultedCard.
     */
    vaultedCard {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractRecord("vaultedCard", VaultedCard.JSON_CREATOR);
      }
    },
    /**
     * It is read with extractEnum but written with setOther, the same pairing as cardType,
     * entryType, type and state.
     */
    avsResult {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractEnum("avsResult", AVSResult.class);
      }
    },
    begBalance {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractOther("begBalance", Long.class);
      }
    },
    endBalance {
      public Object extractValue(CardTransaction obj) {
        return obj.genClient.extractOther("endBalance", Long.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<CardTransaction> CREATOR = new Parcelable.Creator<CardTransaction>() {
    public CardTransaction createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      CardTransaction obj = new CardTransaction(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle read here passes the creator's class loader, and the change log is read last
      // without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public CardTransaction[] newArray(int size) {
      return new CardTransaction[size];
    }
  };

  /**
   * Builds through the JSONObject constructor, which is the form extractRecord needs when a
   * CardTransaction is nested in a Credit.
   */
  public static final JSONifiable.Creator<CardTransaction> JSON_CREATOR = new JSONifiable.Creator<CardTransaction>() {
    public CardTransaction create(JSONObject jsonObject) {
      return new CardTransaction(jsonObject);
    }
  };

  /** The extras as a map the caller may change; setting it back stores the change. */
  private static Map<String, String> mutableMap(Map<String, String> map) {
    // A null map stays null; any other map is copied shallowly into a new HashMap. For example,
    // {"k":"v"} becomes a new map holding "k" to "v", and later puts on it leave the argument
    // untouched.
    return map == null ? null : new HashMap<String, String>(map);
  }

  @Override
  public void validate() {
  }
}
