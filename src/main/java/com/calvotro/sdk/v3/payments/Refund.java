/*
 * Holds one refund as fields backed by JSON: plain values (ids, amounts, times, flags) and nested
 * records (References, Tender, ServiceChargeAmount, TransactionInfo, GermanInfo, and lists of
 * References and TaxableAmountRates). Getters read from the shared GenericClient by CacheKey, and
 * setters write through setOther, setRecord or setArrayRecord according to the field's kind. Each
 * CacheKey builds nested values with the nested type's JSON_CREATOR, so a new record field needs a
 * matching creator. Instances come from JSON, from JSON_CREATOR or from a Parcel through CREATOR.
 * validate demands only a payment reference.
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

import java.util.List;

import org.json.JSONObject;

/**
 * A refund of (part of) a payment.
 */
public class Refund extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  /**
   * hasId uses cacheHasKey and isNotNullId uses cacheValueIsNotNull, so a key that is present but
   * null can make hasId true while isNotNullId is false.
   */
  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public Refund setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public Reference getOrderRef() {
    return (Reference) genClient.cacheGet(CacheKey.orderRef);
  }

  /**
   * Reference values are nested records, so they go through setRecord rather than the setOther
   * used for strings, numbers and booleans.
   */
  public Refund setOrderRef(Reference orderRef) {
    return genClient.setRecord(orderRef, CacheKey.orderRef);
  }

  public Reference getPayment() {
    return (Reference) genClient.cacheGet(CacheKey.payment);
  }

  public boolean isNotNullPayment() {
    return genClient.cacheValueIsNotNull(CacheKey.payment);
  }

  public Refund setPayment(Reference payment) {
    return genClient.setRecord(payment, CacheKey.payment);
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

  public Refund setEmployee(Reference employee) {
    return genClient.setRecord(employee, CacheKey.employee);
  }

  public Reference getDevice() {
    return (Reference) genClient.cacheGet(CacheKey.device);
  }

  public boolean isNotNullDevice() {
    return genClient.cacheValueIsNotNull(CacheKey.device);
  }

  public Refund setDevice(Reference device) {
    return genClient.setRecord(device, CacheKey.device);
  }

  /**
   * Amounts are boxed Longs that may be null; unboxing them into long arithmetic throws
   * NullPointerException, so check isNotNullAmount first.
   */
  public Long getAmount() {
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  public boolean isNotNullAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.amount);
  }

  public boolean hasAmount() {
    return genClient.cacheHasKey(CacheKey.amount);
  }

  public Refund setAmount(Long amount) {
    return genClient.setOther(amount, CacheKey.amount);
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

  public Refund setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, CacheKey.taxAmount);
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

  public Refund setTipAmount(Long tipAmount) {
    return genClient.setOther(tipAmount, CacheKey.tipAmount);
  }

  public Long getCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.createdTime);
  }

  public boolean isNotNullCreatedTime() {
    return genClient.cacheValueIsNotNull(CacheKey.createdTime);
  }

  public boolean hasCreatedTime() {
    return genClient.cacheHasKey(CacheKey.createdTime);
  }

  public Refund setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  /**
   * Removes the created time through genClient.clear instead of setting it to null; clearLineItems
   * below works the same way.
   */
  public void clearCreatedTime() {
    genClient.clear(CacheKey.createdTime);
  }

  public Long getClientCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.clientCreatedTime);
  }

  public boolean hasClientCreatedTime() {
    return genClient.cacheHasKey(CacheKey.clientCreatedTime);
  }

  public Refund setClientCreatedTime(Long clientCreatedTime) {
    return genClient.setOther(clientCreatedTime, CacheKey.clientCreatedTime);
  }

  public List<Reference> getLineItems() {
    return (List<Reference>) genClient.cacheGet(CacheKey.lineItems);
  }

  public boolean isNotNullLineItems() {
    return genClient.cacheValueIsNotNull(CacheKey.lineItems);
  }

  /**
   * The && short-circuits, so the list is cast and tested only when it is not null: null gives
   * false, an empty list gives false, a list with one Reference gives true.
   */
  public boolean isNotEmptyLineItems() {
    return isNotNullLineItems() && !((List<Reference>) genClient.cacheGet(CacheKey.lineItems)).isEmpty();
  }

  public boolean hasLineItems() {
    return genClient.cacheHasKey(CacheKey.lineItems);
  }

  /**
   * Lists of records go through setArrayRecord, the list counterpart of setRecord; taxable amount
   * rates below use the same call.
   */
  public Refund setLineItems(List<Reference> lineItems) {
    return genClient.setArrayRecord(lineItems, CacheKey.lineItems);
  }

  public void clearLineItems() {
    genClient.clear(CacheKey.lineItems);
  }

  public Tender getOverrideMerchantTender() {
    return (Tender) genClient.cacheGet(CacheKey.overrideMerchantTender);
  }

  public boolean isNotNullOverrideMerchantTender() {
    return genClient.cacheValueIsNotNull(CacheKey.overrideMerchantTender);
  }

  public Refund setOverrideMerchantTender(Tender overrideMerchantTender) {
    return genClient.setRecord(overrideMerchantTender, CacheKey.overrideMerchantTender);
  }

  public ServiceChargeAmount getServiceChargeAmount() {
    return (ServiceChargeAmount) genClient.cacheGet(CacheKey.serviceChargeAmount);
  }

  public boolean isNotNullServiceChargeAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.serviceChargeAmount);
  }

  public Refund setServiceChargeAmount(ServiceChargeAmount serviceChargeAmount) {
    return genClient.setRecord(serviceChargeAmount, CacheKey.serviceChargeAmount);
  }

  /**
   * Each element is a TaxableAmountRate built by that class's JSON_CREATOR when the CacheKey
   * extracts the list.
   */
  public List<TaxableAmountRate> getTaxableAmountRates() {
    return (List<TaxableAmountRate>) genClient.cacheGet(CacheKey.taxableAmountRates);
  }

  public boolean isNotNullTaxableAmountRates() {
    return genClient.cacheValueIsNotNull(CacheKey.taxableAmountRates);
  }

  public Refund setTaxableAmountRates(List<TaxableAmountRate> taxableAmountRates) {
    return genClient.setArrayRecord(taxableAmountRates, CacheKey.taxableAmountRates);
  }

  public String getExternalReferenceId() {
    return (String) genClient.cacheGet(CacheKey.externalReferenceId);
  }

  public Refund setExternalReferenceId(String externalReferenceId) {
    return genClient.setOther(externalReferenceId, CacheKey.externalReferenceId);
  }

  public Boolean getVoided() {
    return (Boolean) genClient.cacheGet(CacheKey.voided);
  }

  public boolean isNotNullVoided() {
    return genClient.cacheValueIsNotNull(CacheKey.voided);
  }

  public Refund setVoided(Boolean voided) {
    return genClient.setOther(voided, CacheKey.voided);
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

  public Refund setTransactionInfo(TransactionInfo transactionInfo) {
    return genClient.setRecord(transactionInfo, CacheKey.transactionInfo);
  }

  public GermanInfo getGermanInfo() {
    return (GermanInfo) genClient.cacheGet(CacheKey.germanInfo);
  }

  public Refund setGermanInfo(GermanInfo germanInfo) {
    return genClient.setRecord(germanInfo, CacheKey.germanInfo);
  }

  public Refund() {
  }

  /**
   * genClient is created by its field initializer before this body runs, so setJsonObject always
   * has a client to receive the JSON.
   */
  public Refund(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * Hands the GenericParcelable base class this object's client so its shared code works on the
   * same state.
   */
  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * The one holder of this refund's fields; accessors, clear methods, validate and the parcel code
   * all go through it.
   */
  private GenericClient<Refund> genClient = new GenericClient<Refund>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Refund> {
    id {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    /**
     * extractRecord takes the JSON key and the nested type's JSON_CREATOR, which turns the nested
     * JSON object into a Reference; the other record keys follow the same pattern with their own
     * creators.
     */
    orderRef {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractRecord("orderRef", Reference.JSON_CREATOR);
      }
    },
    payment {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractRecord("payment", Reference.JSON_CREATOR);
      }
    },
    employee {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractRecord("employee", Reference.JSON_CREATOR);
      }
    },
    device {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractRecord("device", Reference.JSON_CREATOR);
      }
    },
    amount {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractOther("amount", Long.class);
      }
    },
    taxAmount {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractOther("taxAmount", Long.class);
      }
    },
    tipAmount {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractOther("tipAmount", Long.class);
      }
    },
    createdTime {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    clientCreatedTime {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractOther("clientCreatedTime", Long.class);
      }
    },
    /**
     * extractListRecord applies Reference.JSON_CREATOR to each element of the JSON array under
     * "lineItems", giving the List that getLineItems casts.
     */
    lineItems {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractListRecord("lineItems", Reference.JSON_CREATOR);
      }
    },
    overrideMerchantTender {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractRecord("overrideMerchantTender", Tender.JSON_CREATOR);
      }
    },
    serviceChargeAmount {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractRecord("serviceChargeAmount", ServiceChargeAmount.JSON_CREATOR);
      }
    },
    taxableAmountRates {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractListRecord("taxableAmountRates", TaxableAmountRate.JSON_CREATOR);
      }
    },
    externalReferenceId {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractOther("externalReferenceId", String.class);
      }
    },
    voided {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractOther("voided", Boolean.class);
      }
    },
    transactionInfo {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractRecord("transactionInfo", TransactionInfo.JSON_CREATOR);
      }
    },
    germanInfo {
      public Object extractValue(Refund obj) {
        return obj.genClient.extractRecord("germanInfo", GermanInfo.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Refund> CREATOR = new Parcelable.Creator<Refund>() {
    public Refund createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Refund obj = new Refund(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader of the anonymous Creator lets the bundle unmarshal custom Parcelable
      // classes; this read must stay between the JSON read and the change-log read.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      // The change log is the last item in the parcel, so this read must stay after the bundle
      // read.
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Refund[] newArray(int size) {
      return new Refund[size];
    }
  };

  /**
   * Lets code that holds only a JSONObject build a Refund, in the same way this class uses
   * Reference.JSON_CREATOR and the other creators for its nested fields.
   */
  public static final JSONifiable.Creator<Refund> JSON_CREATOR = new JSONifiable.Creator<Refund>() {
    public Refund create(JSONObject jsonObject) {
      return new Refund(jsonObject);
    }
  };

  /** Throws for a missing payment, which the order service relies on. */
  @Override
  public void validate() {
    // Only the payment reference is required: a Refund with no payment fails here even if every
    // other field is set, while one with only a payment passes.
    genClient.validateNull(getPayment(), "payment");
  }
}
