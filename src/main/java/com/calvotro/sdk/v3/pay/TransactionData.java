/*
 * Keeps the card reader's report of one transaction as a JSON object inside a GenericClient, in
 * the same pattern as PaymentRequestCardDetails. Each getter passes a CacheKey constant to
 * genClient.cacheGet. That constant's extractValue reads the JSON key of the same name as a
 * String, Long, Double or enum from the fd40 TransactionData and payments packages. Only amount,
 * tipAmount and mac have setters. PaymentRequestCardDetails builds this object from its nested
 * transactionData field through JSON_CREATOR, and CREATOR rebuilds it from a Parcel.
 */
package com.calvotro.sdk.v3.pay;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.core.api.terminal.fd40.TransactionData.ErrorCode;
import com.calvotro.core.api.terminal.fd40.TransactionData.GwTxResult;
import com.calvotro.core.api.terminal.fd40.TransactionData.ServiceCode1;
import com.calvotro.core.api.terminal.fd40.TransactionData.ServiceCode2;
import com.calvotro.core.api.terminal.fd40.TransactionData.ServiceCode3;
import com.calvotro.core.api.terminal.fd40.TransactionData.TxResult;
import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.payments.CvmResult;

import org.json.JSONObject;

/**
 * What the card reader reported of a transaction: its result, amounts, the track, SRED,
 * TransArmor, ICC (EMV tag), PIN block and gateway fields, as in the reader's own
 * core.api.terminal.fd40.TransactionData, whose enums it shares.
 */
public class TransactionData extends GenericParcelable implements JSONifiable, Validator {

  public TxResult getTxResult() {
    // txResult is extracted with extractEnum and TxResult.class, so this cast matches. The other
    // enum getters (txError, gwTxResult, cvmResult and the three service codes) work the same way,
    // each with its own enum class.
    return (TxResult) genClient.cacheGet(CacheKey.txResult);
  }

  public ErrorCode getTxError() {
    // Returns the ErrorCode enum stored under txError. getErrorCode returns a different key,
    // errorCode, as a String, and this class does nothing to keep the two consistent.
    return (ErrorCode) genClient.cacheGet(CacheKey.txError);
  }

  public Long getAmount() {
    // Amounts are Long and extracted with Long.class. Unboxing the result to a long throws
    // NullPointerException whenever cacheGet yields null, so check isNotNullAmount first.
    return (Long) genClient.cacheGet(CacheKey.amount);
  }

  public boolean isNotNullAmount() {
    // Asks cacheValueIsNotNull. hasAmount below asks cacheHasKey instead; the two are separate
    // queries on the same key, so use the one that matches the check you need.
    return genClient.cacheValueIsNotNull(CacheKey.amount);
  }

  public boolean hasAmount() {
    return genClient.cacheHasKey(CacheKey.amount);
  }

  public TransactionData setAmount(Long amount) {
    // setOther's result is typed as TransactionData, so calls can be chained, for example new
    // TransactionData().setAmount(1000L).setTipAmount(200L).
    return genClient.setOther(amount, CacheKey.amount);
  }

  public Long getTipAmount() {
    // tipAmount repeats the amount pattern: a Long value, two presence checks and a chainable
    // setter.
    return (Long) genClient.cacheGet(CacheKey.tipAmount);
  }

  public boolean isNotNullTipAmount() {
    return genClient.cacheValueIsNotNull(CacheKey.tipAmount);
  }

  public boolean hasTipAmount() {
    return genClient.cacheHasKey(CacheKey.tipAmount);
  }

  public TransactionData setTipAmount(Long tipAmount) {
    return genClient.setOther(tipAmount, CacheKey.tipAmount);
  }

  public Long getCashBackAmount() {
    // cashBackAmount is also a Long but has no setter or presence check, so callers must handle a
    // null result themselves before unboxing.
    return (Long) genClient.cacheGet(CacheKey.cashBackAmount);
  }

  public Double getAvailableOfflineSpendingAmount() {
    // availableOfflineSpendingAmount is the only Double field, extracted with Double.class, unlike
    // the three Long amounts.
    return (Double) genClient.cacheGet(CacheKey.availableOfflineSpendingAmount);
  }

  public String getErrorCode() {
    // A free-form String, unrelated in type to the ErrorCode enum returned by getTxError.
    return (String) genClient.cacheGet(CacheKey.errorCode);
  }

  public String getErrorText() {
    return (String) genClient.cacheGet(CacheKey.errorText);
  }

  public String getTransactionDate() {
    // Date and time are kept as raw Strings with no parsing or format check. iccTransactionDate
    // and iccTransactionTime are separate keys and may hold different text.
    return (String) genClient.cacheGet(CacheKey.transactionDate);
  }

  public String getTransactionTime() {
    return (String) genClient.cacheGet(CacheKey.transactionTime);
  }

  public String getMsrContainer() {
    // The msr fields are a container String plus two masked tracks; all three are read
    // independently, so none is derived from another here.
    return (String) genClient.cacheGet(CacheKey.msrContainer);
  }

  public String getMsrMaskedTrack1() {
    return (String) genClient.cacheGet(CacheKey.msrMaskedTrack1);
  }

  public String getMsrMaskedTrack2() {
    return (String) genClient.cacheGet(CacheKey.msrMaskedTrack2);
  }

  public String getMaskedManualPan() {
    // maskedManualPan is read as a String exactly as stored; no masking is applied by this class.
    return (String) genClient.cacheGet(CacheKey.maskedManualPan);
  }

  public String getSredContainer() {
    // The SRED group is a container plus the sred and ksn Strings; ksn is a separate key from
    // pinBlockKsn and macKsn.
    return (String) genClient.cacheGet(CacheKey.sredContainer);
  }

  public String getSred() {
    return (String) genClient.cacheGet(CacheKey.sred);
  }

  public String getKsn() {
    return (String) genClient.cacheGet(CacheKey.ksn);
  }

  public String getTransArmorContainer() {
    // The TransArmor group is five independent String keys: container, key, key id and two
    // encrypted tracks, none of them settable here.
    return (String) genClient.cacheGet(CacheKey.transArmorContainer);
  }

  public String getTransArmorKey() {
    return (String) genClient.cacheGet(CacheKey.transArmorKey);
  }

  public String getTransArmorKeyId() {
    return (String) genClient.cacheGet(CacheKey.transArmorKeyId);
  }

  public String getTransArmorEncryptedTrack1() {
    return (String) genClient.cacheGet(CacheKey.transArmorEncryptedTrack1);
  }

  public String getTransArmorEncryptedTrack2() {
    return (String) genClient.cacheGet(CacheKey.transArmorEncryptedTrack2);
  }

  public String getIccContainer() {
    // Every icc field is a String extracted with String.class, so values are returned as stored
    // with no decoding.
    return (String) genClient.cacheGet(CacheKey.iccContainer);
  }

  public String getIccApplicationInterchangeProfile() {
    return (String) genClient.cacheGet(CacheKey.iccApplicationInterchangeProfile);
  }

  public String getIccMaskedEmv57() {
    return (String) genClient.cacheGet(CacheKey.iccMaskedEmv57);
  }

  public String getIccMaskedEmv5A() {
    return (String) genClient.cacheGet(CacheKey.iccMaskedEmv5A);
  }

  public String getIccApplicationPanSequenceNumber() {
    return (String) genClient.cacheGet(CacheKey.iccApplicationPanSequenceNumber);
  }

  public String getIccAmountAuthorized() {
    // iccAmountAuthorized is a String, while amount is a Long; comparing them needs a conversion
    // that this class does not do.
    return (String) genClient.cacheGet(CacheKey.iccAmountAuthorized);
  }

  public String getIccTransactionCurrencyCode() {
    return (String) genClient.cacheGet(CacheKey.iccTransactionCurrencyCode);
  }

  public String getIccTransactionCurrencyExponent() {
    return (String) genClient.cacheGet(CacheKey.iccTransactionCurrencyExponent);
  }

  public String getIccApplicationUsageControl() {
    return (String) genClient.cacheGet(CacheKey.iccApplicationUsageControl);
  }

  public String getIccIssuerActionCodeDefault() {
    return (String) genClient.cacheGet(CacheKey.iccIssuerActionCodeDefault);
  }

  public String getIccIssuerActionCodeDenial() {
    return (String) genClient.cacheGet(CacheKey.iccIssuerActionCodeDenial);
  }

  public String getIccIssuerActionCodeOnline() {
    return (String) genClient.cacheGet(CacheKey.iccIssuerActionCodeOnline);
  }

  public String getIccApplicationLabel() {
    return (String) genClient.cacheGet(CacheKey.iccApplicationLabel);
  }

  public String getIccApplicationCryptogram() {
    return (String) genClient.cacheGet(CacheKey.iccApplicationCryptogram);
  }

  public String getIccApplicationIdentifierCard() {
    return (String) genClient.cacheGet(CacheKey.iccApplicationIdentifierCard);
  }

  public String getIccApplicationIdentifierTerminal() {
    return (String) genClient.cacheGet(CacheKey.iccApplicationIdentifierTerminal);
  }

  public String getIccApplicationTransactionCounter() {
    return (String) genClient.cacheGet(CacheKey.iccApplicationTransactionCounter);
  }

  public String getIccApplicationVersionNumber() {
    return (String) genClient.cacheGet(CacheKey.iccApplicationVersionNumber);
  }

  public String getIccCryptogramInformationData() {
    return (String) genClient.cacheGet(CacheKey.iccCryptogramInformationData);
  }

  public String getIccCvmResults() {
    return (String) genClient.cacheGet(CacheKey.iccCvmResults);
  }

  public String getIccInterfaceDeviceSerialNumber() {
    return (String) genClient.cacheGet(CacheKey.iccInterfaceDeviceSerialNumber);
  }

  public String getIccIssuerApplicationData() {
    return (String) genClient.cacheGet(CacheKey.iccIssuerApplicationData);
  }

  public String getIccPosEntryModeCode() {
    return (String) genClient.cacheGet(CacheKey.iccPosEntryModeCode);
  }

  public String getIccTerminalCapabilities() {
    return (String) genClient.cacheGet(CacheKey.iccTerminalCapabilities);
  }

  public String getIccTerminalCountryCode() {
    return (String) genClient.cacheGet(CacheKey.iccTerminalCountryCode);
  }

  public String getIccTerminalType() {
    return (String) genClient.cacheGet(CacheKey.iccTerminalType);
  }

  public String getIccTvr() {
    // iccTvr and iccTsi are Strings like the rest of the icc group; any bit-level reading of them
    // happens outside this class.
    return (String) genClient.cacheGet(CacheKey.iccTvr);
  }

  public String getIccTransactionDate() {
    return (String) genClient.cacheGet(CacheKey.iccTransactionDate);
  }

  public String getIccTsi() {
    return (String) genClient.cacheGet(CacheKey.iccTsi);
  }

  public String getIccTransactionType() {
    return (String) genClient.cacheGet(CacheKey.iccTransactionType);
  }

  public String getIccUnpredictableNumber() {
    return (String) genClient.cacheGet(CacheKey.iccUnpredictableNumber);
  }

  public String getIccTransactionTime() {
    return (String) genClient.cacheGet(CacheKey.iccTransactionTime);
  }

  public String getIccAdditionalTerminalCapabilities() {
    return (String) genClient.cacheGet(CacheKey.iccAdditionalTerminalCapabilities);
  }

  public String getIccTransactionCategoryCode() {
    return (String) genClient.cacheGet(CacheKey.iccTransactionCategoryCode);
  }

  public String getIccIssuerApplicationPreferredName() {
    return (String) genClient.cacheGet(CacheKey.iccIssuerApplicationPreferredName);
  }

  public String getIccCardholderName() {
    // iccCardholderName is separate from PaymentRequestCardDetails.cardholderName; nothing here
    // copies one into the other.
    return (String) genClient.cacheGet(CacheKey.iccCardholderName);
  }

  public String getIccIssuerCodeTableIndex() {
    return (String) genClient.cacheGet(CacheKey.iccIssuerCodeTableIndex);
  }

  public String getPinBlockContainer() {
    // The PIN block group is a container, the block and its own KSN, all Strings with no setters.
    return (String) genClient.cacheGet(CacheKey.pinBlockContainer);
  }

  public String getPinBlock() {
    return (String) genClient.cacheGet(CacheKey.pinBlock);
  }

  public String getPinBlockKsn() {
    return (String) genClient.cacheGet(CacheKey.pinBlockKsn);
  }

  public String getGwContainer() {
    // The gateway group is a container plus issuer data Strings. Its result, gwTxResult, is an
    // enum and is kept apart from txResult.
    return (String) genClient.cacheGet(CacheKey.gwContainer);
  }

  public String getGwIssuerAuthenticationData() {
    return (String) genClient.cacheGet(CacheKey.gwIssuerAuthenticationData);
  }

  public String getGwIssuerScriptTemplate1() {
    return (String) genClient.cacheGet(CacheKey.gwIssuerScriptTemplate1);
  }

  public String getGwIssuerScriptTemplate2() {
    return (String) genClient.cacheGet(CacheKey.gwIssuerScriptTemplate2);
  }

  public String getGwIssuerAuthorizationResponseCode() {
    return (String) genClient.cacheGet(CacheKey.gwIssuerAuthorizationResponseCode);
  }

  public String getGwMessageControlField() {
    return (String) genClient.cacheGet(CacheKey.gwMessageControlField);
  }

  public GwTxResult getGwTxResult() {
    return (GwTxResult) genClient.cacheGet(CacheKey.gwTxResult);
  }

  public CvmResult getCvmResult() {
    // CvmResult comes from the payments package, not from the fd40 TransactionData the other enums
    // share, but it is extracted the same way with extractEnum.
    return (CvmResult) genClient.cacheGet(CacheKey.cvmResult);
  }

  public ServiceCode1 getServiceCode1() {
    // The service code arrives as three separate enum fields, each extracted with its own class,
    // so each position is read and cast independently.
    return (ServiceCode1) genClient.cacheGet(CacheKey.serviceCode1);
  }

  public ServiceCode2 getServiceCode2() {
    return (ServiceCode2) genClient.cacheGet(CacheKey.serviceCode2);
  }

  public ServiceCode3 getServiceCode3() {
    return (ServiceCode3) genClient.cacheGet(CacheKey.serviceCode3);
  }

  public String getMac() {
    return (String) genClient.cacheGet(CacheKey.mac);
  }

  public TransactionData setMac(String mac) {
    // mac is the only field after tipAmount with a setter; macKsn can only be read, so setting mac
    // leaves macKsn unchanged.
    return genClient.setOther(mac, CacheKey.mac);
  }

  public String getMacKsn() {
    return (String) genClient.cacheGet(CacheKey.macKsn);
  }

  /**
   * Leaves genClient with no JSON set; the JSONObject constructor runs this first through this().
   */
  public TransactionData() {
  }

  public TransactionData(JSONObject jsonObject) {
    this();
    // genClient is already initialized here, because the this() call runs the no-argument
    // constructor, which runs the field initializers.
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    // Gives GenericParcelable the same GenericClient that all getters and setters use.
    return genClient;
  }

  /**
   * One client per instance holds all state. The nested CacheKey constants reach it as
   * obj.genClient, which compiles because the enum is nested in this class.
   */
  private GenericClient<TransactionData> genClient = new GenericClient<TransactionData>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<TransactionData> {
    txResult {
      public Object extractValue(TransactionData obj) {
        // The string literal is the JSON key and the class decides the enum returned; a getter's
        // cast must match the class given here.
        return obj.genClient.extractEnum("txResult", TxResult.class);
      }
    },
    txError {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractEnum("txError", ErrorCode.class);
      }
    },
    amount {
      public Object extractValue(TransactionData obj) {
        // Long.class here is what makes the cast in getAmount valid; tipAmount and cashBackAmount
        // use the same class.
        return obj.genClient.extractOther("amount", Long.class);
      }
    },
    tipAmount {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("tipAmount", Long.class);
      }
    },
    cashBackAmount {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("cashBackAmount", Long.class);
      }
    },
    availableOfflineSpendingAmount {
      public Object extractValue(TransactionData obj) {
        // Double.class matches the cast in getAvailableOfflineSpendingAmount; changing either side
        // alone breaks the getter at run time.
        return obj.genClient.extractOther("availableOfflineSpendingAmount", Double.class);
      }
    },
    errorCode {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("errorCode", String.class);
      }
    },
    errorText {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("errorText", String.class);
      }
    },
    transactionDate {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("transactionDate", String.class);
      }
    },
    transactionTime {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("transactionTime", String.class);
      }
    },
    msrContainer {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("msrContainer", String.class);
      }
    },
    msrMaskedTrack1 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("msrMaskedTrack1", String.class);
      }
    },
    msrMaskedTrack2 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("msrMaskedTrack2", String.class);
      }
    },
    maskedManualPan {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("maskedManualPan", String.class);
      }
    },
    sredContainer {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("sredContainer", String.class);
      }
    },
    sred {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("sred", String.class);
      }
    },
    ksn {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("ksn", String.class);
      }
    },
    transArmorContainer {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("transArmorContainer", String.class);
      }
    },
    transArmorKey {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("transArmorKey", String.class);
      }
    },
    transArmorKeyId {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("transArmorKeyId", String.class);
      }
    },
    transArmorEncryptedTrack1 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("transArmorEncryptedTrack1", String.class);
      }
    },
    transArmorEncryptedTrack2 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("transArmorEncryptedTrack2", String.class);
      }
    },
    iccContainer {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccContainer", String.class);
      }
    },
    iccApplicationInterchangeProfile {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccApplicationInterchangeProfile", String.class);
      }
    },
    iccMaskedEmv57 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccMaskedEmv57", String.class);
      }
    },
    iccMaskedEmv5A {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccMaskedEmv5A", String.class);
      }
    },
    iccApplicationPanSequenceNumber {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccApplicationPanSequenceNumber", String.class);
      }
    },
    iccAmountAuthorized {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccAmountAuthorized", String.class);
      }
    },
    iccTransactionCurrencyCode {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTransactionCurrencyCode", String.class);
      }
    },
    iccTransactionCurrencyExponent {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTransactionCurrencyExponent", String.class);
      }
    },
    iccApplicationUsageControl {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccApplicationUsageControl", String.class);
      }
    },
    iccIssuerActionCodeDefault {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccIssuerActionCodeDefault", String.class);
      }
    },
    iccIssuerActionCodeDenial {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccIssuerActionCodeDenial", String.class);
      }
    },
    iccIssuerActionCodeOnline {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccIssuerActionCodeOnline", String.class);
      }
    },
    iccApplicationLabel {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccApplicationLabel", String.class);
      }
    },
    iccApplicationCryptogram {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccApplicationCryptogram", String.class);
      }
    },
    iccApplicationIdentifierCard {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccApplicationIdentifierCard", String.class);
      }
    },
    iccApplicationIdentifierTerminal {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccApplicationIdentifierTerminal", String.class);
      }
    },
    iccApplicationTransactionCounter {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccApplicationTransactionCounter", String.class);
      }
    },
    iccApplicationVersionNumber {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccApplicationVersionNumber", String.class);
      }
    },
    iccCryptogramInformationData {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccCryptogramInformationData", String.class);
      }
    },
    iccCvmResults {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccCvmResults", String.class);
      }
    },
    iccInterfaceDeviceSerialNumber {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccInterfaceDeviceSerialNumber", String.class);
      }
    },
    iccIssuerApplicationData {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccIssuerApplicationData", String.class);
      }
    },
    iccPosEntryModeCode {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccPosEntryModeCode", String.class);
      }
    },
    iccTerminalCapabilities {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTerminalCapabilities", String.class);
      }
    },
    iccTerminalCountryCode {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTerminalCountryCode", String.class);
      }
    },
    iccTerminalType {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTerminalType", String.class);
      }
    },
    iccTvr {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTvr", String.class);
      }
    },
    iccTransactionDate {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTransactionDate", String.class);
      }
    },
    iccTsi {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTsi", String.class);
      }
    },
    iccTransactionType {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTransactionType", String.class);
      }
    },
    iccUnpredictableNumber {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccUnpredictableNumber", String.class);
      }
    },
    iccTransactionTime {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTransactionTime", String.class);
      }
    },
    iccAdditionalTerminalCapabilities {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccAdditionalTerminalCapabilities", String.class);
      }
    },
    iccTransactionCategoryCode {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccTransactionCategoryCode", String.class);
      }
    },
    iccIssuerApplicationPreferredName {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccIssuerApplicationPreferredName", String.class);
      }
    },
    iccCardholderName {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccCardholderName", String.class);
      }
    },
    iccIssuerCodeTableIndex {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("iccIssuerCodeTableIndex", String.class);
      }
    },
    pinBlockContainer {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("pinBlockContainer", String.class);
      }
    },
    pinBlock {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("pinBlock", String.class);
      }
    },
    pinBlockKsn {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("pinBlockKsn", String.class);
      }
    },
    gwContainer {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("gwContainer", String.class);
      }
    },
    gwIssuerAuthenticationData {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("gwIssuerAuthenticationData", String.class);
      }
    },
    gwIssuerScriptTemplate1 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("gwIssuerScriptTemplate1", String.class);
      }
    },
    gwIssuerScriptTemplate2 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("gwIssuerScriptTemplate2", String.class);
      }
    },
    gwIssuerAuthorizationResponseCode {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("gwIssuerAuthorizationResponseCode", String.class);
      }
    },
    gwMessageControlField {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("gwMessageControlField", String.class);
      }
    },
    gwTxResult {
      public Object extractValue(TransactionData obj) {
        // gwTxResult uses the fd40 GwTxResult enum, separate from TxResult, so the gateway result
        // and the reader result can differ.
        return obj.genClient.extractEnum("gwTxResult", GwTxResult.class);
      }
    },
    cvmResult {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractEnum("cvmResult", CvmResult.class);
      }
    },
    serviceCode1 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractEnum("serviceCode1", ServiceCode1.class);
      }
    },
    serviceCode2 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractEnum("serviceCode2", ServiceCode2.class);
      }
    },
    serviceCode3 {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractEnum("serviceCode3", ServiceCode3.class);
      }
    },
    mac {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("mac", String.class);
      }
    },
    macKsn {
      public Object extractValue(TransactionData obj) {
        return obj.genClient.extractOther("macKsn", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    // Delegates fully to genClient, so the JSON returned is what the JSONObject constructor
    // received plus any setter changes made through genClient.
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<TransactionData> CREATOR = new Parcelable.Creator<TransactionData>() {
    public TransactionData createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      TransactionData obj = new TransactionData(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Inside the anonymous Creator, getClass() is the Creator's own class, and its loader
      // unmarshals the bundle. The change log bundle is read next with no loader.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public TransactionData[] newArray(int size) {
      return new TransactionData[size];
    }
  };

  public static final JSONifiable.Creator<TransactionData> JSON_CREATOR = new JSONifiable.Creator<TransactionData>() {
    public TransactionData create(JSONObject jsonObject) {
      // PaymentRequestCardDetails' transactionData extractor passes this creator to extractRecord,
      // so changing the constructor used here changes how nested transaction data is built.
      return new TransactionData(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
