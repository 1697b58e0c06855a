/*
 * Holds the terminal's transaction record as optional fields in a GenericClient, each reached
 * through a CacheKey constant whose string literal is its JSON key. Every field has a getter, a
 * cacheHasKey check and a setter, but none has a null check or a clear method. Enums and plain
 * values are set with setOther. IdentityDocument and PromotionalMessage are nested records: they
 * are set with setRecord and rebuilt by their JSON_CREATOR. Instances come from a JSONObject, from
 * a Parcel through CREATOR, or from Jackson through a private map creator, and Jackson writes them
 * back through a @JsonValue map.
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
import com.calvotro.sdk.v3.customers.IdentityDocument;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

import org.json.JSONObject;

/**
 * The terminal's record of a transaction (ids, counters, nexo and regional receipt data).
 */
public class TransactionInfo extends GenericParcelable implements JSONifiable, Validator {

  /**
   * Reads the cached value for the key and casts it to String; an unset field gives null, and a
   * cached value of another type fails here with ClassCastException.
   */
  public String getLanguageIndicator() {
    return (String) genClient.cacheGet(CacheKey.languageIndicator);
  }

  /**
   * This class offers only this key check for each field, not the cacheValueIsNotNull check that
   * TokenRequest also exposes for some of its fields.
   */
  public boolean hasLanguageIndicator() {
    return genClient.cacheHasKey(CacheKey.languageIndicator);
  }

  /**
   * Returns the client's setOther result, typed as TransactionInfo through the client's type
   * parameter; this class adds no length or format check on the string.
   */
  public TransactionInfo setLanguageIndicator(String languageIndicator) {
    return genClient.setOther(languageIndicator, CacheKey.languageIndicator);
  }

  /**
   * Kept as free text; nothing in this class parses it into a Locale or checks it against
   * languageIndicator.
   */
  public String getTransactionLocale() {
    return (String) genClient.cacheGet(CacheKey.transactionLocale);
  }

  public boolean hasTransactionLocale() {
    return genClient.cacheHasKey(CacheKey.transactionLocale);
  }

  public TransactionInfo setTransactionLocale(String transactionLocale) {
    return genClient.setOther(transactionLocale, CacheKey.transactionLocale);
  }

  /**
   * An enum field: the setter stores it with setOther, and a value loaded from JSON comes through
   * extractEnum with AccountType as the target class.
   */
  public AccountType getAccountSelection() {
    return (AccountType) genClient.cacheGet(CacheKey.accountSelection);
  }

  public boolean hasAccountSelection() {
    return genClient.cacheHasKey(CacheKey.accountSelection);
  }

  public TransactionInfo setAccountSelection(AccountType accountSelection) {
    return genClient.setOther(accountSelection, CacheKey.accountSelection);
  }

  public String getFiscalInvoiceNumber() {
    return (String) genClient.cacheGet(CacheKey.fiscalInvoiceNumber);
  }

  public boolean hasFiscalInvoiceNumber() {
    return genClient.cacheHasKey(CacheKey.fiscalInvoiceNumber);
  }

  public TransactionInfo setFiscalInvoiceNumber(String fiscalInvoiceNumber) {
    return genClient.setOther(fiscalInvoiceNumber, CacheKey.fiscalInvoiceNumber);
  }

  /**
   * Boxed Integer, so an unset count is null, and unboxing that into an int throws
   * NullPointerException; the setter accepts any Integer, including zero or negative values.
   */
  public Integer getInstallmentsQuantity() {
    return (Integer) genClient.cacheGet(CacheKey.installmentsQuantity);
  }

  public boolean hasInstallmentsQuantity() {
    return genClient.cacheHasKey(CacheKey.installmentsQuantity);
  }

  public TransactionInfo setInstallmentsQuantity(Integer installmentsQuantity) {
    return genClient.setOther(installmentsQuantity, CacheKey.installmentsQuantity);
  }

  /**
   * The quantity, plan code, plan id and plan description are independent keys; nothing here
   * requires them to be set together or to agree with each other.
   */
  public String getInstallmentsPlanCode() {
    return (String) genClient.cacheGet(CacheKey.installmentsPlanCode);
  }

  public boolean hasInstallmentsPlanCode() {
    return genClient.cacheHasKey(CacheKey.installmentsPlanCode);
  }

  public TransactionInfo setInstallmentsPlanCode(String installmentsPlanCode) {
    return genClient.setOther(installmentsPlanCode, CacheKey.installmentsPlanCode);
  }

  public String getInstallmentsPlanId() {
    return (String) genClient.cacheGet(CacheKey.installmentsPlanId);
  }

  public boolean hasInstallmentsPlanId() {
    return genClient.cacheHasKey(CacheKey.installmentsPlanId);
  }

  public TransactionInfo setInstallmentsPlanId(String installmentsPlanId) {
    return genClient.setOther(installmentsPlanId, CacheKey.installmentsPlanId);
  }

  public String getInstallmentsPlanDesc() {
    return (String) genClient.cacheGet(CacheKey.installmentsPlanDesc);
  }

  public boolean hasInstallmentsPlanDesc() {
    return genClient.cacheHasKey(CacheKey.installmentsPlanDesc);
  }

  public TransactionInfo setInstallmentsPlanDesc(String installmentsPlanDesc) {
    return genClient.setOther(installmentsPlanDesc, CacheKey.installmentsPlanDesc);
  }

  public String getCardTypeLabel() {
    return (String) genClient.cacheGet(CacheKey.cardTypeLabel);
  }

  public boolean hasCardTypeLabel() {
    return genClient.cacheHasKey(CacheKey.cardTypeLabel);
  }

  public TransactionInfo setCardTypeLabel(String cardTypeLabel) {
    return genClient.setOther(cardTypeLabel, CacheKey.cardTypeLabel);
  }

  public String getCardSymbol() {
    return (String) genClient.cacheGet(CacheKey.cardSymbol);
  }

  public boolean hasCardSymbol() {
    return genClient.cacheHasKey(CacheKey.cardSymbol);
  }

  public TransactionInfo setCardSymbol(String cardSymbol) {
    return genClient.setOther(cardSymbol, CacheKey.cardSymbol);
  }

  /**
   * An Integer, as reversalStan is, while batchNumber and receiptNumber are Strings. An Integer
   * keeps no leading zeros, so text such as "000123" stays as written in a String field but would
   * read back as 123 in an Integer one.
   */
  public Integer getStan() {
    return (Integer) genClient.cacheGet(CacheKey.stan);
  }

  public boolean hasStan() {
    return genClient.cacheHasKey(CacheKey.stan);
  }

  public TransactionInfo setStan(Integer stan) {
    return genClient.setOther(stan, CacheKey.stan);
  }

  /**
   * A nested model: on the JSON path it is built by extractRecord with
   * IdentityDocument.JSON_CREATOR.
   */
  public IdentityDocument getIdentityDocument() {
    return (IdentityDocument) genClient.cacheGet(CacheKey.identityDocument);
  }

  public boolean hasIdentityDocument() {
    return genClient.cacheHasKey(CacheKey.identityDocument);
  }

  /**
   * Uses setRecord rather than setOther; this class uses setRecord only for its two nested models.
   */
  public TransactionInfo setIdentityDocument(IdentityDocument identityDocument) {
    return genClient.setRecord(identityDocument, CacheKey.identityDocument);
  }

  public String getBatchNumber() {
    return (String) genClient.cacheGet(CacheKey.batchNumber);
  }

  public boolean hasBatchNumber() {
    return genClient.cacheHasKey(CacheKey.batchNumber);
  }

  public TransactionInfo setBatchNumber(String batchNumber) {
    return genClient.setOther(batchNumber, CacheKey.batchNumber);
  }

  public String getReceiptNumber() {
    return (String) genClient.cacheGet(CacheKey.receiptNumber);
  }

  public boolean hasReceiptNumber() {
    return genClient.cacheHasKey(CacheKey.receiptNumber);
  }

  public TransactionInfo setReceiptNumber(String receiptNumber) {
    return genClient.setOther(receiptNumber, CacheKey.receiptNumber);
  }

  /**
   * Kept under its own key, separate from stan; this class never copies a value between the two.
   */
  public Integer getReversalStan() {
    return (Integer) genClient.cacheGet(CacheKey.reversalStan);
  }

  public boolean hasReversalStan() {
    return genClient.cacheHasKey(CacheKey.reversalStan);
  }

  public TransactionInfo setReversalStan(Integer reversalStan) {
    return genClient.setOther(reversalStan, CacheKey.reversalStan);
  }

  public String getReversalStanRefNum() {
    return (String) genClient.cacheGet(CacheKey.reversalStanRefNum);
  }

  public boolean hasReversalStanRefNum() {
    return genClient.cacheHasKey(CacheKey.reversalStanRefNum);
  }

  public TransactionInfo setReversalStanRefNum(String reversalStanRefNum) {
    return genClient.setOther(reversalStanRefNum, CacheKey.reversalStanRefNum);
  }

  /**
   * reversalStan, reversalStanRefNum, reversalMac, reversalMacKsn and reversalReason are separate
   * keys, and nothing here requires them to be set as a group.
   */
  public String getReversalMac() {
    return (String) genClient.cacheGet(CacheKey.reversalMac);
  }

  public boolean hasReversalMac() {
    return genClient.cacheHasKey(CacheKey.reversalMac);
  }

  public TransactionInfo setReversalMac(String reversalMac) {
    return genClient.setOther(reversalMac, CacheKey.reversalMac);
  }

  public String getReversalMacKsn() {
    return (String) genClient.cacheGet(CacheKey.reversalMacKsn);
  }

  public boolean hasReversalMacKsn() {
    return genClient.cacheHasKey(CacheKey.reversalMacKsn);
  }

  public TransactionInfo setReversalMacKsn(String reversalMacKsn) {
    return genClient.setOther(reversalMacKsn, CacheKey.reversalMacKsn);
  }

  public String getReversalReason() {
    return (String) genClient.cacheGet(CacheKey.reversalReason);
  }

  public boolean hasReversalReason() {
    return genClient.cacheHasKey(CacheKey.reversalReason);
  }

  public TransactionInfo setReversalReason(String reversalReason) {
    return genClient.setOther(reversalReason, CacheKey.reversalReason);
  }

  public String getTerminalIdentification() {
    return (String) genClient.cacheGet(CacheKey.terminalIdentification);
  }

  public boolean hasTerminalIdentification() {
    return genClient.cacheHasKey(CacheKey.terminalIdentification);
  }

  public TransactionInfo setTerminalIdentification(String terminalIdentification) {
    return genClient.setOther(terminalIdentification, CacheKey.terminalIdentification);
  }

  public String getMerchantIdentifier() {
    return (String) genClient.cacheGet(CacheKey.merchantIdentifier);
  }

  public boolean hasMerchantIdentifier() {
    return genClient.cacheHasKey(CacheKey.merchantIdentifier);
  }

  public TransactionInfo setMerchantIdentifier(String merchantIdentifier) {
    return genClient.setOther(merchantIdentifier, CacheKey.merchantIdentifier);
  }

  public String getMerchantNameLocation() {
    return (String) genClient.cacheGet(CacheKey.merchantNameLocation);
  }

  public boolean hasMerchantNameLocation() {
    return genClient.cacheHasKey(CacheKey.merchantNameLocation);
  }

  public TransactionInfo setMerchantNameLocation(String merchantNameLocation) {
    return genClient.setOther(merchantNameLocation, CacheKey.merchantNameLocation);
  }

  /**
   * Stored exactly as given; this class applies no masking of its own.
   */
  public String getMaskedTrack2() {
    return (String) genClient.cacheGet(CacheKey.maskedTrack2);
  }

  public boolean hasMaskedTrack2() {
    return genClient.cacheHasKey(CacheKey.maskedTrack2);
  }

  public TransactionInfo setMaskedTrack2(String maskedTrack2) {
    return genClient.setOther(maskedTrack2, CacheKey.maskedTrack2);
  }

  /**
   * receiptExtraData and transactionTags are single Strings, and this class does not parse any
   * structure inside them.
   */
  public String getReceiptExtraData() {
    return (String) genClient.cacheGet(CacheKey.receiptExtraData);
  }

  public boolean hasReceiptExtraData() {
    return genClient.cacheHasKey(CacheKey.receiptExtraData);
  }

  public TransactionInfo setReceiptExtraData(String receiptExtraData) {
    return genClient.setOther(receiptExtraData, CacheKey.receiptExtraData);
  }

  /**
   * SelectedService, TransactionResult and TxFormat are all enums, each read from JSON through
   * extractEnum with its own class.
   */
  public SelectedService getSelectedService() {
    return (SelectedService) genClient.cacheGet(CacheKey.selectedService);
  }

  public boolean hasSelectedService() {
    return genClient.cacheHasKey(CacheKey.selectedService);
  }

  public TransactionInfo setSelectedService(SelectedService selectedService) {
    return genClient.setOther(selectedService, CacheKey.selectedService);
  }

  public TransactionResult getTransactionResult() {
    return (TransactionResult) genClient.cacheGet(CacheKey.transactionResult);
  }

  public boolean hasTransactionResult() {
    return genClient.cacheHasKey(CacheKey.transactionResult);
  }

  public TransactionInfo setTransactionResult(TransactionResult transactionResult) {
    return genClient.setOther(transactionResult, CacheKey.transactionResult);
  }

  public String getTransactionTags() {
    return (String) genClient.cacheGet(CacheKey.transactionTags);
  }

  public boolean hasTransactionTags() {
    return genClient.cacheHasKey(CacheKey.transactionTags);
  }

  public TransactionInfo setTransactionTags(String transactionTags) {
    return genClient.setOther(transactionTags, CacheKey.transactionTags);
  }

  public TxFormat getTxFormat() {
    return (TxFormat) genClient.cacheGet(CacheKey.txFormat);
  }

  public boolean hasTxFormat() {
    return genClient.cacheHasKey(CacheKey.txFormat);
  }

  public TransactionInfo setTxFormat(TxFormat txFormat) {
    return genClient.setOther(txFormat, CacheKey.txFormat);
  }

  /**
   * A plain String kept beside the card fields; nothing in this class applies it to maskedTrack2
   * or to any other value.
   */
  public String getPanMask() {
    return (String) genClient.cacheGet(CacheKey.panMask);
  }

  public boolean hasPanMask() {
    return genClient.cacheHasKey(CacheKey.panMask);
  }

  public TransactionInfo setPanMask(String panMask) {
    return genClient.setOther(panMask, CacheKey.panMask);
  }

  /**
   * The sequence counters are Strings, not numbers, so no increment or arithmetic happens here.
   * The counter update and the original counter are separate keys, not derived from this one.
   */
  public String getTransactionSequenceCounter() {
    return (String) genClient.cacheGet(CacheKey.transactionSequenceCounter);
  }

  public boolean hasTransactionSequenceCounter() {
    return genClient.cacheHasKey(CacheKey.transactionSequenceCounter);
  }

  public TransactionInfo setTransactionSequenceCounter(String transactionSequenceCounter) {
    return genClient.setOther(transactionSequenceCounter, CacheKey.transactionSequenceCounter);
  }

  public String getApplicationPanSequenceNumber() {
    return (String) genClient.cacheGet(CacheKey.applicationPanSequenceNumber);
  }

  public boolean hasApplicationPanSequenceNumber() {
    return genClient.cacheHasKey(CacheKey.applicationPanSequenceNumber);
  }

  public TransactionInfo setApplicationPanSequenceNumber(String applicationPanSequenceNumber) {
    return genClient.setOther(applicationPanSequenceNumber, CacheKey.applicationPanSequenceNumber);
  }

  public String getOrigTransactionSequenceCounter() {
    return (String) genClient.cacheGet(CacheKey.origTransactionSequenceCounter);
  }

  public boolean hasOrigTransactionSequenceCounter() {
    return genClient.cacheHasKey(CacheKey.origTransactionSequenceCounter);
  }

  public TransactionInfo setOrigTransactionSequenceCounter(String origTransactionSequenceCounter) {
    return genClient.setOther(origTransactionSequenceCounter, CacheKey.origTransactionSequenceCounter);
  }

  public String getTransactionSequenceCounterUpdate() {
    return (String) genClient.cacheGet(CacheKey.transactionSequenceCounterUpdate);
  }

  public boolean hasTransactionSequenceCounterUpdate() {
    return genClient.cacheHasKey(CacheKey.transactionSequenceCounterUpdate);
  }

  public TransactionInfo setTransactionSequenceCounterUpdate(String transactionSequenceCounterUpdate) {
    return genClient.setOther(transactionSequenceCounterUpdate, CacheKey.transactionSequenceCounterUpdate);
  }

  /**
   * Boxed Boolean with three states: null when unset, true or false. Writing if
   * (getEmergencyFlag()) on an unset flag throws NullPointerException on unboxing.
   */
  public Boolean getEmergencyFlag() {
    return (Boolean) genClient.cacheGet(CacheKey.emergencyFlag);
  }

  public boolean hasEmergencyFlag() {
    return genClient.cacheHasKey(CacheKey.emergencyFlag);
  }

  public TransactionInfo setEmergencyFlag(Boolean emergencyFlag) {
    return genClient.setOther(emergencyFlag, CacheKey.emergencyFlag);
  }

  /**
   * A nested record: it is rebuilt from JSON by PromotionalMessage.JSON_CREATOR, and its setter
   * stores it with setRecord.
   */
  public PromotionalMessage getPromotionalMessage() {
    return (PromotionalMessage) genClient.cacheGet(CacheKey.promotionalMessage);
  }

  public boolean hasPromotionalMessage() {
    return genClient.cacheHasKey(CacheKey.promotionalMessage);
  }

  public TransactionInfo setPromotionalMessage(PromotionalMessage promotionalMessage) {
    return genClient.setRecord(promotionalMessage, CacheKey.promotionalMessage);
  }

  /**
   * Starts with no fields set. Unlike TokenRequest, there is no String constructor, so JSON text
   * must first be turned into a JSONObject.
   */
  public TransactionInfo() {
  }

  /**
   * The genClient field initializer runs during this(), before setJsonObject, even though the
   * field is declared further down.
   */
  public TransactionInfo(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * There is one client per model, and it is given this model; all field values live in it rather
   * than in Java fields.
   */
  private GenericClient<TransactionInfo> genClient = new GenericClient<TransactionInfo>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<TransactionInfo> {
    /**
     * Each constant's string literal is the JSON key it reads, so renaming the constant leaves the
     * key unchanged. Adding a field needs a new constant here plus its get, has and set methods.
     */
    languageIndicator {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("languageIndicator", String.class);
      }
    },
    transactionLocale {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("transactionLocale", String.class);
      }
    },
    /**
     * Enum fields use extractEnum with the target enum class.
     */
    accountSelection {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractEnum("accountSelection", AccountType.class);
      }
    },
    fiscalInvoiceNumber {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("fiscalInvoiceNumber", String.class);
      }
    },
    /**
     * Numbers and flags use extractOther with their boxed class, here Integer.
     */
    installmentsQuantity {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("installmentsQuantity", Integer.class);
      }
    },
    installmentsPlanCode {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("installmentsPlanCode", String.class);
      }
    },
    installmentsPlanId {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("installmentsPlanId", String.class);
      }
    },
    installmentsPlanDesc {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("installmentsPlanDesc", String.class);
      }
    },
    cardTypeLabel {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("cardTypeLabel", String.class);
      }
    },
    cardSymbol {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("cardSymbol", String.class);
      }
    },
    stan {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("stan", Integer.class);
      }
    },
    /**
     * Nested objects use extractRecord with the nested model's JSON_CREATOR.
     */
    identityDocument {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractRecord("identityDocument", IdentityDocument.JSON_CREATOR);
      }
    },
    batchNumber {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("batchNumber", String.class);
      }
    },
    receiptNumber {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("receiptNumber", String.class);
      }
    },
    reversalStan {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("reversalStan", Integer.class);
      }
    },
    reversalStanRefNum {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("reversalStanRefNum", String.class);
      }
    },
    reversalMac {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("reversalMac", String.class);
      }
    },
    reversalMacKsn {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("reversalMacKsn", String.class);
      }
    },
    reversalReason {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("reversalReason", String.class);
      }
    },
    terminalIdentification {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("terminalIdentification", String.class);
      }
    },
    merchantIdentifier {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("merchantIdentifier", String.class);
      }
    },
    merchantNameLocation {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("merchantNameLocation", String.class);
      }
    },
    maskedTrack2 {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("maskedTrack2", String.class);
      }
    },
    receiptExtraData {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("receiptExtraData", String.class);
      }
    },
    selectedService {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractEnum("selectedService", SelectedService.class);
      }
    },
    transactionResult {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractEnum("transactionResult", TransactionResult.class);
      }
    },
    transactionTags {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("transactionTags", String.class);
      }
    },
    txFormat {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractEnum("txFormat", TxFormat.class);
      }
    },
    panMask {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("panMask", String.class);
      }
    },
    transactionSequenceCounter {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("transactionSequenceCounter", String.class);
      }
    },
    applicationPanSequenceNumber {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("applicationPanSequenceNumber", String.class);
      }
    },
    origTransactionSequenceCounter {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("origTransactionSequenceCounter", String.class);
      }
    },
    transactionSequenceCounterUpdate {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("transactionSequenceCounterUpdate", String.class);
      }
    },
    emergencyFlag {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractOther("emergencyFlag", Boolean.class);
      }
    },
    promotionalMessage {
      public Object extractValue(TransactionInfo obj) {
        return obj.genClient.extractRecord("promotionalMessage", PromotionalMessage.JSON_CREATOR);
      }
    };
  }

  /**
   * Returns the client's JSON, which toJsonMap also converts for Jackson output.
   */
  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  /**
   * Restores a model from a Parcel; the reads must keep the sequence named below, or each value
   * would be taken from the wrong bytes.
   */
  public static final Parcelable.Creator<TransactionInfo> CREATOR = new Parcelable.Creator<TransactionInfo>() {
    public TransactionInfo createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      TransactionInfo obj = new TransactionInfo(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous Creator's class, so its class loader is used for this
      // bundle; the change log on the next line is read without a loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    // Returns an array of the given size whose slots are all null, as Parcelable.Creator expects.
    public TransactionInfo[] newArray(int size) {
      return new TransactionInfo[size];
    }
  };

  /**
   * The factory that other models pass to extractRecord when a TransactionInfo is nested in them,
   * as TokenRequest does for its transactionInfo key.
   */
  public static final JSONifiable.Creator<TransactionInfo> JSON_CREATOR = new JSONifiable.Creator<TransactionInfo>() {
    public TransactionInfo create(JSONObject jsonObject) {
      return new TransactionInfo(jsonObject);
    }
  };

  /** Jackson reads this model from its JSON object, as in a v2 record's extra data. */
  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  private TransactionInfo(Map<String, Object> json) {
    // In DELEGATING mode, Jackson first binds the whole JSON object to a Map and passes it here;
    // the map is wrapped in a JSONObject and fed to the usual constructor. Jackson can call this
    // constructor even though it is private.
    this(new JSONObject(json));
  }

  /** Jackson writes this model as its JSON object, as in a server request body. */
  @JsonValue
  private Map<String, Object> toJsonMap() {
    // Jackson writes the map returned here instead of bean properties, so the output keys are the
    // JSON keys held by the client rather than names taken from getters. A Jackson round trip goes
    // through this method and the Map creator above.
    return JsonHelper.toMap(getJSONObject());
  }

  /**
   * The body is empty, so validation passes for any set of fields, including none.
   */
  @Override
  public void validate() {
  }
}
