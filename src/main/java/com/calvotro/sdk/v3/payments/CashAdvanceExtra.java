/*
 * Wraps the cash advance data of a payment: a serial number string and a nested
 * CashAdvanceCustomerIdentification record, both read through a GenericClient. It can be built
 * empty, from a JSONObject, or from JSON text, where text that fails to parse becomes an
 * IllegalArgumentException. The Parcel and JSON creators rebuild it the same way as the other
 * records here.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cash advance data of a payment.
 */
public class CashAdvanceExtra extends GenericParcelable implements JSONifiable, Validator {

  public String getCashAdvanceSerialNum() {
    return (String) genClient.cacheGet(CacheKey.cashAdvanceSerialNum);
  }

  /**
   * The nested record is built by extractRecord with
   * CashAdvanceCustomerIdentification.JSON_CREATOR, which is what makes this cast hold.
   */
  public CashAdvanceCustomerIdentification getCashAdvanceCustomerIdentification() {
    return (CashAdvanceCustomerIdentification) genClient.cacheGet(CacheKey.cashAdvanceCustomerIdentification);
  }

  public CashAdvanceExtra() {
  }

  public CashAdvanceExtra(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public CashAdvanceExtra(String json) {
    // The call to this() runs first, so genClient is set before the parsed object is passed to it.
    this();
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      // The JSONException is kept as the cause, so its parse message survives, while callers get
      // an unchecked exception.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<CashAdvanceExtra> genClient = new GenericClient<CashAdvanceExtra>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<CashAdvanceExtra> {
    /**
     * The serial number is read as text with extractOther; this class has no setter for it or for
     * the identification record.
     */
    cashAdvanceSerialNum {
      public Object extractValue(CashAdvanceExtra obj) {
        return obj.genClient.extractOther("cashAdvanceSerialNum", String.class);
      }
    },
    cashAdvanceCustomerIdentification {
      public Object extractValue(CashAdvanceExtra obj) {
        return obj.genClient.extractRecord("cashAdvanceCustomerIdentification", CashAdvanceCustomerIdentification.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<CashAdvanceExtra> CREATOR = new Parcelable.Creator<CashAdvanceExtra>() {
    public CashAdvanceExtra createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      CashAdvanceExtra obj = new CashAdvanceExtra(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public CashAdvanceExtra[] newArray(int size) {
      return new CashAdvanceExtra[size];
    }
  };

  /**
   * Uses the JSONObject constructor, so no text parsing happens on this path.
   */
  public static final JSONifiable.Creator<CashAdvanceExtra> JSON_CREATOR = new JSONifiable.Creator<CashAdvanceExtra>() {
    public CashAdvanceExtra create(JSONObject jsonObject) {
      return new CashAdvanceExtra(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
