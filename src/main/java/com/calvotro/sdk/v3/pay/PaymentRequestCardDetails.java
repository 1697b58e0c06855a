/*
 * Keeps a payment request's card data as a JSON object inside a GenericClient and exposes it
 * through typed getters and chainable setters. Each getter passes a CacheKey constant to
 * genClient.cacheGet. That constant's extractValue reads the JSON key of the same name as a
 * String, Boolean, enum or nested TransactionData. Each setter hands its value and constant to
 * genClient.setOther. The same state is built from a JSONObject, from a Jackson map or from a
 * Parcel by CREATOR, and comes back out through getJSONObject or toJsonMap.
 */
package com.calvotro.sdk.v3.pay;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonHelper;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import org.json.JSONObject;

/**
 * The card of a payment request: tracks (plain and masked), PAN parts, holder, and the reader's
 * transaction data.
 */
public class PaymentRequestCardDetails extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Fields with no setter, like this one, get their values from the JSON the object was built
   * with: the JSONObject constructor, JSON_CREATOR, the Jackson creator or CREATOR.
   */
  public String getTrack1() {
    // The cast holds because the track1 constant extracts with String.class; if the literal class
    // in CacheKey changed, this cast would fail at run time.
    return (String) genClient.cacheGet(CacheKey.track1);
  }

  public String getTrack2() {
    return (String) genClient.cacheGet(CacheKey.track2);
  }

  public String getTrack3() {
    return (String) genClient.cacheGet(CacheKey.track3);
  }

  public Boolean getEncrypted() {
    // The result is a boxed Boolean, so unboxing it to a boolean throws NullPointerException
    // whenever cacheGet yields null; isNotNullEncrypted is the check to make first.
    return (Boolean) genClient.cacheGet(CacheKey.encrypted);
  }

  public boolean isNotNullEncrypted() {
    return genClient.cacheValueIsNotNull(CacheKey.encrypted);
  }

  public String getMaskedTrack1() {
    return (String) genClient.cacheGet(CacheKey.maskedTrack1);
  }

  public String getMaskedTrack2() {
    return (String) genClient.cacheGet(CacheKey.maskedTrack2);
  }

  public boolean hasMaskedTrack2() {
    // Uses cacheHasKey, a different query from the cacheValueIsNotNull calls behind the isNotNull
    // methods; maskedTrack2 is the only card field here with a has method.
    return genClient.cacheHasKey(CacheKey.maskedTrack2);
  }

  public PaymentRequestCardDetails setMaskedTrack2(String maskedTrack2) {
    // setOther's result is typed as this class, so setters can be chained on the returned object,
    // for example new PaymentRequestCardDetails().setFirstName(a).setLastName(b).
    return genClient.setOther(maskedTrack2, CacheKey.maskedTrack2);
  }

  public String getMaskedTrack3() {
    return (String) genClient.cacheGet(CacheKey.maskedTrack3);
  }

  public String getUniqueToken() {
    return (String) genClient.cacheGet(CacheKey.uniqueToken);
  }

  public String getPan() {
    return (String) genClient.cacheGet(CacheKey.pan);
  }

  public String getFirstName() {
    return (String) genClient.cacheGet(CacheKey.firstName);
  }

  public PaymentRequestCardDetails setFirstName(String firstName) {
    return genClient.setOther(firstName, CacheKey.firstName);
  }

  public String getLastName() {
    return (String) genClient.cacheGet(CacheKey.lastName);
  }

  public PaymentRequestCardDetails setLastName(String lastName) {
    return genClient.setOther(lastName, CacheKey.lastName);
  }

  public String getCountryCode() {
    return (String) genClient.cacheGet(CacheKey.countryCode);
  }

  public String getExp() {
    return (String) genClient.cacheGet(CacheKey.exp);
  }

  public String getStreetAddress() {
    return (String) genClient.cacheGet(CacheKey.streetAddress);
  }

  public String getZip() {
    return (String) genClient.cacheGet(CacheKey.zip);
  }

  public PaymentRequestCardDetails setZip(String zip) {
    return genClient.setOther(zip, CacheKey.zip);
  }

  public String getCvv() {
    return (String) genClient.cacheGet(CacheKey.cvv);
  }

  public String getLast4() {
    return (String) genClient.cacheGet(CacheKey.last4);
  }

  public PaymentRequestCardDetails setLast4(String last4) {
    return genClient.setOther(last4, CacheKey.last4);
  }

  public String getFirst4() {
    return (String) genClient.cacheGet(CacheKey.first4);
  }

  public String getDukptSerial() {
    return (String) genClient.cacheGet(CacheKey.dukptSerial);
  }

  public String getSwipeStatus() {
    return (String) genClient.cacheGet(CacheKey.swipeStatus);
  }

  public String getFingerprint() {
    return (String) genClient.cacheGet(CacheKey.fingerprint);
  }

  public String getDeviceSerial() {
    return (String) genClient.cacheGet(CacheKey.deviceSerial);
  }

  public Boolean getManualEntered() {
    // Same boxed-Boolean rule as getEncrypted: check isNotNullManualEntered before unboxing.
    return (Boolean) genClient.cacheGet(CacheKey.manualEntered);
  }

  public boolean isNotNullManualEntered() {
    return genClient.cacheValueIsNotNull(CacheKey.manualEntered);
  }

  public Boolean getAsync() {
    return (Boolean) genClient.cacheGet(CacheKey.async);
  }

  public boolean isNotNullAsync() {
    return genClient.cacheValueIsNotNull(CacheKey.async);
  }

  public PaymentRequestCardDetails setAsync(Boolean async) {
    return genClient.setOther(async, CacheKey.async);
  }

  public String getTransactionNo() {
    return (String) genClient.cacheGet(CacheKey.transactionNo);
  }

  public PaymentRequestCardDetails setTransactionNo(String transactionNo) {
    return genClient.setOther(transactionNo, CacheKey.transactionNo);
  }

  public CardType getCardType() {
    // cardType is read with extractEnum rather than extractOther, so the stored JSON value comes
    // back as a CardType constant, which is what this cast expects.
    return (CardType) genClient.cacheGet(CacheKey.cardType);
  }

  public PaymentRequestCardDetails setCardType(CardType cardType) {
    return genClient.setOther(cardType, CacheKey.cardType);
  }

  public CardEntryType getEntryType() {
    // entryType follows the same extractEnum path as cardType, with CardEntryType as the target
    // class.
    return (CardEntryType) genClient.cacheGet(CacheKey.entryType);
  }

  public PaymentRequestCardDetails setEntryType(CardEntryType entryType) {
    return genClient.setOther(entryType, CacheKey.entryType);
  }

  public String getCardholderName() {
    return (String) genClient.cacheGet(CacheKey.cardholderName);
  }

  public PaymentRequestCardDetails setCardholderName(String cardholderName) {
    return genClient.setOther(cardholderName, CacheKey.cardholderName);
  }

  public TransactionData getTransactionData() {
    // The transactionData constant uses extractRecord with TransactionData.JSON_CREATOR, so the
    // nested JSON object is turned into a TransactionData through that class's JSONObject
    // constructor.
    return (TransactionData) genClient.cacheGet(CacheKey.transactionData);
  }

  /**
   * Leaves genClient with no JSON set; the JSONObject constructor runs this first through this().
   */
  public PaymentRequestCardDetails() {
  }

  public PaymentRequestCardDetails(JSONObject jsonObject) {
    this();
    // genClient already exists here even though it is declared further down: the this() call runs
    // the no-argument constructor, and that is where field initializers run.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    // Gives GenericParcelable the same GenericClient that every getter and setter in this class
    // uses.
    return genClient;
  }

  /**
   * One client per instance holds all of this object's state. The CacheKey constants reach it as
   * obj.genClient, which compiles only because the enum is nested in this class.
   */
  private GenericClient<PaymentRequestCardDetails> genClient = new GenericClient<PaymentRequestCardDetails>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PaymentRequestCardDetails> {
    track1 {
      public Object extractValue(PaymentRequestCardDetails obj) {
        // The JSON key is this string literal, not the constant's name, so renaming a constant
        // alone does not change the key; the class argument fixes what the getter's cast receives.
        return obj.genClient.extractOther("track1", String.class);
      }
    },
    track2 {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("track2", String.class);
      }
    },
    track3 {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("track3", String.class);
      }
    },
    encrypted {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("encrypted", Boolean.class);
      }
    },
    maskedTrack1 {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("maskedTrack1", String.class);
      }
    },
    maskedTrack2 {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("maskedTrack2", String.class);
      }
    },
    maskedTrack3 {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("maskedTrack3", String.class);
      }
    },
    uniqueToken {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("uniqueToken", String.class);
      }
    },
    pan {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("pan", String.class);
      }
    },
    firstName {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("firstName", String.class);
      }
    },
    lastName {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("lastName", String.class);
      }
    },
    countryCode {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("countryCode", String.class);
      }
    },
    exp {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("exp", String.class);
      }
    },
    streetAddress {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("streetAddress", String.class);
      }
    },
    zip {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("zip", String.class);
      }
    },
    cvv {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("cvv", String.class);
      }
    },
    last4 {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("last4", String.class);
      }
    },
    first4 {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("first4", String.class);
      }
    },
    dukptSerial {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("dukptSerial", String.class);
      }
    },
    swipeStatus {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("swipeStatus", String.class);
      }
    },
    fingerprint {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("fingerprint", String.class);
      }
    },
    deviceSerial {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("deviceSerial", String.class);
      }
    },
    manualEntered {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("manualEntered", Boolean.class);
      }
    },
    async {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("async", Boolean.class);
      }
    },
    transactionNo {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("transactionNo", String.class);
      }
    },
    cardType {
      public Object extractValue(PaymentRequestCardDetails obj) {
        // extractEnum takes the enum class, so a new enum-typed field needs its class passed here
        // and a matching cast in its getter.
        return obj.genClient.extractEnum("cardType", CardType.class);
      }
    },
    entryType {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractEnum("entryType", CardEntryType.class);
      }
    },
    cardholderName {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractOther("cardholderName", String.class);
      }
    },
    transactionData {
      public Object extractValue(PaymentRequestCardDetails obj) {
        return obj.genClient.extractRecord("transactionData", TransactionData.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    // Delegates fully to genClient, so toJsonMap serializes exactly the object returned here.
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PaymentRequestCardDetails> CREATOR = new Parcelable.Creator<PaymentRequestCardDetails>() {
    public PaymentRequestCardDetails createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PaymentRequestCardDetails obj = new PaymentRequestCardDetails(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Inside this anonymous Creator, getClass() is the Creator's own class, and its loader is
      // used to unmarshal the bundle. The change log bundle on the next line is read with no
      // loader given.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PaymentRequestCardDetails[] newArray(int size) {
      return new PaymentRequestCardDetails[size];
    }
  };

  public static final JSONifiable.Creator<PaymentRequestCardDetails> JSON_CREATOR = new JSONifiable.Creator<PaymentRequestCardDetails>() {
    public PaymentRequestCardDetails create(JSONObject jsonObject) {
      // Lets code holding only a JSONObject build this type, as the JSON constructor does.
      return new PaymentRequestCardDetails(jsonObject);
    }
  };

  /** Jackson reads this model from its JSON object, as in a v2 record's extra data. */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  private PaymentRequestCardDetails(Map<String, Object> json) {
    // Jackson passes the whole JSON object as a Map, and the JSONObject built from it takes the
    // same path as JSON_CREATOR.
    this(new JSONObject(json));
  }

  /** Jackson writes this model as its JSON object, as in a server request body. */
  @JsonValue
  private Map<String, Object> toJsonMap() {
    return JsonHelper.toMap(getJSONObject());
  }

  @Override
  public void validate() {
  }
}
