/*
 * Holds one transaction's report as public fields with no logic of its own. The fields run from
 * outcome and amounts, through stripe, encrypted, PIN and MAC data, the EMV tag values, scheme
 * data, the gateway reply and German host fields, to the debug fields. The nested enums type the
 * outcome, the error, the cardholder verification, the gateway answer and the three service code
 * digits, while raw reader error text stays in plain strings beside them.
 */
package com.calvotro.core.api.terminal.fd40;

/**
 * What a card reader reports about a transaction: the EMV (icc*), magnetic stripe (msr*), encrypted
 * (sred, transArmor*), PIN, gateway (gw*) and German host (ger*) data, as hex or text strings. The
 * debug* fields are filled only on request. Amounts are in cents.
 */
public class TransactionData {

  /**
   * How the cardholder was verified; SIGNATURE_AND_PIN and SIGNATURE_ON_PAPER are values apart
   * from SIGNATURE, so a check for any signature has to name all three.
   */
  public enum CvmResult {
    NO_CVM_REQUIRED,
    SIGNATURE,
    SIGNATURE_AND_PIN,
    SIGNATURE_ON_PAPER,
    PIN,
    ONLINE_PIN,
    DEVICE,
    CVM_FAILED
  }

  /** The reader's outcome of the transaction. */
  public enum TxResult {
    APPROVED,
    DECLINED,
    ONLINE,
    CANCELLED,
    FAILED
  }

  /** Why the reader could not complete the transaction. */
  public enum ErrorCode {
    /**
     * NONE is a value in its own right, so a txError that is not null does not by itself mean the
     * transaction failed.
     */
    NONE,
    CARD_REMOVED,
    CARD_NOT_SUPPORTED,
    CARD_BLOCKED,
    READ_ERROR,
    TIMEOUT,
    USER_CANCELLED,
    TERMINAL_ERROR
  }

  /** The gateway's answer, as handed back to the reader. */
  public enum GwTxResult {
    APPROVED,
    DECLINED,
    ERROR,
    NOT_SENT
  }

  /** First digit of the magnetic stripe service code: interchange and technology. */
  public enum ServiceCode1 {
    INTERNATIONAL,
    INTERNATIONAL_ICC,
    NATIONAL,
    NATIONAL_ICC,
    PRIVATE,
    TEST
  }

  /** Second digit: authorization processing. */
  public enum ServiceCode2 {
    NORMAL,
    BY_ISSUER,
    BY_ISSUER_EXCEPT_BILATERAL
  }

  /** Third digit: allowed services and PIN requirements. */
  public enum ServiceCode3 {
    NO_RESTRICTIONS_PIN_REQUIRED,
    NO_RESTRICTIONS,
    GOODS_SERVICES_ONLY,
    ATM_ONLY_PIN_REQUIRED,
    CASH_ONLY,
    GOODS_SERVICES_ONLY_PIN_REQUIRED,
    NO_RESTRICTIONS_PIN_IF_PED,
    GOODS_SERVICES_ONLY_PIN_IF_PED
  }

  /**
   * The reader's outcome; the cause of a failure is in txError and in the raw errorCode and
   * errorText strings.
   */
  public TxResult txResult;
  public ErrorCode txError;
  /**
   * Boxed Long amounts, so each may be null and must be checked before unboxing into arithmetic.
   */
  public Long amount;
  public Long tipAmount;
  public Long cashBackAmount;
  /**
   * A Double, unlike the Long amounts above, so it can hold fractions.
   */
  public Double availableOfflineSpendingAmount;
  /**
   * A String despite its name; the ErrorCode enum is in txError, and the two are set
   * independently.
   */
  public String errorCode;
  public String errorText;
  /**
   * Date and time are separate strings; iccTransactionDate and iccTransactionTime further down are
   * different fields.
   */
  public String transactionDate;
  public String transactionTime;
  public CvmResult cvmResult;
  /**
   * The three service code digits, each held as its own enum rather than as one code.
   */
  public ServiceCode1 serviceCode1;
  public ServiceCode2 serviceCode2;
  public ServiceCode3 serviceCode3;
  public String terminalID;
  public String issuerCountryCode;
  public String forcedAcceptanceIndicator;

  /**
   * Stripe and manually keyed card data, then the encrypted containers; ksn belongs to this group,
   * while the PIN block and MAC each carry their own key serial number field.
   */
  public String msrContainer;
  public String msrMaskedTrack1;
  public String msrMaskedTrack2;
  public String maskedManualPan;
  public String sredContainer;
  public String sred;
  public String ksn;
  public String transArmorContainer;
  public String transArmorKey;
  public String transArmorKeyId;
  public String transArmorEncryptedTrack1;
  public String transArmorEncryptedTrack2;
  public String transArmorEncryptedEmvTag57;
  public String pinBlockContainer;
  public String pinBlock;
  public String pinBlockKsn;
  public String mac;
  public String macKsn;

  /**
   * EMV values, one String field per tag, so a tag without a field here is not carried.
   */
  public String iccContainer;
  public String iccApplicationInterchangeProfile;
  public String iccMaskedEmv57;
  public String iccMaskedEmv5A;
  public String iccApplicationPanSequenceNumber;
  public String iccApplicationExpirationDate;
  public String iccApplicationEffectiveDate;
  public String iccAmountAuthorized;
  public String iccAmountOther;
  public String iccTransactionCurrencyCode;
  public String iccTransactionCurrencyExponent;
  public String iccApplicationUsageControl;
  public String iccIssuerActionCodeDefault;
  public String iccIssuerActionCodeDenial;
  public String iccIssuerActionCodeOnline;
  public String iccApplicationLabel;
  public String iccApplicationCryptogram;
  public String iccApplicationIdentifierCard;
  public String iccApplicationIdentifierTerminal;
  public String iccApplicationTransactionCounter;
  public String iccApplicationVersionNumber;
  public String iccCryptogramInformationData;
  public String iccCvmResults;
  public String iccInterfaceDeviceSerialNumber;
  public String iccIssuerApplicationData;
  public String iccPosEntryModeCode;
  public String iccTerminalCapabilities;
  public String iccTerminalCountryCode;
  public String iccTerminalType;
  public String iccTvr;
  public String iccTransactionDate;
  public String iccTsi;
  public String iccTransactionType;
  public String iccUnpredictableNumber;
  public String iccTransactionTime;
  public String iccAdditionalTerminalCapabilities;
  public String iccTransactionCategoryCode;
  public String iccIssuerApplicationPreferredName;
  public String iccCardholderName;
  public String iccIssuerCodeTableIndex;
  public String iccIssuerScripts;
  public String iccIssuerScriptResults;

  /**
   * Card scheme data carried alongside the EMV values.
   */
  public String schemePunATC;
  public String schemeThirdPartyData;
  public String schemeMerchantCustomData;
  public String schemeTerminalEntryCapability;

  /**
   * The gateway's reply handed back to the reader: gwTxResult is the typed answer, the other gw
   * fields its raw parts.
   */
  public String gwContainer;
  public String gwIssuerAuthenticationData;
  public String gwIssuerScriptTemplate1;
  public String gwIssuerScriptTemplate2;
  public String gwIssuerAuthorizationResponseCode;
  public String gwMessageControlField;
  public GwTxResult gwTxResult;

  /**
   * German host data; gerOldTraceNumber sits beside gerTraceNumber, so two trace numbers can
   * travel with one transaction.
   */
  public String gerTerminalID;
  public String gerTraceNumber;
  public String gerOldTraceNumber;
  public String gerTransactionType;
  public String gerTxDate;
  public String gerTxTime;
  public String gerReceiptType;
  public String gerReceiptNumber;
  public String gerCardPan;
  public String gerCardSeqNumber;
  public String gerExpirationDate;
  public String gerConfigMerchantId;
  public String gerConfigProductLabel;
  public String gerCustomerPaymentDOL;
  public String gerMerchantPaymentDOL;
  public String gerHostResponseAidParBMP53;
  public String gerHostResponsePrintDataBM60;

  /**
   * Several of these share a name with a field above, such as debugForcedAcceptanceIndicator and
   * forcedAcceptanceIndicator, but they are separate fields that are filled separately.
   */
  public String debugAuthorisationResponseCode;
  public String debugAmountAuthorizedBinary;
  public String debugAmountOtherBinary;
  public String debugApplicationPan;
  public String debugTrack2EquivalentData;
  public String debugTransactionStatusInformation;
  public String debugPlainTrack1;
  public String debugPlainTrack2;
  public String debugForcedAcceptanceIndicator;
  public String debugMerchantIdentifier;
  public String debugMerchantName;
}
