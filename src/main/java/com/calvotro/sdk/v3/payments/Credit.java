/*
 * Models a credit on an order. It holds an id; references to the order, device and employee; a
 * tender; the amount and tax; tax-rate lines; a card transaction; a creation time; refunds of the
 * credit; DCCInfo and GermanInfo records; a result; transaction info and settings; and a raw
 * app-tracking JSON object. All of it lives in one GenericClient. Getters cast genClient.cacheGet
 * for a CacheKey, whose extractValue uses extractOther, extractEnum, extractRecord or
 * extractListRecord for the JSON key. Setters mirror these with setOther, setRecord or
 * setArrayRecord. Instances come from the empty, JSONObject or JSON-text constructors, from
 * JSON_CREATOR, or from CREATOR, which reads a Parcel in JSON, bundle, change-log order.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A credit (a refund not tied to a payment) on an order.
 */
public class Credit extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The id is a string from extractOther; isNotNullId and hasId below check it through
   * cacheValueIsNotNull and cacheHasKey.
   */
  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public boolean isNotNullId() {
    return genClient.cacheValueIsNotNull(CacheKey.id);
  }

  public boolean hasId() {
    return genClient.cacheHasKey(CacheKey.id);
  }

  public Credit setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  /**
   * The orderRef, device and employee fields are all Reference records built with
   * Reference.JSON_CREATOR, so one Reference type serves three keys.
   */
  public Reference getOrderRef() {
    return (Reference) genClient.cacheGet(CacheKey.orderRef);
  }

  public Credit setOrderRef(Reference orderRef) {
    return genClient.setRecord(orderRef, CacheKey.orderRef);
  }

  public Reference getDevice() {
    return (Reference) genClient.cacheGet(CacheKey.device);
  }

  public boolean isNotNullDevice() {
    return genClient.cacheValueIsNotNull(CacheKey.device);
  }

  public Credit setDevice(Reference device) {
    return genClient.setRecord(device, CacheKey.device);
  }

  /**
   * Tender is read with its own JSON_CREATOR and stored back with setRecord.
   */
  public Tender getTender() {
    return (Tender) genClient.cacheGet(CacheKey.tender);
  }

  public Credit setTender(Tender tender) {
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

  public Credit setEmployee(Reference employee) {
    return genClient.setRecord(employee, CacheKey.employee);
  }

  /**
   * Amounts are boxed Long values, so unboxing a null from getAmount or getTaxAmount into a long
   * throws NullPointerException.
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

  public Credit setAmount(Long amount) {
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

  public Credit setTaxAmount(Long taxAmount) {
    return genClient.setOther(taxAmount, CacheKey.taxAmount);
  }

  /**
   * This is an unchecked cast. The list is either the one extractListRecord built with
   * TaxableAmountRate.JSON_CREATOR or the one setTaxRates stored.
   */
  public List<TaxableAmountRate> getTaxRates() {
    return (List<TaxableAmountRate>) genClient.cacheGet(CacheKey.taxRates);
  }

  public boolean isNotNullTaxRates() {
    return genClient.cacheValueIsNotNull(CacheKey.taxRates);
  }

  /**
   * The null check runs first, so isEmpty is never called on null. A null list and an empty list
   * both give false, and a list holding one rate gives true.
   */
  public boolean isNotEmptyTaxRates() {
    return isNotNullTaxRates() && !((List<TaxableAmountRate>) genClient.cacheGet(CacheKey.taxRates)).isEmpty();
  }

  public boolean hasTaxRates() {
    return genClient.cacheHasKey(CacheKey.taxRates);
  }

  /**
   * Lists of records go through setArrayRecord rather than setRecord.
   */
  public Credit setTaxRates(List<TaxableAmountRate> taxRates) {
    return genClient.setArrayRecord(taxRates, CacheKey.taxRates);
  }

  public CardTransaction getCardTransaction() {
    return (CardTransaction) genClient.cacheGet(CacheKey.cardTransaction);
  }

  public boolean isNotNullCardTransaction() {
    return genClient.cacheValueIsNotNull(CacheKey.cardTransaction);
  }

  /**
   * The card transaction is stored as a nested record; CardTransaction.JSON_CREATOR rebuilds it
   * when it is read back from JSON.
   */
  public Credit setCardTransaction(CardTransaction cardTransaction) {
    return genClient.setRecord(cardTransaction, CacheKey.cardTransaction);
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

  public Credit setCreatedTime(Long createdTime) {
    return genClient.setOther(createdTime, CacheKey.createdTime);
  }

  /**
   * This goes through genClient.clear instead of setting null, and createdTime is the only field
   * in this class with a clear method.
   */
  public void clearCreatedTime() {
    genClient.clear(CacheKey.createdTime);
  }

  /**
   * Like taxRates, creditRefunds is a list read by extractListRecord, here with
   * CreditRefund.JSON_CREATOR.
   */
  public List<CreditRefund> getCreditRefunds() {
    return (List<CreditRefund>) genClient.cacheGet(CacheKey.creditRefunds);
  }

  public Credit setCreditRefunds(List<CreditRefund> creditRefunds) {
    return genClient.setArrayRecord(creditRefunds, CacheKey.creditRefunds);
  }

  public DCCInfo getDccInfo() {
    return (DCCInfo) genClient.cacheGet(CacheKey.dccInfo);
  }

  public Credit setDccInfo(DCCInfo dccInfo) {
    return genClient.setRecord(dccInfo, CacheKey.dccInfo);
  }

  public String getExternalReferenceId() {
    return (String) genClient.cacheGet(CacheKey.externalReferenceId);
  }

  public Credit setExternalReferenceId(String externalReferenceId) {
    return genClient.setOther(externalReferenceId, CacheKey.externalReferenceId);
  }

  public GermanInfo getGermanInfo() {
    return (GermanInfo) genClient.cacheGet(CacheKey.germanInfo);
  }

  public Credit setGermanInfo(GermanInfo germanInfo) {
    return genClient.setRecord(germanInfo, CacheKey.germanInfo);
  }

  /**
   * The result is an enum read with extractEnum and stored with setOther.
   */
  public Result getResult() {
    return (Result) genClient.cacheGet(CacheKey.result);
  }

  public boolean isNotNullResult() {
    return genClient.cacheValueIsNotNull(CacheKey.result);
  }

  public Credit setResult(Result result) {
    return genClient.setOther(result, CacheKey.result);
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

  public Credit setTransactionInfo(TransactionInfo transactionInfo) {
    return genClient.setRecord(transactionInfo, CacheKey.transactionInfo);
  }

  /**
   * This field has a getter only; its value comes from the transactionSettings constant's
   * extractRecord.
   */
  public TransactionSettings getTransactionSettings() {
    return (TransactionSettings) genClient.cacheGet(CacheKey.transactionSettings);
  }

  /**
   * This is a raw JSONObject extracted with JSONObject.class, so no typed record is built and
   * callers read its keys themselves.
   */
  public JSONObject getAppTracking() {
    return (JSONObject) genClient.cacheGet(CacheKey.appTracking);
  }

  public Credit setAppTracking(JSONObject appTracking) {
    return genClient.setOther(appTracking, CacheKey.appTracking);
  }

  public Credit() {
  }

  /**
   * The field initializer runs inside this(), so genClient exists before setJsonObject is called.
   */
  public Credit(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /** From the JSON text of the object; text that is no JSON object throws IllegalArgumentException. */
  public Credit(String json) {
    this();
    try {
      genClient.setJsonObject(new JSONObject(json));
    } catch (JSONException e) {
      // Wrapping keeps the JSONException as the cause. For example, the text "[1]" fails because
      // it is a JSON array, not an object.
      throw new IllegalArgumentException(e);
    }
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * One client per instance holds all eighteen keys and is shared by the accessors and both
   * creators.
   */
  private GenericClient<Credit> genClient = new GenericClient<Credit>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Credit> {
    id {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    orderRef {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractRecord("orderRef", Reference.JSON_CREATOR);
      }
    },
    device {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractRecord("device", Reference.JSON_CREATOR);
      }
    },
    tender {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractRecord("tender", Tender.JSON_CREATOR);
      }
    },
    employee {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractRecord("employee", Reference.JSON_CREATOR);
      }
    },
    amount {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractOther("amount", Long.class);
      }
    },
    taxAmount {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractOther("taxAmount", Long.class);
      }
    },
    /**
     * The list form pairs with setArrayRecord in setTaxRates, and the element type comes from
     * TaxableAmountRate.JSON_CREATOR.
     */
    taxRates {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractListRecord("taxRates", TaxableAmountRate.JSON_CREATOR);
      }
    },
    cardTransaction {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractRecord("cardTransaction", CardTransaction.JSON_CREATOR);
      }
    },
    createdTime {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractOther("createdTime", Long.class);
      }
    },
    creditRefunds {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractListRecord("creditRefunds", CreditRefund.JSON_CREATOR);
      }
    },
    dccInfo {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractRecord("dccInfo", DCCInfo.JSON_CREATOR);
      }
    },
    externalReferenceId {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractOther("externalReferenceId", String.class);
      }
    },
    germanInfo {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractRecord("germanInfo", GermanInfo.JSON_CREATOR);
      }
    },
    result {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractEnum("result", Result.class);
      }
    },
    transactionInfo {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractRecord("transactionInfo", TransactionInfo.JSON_CREATOR);
      }
    },
    transactionSettings {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractRecord("transactionSettings", TransactionSettings.JSON_CREATOR);
      }
    },
    /**
     * With JSONObject.class, extractOther returns the nested object as a JSONObject, unlike the
     * record keys, which build typed objects.
     */
    appTracking {
      public Object extractValue(Credit obj) {
        return obj.genClient.extractOther("appTracking", JSONObject.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Credit> CREATOR = new Parcelable.Creator<Credit>() {
    public Credit createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Credit obj = new Credit(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader is passed only for the bundle, and the change log is read after it,
      // keeping the order the creator comment gives.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Credit[] newArray(int size) {
      return new Credit[size];
    }
  };

  /**
   * Builds through the JSONObject constructor, not the String one, so no parsing or
   * IllegalArgumentException occurs on this path.
   */
  public static final JSONifiable.Creator<Credit> JSON_CREATOR = new JSONifiable.Creator<Credit>() {
    public Credit create(JSONObject jsonObject) {
      return new Credit(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
