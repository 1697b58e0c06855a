/*
 * A GenericClient-backed record for one payment request on an order. It holds the amounts (amount,
 * tip, tax, cash tendered), the tender and optional card details, ids and employee data. It also
 * holds lists of LineItemPayment and TaxableAmountRate records and a ServiceChargeAmount record.
 * Getters read values the client extracts from the JSON object through the CacheKey constants.
 * Setters store scalars with setOther, nested records with setRecord and lists with
 * setArrayRecord. It can be built empty, from a JSONObject, from JSON text or from a parcel, and
 * validate checks only the amount and the tender.
 */
package com.calvotro.sdk.v3.pay;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.payments.LineItemPayment;
import com.calvotro.sdk.v3.payments.ServiceChargeAmount;
import com.calvotro.sdk.v3.payments.TaxableAmountRate;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to pay (part of) an order, as a client hands it to the order service's pay call.
 */
public class PaymentRequest extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public PaymentRequest setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  /**
   * orderId, employeeId, employeeName and timestamp come in only through the JSON or parcel the
   * object is built from.
   */
  public String getOrderId() {
    return (String) genClient.cacheGet(CacheKey.orderId);
  }

  public Long getAmount() {
    // A Long rather than a long, so a missing amount reads as null, which validate rejects.
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  public boolean isNotNullAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.amount);
  }

  public boolean hasAmount() {
    return genClient.cacheHasKey(CacheKey.amount);
  }

  public PaymentRequest setAmount(Long amount) {
    // Scalars go through setOther; the card and tender below are nested records and use setRecord
    // instead.
    return genClient.setOther(amount, CacheKey.amount);
  }

  public Long getTipAmount() {
    return (Long) genClient.cacheGet(CacheKey.tipAmount);
  }

  public boolean isNotNullTipAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.tipAmount);
  }

  public boolean hasTipAmount() {
    return genClient.cacheHasKey(CacheKey.tipAmount);
  }

  public PaymentRequest setTipAmount(Long tipAmount) {
    return genClient.setOther(tipAmount, CacheKey.tipAmount);
  }

  public Long getTaxAmount() {
    return (Long) genClient.cacheGet(CacheKey.taxAmount);
  }

  public boolean isNotNullTaxAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.taxAmount);
  }

  public boolean hasTaxAmount() {
    return genClient.cacheHasKey(CacheKey.taxAmount);
  }

  public PaymentRequest setTaxAmount(Long taxAmount) {
    // Kept as its own field, apart from amount and tipAmount, and null until set.
    return genClient.setOther(taxAmount, CacheKey.taxAmount);
  }

  public Long getCashTendered() {
    return (Long) genClient.cacheGet(CacheKey.cashTendered);
  }

  public PaymentRequest setCashTendered(Long cashTendered) {
    return genClient.setOther(cashTendered, CacheKey.cashTendered);
  }

  public PaymentRequestCardDetails getCard() {
    // The card details are a nested record, rebuilt from JSON with
    // PaymentRequestCardDetails.JSON_CREATOR.
    return (PaymentRequestCardDetails) genClient.cacheGet(CacheKey.card);
  }

  public boolean isNotNullCard() {
    return genClient.cacheValueIsNotNull(CacheKey.card);
  }

  public boolean hasCard() {
    return genClient.cacheHasKey(CacheKey.card);
  }

  public PaymentRequest setCard(PaymentRequestCardDetails card) {
    return genClient.setRecord(card, CacheKey.card);
  }

  public Tender getTender() {
    // Tender is a nested record read through Tender.JSON_CREATOR; validate requires it to be
    // non-null.
    return (Tender) genClient.cacheGet(CacheKey.tender);
  }

  public PaymentRequest setTender(Tender tender) {
    return genClient.setRecord(tender, CacheKey.tender);
  }

  public String getAuthorizationCode() {
    return (String) genClient.cacheGet(CacheKey.authorizationCode);
  }

  public PaymentRequest setAuthorizationCode(String authorizationCode) {
    return genClient.setOther(authorizationCode, CacheKey.authorizationCode);
  }

  public String getExternalPaymentId() {
    return (String) genClient.cacheGet(CacheKey.externalPaymentId);
  }

  public PaymentRequest setExternalPaymentId(String externalPaymentId) {
    return genClient.setOther(externalPaymentId, CacheKey.externalPaymentId);
  }

  public String getEmployeeId() {
    return (String) genClient.cacheGet(CacheKey.employeeId);
  }

  public String getEmployeeName() {
    return (String) genClient.cacheGet(CacheKey.employeeName);
  }

  public Long getTimestamp() {
    return (Long) genClient.cacheGet(CacheKey.timestamp);
  }

  public List<LineItemPayment> getLineItems() {
    // Unchecked cast: the cache holds the list that extractListRecord built with
    // LineItemPayment.JSON_CREATOR.
    return (List<LineItemPayment>) genClient.cacheGet(CacheKey.lineItems);
  }

  public boolean isNotNullLineItems() {
    return genClient.cacheValueIsNotNull(CacheKey.lineItems);
  }

  public boolean isNotEmptyLineItems() {
    // A missing key, a null list and an empty list all give false here; only an empty but non-null
    // list passes isNotNullLineItems yet fails this check.
    return isNotNullLineItems() && !((List<LineItemPayment>) genClient.cacheGet(CacheKey.lineItems)).isEmpty();
  }

  public boolean hasLineItems() {
    return genClient.cacheHasKey(CacheKey.lineItems);
  }

  public PaymentRequest setLineItems(List<LineItemPayment> lineItems) {
    // Lists are stored with setArrayRecord, to match extractListRecord on the read side.
    return genClient.setArrayRecord(lineItems, CacheKey.lineItems);
  }

  public void clearLineItems() {
    // Removes the field through the client rather than storing a value in it.
    genClient.clear(CacheKey.lineItems);
  }

  public List<TaxableAmountRate> getTaxableAmountRates() {
    return (List<TaxableAmountRate>) genClient.cacheGet(CacheKey.taxableAmountRates);
  }

  public boolean isNotNullTaxableAmountRates() {
    return genClient.cacheValueIsNotNull(CacheKey.taxableAmountRates);
  }

  public PaymentRequest setTaxableAmountRates(List<TaxableAmountRate> taxableAmountRates) {
    // Stored the same way as the line items and read back through TaxableAmountRate.JSON_CREATOR.
    return genClient.setArrayRecord(taxableAmountRates, CacheKey.taxableAmountRates);
  }

  public ServiceChargeAmount getServiceChargeAmount() {
    return (ServiceChargeAmount) genClient.cacheGet(CacheKey.serviceChargeAmount);
  }

  public boolean isNotNullServiceChargeAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.serviceChargeAmount);
  }

  public PaymentRequest setServiceChargeAmount(ServiceChargeAmount serviceChargeAmount) {
    // A single nested record, read back through ServiceChargeAmount.JSON_CREATOR.
    return genClient.setRecord(serviceChargeAmount, CacheKey.serviceChargeAmount);
  }

  public PaymentRequest() {
  }

  public PaymentRequest(JSONObject jsonObject) {
    this();
    // The JSON object becomes the backing store; validate is a separate call.
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public PaymentRequest(String json) {
    this();
    // JSONException is a checked exception, so it is wrapped with the parse error kept as the
    // cause, and the constructor never returns a half-built object.
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Field initializers run before the constructor bodies, so every constructor can use genClient
   * right after this().
   */
  private GenericClient<PaymentRequest> genClient = new GenericClient<PaymentRequest>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<PaymentRequest> {
    id {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    orderId {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("orderId", String.class);
      }
    },
    amount {
      public Object extractValue(PaymentRequest obj) {
        // The money fields amount, tipAmount, taxAmount and cashTendered are all extracted as
        // Long, matching their boxed getters.
        return obj.genClient.extractOther("amount", Long.class);
      }
    },
    tipAmount {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("tipAmount", Long.class);
      }
    },
    taxAmount {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("taxAmount", Long.class);
      }
    },
    cashTendered {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("cashTendered", Long.class);
      }
    },
    card {
      public Object extractValue(PaymentRequest obj) {
        // Nested records are extracted through the nested type's JSON_CREATOR; each key string
        // must equal the JSON field name.
        return obj.genClient.extractRecord("card", PaymentRequestCardDetails.JSON_CREATOR);
      }
    },
    tender {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractRecord("tender", Tender.JSON_CREATOR);
      }
    },
    authorizationCode {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("authorizationCode", String.class);
      }
    },
    externalPaymentId {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("externalPaymentId", String.class);
      }
    },
    employeeId {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("employeeId", String.class);
      }
    },
    employeeName {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("employeeName", String.class);
      }
    },
    timestamp {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractOther("timestamp", Long.class);
      }
    },
    lineItems {
      public Object extractValue(PaymentRequest obj) {
        // List fields use extractListRecord with the element type's JSON_CREATOR, so each element
        // comes back as a typed record.
        return obj.genClient.extractListRecord("lineItems", LineItemPayment.JSON_CREATOR);
      }
    },
    taxableAmountRates {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractListRecord("taxableAmountRates", TaxableAmountRate.JSON_CREATOR);
      }
    },
    serviceChargeAmount {
      public Object extractValue(PaymentRequest obj) {
        return obj.genClient.extractRecord("serviceChargeAmount", ServiceChargeAmount.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    // Gives the client's JSON object, the same form the JSONObject constructor accepts.
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<PaymentRequest> CREATOR = new Parcelable.Creator<PaymentRequest>() {
    public PaymentRequest createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      PaymentRequest obj = new PaymentRequest(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Read with the Creator class's loader so Parcelables inside the bundle can be rebuilt; the
      // change log is read after it, as it was written.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public PaymentRequest[] newArray(int size) {
      return new PaymentRequest[size];
    }
  };

  public static final JSONifiable.Creator<PaymentRequest> JSON_CREATOR = new JSONifiable.Creator<PaymentRequest>() {
    public PaymentRequest create(JSONObject jsonObject) {
      // Other records use this creator when a PaymentRequest is nested in their JSON.
      return new PaymentRequest(jsonObject);
    }
  };

  /** Throws for a missing amount or tender, which the order service relies on. */
  @Override
  public void validate() {
    // Amount is checked before tender, so when both are missing the error raised names amount.
    genClient.validateNull(getAmount(), "amount");
    genClient.validateNull(getTender(), "tender");
  }
}
