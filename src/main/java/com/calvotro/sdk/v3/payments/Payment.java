/*
 * Stores a payment as a JSON object inside a GenericClient and exposes each field through typed
 * accessors that hand genClient a CacheKey constant. Scalars and enums are written with setOther,
 * single nested models with setRecord and lists of models with setArrayRecord. Each field's
 * CacheKey extractor reads the value back the matching way, through extractOther, extractEnum,
 * extractRecord or extractListRecord, using the nested type's JSON_CREATOR where there is one. A
 * change log in genClient tracks edits, resetChangeLog starts it afresh, and copyChanges or
 * mergeChanges carry those edits to another Payment. The object travels as JSON, through a Parcel
 * via CREATOR, or inside the FdParcelable wrappers below.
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
import com.calvotro.sdk.v3.order.VoidReason;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment on an order: amounts, tender, card transaction, tax and line item shares, and the
 * terminal's transaction data.
 */
public class Payment extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public Payment setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public Reference getOrder() {
    // order is a nested Reference model, so it is read with extractRecord and written with
    // setRecord rather than setOther.
    return (Reference) genClient.cacheGet(CacheKey.order);
  }

  public Payment setOrder(Reference order) {
    return genClient.setRecord(order, CacheKey.order);
  }

  public Reference getDevice() {
    return (Reference) genClient.cacheGet(CacheKey.device);
  }

  public boolean isNotNullDevice() {
    return genClient.cacheValueIsNotNull(CacheKey.device);
  }

  public Payment setDevice(Reference device) {
    return genClient.setRecord(device, CacheKey.device);
  }

  public Tender getTender() {
    return (Tender) genClient.cacheGet(CacheKey.tender);
  }

  public Payment setTender(Tender tender) {
    // Tender is set as a record, so a whole nested model is stored under the tender key and read
    // back through Tender.JSON_CREATOR.
    return genClient.setRecord(tender, CacheKey.tender);
  }

  public Long getAmount() {
    // The amount fields are read as Long by their extractors, and the casts in these getters
    // depend on that.
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  public boolean isNotNullAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.amount);
  }

  public boolean hasAmount() {
    return genClient.cacheHasKey(CacheKey.amount);
  }

  public Payment setAmount(Long amount) {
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

  public Payment setTipAmount(Long tipAmount) {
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

  public Payment setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, CacheKey.taxAmount);
  }

  public Long getCashbackAmount() {
    return (Long) genClient.cacheGet(CacheKey.cashbackAmount);
  }

  public boolean isNotNullCashbackAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.cashbackAmount);
  }

  public Payment setCashbackAmount(Long cashbackAmount) {
    return genClient.setOther(cashbackAmount, CacheKey.cashbackAmount);
  }

  public Long getCashTendered() {
    return (Long) genClient.cacheGet(CacheKey.cashTendered);
  }

  public Payment setCashTendered(Long cashTendered) {
    return genClient.setOther(cashTendered, CacheKey.cashTendered);
  }

  public String getExternalPaymentId() {
    return (String) genClient.cacheGet(CacheKey.externalPaymentId);
  }

  public Payment setExternalPaymentId(String externalPaymentId) {
    return genClient.setOther(externalPaymentId, CacheKey.externalPaymentId);
  }

  public String getExternalReferenceId() {
    return (String) genClient.cacheGet(CacheKey.externalReferenceId);
  }

  public Payment setExternalReferenceId(String externalReferenceId) {
    return genClient.setOther(externalReferenceId, CacheKey.externalReferenceId);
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

  public Payment setEmployee(Reference employee) {
    return genClient.setRecord(employee, CacheKey.employee);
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

  public Payment setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  public void clearCreatedTime() {
    // Removes createdTime through genClient.clear, which is a separate genClient operation from
    // storing null with setCreatedTime.
    genClient.clear(CacheKey.createdTime);
  }

  public Long getClientCreatedTime() {
    return (Long) genClient.cacheGet(CacheKey.clientCreatedTime);
  }

  public boolean hasClientCreatedTime() {
    return genClient.cacheHasKey(CacheKey.clientCreatedTime);
  }

  public Payment setClientCreatedTime(Long clientCreatedTime) {
    return genClient.setOther(clientCreatedTime, CacheKey.clientCreatedTime);
  }

  public Long getModifiedTime() {
    return (Long) genClient.cacheGet(CacheKey.modifiedTime);
  }

  public Payment setModifiedTime(Long modifiedTime) {
    return genClient.setOther(modifiedTime, CacheKey.modifiedTime);
  }

  public void clearModifiedTime() {
    genClient.clear(CacheKey.modifiedTime);
  }

  public Boolean getOffline() {
    return (Boolean) genClient.cacheGet(CacheKey.offline);
  }

  public boolean isNotNullOffline() {
    return genClient.cacheValueIsNotNull(CacheKey.offline);
  }

  public Payment setOffline(Boolean offline) {
    return genClient.setOther(offline, CacheKey.offline);
  }

  public Result getResult() {
    // result is read back through extractEnum with Result.class, so the cast holds.
    return (Result) genClient.cacheGet(CacheKey.result);
  }

  public boolean isNotNullResult() {
    return genClient.cacheValueIsNotNull(CacheKey.result);
  }

  public Payment setResult(Result result) {
    return genClient.setOther(result, CacheKey.result);
  }

  public CardTransaction getCardTransaction() {
    return (CardTransaction) genClient.cacheGet(CacheKey.cardTransaction);
  }

  public boolean isNotNullCardTransaction() {
    return genClient.cacheValueIsNotNull(CacheKey.cardTransaction);
  }

  public Payment setCardTransaction(CardTransaction cardTransaction) {
    return genClient.setRecord(cardTransaction, CacheKey.cardTransaction);
  }

  public ServiceChargeAmount getServiceCharge() {
    return (ServiceChargeAmount) genClient.cacheGet(CacheKey.serviceCharge);
  }

  public boolean isNotNullServiceCharge() {
    return genClient.cacheValueIsNotNull(CacheKey.serviceCharge);
  }

  public boolean hasServiceCharge() {
    return genClient.cacheHasKey(CacheKey.serviceCharge);
  }

  public Payment setServiceCharge(ServiceChargeAmount serviceCharge) {
    return genClient.setRecord(serviceCharge, CacheKey.serviceCharge);
  }

  public List<AdditionalChargeAmount> getAdditionalCharges() {
    // This is an unchecked cast; the element type comes from extractListRecord, which builds each
    // element with AdditionalChargeAmount.JSON_CREATOR.
    return (List<AdditionalChargeAmount>) genClient.cacheGet(CacheKey.additionalCharges);
  }

  public boolean isNotNullAdditionalCharges() {
    return genClient.cacheValueIsNotNull(CacheKey.additionalCharges);
  }

  public Payment setAdditionalCharges(List<AdditionalChargeAmount> additionalCharges) {
    // setArrayRecord is the list counterpart of setRecord, and extractListRecord under the same
    // key reads the list back.
    return genClient.setArrayRecord(additionalCharges, CacheKey.additionalCharges);
  }

  public List<PaymentTaxRate> getTaxRates() {
    return (List<PaymentTaxRate>) genClient.cacheGet(CacheKey.taxRates);
  }

  public boolean isNotNullTaxRates() {
    return genClient.cacheValueIsNotNull(CacheKey.taxRates);
  }

  public boolean isNotEmptyTaxRates() {
    // The null check runs first and short-circuits, so isEmpty is never called on a null list; a
    // null list and an empty list both give false.
    return isNotNullTaxRates() && !((List<PaymentTaxRate>) genClient.cacheGet(CacheKey.taxRates)).isEmpty();
  }

  public boolean hasTaxRates() {
    return genClient.cacheHasKey(CacheKey.taxRates);
  }

  public Payment setTaxRates(List<PaymentTaxRate> taxRates) {
    return genClient.setArrayRecord(taxRates, CacheKey.taxRates);
  }

  public List<LineItemPayment> getLineItemPayments() {
    return (List<LineItemPayment>) genClient.cacheGet(CacheKey.lineItemPayments);
  }

  public boolean isNotEmptyLineItemPayments() {
    // Performs the same null-then-empty test as isNotEmptyTaxRates, but with the null check
    // written inline.
    return genClient.cacheValueIsNotNull(CacheKey.lineItemPayments) && !((List<LineItemPayment>) genClient.cacheGet(CacheKey.lineItemPayments)).isEmpty();
  }

  public Payment setLineItemPayments(List<LineItemPayment> lineItemPayments) {
    return genClient.setArrayRecord(lineItemPayments, CacheKey.lineItemPayments);
  }

  public List<Refund> getRefunds() {
    return (List<Refund>) genClient.cacheGet(CacheKey.refunds);
  }

  public boolean isNotNullRefunds() {
    return genClient.cacheValueIsNotNull(CacheKey.refunds);
  }

  public boolean isNotEmptyRefunds() {
    return isNotNullRefunds() && !((List<Refund>) genClient.cacheGet(CacheKey.refunds)).isEmpty();
  }

  public boolean hasRefunds() {
    return genClient.cacheHasKey(CacheKey.refunds);
  }

  public Payment setRefunds(List<Refund> refunds) {
    return genClient.setArrayRecord(refunds, CacheKey.refunds);
  }

  public Payment setVoidReason(VoidReason voidReason) {
    // voidReason is written as an enum value with setOther and is read by extractEnum with
    // VoidReason.class.
    return genClient.setOther(voidReason, CacheKey.voidReason);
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

  public Payment setTransactionInfo(TransactionInfo transactionInfo) {
    return genClient.setRecord(transactionInfo, CacheKey.transactionInfo);
  }

  public TransactionSettings getTransactionSettings() {
    return (TransactionSettings) genClient.cacheGet(CacheKey.transactionSettings);
  }

  public GermanInfo getGermanInfo() {
    return (GermanInfo) genClient.cacheGet(CacheKey.germanInfo);
  }

  public Payment setGermanInfo(GermanInfo germanInfo) {
    return genClient.setRecord(germanInfo, CacheKey.germanInfo);
  }

  public DCCInfo getDccInfo() {
    return (DCCInfo) genClient.cacheGet(CacheKey.dccInfo);
  }

  public Payment setDccInfo(DCCInfo dccInfo) {
    return genClient.setRecord(dccInfo, CacheKey.dccInfo);
  }

  public CashAdvanceExtra getCashAdvanceExtra() {
    return (CashAdvanceExtra) genClient.cacheGet(CacheKey.cashAdvanceExtra);
  }

  public Payment setCashAdvanceExtra(CashAdvanceExtra cashAdvanceExtra) {
    return genClient.setRecord(cashAdvanceExtra, CacheKey.cashAdvanceExtra);
  }

  /** A new Payment that holds only the fields this one has changed since its change log was reset. */
  public Payment copyChanges() {
    // The new Payment starts with no fields, so after mergeChanges it holds only what this
    // Payment's change log lists, and the merge also logs those fields as changed in the copy.
    Payment changes = new Payment();
    changes.mergeChanges(this);
    return changes;
  }

  public void resetChangeLog() {
    // Starts a new change window, so a later copyChanges reflects only edits made after this call.
    genClient.resetChangeLog();
  }

  /** Takes over (deeply) the values of the fields src has changed, and logs them as changed here. */
  public void mergeChanges(Payment src) {
    // Works on src.genClient directly, which is reachable because that private field belongs to
    // the same class.
    genClient.mergeChanges(src.genClient);
  }

  public Payment() {
  }

  public Payment(JSONObject jsonObject) {
    this();
    // this() runs first, so the genClient field is initialised before the JSON is stored.
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public Payment(String json) {
    this();
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      // The checked JSONException is rethrown unchecked, and the parse error is kept as its cause.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Holds all field values and the change log, and is initialised before any constructor body
   * although it is declared later.
   */
  private GenericClient<Payment> genClient = new GenericClient<Payment>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Payment> {
    /**
     * genClient calls each constant's extractValue to read that field; adding a field means adding
     * a constant here with the right extractor, plus accessors that use the matching set method.
     */
    id {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    order {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("order", Reference.JSON_CREATOR);
      }
    },
    device {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("device", Reference.JSON_CREATOR);
      }
    },
    tender {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("tender", Tender.JSON_CREATOR);
      }
    },
    amount {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("amount", Long.class);
      }
    },
    tipAmount {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("tipAmount", Long.class);
      }
    },
    taxAmount {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("taxAmount", Long.class);
      }
    },
    cashbackAmount {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("cashbackAmount", Long.class);
      }
    },
    cashTendered {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("cashTendered", Long.class);
      }
    },
    externalPaymentId {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("externalPaymentId", String.class);
      }
    },
    externalReferenceId {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("externalReferenceId", String.class);
      }
    },
    employee {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("employee", Reference.JSON_CREATOR);
      }
    },
    createdTime {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    clientCreatedTime {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("clientCreatedTime", Long.class);
      }
    },
    modifiedTime {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("modifiedTime", Long.class);
      }
    },
    offline {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractOther("offline", Boolean.class);
      }
    },
    /**
     * result and voidReason are the only keys read with extractEnum; every other key uses
     * extractOther or one of the record extractors.
     */
    result {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractEnum("result", Result.class);
      }
    },
    cardTransaction {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("cardTransaction", CardTransaction.JSON_CREATOR);
      }
    },
    serviceCharge {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("serviceCharge", ServiceChargeAmount.JSON_CREATOR);
      }
    },
    additionalCharges {
      public Object extractValue(Payment obj) {
        // List fields use extractListRecord with the element model's JSON_CREATOR, which builds
        // one model per JSON element.
        return obj.genClient.extractListRecord("additionalCharges", AdditionalChargeAmount.JSON_CREATOR);
      }
    },
    taxRates {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractListRecord("taxRates", PaymentTaxRate.JSON_CREATOR);
      }
    },
    lineItemPayments {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractListRecord("lineItemPayments", LineItemPayment.JSON_CREATOR);
      }
    },
    refunds {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractListRecord("refunds", Refund.JSON_CREATOR);
      }
    },
    voidReason {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractEnum("voidReason", VoidReason.class);
      }
    },
    transactionInfo {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("transactionInfo", TransactionInfo.JSON_CREATOR);
      }
    },
    transactionSettings {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("transactionSettings", TransactionSettings.JSON_CREATOR);
      }
    },
    germanInfo {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("germanInfo", GermanInfo.JSON_CREATOR);
      }
    },
    dccInfo {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("dccInfo", DCCInfo.JSON_CREATOR);
      }
    },
    cashAdvanceExtra {
      public Object extractValue(Payment obj) {
        return obj.genClient.extractRecord("cashAdvanceExtra", CashAdvanceExtra.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
    public Payment createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Payment obj = new Payment(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The bundle is read with the class loader of this Creator's class; the change log that
      // follows is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Payment[] newArray(int size) {
      return new Payment[size];
    }
  };

  public static final JSONifiable.Creator<Payment> JSON_CREATOR = new JSONifiable.Creator<Payment>() {
    public Payment create(JSONObject jsonObject) {
      // Lets code that holds a Payment's JSON object, such as a list reader, build the Payment
      // from it.
      return new Payment(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
