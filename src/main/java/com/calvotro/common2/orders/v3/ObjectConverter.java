/*
 * Translates payment data between the v2 core API model (com.calvotro.core.api) and the v3 SDK
 * model (com.calvotro.sdk.v3) through static methods with no instance state. Top-level converters
 * such as getV3PaymentFromV2, getV3RefundFromV2, getV3CreditFromV2, getV3CreditRefundFromV2,
 * getV2PaymentFromV3 and getV2RefundFromV3 build the target object and hand nested parts (tenders,
 * tax rates, card transactions, transaction info, service charges, promotional messages) to
 * smaller converters in the same class. Enums whose constants share names are mapped through
 * convertEnum. Card extras are filtered through the CARD_TRANSACTION_EXTRAS key list. Some v2
 * records keep JSON strings inside string maps, which are parsed into v3 GermanInfo and
 * TransactionInfo objects. The only shared data is that constant key list, so no call order is
 * required.
 */
package com.calvotro.common2.orders.v3;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.PaymentRecordWrapper;
import com.calvotro.core.EntryType;
import com.calvotro.core.TxType;
import com.calvotro.core.api.CreditRecord;
import com.calvotro.core.api.customers.IdentityDocument;
import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.core.api.payments.SelectedService;
import com.calvotro.core.api.payments.TransactionInfo;
import com.calvotro.core.api.payments.TransactionResult;
import com.calvotro.core.api.payments.TxFormat;
import com.calvotro.core.api.refunds.Refund;
import com.calvotro.core.api.servicecharge.ServiceChargeAmount;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.v3.JsonHelper;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails;
import com.calvotro.sdk.v3.pay.TransactionData;
import com.calvotro.sdk.v3.payments.AVSResult;
import com.calvotro.sdk.v3.payments.AccountType;
import com.calvotro.sdk.v3.payments.AdditionalChargeAmount;
import com.calvotro.sdk.v3.payments.AdditionalChargeType;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardTransactionState;
import com.calvotro.sdk.v3.payments.CardTransactionType;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.CashAdvanceExtra;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.DCCInfo;
import com.calvotro.sdk.v3.payments.GermanInfo;
import com.calvotro.sdk.v3.payments.LineItemPayment;
import com.calvotro.sdk.v3.payments.PaymentTaxRate;
import com.calvotro.sdk.v3.payments.PromotionalMessage;
import com.calvotro.sdk.v3.payments.Result;
import com.calvotro.sdk.v3.payments.TaxableAmountRate;
import com.calvotro.sdk.v3.payments.VaultedCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains static methods to convert between v2 and v3 payment objects.
 */

public class ObjectConverter {
  /**
   * Private so the class is never instantiated; every member is static and reached through the
   * class name.
   */
  private ObjectConverter() {
  }

  /**
   * Whitelist of keys copied from a v2 card's extra data into the v3 CardTransaction extra map by
   * both getV3CardTransactionFromV2 overloads. A key that is not listed here is dropped during
   * conversion, and adding a key is enough to carry it over, because both loops walk this array
   * and copy only keys the source actually contains. Neither "cvv" nor "verification", which the
   * PaymentRecord overload writes itself, appears in this list, so the whitelist loop can never
   * overwrite those two entries.
   */
  public static final String[] CARD_TRANSACTION_EXTRAS = new String[] {
      "cvmResult",
      "applicationIdentifier",
      "applicationLabel",
      "availableOfflineSpendingAmount",
      "authorizingNetworkName",
      "routingIndicator",
      "signatureIndicator",
      "gerReceiptType",
      "gerConfigProductLabel",
      "gerTransactionType",
      "gerReceiptNumber",
      "gerTraceNumber",
      "gerOldTraceNumber",
      "gerTxDate",
      "gerTxTime",
      "gerCardPan",
      "gerCardSeqNumber",
      "gerExpirationDate",
      "gerCustomerPaymentDOL",
      "gerMerchantPaymentDOL",
      "gerConfigMerchantId",
      "gerHostResponsePrintDataBM60",
      "gerHostResponseAidParBMP53",
      "gerTerminalID",
      "aliPayTransId",
      "buyerUserId",
      "cnyTransAmount",
      "exchangeRate",
      "mac",
      "macKsn",
      "ipgTxId",
      "mid",
      "tid",
      "responseCode",
      "responseMessage",
      "batchNumber",
      "receiptNumber",
      "promotionalMessage",
  };


  /**
   * Converts a {@link LineItemPayment} object to a list of {@link com.calvotro.core.api.payments.Payment.LineItem} object.
   * @param v3LineItemPayments the {@link LineItemPayment} to convert.
   * @return The converted list of {@link com.calvotro.core.api.payments.Payment.LineItem} objects.
   */
  public static List<Payment.LineItem> getV2LineItemPaymentFromV3(List<LineItemPayment> v3LineItemPayments) {
    // The result stays null for both null and empty input, so callers get null rather than an
    // empty list. This differs from the tax-rate converters, which return an empty list for empty
    // input.
    List<Payment.LineItem> v2LineItems = null;
    if (v3LineItemPayments != null && !v3LineItemPayments.isEmpty()) {
      v2LineItems = new ArrayList<>();
      Payment.LineItem v2LineItem;
      // Only id and percentage reach the v2 line item; binName is not carried in this direction,
      // whereas getV3LineItemPaymentFromV2 copies it the other way. The output keeps the input
      // order, one v2 item per v3 item.
      for (LineItemPayment v3LineItemPayment : v3LineItemPayments) {
        v2LineItem = new Payment.LineItem();
        v2LineItem.id = v3LineItemPayment.getId();
        v2LineItem.percentage = v3LineItemPayment.getPercentage();
        v2LineItems.add(v2LineItem);
      }
    }
    return v2LineItems;
  }

  /**
   * Converts a {@link PaymentRequestCardDetails} card object to a {@link PaymentCard} object that v2 refers to.
   * @param v3PaymentRequestCardDetails the {@link PaymentRequestCardDetails} to convert.
   * @return The converted {@link PaymentCard} object.
   */
  public static PaymentCard getV2PaymentCardFromV3(PaymentRequestCardDetails v3PaymentRequestCardDetails) {
    // The card details argument must be non-null because every getter below is called without a
    // check; getV2PaymentFromV3 guards its call for that reason.
    PaymentCard c = new PaymentCard();
    c.track1 = v3PaymentRequestCardDetails.getTrack1();
    c.track2 = v3PaymentRequestCardDetails.getTrack2();
    c.track3 = v3PaymentRequestCardDetails.getTrack3();
    // Encrypted, manualEntered and async are copied only when the v3 value is present, so a
    // missing v3 value leaves the v2 field at its own default instead of overwriting it with null.
    // All other scalar fields are copied unconditionally, nulls included.
    if (v3PaymentRequestCardDetails.isNotNullEncrypted()) {
      c.encrypted = v3PaymentRequestCardDetails.getEncrypted();
    }
    c.maskedTrack1 = v3PaymentRequestCardDetails.getMaskedTrack1();
    c.maskedTrack2 = v3PaymentRequestCardDetails.getMaskedTrack2();
    c.maskedTrack3 = v3PaymentRequestCardDetails.getMaskedTrack3();
    c.uniqueToken = v3PaymentRequestCardDetails.getUniqueToken();
    c.pan = v3PaymentRequestCardDetails.getPan();
    c.firstName = v3PaymentRequestCardDetails.getFirstName();
    c.lastName = v3PaymentRequestCardDetails.getLastName();
    c.countryCode = v3PaymentRequestCardDetails.getCountryCode();
    c.exp = v3PaymentRequestCardDetails.getExp();
    c.streetAddress = v3PaymentRequestCardDetails.getStreetAddress();
    c.zip = v3PaymentRequestCardDetails.getZip();
    c.cvv = v3PaymentRequestCardDetails.getCvv();
    c.last4 = v3PaymentRequestCardDetails.getLast4();
    c.first4 = v3PaymentRequestCardDetails.getFirst4();
    c.dukptSerial = v3PaymentRequestCardDetails.getDukptSerial();
    c.swipeStatus = v3PaymentRequestCardDetails.getSwipeStatus();
    c.fingerprint = v3PaymentRequestCardDetails.getFingerprint();
    c.deviceSerial = v3PaymentRequestCardDetails.getDeviceSerial();
    if (v3PaymentRequestCardDetails.isNotNullManualEntered()) {
      c.manualEntered = v3PaymentRequestCardDetails.getManualEntered();
    }
    if (v3PaymentRequestCardDetails.isNotNullAsync()) {
      c.async = v3PaymentRequestCardDetails.getAsync();
    }
    c.transactionNo = v3PaymentRequestCardDetails.getTransactionNo();

    // The terminal transaction data block is optional. When it is absent, c.transactionData stays
    // unset. When it is present, a fresh v2 TransactionData is built and each field is copied one
    // to one, so the v2 card never shares the v3 object.
    TransactionData v3TransactionData = v3PaymentRequestCardDetails.getTransactionData();
    if (v3TransactionData != null) {
      c.transactionData = new com.calvotro.core.api.terminal.fd40.TransactionData();
      // Enum-typed fields (tx result, tx error, gateway result, CVM result and the three service
      // codes) go through convertEnum, which maps by constant name and passes null through. A v3
      // constant with no equally named constant in the v2 enum makes Enum.valueOf throw
      // IllegalArgumentException, which ends the whole card conversion.
      c.transactionData.txResult = convertEnum(v3TransactionData.getTxResult(), com.calvotro.core.api.terminal.fd40.TransactionData.TxResult.class);
      c.transactionData.txError = convertEnum(v3TransactionData.getTxError(), com.calvotro.core.api.terminal.fd40.TransactionData.ErrorCode.class);
      c.transactionData.amount = v3TransactionData.getAmount();
      c.transactionData.tipAmount = v3TransactionData.getTipAmount();
      c.transactionData.cashBackAmount = v3TransactionData.getCashBackAmount();
      c.transactionData.availableOfflineSpendingAmount = v3TransactionData.getAvailableOfflineSpendingAmount();
      c.transactionData.errorCode = v3TransactionData.getErrorCode();
      c.transactionData.errorText = v3TransactionData.getErrorText();
      c.transactionData.transactionDate = v3TransactionData.getTransactionDate();
      c.transactionData.transactionTime = v3TransactionData.getTransactionTime();
      c.transactionData.msrContainer = v3TransactionData.getMsrContainer();
      c.transactionData.msrMaskedTrack1 = v3TransactionData.getMsrMaskedTrack1();
      c.transactionData.msrMaskedTrack2 = v3TransactionData.getMsrMaskedTrack2();
      c.transactionData.maskedManualPan = v3TransactionData.getMaskedManualPan();
      c.transactionData.sredContainer = v3TransactionData.getSredContainer();
      c.transactionData.sred = v3TransactionData.getSred();
      c.transactionData.ksn = v3TransactionData.getKsn();
      c.transactionData.transArmorContainer = v3TransactionData.getTransArmorContainer();
      c.transactionData.transArmorKey = v3TransactionData.getTransArmorKey();
      c.transactionData.transArmorKeyId = v3TransactionData.getTransArmorKeyId();
      c.transactionData.transArmorEncryptedTrack1 = v3TransactionData.getTransArmorEncryptedTrack1();
      c.transactionData.transArmorEncryptedTrack2 = v3TransactionData.getTransArmorEncryptedTrack2();
      c.transactionData.iccContainer = v3TransactionData.getIccContainer();
      c.transactionData.iccApplicationInterchangeProfile = v3TransactionData.getIccApplicationInterchangeProfile();
      c.transactionData.iccMaskedEmv57 = v3TransactionData.getIccMaskedEmv57();
      c.transactionData.iccMaskedEmv5A = v3TransactionData.getIccMaskedEmv5A();
      c.transactionData.iccApplicationPanSequenceNumber = v3TransactionData.getIccApplicationPanSequenceNumber();
      c.transactionData.iccAmountAuthorized = v3TransactionData.getIccAmountAuthorized();
      c.transactionData.iccTransactionCurrencyCode = v3TransactionData.getIccTransactionCurrencyCode();
      c.transactionData.iccTransactionCurrencyExponent = v3TransactionData.getIccTransactionCurrencyExponent();
      c.transactionData.iccApplicationUsageControl = v3TransactionData.getIccApplicationUsageControl();
      c.transactionData.iccIssuerActionCodeDefault = v3TransactionData.getIccIssuerActionCodeDefault();
      c.transactionData.iccIssuerActionCodeDenial = v3TransactionData.getIccIssuerActionCodeDenial();
      c.transactionData.iccIssuerActionCodeOnline = v3TransactionData.getIccIssuerActionCodeOnline();
      c.transactionData.iccApplicationLabel = v3TransactionData.getIccApplicationLabel();
      c.transactionData.iccApplicationCryptogram = v3TransactionData.getIccApplicationCryptogram();
      c.transactionData.iccApplicationIdentifierCard = v3TransactionData.getIccApplicationIdentifierCard();
      c.transactionData.iccApplicationIdentifierTerminal = v3TransactionData.getIccApplicationIdentifierTerminal();
      c.transactionData.iccApplicationTransactionCounter = v3TransactionData.getIccApplicationTransactionCounter();
      c.transactionData.iccApplicationVersionNumber = v3TransactionData.getIccApplicationVersionNumber();
      c.transactionData.iccCryptogramInformationData = v3TransactionData.getIccCryptogramInformationData();
      c.transactionData.iccCvmResults = v3TransactionData.getIccCvmResults();
      c.transactionData.iccInterfaceDeviceSerialNumber = v3TransactionData.getIccInterfaceDeviceSerialNumber();
      c.transactionData.iccIssuerApplicationData = v3TransactionData.getIccIssuerApplicationData();
      c.transactionData.iccPosEntryModeCode = v3TransactionData.getIccPosEntryModeCode();
      c.transactionData.iccTerminalCapabilities = v3TransactionData.getIccTerminalCapabilities();
      c.transactionData.iccTerminalCountryCode = v3TransactionData.getIccTerminalCountryCode();
      c.transactionData.iccTerminalType = v3TransactionData.getIccTerminalType();
      c.transactionData.iccTvr = v3TransactionData.getIccTvr();
      c.transactionData.iccTransactionDate = v3TransactionData.getIccTransactionDate();
      c.transactionData.iccTsi = v3TransactionData.getIccTsi();
      c.transactionData.iccTransactionType = v3TransactionData.getIccTransactionType();
      c.transactionData.iccUnpredictableNumber = v3TransactionData.getIccUnpredictableNumber();
      c.transactionData.iccTransactionTime = v3TransactionData.getIccTransactionTime();
      c.transactionData.iccAdditionalTerminalCapabilities = v3TransactionData.getIccAdditionalTerminalCapabilities();
      c.transactionData.iccTransactionCategoryCode = v3TransactionData.getIccTransactionCategoryCode();
      c.transactionData.iccIssuerApplicationPreferredName = v3TransactionData.getIccIssuerApplicationPreferredName();
      c.transactionData.iccCardholderName = v3TransactionData.getIccCardholderName();
      c.transactionData.iccIssuerCodeTableIndex = v3TransactionData.getIccIssuerCodeTableIndex();
      c.transactionData.pinBlockContainer = v3TransactionData.getPinBlockContainer();
      c.transactionData.pinBlock = v3TransactionData.getPinBlock();
      c.transactionData.pinBlockKsn = v3TransactionData.getPinBlockKsn();
      c.transactionData.gwContainer = v3TransactionData.getGwContainer();
      c.transactionData.gwIssuerAuthenticationData = v3TransactionData.getGwIssuerAuthenticationData();
      c.transactionData.gwIssuerScriptTemplate1 = v3TransactionData.getGwIssuerScriptTemplate1();
      c.transactionData.gwIssuerScriptTemplate2 = v3TransactionData.getGwIssuerScriptTemplate2();
      c.transactionData.gwIssuerAuthorizationResponseCode = v3TransactionData.getGwIssuerAuthorizationResponseCode();
      c.transactionData.gwMessageControlField = v3TransactionData.getGwMessageControlField();
      c.transactionData.gwTxResult = convertEnum(v3TransactionData.getGwTxResult(), com.calvotro.core.api.terminal.fd40.TransactionData.GwTxResult.class);
      c.transactionData.cvmResult = convertEnum(v3TransactionData.getCvmResult(), com.calvotro.core.api.terminal.fd40.TransactionData.CvmResult.class);
      c.transactionData.serviceCode1 = convertEnum(v3TransactionData.getServiceCode1(), com.calvotro.core.api.terminal.fd40.TransactionData.ServiceCode1.class);
      c.transactionData.serviceCode2 = convertEnum(v3TransactionData.getServiceCode2(), com.calvotro.core.api.terminal.fd40.TransactionData.ServiceCode2.class);
      c.transactionData.serviceCode3 = convertEnum(v3TransactionData.getServiceCode3(), com.calvotro.core.api.terminal.fd40.TransactionData.ServiceCode3.class);
      c.transactionData.mac = v3TransactionData.getMac();
      c.transactionData.macKsn = v3TransactionData.getMacKsn();
    }

    return c;
  }

  /**
   * Converts a {@link PaymentRequest} object to a {@link Payment} object that v2 refers to.
   * @param paymentRequest the {@link PaymentRequest} to convert.
   * @return The converted {@link Payment} object.
   */
  public static Payment getV2PaymentFromV3(PaymentRequest paymentRequest) {
    // Builds a fresh v2 Payment from a v3 request. Amounts, ids and the authorization code are
    // copied directly, while tender, card, line items, tax rates and service charge go through
    // their own converters in this class.
    Payment purchase = new Payment();
    purchase.id = paymentRequest.getId();
    purchase.amount = paymentRequest.getAmount();
    purchase.taxAmount = paymentRequest.getTaxAmount();
    purchase.tipAmount = paymentRequest.getTipAmount();
    // getV2TenderFromV3 reads the tender without a null check, so the request must carry a tender
    // or this step throws NullPointerException.
    purchase.merchantTender = getV2TenderFromV3(paymentRequest.getTender());
    if(paymentRequest .getCard() != null) {
      // The card converter also dereferences its argument, which is why it is called only when the
      // request actually has card details; otherwise purchase.card stays unset.
      purchase.card = getV2PaymentCardFromV3(paymentRequest.getCard());
    }
    purchase.authorizationCode = paymentRequest.getAuthorizationCode();
    purchase.cashTendered = paymentRequest.getCashTendered();
    purchase.externalPaymentId = paymentRequest.getExternalPaymentId();
    // A null or empty line item list becomes null. Tax rates behave differently: null gives null,
    // an empty list gives an immutable empty list.
    purchase.lineItems = getV2LineItemPaymentFromV3(paymentRequest.getLineItems());
    purchase.taxableAmounts = getV2TaxableAmountRateFromV3(paymentRequest.getTaxableAmountRates());
    purchase.serviceChargeAmount = getV2ServiceChargeAmountFromV3(paymentRequest.getServiceChargeAmount());
    // The timestamp is the time of this conversion, not a value taken from the request, so it
    // records when the v2 payment object was built.
    purchase.timestamp = System.currentTimeMillis();
    purchase.serviceChargeAmount = getV2ServiceChargeAmountFromV3(paymentRequest.getServiceChargeAmount());
    return purchase;
  }

  /**
   * Converts a {@link com.calvotro.sdk.v3.payments.Refund} object to a {@link Refund} object that v2 refers to.
   * @param v3Refund the {@link com.calvotro.sdk.v3.payments.Refund} to convert.
   * @return The converted {@link Refund} object.
   */
  public static Refund getV2RefundFromV3(com.calvotro.sdk.v3.payments.Refund v3Refund) {
    // Amount, tax, tip and id are copied directly. Each optional part is copied only when its
    // isNotNull check passes, so a missing v3 value leaves the v2 field at its default.
    Refund v2Refund = new Refund();
    v2Refund.amount = v3Refund.getAmount();
    v2Refund.taxAmount = v3Refund.getTaxAmount();
    // The v3 refund must reference a payment, because the payment's id is read without a check.
    // Only that id is kept in v2, not the whole payment.
    v2Refund.paymentId = v3Refund.getPayment().getId();
    v2Refund.tipAmount = v3Refund.getTipAmount();
    v2Refund.id = v3Refund.getId();
    if (v3Refund.isNotNullOverrideMerchantTender()) {
      v2Refund.overrideMerchantTender = getV2TenderFromV3(v3Refund.getOverrideMerchantTender());
    }
    if (v3Refund.isNotNullServiceChargeAmount()) {
      v2Refund.serviceChargeAmount = getV2ServiceChargeAmountFromV3(v3Refund.getServiceChargeAmount());
    }
    if (v3Refund.isNotNullTaxableAmountRates()) {
      v2Refund.taxableAmounts = getV2TaxableAmountRateFromV3(v3Refund.getTaxableAmountRates());
    }
    if (v3Refund.isNotNullEmployee()) {
      // Only the employee's id survives the conversion; v2 stores ids rather than reference
      // objects.
      v2Refund.employeeId = v3Refund.getEmployee().getId();
    }
    if (v3Refund.isNotNullLineItems()) {
      List<String> lineItemIds = new ArrayList<>();
      // v3 line items are References, and v2 keeps just their ids in the same order. For example,
      // references with ids A and B become the string list [A, B].
      for (Reference ref : v3Refund.getLineItems()) {
        lineItemIds.add(ref.getId());
      }
      v2Refund.lineItemIds = lineItemIds;
    }
    if (v3Refund.isNotNullVoided()) {
      v2Refund.voided = v3Refund.getVoided();
    }
    if (v3Refund.isNotNullTransactionInfo()) {
      // Nested transaction info goes through getV2TransactionInfoFromV3, which also accepts null.
      // It is only reached here when the isNotNull check passed.
      v2Refund.transactionInfo = getV2TransactionInfoFromV3(v3Refund.getTransactionInfo());
    }
    v2Refund.externalReferenceId = v3Refund.getExternalReferenceId();
    return v2Refund;
  }

  /**
   * Converts a {@link com.calvotro.sdk.v3.payments.TransactionInfo} object to a {@link TransactionInfo} object that v2 refers to
   * @param info the {@link com.calvotro.sdk.v3.payments.TransactionInfo} to convert
   * @return the converted {@link TransactionInfo} object
   */
  public static TransactionInfo getV2TransactionInfoFromV3(com.calvotro.sdk.v3.payments.TransactionInfo info) {
    // Null in gives null out, so callers can pass an optional transaction info straight through.
    if (info == null) {
      return null;
    }
    TransactionInfo v2Info = new TransactionInfo();
    // languageIndicator is the only field copied without a presence check, so a missing v3 value
    // becomes null in v2. Every other field below is guarded by its has check and otherwise keeps
    // the v2 default.
    v2Info.languageIndicator = info.getLanguageIndicator();
    if (info.hasAccountSelection()) {
      // The v2 model holds account selection as a string taken from toString().
      // getV3TransactionInfoFromV2 turns it back with AccountType.valueOf and logs, rather than
      // throws, if the string is not a constant name.
      v2Info.accountSelection = info.getAccountSelection().toString();
    }
    if (info.hasFiscalInvoiceNumber()) {
      v2Info.fiscalInvoiceNumber = info.getFiscalInvoiceNumber();
    }
    if (info.hasInstallmentsQuantity()) {
      v2Info.installmentsQuantity = info.getInstallmentsQuantity();
    }
    if (info.hasInstallmentsPlanId()) {
      v2Info.installmentsPlanId = info.getInstallmentsPlanId();
    }
    if (info.hasInstallmentsPlanDesc()) {
      v2Info.installmentsPlanDesc = info.getInstallmentsPlanDesc();
    }
    if (info.hasInstallmentsPlanCode()) {
      v2Info.installmentsPlanCode = info.getInstallmentsPlanCode();
    }
    if (info.hasCardTypeLabel()) {
      v2Info.cardTypeLabel = info.getCardTypeLabel();
    }
    if (info.hasCardSymbol()) {
      v2Info.cardSymbol = info.getCardSymbol();
    }
    if (info.hasStan()) {
      v2Info.stan = info.getStan();
    }
    if (info.hasIdentityDocument()) {
      // A new v2 IdentityDocument is built from number and type, so the v2 info does not share the
      // v3 document object.
      IdentityDocument identityDocument = new IdentityDocument();
      identityDocument.number = info.getIdentityDocument().getNumber();
      identityDocument.type = info.getIdentityDocument().getType();
      v2Info.identityDocument = identityDocument;
    }
    if (info.hasReceiptNumber()) {
      v2Info.receiptNumber = info.getReceiptNumber();
    }
    if (info.hasBatchNumber()) {
      v2Info.batchNumber = info.getBatchNumber();
    }
    if (info.hasTransactionLocale()) {
      v2Info.transactionLocale = info.getTransactionLocale();
    }
    if (info.hasReversalStan()) {
      v2Info.reversalStan = info.getReversalStan();
    }
    if (info.hasReversalStanRefNum()) {
      v2Info.reversalStanRefNum = info.getReversalStanRefNum();
    }
    if (info.hasReversalMac()) {
      v2Info.reversalMac = info.getReversalMac();
    }
    if (info.hasReversalMacKsn()) {
      v2Info.reversalMacKsn = info.getReversalMacKsn();
    }
    if (info.hasTerminalIdentification()) {
      v2Info.terminalIdentification = info.getTerminalIdentification();
    }
    if (info.hasMerchantIdentifier()) {
      v2Info.merchantIdentifier = info.getMerchantIdentifier();
    }
    if (info.hasMerchantNameLocation()) {
      v2Info.merchantNameLocation = info.getMerchantNameLocation();
    }
    if (info.hasMaskedTrack2()) {
      v2Info.maskedTrack2 = info.getMaskedTrack2();
    }
    if (info.hasReceiptExtraData()) {
      v2Info.receiptExtraData = info.getReceiptExtraData();
    }
    if (info.hasSelectedService()) {
      // SelectedService, TransactionResult and TxFormat are mapped by constant name. A name
      // missing from the v2 enum makes valueOf throw IllegalArgumentException and stops the
      // conversion.
      v2Info.selectedService = SelectedService.valueOf(info.getSelectedService().name());
    }
    if (info.hasTransactionResult()) {
      v2Info.transactionResult = TransactionResult.valueOf(info.getTransactionResult().name());
    }
    if (info.hasTransactionTags()) {
      v2Info.transactionTags = info.getTransactionTags();
    }
    if (info.hasTxFormat()) {
      v2Info.txFormat = TxFormat.valueOf(info.getTxFormat().name());
    }
    if (info.hasPanMask()) {
      v2Info.panMask = info.getPanMask();
    }
    if (info.hasTransactionSequenceCounter()) {
      v2Info.transactionSequenceCounter = info.getTransactionSequenceCounter();
    }
    if (info.hasApplicationPanSequenceNumber()) {
      v2Info.applicationPanSequenceNumber = info.getApplicationPanSequenceNumber();
    }
    if (info.hasOrigTransactionSequenceCounter()) {
      v2Info.origTransactionSequenceCounter = info.getOrigTransactionSequenceCounter();
    }
    if (info.hasTransactionSequenceCounterUpdate()) {
      v2Info.transactionSequenceCounterUpdate = info.getTransactionSequenceCounterUpdate();
    }
    if (info.hasEmergencyFlag()) {
      v2Info.emergencyFlag = info.getEmergencyFlag();
    }
    if (info.hasPromotionalMessage()) {
      // Promotional message conversion is handed off to getV2PromotionalMessageFromV3, which
      // copies its four fields into a new v2 object.
      v2Info.promotionalMessage = getV2PromotionalMessageFromV3(info.getPromotionalMessage());
    }
    return v2Info;
  }
  /**
   * Converts a {@link com.calvotro.sdk.v3.payments.ServiceChargeAmount} object to a {@link ServiceChargeAmount} object that v2 refers to.
   * @param v3ServiceChargeAmount the {@link com.calvotro.sdk.v3.payments.ServiceChargeAmount} to convert.
   * @return The converted {@link ServiceChargeAmount} object.
   */
  public static ServiceChargeAmount getV2ServiceChargeAmountFromV3(com.calvotro.sdk.v3.payments.ServiceChargeAmount v3ServiceChargeAmount) {
    // Null in gives null out; otherwise only id and amount are carried to the new v2 object.
    com.calvotro.core.api.servicecharge.ServiceChargeAmount v2ServiceChargeAmount = null;
    if (v3ServiceChargeAmount != null) {
      v2ServiceChargeAmount = new com.calvotro.core.api.servicecharge.ServiceChargeAmount();
      v2ServiceChargeAmount.id = v3ServiceChargeAmount.getId();
      v2ServiceChargeAmount.amount = v3ServiceChargeAmount.getAmount();
    }
    return v2ServiceChargeAmount;
  }

  /**
   * Converts a list of {@link TaxableAmountRate} object to a list of{@link com.calvotro.core.api.taxrates.TaxableAmountRate} object that v2 refers to.
   * @param v3TaxableAmountRates the {@link TaxableAmountRate} to convert.
   * @return The converted list of {@link com.calvotro.core.api.taxrates.TaxableAmountRate} object.
   */
  public static List<com.calvotro.core.api.taxrates.TaxableAmountRate> getV2TaxableAmountRateFromV3(List<TaxableAmountRate> v3TaxableAmountRates) {
    // Three outcomes: null input returns null, empty input returns the immutable
    // Collections.emptyList(), and anything else returns a new presized ArrayList in the same
    // order. For example, two v3 rates give a list of two v2 rates with id, rate, taxableAmount
    // and taxAmount copied.
    List<com.calvotro.core.api.taxrates.TaxableAmountRate> v2TaxableAmountRates = null;

    if (v3TaxableAmountRates == null) {
      return null;
    } else if (v3TaxableAmountRates.isEmpty()) {
      return Collections.emptyList();
    }

    v2TaxableAmountRates = new ArrayList<>(v3TaxableAmountRates.size());
    for (TaxableAmountRate v3TaxableAmountRate : v3TaxableAmountRates) {
      com.calvotro.core.api.taxrates.TaxableAmountRate v2TaxableAmountRate = new com.calvotro.core.api.taxrates.TaxableAmountRate();
      v2TaxableAmountRate.id = v3TaxableAmountRate.getId();
      v2TaxableAmountRate.rate = v3TaxableAmountRate.getRate();
      v2TaxableAmountRate.taxableAmount = v3TaxableAmountRate.getTaxableAmount();
      v2TaxableAmountRate.taxAmount = v3TaxableAmountRate.getTaxAmount();
      // isVat is copied only when present, so a missing v3 flag leaves the v2 default in place.
      // Name is not carried in this direction, although the v2-to-v3 converters read v2Rate.name.
      if (v3TaxableAmountRate.isNotNullIsVat()) {
        v2TaxableAmountRate.isVat = v3TaxableAmountRate.getIsVat();
      }
      v2TaxableAmountRates.add(v2TaxableAmountRate);
    }
    return v2TaxableAmountRates;
  }

  /**
   * Converts a {@link Tender} object to a {@link MerchantTender} object that v2 refers to.
   * @param v3Tender the {@link Tender} to convert.
   * @return The converted {@link MerchantTender} object.
   */
  public static MerchantTender getV2TenderFromV3(Tender v3Tender) {
    // The argument must be non-null because its getters are called directly. Each Boolean flag
    // that is null in v3 becomes false in v2, while id, labelKey, label and instructions pass
    // through as they are. For example, a tender with editable unset and enabled true yields
    // editable false and enabled true.
    return new MerchantTender(
      v3Tender.getId(),
      v3Tender.isNotNullEditable() ? v3Tender.getEditable() : false,
      v3Tender.getLabelKey(),
      v3Tender.getLabel(),
      v3Tender.isNotNullOpensCashDrawer() ? v3Tender.getOpensCashDrawer() : false,
      v3Tender.isNotNullEnabled() ? v3Tender.getEnabled() : false,
      v3Tender.isNotNullVisible() ? v3Tender.getVisible() : false,
      v3Tender.getInstructions());
  }

  // Converts a PaymentRecord.Card object to a CardTransaction object
  /**
   * Converts a {@link PaymentRecord.Card} to a {@link CardTransaction} object that v3 refers to.
   * @param v2Card the {@link PaymentRecord.Card} to be converted.
   * @return the converted {@link CardTransaction} object.
   */
  public static CardTransaction getV3CardTransactionFromV2(PaymentRecord.Card v2Card) {
    // A null card returns null, so getV3CreditFromV2 and similar callers can pass an optional card
    // without checking it first.
    if (v2Card != null) {
      CardTransaction transaction = new CardTransaction();
      transaction.setAuthCode(v2Card.authCode);
      if (v2Card.type != null) {
        // Card type is mapped by constant name through convertEnum; it is only attempted when the
        // v2 type is set.
        transaction.setCardType(convertEnum(v2Card.type, CardType.class));
      }
      // With a vaulted card, first6 and last4 come from it. Otherwise last4 is cut from the masked
      // PAN: "XXXXXXXXXXXX1234" (16 chars) gives substring(12, 16) = "1234", while a masked PAN of
      // four or fewer characters is used whole.
      if (v2Card.vaultedCard != null) {
        transaction.setFirst6(v2Card.vaultedCard.first6);
        transaction.setLast4(v2Card.vaultedCard.last4);
      } else if (v2Card.maskedPan != null) {
        //work off of the assumption that we will have at least a last4.
        transaction.setLast4((v2Card.maskedPan.length() > 4) ? v2Card.maskedPan.substring(v2Card.maskedPan.length() - 4, v2Card.maskedPan.length()) : v2Card.maskedPan);
      }
      // When verification responses exist, the "cvv" entry is copied as it is (null if that key is
      // absent). The whole response map is also serialized into a JSON string stored under
      // "verification".
      if (v2Card.verificationResponses != null) {
        Map extra;
        if (transaction.isNotNullExtra()) {
          extra = transaction.getExtra();
        } else {
          extra = new HashMap<>();
        }
        extra.put("cvv", v2Card.verificationResponses.get("cvv"));
        extra.put("verification", new JSONObject(v2Card.verificationResponses).toString());
        transaction.setExtra(extra);
      }

      // The map is fetched again so that whitelisted extras are added to whatever the verification
      // step stored. If that step did not run, a new map is created here.
      Map extra;
      if (transaction.isNotNullExtra()) {
        extra = transaction.getExtra();
      } else {
        extra = new HashMap<>();
      }

      // Only keys listed in CARD_TRANSACTION_EXTRAS that exist in v2Card.extra are copied. A key
      // present with a null value is still copied as null, because containsKey returns true for
      // it.
      if(v2Card.extra != null){
        for(String key : CARD_TRANSACTION_EXTRAS){
          if(v2Card.extra.containsKey(key)){
            extra.put(key, v2Card.extra.get(key));
          }
        }
      }

      // extra is always set, even as an empty map when there are neither verification responses
      // nor matching extras.
      transaction.setExtra(extra);
      transaction.setReferenceId(v2Card.referenceId);
      transaction.setTransactionNo(v2Card.transactionNo);
      // Only a PREAUTH transaction becomes PENDING. Any other type, and a missing type, gives
      // CLOSED.
      if (v2Card.txType != null && v2Card.txType == TxType.PREAUTH) {
        transaction.setState(CardTransactionState.PENDING);
      }else{
        transaction.setState(CardTransactionState.CLOSED);
      }
      // entryType here is a string parsed directly with CardEntryType.valueOf, without the
      // uppercasing or exception handling used by the CreditRecord overload. A name that is not a
      // CardEntryType constant therefore throws IllegalArgumentException out of this method.
      transaction.setEntryType(v2Card.entryType != null ? CardEntryType.valueOf(v2Card.entryType) : null);
      if (v2Card.txType != null) {
        transaction.setType(convertEnum(v2Card.txType, CardTransactionType.class));
      }
      if (v2Card.avsResult != null) {
        transaction.setAvsResult(convertEnum(v2Card.avsResult, AVSResult.class));
      }
      transaction.setCardholderName(v2Card.cardholderName);
      transaction.setToken(v2Card.token);
      // The vaulted card is converted separately and may come back null when VaultedCard.isValid
      // rejects it. In that case first6 and last4 above were still taken from it.
      transaction.setVaultedCard(getV3VaultedCardFromV2(v2Card.vaultedCard));


      return transaction;
    }
    return null;
  }


  /**
   * Converts a {@link com.calvotro.core.api.payments.VaultedCard} object to a {@link VaultedCard} object that v3 refers to.
   * @param vaultedCard the {@link com.calvotro.core.api.payments.VaultedCard} to be converted.
   * @return the converted {@link VaultedCard} object.
   */
  public static VaultedCard getV3VaultedCardFromV2(com.calvotro.core.api.payments.VaultedCard vaultedCard) {
    // A null card and a card rejected by VaultedCard.isValid both give null, so the v3 transaction
    // then has no vaulted card.
    if (vaultedCard != null && com.calvotro.core.api.payments.VaultedCard.isValid(vaultedCard)) {
      String first6 = vaultedCard.first6;
      String last4 = vaultedCard.last4;
      String cardholderName = vaultedCard.cardholderName;
      // The expiration date comes from the "exp" entry of the vaulted card's extra map, not from a
      // dedicated field. A missing key gives a null expiration date.
      String expirationDate = vaultedCard.extra.get("exp");
      String token = vaultedCard.token;

      return new VaultedCard()
          .setFirst6(first6)
          .setLast4(last4)
          .setCardholderName(cardholderName)
          .setExpirationDate(expirationDate)
          .setToken(token);
    }
    return null;
  }

  /**
   * Converts a {@link CreditRecord.Card} object to a {@link CardTransaction} object that v3 refers to.
   * @param v2RefundCard the {@link CreditRecord.Card} to be converted.
   * @return the converted {@link CardTransaction} object.
   */
  public static CardTransaction getV3CardTransactionFromV2(CreditRecord.Card v2RefundCard) {
    // Credit cards follow a different path than payment cards. last4 is read directly when
    // present, state is always CLOSED, extras are parsed through JSON, and no token, AVS result,
    // cardholder name or vaulted card is set.
    if (v2RefundCard != null) {
      CardTransaction transaction = new CardTransaction();
      transaction.setAuthCode(v2RefundCard.authCode);
      if (v2RefundCard.type != null) {
        transaction.setCardType(convertEnum(v2RefundCard.type, CardType.class));
      }
      // The direct last4 field wins. Only when it is null is last4 derived from the masked PAN,
      // using the same four-character tail rule as the payment overload.
      if(v2RefundCard.last4 != null) {
        transaction.setLast4(v2RefundCard.last4);
      } else if (v2RefundCard.maskedPan != null) {
        //work off of the assumption that we will have at least a last4.
        transaction.setLast4((v2RefundCard.maskedPan.length() > 4) ? v2RefundCard.maskedPan.substring(v2RefundCard.maskedPan.length() - 4, v2RefundCard.maskedPan.length()) : v2RefundCard.maskedPan);
      }
      // The entry type string is uppercased, parsed into the core EntryType enum and then mapped
      // by name to CardEntryType, so lower or mixed case input still matches. An unknown name
      // raises IllegalArgumentException, which is caught and printed; the entry type stays unset
      // and the conversion continues.
      if (v2RefundCard.entryType != null) {
        try {
          transaction.setEntryType(convertEnum(EntryType.valueOf(v2RefundCard.entryType.toUpperCase()), CardEntryType.class));
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
      transaction.setReferenceId(v2RefundCard.referenceId);
      // A converted credit is always CLOSED, whatever its txType, unlike the payment overload
      // where PREAUTH gives PENDING.
      transaction.setState(CardTransactionState.CLOSED);
      if (v2RefundCard.txType != null) {
        transaction.setType(convertEnum(v2RefundCard.txType, CardTransactionType.class));
      }


      // The v2 extra is wrapped in a JSONObject and flattened by JsonHelper.toMap, and then only
      // whitelisted keys are kept. setExtra runs inside the try, so when parsing throws
      // JSONException the error is logged and the transaction ends up with no extra map at all
      // rather than an empty one.
      if(v2RefundCard.extra != null) {
        Map extra = new HashMap<>();
        try {
          Map<String, Object> conversion = JsonHelper.toMap(new JSONObject(v2RefundCard.extra));
          if(conversion != null) {
            for (String key : CARD_TRANSACTION_EXTRAS) {
              if (conversion.containsKey(key)) {
                extra.put(key, conversion.get(key));
              }
            }
          }
          transaction.setExtra(extra);
        } catch (JSONException e) {
          ALog.e(ObjectConverter.class, e, "v2Card.extra conversion to map failed: %s", e.getMessage());
        }
      }


      return transaction;
    }
    return null;
  }

  /**
  * Converts a {@link CreditRecord} object to a {@link Credit} object that v3 refers to.
  * @param v2Credit the {@link CreditRecord} to be converted.
  * @return the conversion of {@link CreditRecord} to a {@link Credit} object.
  */
  public static Credit getV3CreditFromV2(CreditRecord v2Credit) {
    // v2Credit and its merchantTender must be non-null, since both are read without checks. A null
    // card is accepted and yields a null card transaction.
    Credit v3Credit = new Credit();
    v3Credit.setId(v2Credit.id);
    v3Credit.setTaxAmount(v2Credit.taxAmount);
    v3Credit.setAmount(v2Credit.amount);
    v3Credit.setCreatedTime(v2Credit.timestamp);
    // An employee Reference is always attached; when employeeId is null it carries a null id.
    v3Credit.setEmployee(new Reference().setId(v2Credit.employeeId));
    v3Credit.setTender(getV3TenderFromV2(v2Credit.merchantTender));
    v3Credit.setCardTransaction(getV3CardTransactionFromV2(v2Credit.card));
    v3Credit.setExternalReferenceId(v2Credit.externalReferenceId);

    // DCC info is converted only when present, because getV3DccInfoFromV2 reads its argument's
    // fields directly.
    if (v2Credit.dccInfo != null) {
      v3Credit.setDccInfo(getV3DccInfoFromV2(v2Credit.dccInfo));
    }

    // creditExtraData is a string map whose "germanInfo" and "transactionInfo" entries hold JSON.
    // Each entry is parsed independently, so a missing or malformed one leaves only that field
    // null.
    if (v2Credit.creditExtraData != null) {
      v3Credit.setGermanInfo(getV3GermanInfoFromV2(v2Credit.creditExtraData));
      v3Credit.setTransactionInfo(getV3TransactionInfoFromExtraString(v2Credit.creditExtraData));
    }
    return v3Credit;
  }

  /**
   * Converts a {@link Payment.LineItem} object to a list of {@link LineItemPayment} object that v3 refers to.
   * @param v2CardTransactionLineItems the list of {@link Payment.LineItem} to be converted.
   * @return the converted list of {@link LineItemPayment} object.
   */
  public static List<LineItemPayment> getV3LineItemPaymentFromV2(List<Payment.LineItem> v2CardTransactionLineItems) {
    // Null or empty input gives null. Otherwise id, percentage and binName are copied into a new
    // list in the same order.
    List<LineItemPayment> v3LineItemPayments = null;
    if (v2CardTransactionLineItems != null && !v2CardTransactionLineItems.isEmpty()) {
      v3LineItemPayments = new ArrayList<>();
      LineItemPayment v3LineItemPayment;

      for (Payment.LineItem v2LineItem : v2CardTransactionLineItems) {
        v3LineItemPayment = new LineItemPayment();
        v3LineItemPayment.setId(v2LineItem.id);
        v3LineItemPayment.setPercentage(v2LineItem.percentage);
        v3LineItemPayment.setBinName(v2LineItem.binName);
        v3LineItemPayments.add(v3LineItemPayment);
      }
    }
    return v3LineItemPayments;
  }

  /**
   * Converts a {@link PaymentRecordWrapper} object to a {@link com.calvotro.sdk.v3.payments.Payment} object that v3 refers to.
   * @param orderId the string order id to be added to the converted {@link com.calvotro.sdk.v3.payments.Payment} object.
   * @param wrapper the {@link PaymentRecordWrapper} to be converted.
   * @return the converted {@link com.calvotro.sdk.v3.payments.Payment} object.
   */
  public static com.calvotro.sdk.v3.payments.Payment getV3PaymentFromV2(String orderId, PaymentRecordWrapper wrapper) {
    // The wrapper must hold a payment record, since its fields are read without checks. orderId is
    // used only to build the order reference.
    PaymentRecord v2Payment = wrapper.getPaymentRecord();
    com.calvotro.sdk.v3.payments.Payment v3Payment = new com.calvotro.sdk.v3.payments.Payment();
    v3Payment.setId(v2Payment.id);

    // Set result
    if(v2Payment.card != null) {
      // A card payment becomes AUTH when the v2 card is flagged isAuth, otherwise SUCCESS.
      // Payments without a card are always SUCCESS.
      v3Payment.setResult(v2Payment .card.isAuth ? Result.AUTH : Result.SUCCESS);
    } else {
      v3Payment.setResult(Result.SUCCESS);
    }

    if (v2Payment.paymentExtraData != null) {
      // The raw "cashAdvanceExtra" string is handed to the CashAdvanceExtra constructor. German
      // info is parsed from the same map, and a missing or malformed entry leaves it null.
      if (v2Payment.paymentExtraData.containsKey("cashAdvanceExtra")) {
        v3Payment.setCashAdvanceExtra(new CashAdvanceExtra(v2Payment.paymentExtraData.get("cashAdvanceExtra")));
      }
      v3Payment.setGermanInfo(getV3GermanInfoFromV2(v2Payment.paymentExtraData));
    }

    // The order reference is always set, with a null id when orderId is null; the employee
    // reference below works the same way.
    v3Payment.setOrder(new Reference().setId(orderId));

    v3Payment.setAmount(v2Payment.amount);
    v3Payment.setCashTendered(v2Payment.cashTendered);
    v3Payment.setTaxAmount(v2Payment.taxAmount);
    v3Payment.setTipAmount(v2Payment.tipAmount);
    v3Payment.setCashbackAmount(v2Payment.cashbackAmount);
    v3Payment.setEmployee(new Reference().setId(v2Payment.employeeId));
    v3Payment.setCreatedTime(v2Payment.timestamp);

    // Each charge type string is parsed with AdditionalChargeType.valueOf, so an unknown name
    // throws IllegalArgumentException. The list is presized and keeps the v2 order.
    if(v2Payment.additionalCharges != null) {
      List<AdditionalChargeAmount> additionalCharges = new ArrayList<>(v2Payment.additionalCharges.size());
      for (com.calvotro.core.api.payments.AdditionalChargeAmount v2AdditionalCharge : v2Payment.additionalCharges) {
        AdditionalChargeAmount v3AdditionalCharge = new AdditionalChargeAmount();
        v3AdditionalCharge.setAmount(v2AdditionalCharge.getAmount());
        v3AdditionalCharge.setType(AdditionalChargeType.valueOf(v2AdditionalCharge.getType()));
        v3AdditionalCharge.setId(v2AdditionalCharge.getId());
        additionalCharges.add(v3AdditionalCharge);
      }
      v3Payment.setAdditionalCharges(additionalCharges);
    }

    // v2 keeps only a refunded total, which becomes a single Refund holding the amount and taxable
    // rates, with no id, payment reference or times. For example, amountRefunded 500 yields one
    // Refund of 500, while 0 or a negative value leaves refunds unset.
    if (v2Payment.amountRefunded > 0l) {
      com.calvotro.sdk.v3.payments.Refund refund = new com.calvotro.sdk.v3.payments.Refund();
      refund.setAmount(v2Payment.amountRefunded);
      if (v2Payment.taxableAmountRefunds != null) {
        refund.setTaxableAmountRates(getV3TaxableAmountRatesFromV2(v2Payment.taxableAmountRefunds));
      }
      v3Payment.setRefunds(Collections.singletonList(refund));
    }

    v3Payment.setExternalPaymentId((v2Payment.externalPaymentId));
    v3Payment.setOffline(v2Payment.offline);
    v3Payment.setExternalReferenceId(v2Payment.externalReferenceId);

    PaymentRecord.Card card = v2Payment.card;
    // The card transaction is built only for card payments; cash and other tenders leave it unset.
    if (card != null) {
      v3Payment.setCardTransaction(getV3CardTransactionFromV2(card));
    }
    // getV3TenderFromV2 reads merchantTender without a null check, so every converted payment must
    // carry a tender.
    v3Payment.setTender(getV3TenderFromV2(v2Payment.merchantTender));
    v3Payment.setLineItemPayments(getV3LineItemPaymentFromV2(v2Payment.lineItems));

    // Tax rates are always passed on: null stays null and an empty list becomes an immutable empty
    // list.
    v3Payment.setTaxRates(getV3PaymentTaxRatesFromV2(v2Payment.taxableAmounts));
    if(v2Payment.serviceChargeAmount != null) {
      v3Payment.setServiceCharge(getV3ServiceChargeAmountFromV2(v2Payment.serviceChargeAmount));
    }

    if (v2Payment.dccInfo != null) {
      v3Payment.setDccInfo(getV3DccInfoFromV2(v2Payment.dccInfo));
    }

    // Transaction info is converted only when present; its converter also returns null for null
    // input.
    if (v2Payment.transactionInfo != null) {
      v3Payment.setTransactionInfo(getV3TransactionInfoFromV2(v2Payment.transactionInfo));
    }
    return v3Payment;
  }

  /**
   * Converts a {@link TransactionInfo} object to a {@link com.calvotro.sdk.v3.payments.TransactionInfo} object that v3 refers to.
   * @param v2TransactionInfo the {@link TransactionInfo} to be converted.
   * @return the converted {@link com.calvotro.sdk.v3.payments.TransactionInfo} object.
   */
  public static com.calvotro.sdk.v3.payments.TransactionInfo getV3TransactionInfoFromV2(TransactionInfo v2TransactionInfo) {
    // Null in gives null out. Below, each field is set only when non-null, so v3 fields with no v2
    // value stay unset instead of being set to null.
    if (v2TransactionInfo == null) {
      return null;
    }

    com.calvotro.sdk.v3.payments.TransactionInfo v3TransactionInfo = new com.calvotro.sdk.v3.payments.TransactionInfo();

    if (v2TransactionInfo.fiscalInvoiceNumber != null){ v3TransactionInfo.setFiscalInvoiceNumber(v2TransactionInfo.fiscalInvoiceNumber); }
    // A string that is not an AccountType constant is logged and skipped, leaving account
    // selection unset, so the rest of the conversion still runs.
    if (v2TransactionInfo.accountSelection != null){
      try {
        v3TransactionInfo.setAccountSelection(AccountType.valueOf(v2TransactionInfo.accountSelection));
      } catch (IllegalArgumentException e){
        ALog.e(ObjectConverter.class, e, "AccountType conversion from transactionInfo failed: %s", e.getMessage());
      }
    }

    if (v2TransactionInfo.languageIndicator != null){ v3TransactionInfo.setLanguageIndicator(v2TransactionInfo.languageIndicator); }
    // A new v3 IdentityDocument is built from number and type rather than sharing the v2 object.
    if (v2TransactionInfo.identityDocument != null) {
      com.calvotro.sdk.v3.customers.IdentityDocument identityDocument = new com.calvotro.sdk.v3.customers.IdentityDocument();
      identityDocument.setNumber(v2TransactionInfo.identityDocument.number);
      identityDocument.setType(v2TransactionInfo.identityDocument.type);
      v3TransactionInfo.setIdentityDocument(identityDocument);
    }
    if(v2TransactionInfo.receiptNumber != null){ v3TransactionInfo.setReceiptNumber(v2TransactionInfo.receiptNumber); }
    if(v2TransactionInfo.batchNumber != null){ v3TransactionInfo.setBatchNumber(v2TransactionInfo.batchNumber); }
    if(v2TransactionInfo.installmentsPlanCode != null){ v3TransactionInfo.setInstallmentsPlanCode(v2TransactionInfo.installmentsPlanCode); }
    if(v2TransactionInfo.installmentsPlanDesc != null){ v3TransactionInfo.setInstallmentsPlanDesc(v2TransactionInfo.installmentsPlanDesc); }
    if(v2TransactionInfo.installmentsPlanId != null){ v3TransactionInfo.setInstallmentsPlanId(v2TransactionInfo.installmentsPlanId); }
    if(v2TransactionInfo.installmentsQuantity != null){ v3TransactionInfo.setInstallmentsQuantity(v2TransactionInfo.installmentsQuantity); }
    if(v2TransactionInfo.cardTypeLabel != null){ v3TransactionInfo.setCardTypeLabel(v2TransactionInfo.cardTypeLabel); }
    if(v2TransactionInfo.cardSymbol != null){ v3TransactionInfo.setCardSymbol(v2TransactionInfo.cardSymbol); }
    if(v2TransactionInfo.transactionLocale != null){ v3TransactionInfo.setTransactionLocale(v2TransactionInfo.transactionLocale); }
    if(v2TransactionInfo.reversalStan != null){ v3TransactionInfo.setReversalStan(v2TransactionInfo.reversalStan); }
    if(v2TransactionInfo.reversalStanRefNum != null){ v3TransactionInfo.setReversalStanRefNum(v2TransactionInfo.reversalStanRefNum); }
    if(v2TransactionInfo.reversalMac != null){ v3TransactionInfo.setReversalMac(v2TransactionInfo.reversalMac); }
    if(v2TransactionInfo.reversalMacKsn != null){ v3TransactionInfo.setReversalMacKsn(v2TransactionInfo.reversalMacKsn); }
    if(v2TransactionInfo.terminalIdentification != null){ v3TransactionInfo.setTerminalIdentification(v2TransactionInfo.terminalIdentification); }
    if(v2TransactionInfo.merchantIdentifier != null){ v3TransactionInfo.setMerchantIdentifier(v2TransactionInfo.merchantIdentifier); }
    if(v2TransactionInfo.merchantNameLocation != null){ v3TransactionInfo.setMerchantNameLocation(v2TransactionInfo.merchantNameLocation); }
    if(v2TransactionInfo.maskedTrack2 != null){ v3TransactionInfo.setMaskedTrack2(v2TransactionInfo.maskedTrack2); }
    if(v2TransactionInfo.receiptExtraData != null){ v3TransactionInfo.setReceiptExtraData(v2TransactionInfo.receiptExtraData); }
    // These enums are mapped by constant name with valueOf and no exception handling. A v2 name
    // absent from the v3 enum throws IllegalArgumentException, unlike account selection above.
    if(v2TransactionInfo.selectedService != null){ v3TransactionInfo.setSelectedService(com.calvotro.sdk.v3.payments.SelectedService.valueOf(v2TransactionInfo.selectedService.name())); }
    if(v2TransactionInfo.transactionResult != null){ v3TransactionInfo.setTransactionResult(com.calvotro.sdk.v3.payments.TransactionResult.valueOf(v2TransactionInfo.transactionResult.name())); }
    if(v2TransactionInfo.transactionTags != null){ v3TransactionInfo.setTransactionTags(v2TransactionInfo.transactionTags); }
    if(v2TransactionInfo.txFormat != null){ v3TransactionInfo.setTxFormat(com.calvotro.sdk.v3.payments.TxFormat.valueOf(v2TransactionInfo.txFormat.name())); }
    if(v2TransactionInfo.panMask != null){ v3TransactionInfo.setPanMask(v2TransactionInfo.panMask); }
    if(v2TransactionInfo.transactionSequenceCounter != null){ v3TransactionInfo.setTransactionSequenceCounter(v2TransactionInfo.transactionSequenceCounter); }
    if(v2TransactionInfo.applicationPanSequenceNumber != null){ v3TransactionInfo.setApplicationPanSequenceNumber(v2TransactionInfo.applicationPanSequenceNumber); }
    if(v2TransactionInfo.origTransactionSequenceCounter != null){ v3TransactionInfo.setOrigTransactionSequenceCounter(v2TransactionInfo.origTransactionSequenceCounter); }
    if(v2TransactionInfo.transactionSequenceCounterUpdate != null){ v3TransactionInfo.setTransactionSequenceCounterUpdate(v2TransactionInfo.transactionSequenceCounterUpdate); }
    if(v2TransactionInfo.emergencyFlag != null){ v3TransactionInfo.setEmergencyFlag(v2TransactionInfo.emergencyFlag); }
    // Promotional message conversion goes through getV3PromotionalMessageFromV2, which copies
    // message and the three display flags.
    if(v2TransactionInfo.promotionalMessage != null){ v3TransactionInfo.setPromotionalMessage(getV3PromotionalMessageFromV2(v2TransactionInfo.promotionalMessage)); }

    return v3TransactionInfo;
  }

  /**
   * Converts a list of {@link com.calvotro.core.api.taxrates.TaxableAmountRate} objects to a list of {@link PaymentTaxRate} objects that v3 refers to.
   * @param v2TaxableAmountRates the list of {@link com.calvotro.core.api.taxrates.TaxableAmountRate} to be converted.
   * @return the converted list of {@link PaymentTaxRate} objects.
   */
  public static List<PaymentTaxRate> getV3PaymentTaxRatesFromV2(List<com.calvotro.core.api.taxrates.TaxableAmountRate> v2TaxableAmountRates) {
    // Same three outcomes as the other list converters: null gives null, empty gives the immutable
    // Collections.emptyList(), and otherwise a presized list in input order.
    List<PaymentTaxRate> v3PaymentTaxRates = null;

    if(v2TaxableAmountRates == null) {
      return null;
    } else if (v2TaxableAmountRates.isEmpty()) {
      return Collections.emptyList();
    }

    v3PaymentTaxRates = new ArrayList<>(v2TaxableAmountRates.size());
    for (com.calvotro.core.api.taxrates.TaxableAmountRate v2Rate : v2TaxableAmountRates) {
      PaymentTaxRate v3PaymentTaxRate = new PaymentTaxRate();
      v3PaymentTaxRate.setId(v2Rate.id);
      v3PaymentTaxRate.setName(v2Rate.name);
      v3PaymentTaxRate.setRate(v2Rate.rate);
      v3PaymentTaxRate.setTaxableAmount(v2Rate.taxableAmount);
      // taxAmount is set only when the v2 value is non-null, so the v3 object keeps its unset
      // value. isVat is copied as it is.
      if(v2Rate.taxAmount != null) {
        v3PaymentTaxRate.setTaxAmount(v2Rate.taxAmount);
      }
      v3PaymentTaxRate.setIsVat(v2Rate.isVat);
      v3PaymentTaxRates.add(v3PaymentTaxRate);
    }

    return v3PaymentTaxRates;
  }

  /**
   * Converts a list of {@link com.calvotro.core.api.taxrates.TaxableAmountRate} objects to a list of {@link TaxableAmountRate} objects that v3 refers to.
   * @param v2TaxableAmountRates the list of {@link com.calvotro.core.api.taxrates.TaxableAmountRate} to be converted.
   * @return the converted list of {@link TaxableAmountRate} objects.
   */
  public static List<TaxableAmountRate> getV3TaxableAmountRatesFromV2(List<com.calvotro.core.api.taxrates.TaxableAmountRate> v2TaxableAmountRates) {
    // Produces TaxableAmountRate rather than PaymentTaxRate. It is used for refund data by
    // getV3PaymentFromV2 and getV3RefundFromV2, and copies the same fields as
    // getV3PaymentTaxRatesFromV2.
    List<TaxableAmountRate> v3TaxableAmountRates = null;

    if(v2TaxableAmountRates == null) {
      return null;
    } else if (v2TaxableAmountRates.isEmpty()) {
      return Collections.emptyList();
    }

    v3TaxableAmountRates = new ArrayList<>(v2TaxableAmountRates.size());

    for (com.calvotro.core.api.taxrates.TaxableAmountRate v2Rate : v2TaxableAmountRates) {
      TaxableAmountRate v3TaxableAmountRate = new TaxableAmountRate();
      v3TaxableAmountRate.setId(v2Rate.id);
      v3TaxableAmountRate.setName(v2Rate.name);
      v3TaxableAmountRate.setRate(v2Rate.rate);
      v3TaxableAmountRate.setTaxableAmount(v2Rate.taxableAmount);
      if (v2Rate.taxAmount != null) {
        v3TaxableAmountRate.setTaxAmount(v2Rate.taxAmount);
      }
      v3TaxableAmountRate.setIsVat(v2Rate.isVat);
      v3TaxableAmountRates.add(v3TaxableAmountRate);
    }

    return v3TaxableAmountRates;
  }

  /**
   * Converts a {@link MerchantTender} object to a {@link Tender} object that v3 refers to.
   * @param merchantTender the {@link MerchantTender} to be converted
   * @return the converted {@link Tender} object.
   */
  public static Tender getV3TenderFromV2(MerchantTender merchantTender) {
    // The argument must be non-null because its fields are read directly. The v2 instruction field
    // maps to the v3 instructions property, and the boolean flags are copied as they are.
    Tender v3Tender = new Tender();
    v3Tender.setId(merchantTender.id);
    v3Tender.setEditable(merchantTender.editable);
    v3Tender.setEnabled(merchantTender.enabled);
    v3Tender.setInstructions(merchantTender.instruction);
    v3Tender.setLabel(merchantTender.label);
    v3Tender.setLabelKey(merchantTender.labelKey);
    v3Tender.setOpensCashDrawer(merchantTender.opensCashDrawer);
    v3Tender.setVisible(merchantTender.visible);

    return v3Tender;
  }

  /**
   * Converts a {@link Refund} object to a {@link com.calvotro.sdk.v3.payments.Refund} object that v3 refers to.
   * @param v2Refund the {@link Refund} to be converted.
   * @return the converted {@link com.calvotro.sdk.v3.payments.Refund} object.
   */
  public static com.calvotro.sdk.v3.payments.Refund getV3RefundFromV2(Refund v2Refund) {
    // v2Refund must be non-null. The payment reference is always built from paymentId, even when
    // that id is null.
    com.calvotro.sdk.v3.payments.Refund v3Refund = new com.calvotro.sdk.v3.payments.Refund();

    v3Refund.setAmount(v2Refund.amount);
    v3Refund.setTaxAmount(v2Refund.taxAmount);
    v3Refund.setPayment(new Reference().setId(v2Refund.paymentId));

    // The id is set only when present, so a refund not yet persisted reaches v3 without an id.
    if (v2Refund.id != null) {
      v3Refund.setId(v2Refund.id);
    }

    if (v2Refund.overrideMerchantTender != null) {
      v3Refund.setOverrideMerchantTender(getV3TenderFromV2(v2Refund.overrideMerchantTender));
    }

    if (v2Refund.serviceChargeAmount != null) {
      v3Refund.setServiceChargeAmount(getV3ServiceChargeAmountFromV2(v2Refund.serviceChargeAmount));
    }

    if (v2Refund.taxableAmounts != null) {
      v3Refund.setTaxableAmountRates(getV3TaxableAmountRatesFromV2(v2Refund.taxableAmounts));
    }

    // The employee reference is always set, with a null id when none was recorded.
    v3Refund.setEmployee(new Reference().setId(v2Refund.employeeId));
    // Both times come from separate clock reads at conversion time, so they can differ by a
    // millisecond. Neither comes from the v2 refund.
    v3Refund.setCreatedTime(System.currentTimeMillis());
    v3Refund.setClientCreatedTime(System.currentTimeMillis());

    // A null or empty id list leaves line items unset. Otherwise each id becomes a Reference in
    // the same order.
    if (v2Refund.lineItemIds != null && !v2Refund.lineItemIds.isEmpty()) {
      List<Reference> lineItems = new ArrayList<>();
      for (String id : v2Refund.lineItemIds) {
        lineItems.add(new Reference().setId(id));
      }
      v3Refund.setLineItems(lineItems);
    }

    v3Refund.setVoided(v2Refund.voided);

    if (v2Refund.transactionInfo != null) {
      v3Refund.setTransactionInfo(getV3TransactionInfoFromV2(v2Refund.transactionInfo));
    }

    // When the refund carries both transactionInfo and refundExtraData, this runs second and
    // replaces the transaction info set just above. It keeps that info when the extra data has
    // no parseable "transactionInfo" entry.
    if (v2Refund.refundExtraData != null) {
      com.calvotro.sdk.v3.payments.TransactionInfo extraInfo = getV3TransactionInfoFromExtraString(v2Refund.refundExtraData);
      if (extraInfo != null || v2Refund.transactionInfo == null) {
        v3Refund.setTransactionInfo(extraInfo);
      }
    }

    return v3Refund;
  }

  /**
   * Converts a {@link com.calvotro.core.api.servicecharge.ServiceChargeAmount} object to a {@link com.calvotro.sdk.v3.payments.ServiceChargeAmount} object that v3 refers to.
   * @param v2ServiceChargeAmount the {@link com.calvotro.core.api.servicecharge.ServiceChargeAmount} to be converted.
   * @return the converted {@link com.calvotro.sdk.v3.payments.ServiceChargeAmount} object.
   */
  public static com.calvotro.sdk.v3.payments.ServiceChargeAmount getV3ServiceChargeAmountFromV2(com.calvotro.core.api.servicecharge.ServiceChargeAmount v2ServiceChargeAmount) {
    // Null in gives null out; otherwise id and amount are copied into a new v3 object.
    com.calvotro.sdk.v3.payments.ServiceChargeAmount v3ServiceChargeAmount = null;
    if (v2ServiceChargeAmount != null) {
      v3ServiceChargeAmount = new com.calvotro.sdk.v3.payments.ServiceChargeAmount();
      v3ServiceChargeAmount.setId(v2ServiceChargeAmount.id);
      v3ServiceChargeAmount.setAmount(v2ServiceChargeAmount.amount);
    }

    return v3ServiceChargeAmount;
  }

  /**
   * The less typing way to convert enums of the same name from v2 to v3 or v3 to v2.
   * @param v2Enum this is the v2 enum value that needs to be converted.
   * @param v3Type this is the enum class in v3 to which our v2 enum will be converted.
   * @param <T> this is the v3 enum class type so that we can safely convert it.
   * @return the converted enum value.
   */
  private static<T extends Enum<T>> T convertEnum(Enum v2Enum, Class<T> v3Type) {
    // Maps by constant name, for example a constant named CLOSED becomes v3Type's CLOSED. Null
    // stays null, and a name missing from v3Type makes Enum.valueOf throw
    // IllegalArgumentException. The raw Enum parameter accepts any enum type, which is why it
    // serves both directions.
    return (v2Enum == null) ? null : Enum.valueOf(v3Type, v2Enum.name());
  }

  /**
   * Converts a {@link com.calvotro.core.api.dcc.DCCInfo} object to a {@link DCCInfo} object that v3 refers to.
   * @param v2DccInfo the {@link com.calvotro.core.api.dcc.DCCInfo} to be converted.
   * @return the converted {@link DCCInfo} object.
   */
  public static DCCInfo getV3DccInfoFromV2(com.calvotro.core.api.dcc.DCCInfo v2DccInfo) {
    // Callers check for null before calling, because the fields are read directly. Each DCC field
    // is copied one to one.
    DCCInfo v3DccInfo = new DCCInfo();
    v3DccInfo.setExchangeRate(v2DccInfo.exchangeRate);
    v3DccInfo.setForeignAmount(v2DccInfo.foreignAmount);
    v3DccInfo.setExchangeRateSourceName(v2DccInfo.exchangeRateSourceName);
    v3DccInfo.setDccApplied(v2DccInfo.dccApplied);
    v3DccInfo.setInquiryRateId(v2DccInfo.inquiryRateId);
    v3DccInfo.setForeignCurrencyCode(v2DccInfo.foreignCurrencyCode);
    v3DccInfo.setMarginRatePercentage(v2DccInfo.marginRatePercentage);
    v3DccInfo.setExchangeRateSourceTimeStamp(v2DccInfo.exchangeRateSourceTimeStamp);
    return v3DccInfo;
  }


  /**
   * Takes in a map of key/value strings, and retrieves the {@link GermanInfo} key from the map, if one exists.
   * @param map the map from which to retrieve the {@link GermanInfo} value, as a JSON string,
   *            and convert that value into a {@link GermanInfo} object
   * @return the converted {@link GermanInfo} object, or null if one does not exist.
   */
  public static GermanInfo getV3GermanInfoFromV2(Map<String, String> map) {
    if (map != null) {
      // The "germanInfo" entry is JSON deserialized with Json.mapper. Any exception, including
      // malformed JSON, is logged and turns into null, so callers cannot tell a missing entry from
      // a malformed one.
      String germanInfoJson = map.get("germanInfo");
      if (germanInfoJson != null) {
        try {
          return Json.mapper.readValue(germanInfoJson, GermanInfo.class);
        } catch (Exception e) {
          ALog.e(ObjectConverter.class, e, "GermanInfo conversion from map failed: %s", e.getMessage());
        }
      }
    }
    return null;
  }

  /**
   * Takes in a map of key/value strings, and retrieves the {@link com.calvotro.sdk.v3.payments.TransactionInfo} key from the map, if one exists.
   * @param map the map from which to retrieve the {@link com.calvotro.sdk.v3.payments.TransactionInfo} value, as a JSON string,
   *            and convert that value into a {@link com.calvotro.sdk.v3.payments.TransactionInfo} object
   * @return the converted {@link com.calvotro.sdk.v3.payments.TransactionInfo} object, or null if one does not exist.
   */
  public static com.calvotro.sdk.v3.payments.TransactionInfo getV3TransactionInfoFromExtraString(Map<String, String> map) {
    if (map != null) {
      // Same pattern for the "transactionInfo" entry: its JSON is read into a v3 TransactionInfo,
      // and a null map, a missing key or any parse failure all return null.
      String transactionInfoJson = map.get("transactionInfo");
      if (transactionInfoJson != null) {
        try {
          return Json.mapper.readValue(transactionInfoJson, com.calvotro.sdk.v3.payments.TransactionInfo.class);
        } catch (Exception e) {
          ALog.e(ObjectConverter.class, e, "TransactionInfo conversion from map failed: %s", e.getMessage());
        }
      }
    }
    return null;
  }

  /**
   * Converts a {@link CreditRecord} object to a {@link CreditRefund} object that v3 refers to.
   * @param v2CreditRecord the {@link CreditRecord} to be converted.
   * @return the converted {@link CreditRefund} object.
   */
  public static CreditRefund getV3CreditRefundFromV2(CreditRecord v2CreditRecord) {
    // A complete v3 Credit is built first, so this call has the same preconditions as
    // getV3CreditFromV2. Its order reference, JSON form and app tracking are then reused for the
    // credit refund.
    CreditRefund creditRefund = new CreditRefund();
    Credit v3Credit = getV3CreditFromV2(v2CreditRecord);

    creditRefund.setId(v2CreditRecord.id);
    creditRefund.setOrderRef(v3Credit.getOrderRef());
    // Both times are read from the clock at conversion time, separately, so they may differ by a
    // millisecond.
    creditRefund.setCreatedTime(System.currentTimeMillis());
    creditRefund.setClientCreatedTime(System.currentTimeMillis());
    // The credit reference wraps the converted credit's whole JSON object rather than a Reference
    // built from an id alone.
    creditRefund.setCredit(new Reference(v3Credit.getJSONObject()));
    creditRefund.setEmployee(new Reference().setId(v2CreditRecord.employeeId));

    // German info and transaction info are parsed again from the same map, independently of the
    // copies already set on the Credit, and the same null rules apply.
    if (v2CreditRecord.creditExtraData != null) {
      creditRefund.setGermanInfo(getV3GermanInfoFromV2(v2CreditRecord.creditExtraData));
      creditRefund.setTransactionInfo(getV3TransactionInfoFromExtraString(v2CreditRecord.creditExtraData));
    }

    creditRefund.setAppTracking(v3Credit.getAppTracking());

    return creditRefund;
  }

  /**
   * Converts a {@link com.calvotro.core.api.payments.PromotionalMessage} object to a {@link PromotionalMessage} object that v3 refers to.
   * @param v2PromotionalMessage the {@link com.calvotro.core.api.payments.PromotionalMessage} to be converted.
   * @return the converted {@link PromotionalMessage} object.
   */
  public static PromotionalMessage getV3PromotionalMessageFromV2(com.calvotro.core.api.payments.PromotionalMessage v2PromotionalMessage) {
    // Null in gives null out; otherwise message and the three display flags are copied into a new
    // v3 object.
    if (v2PromotionalMessage == null) {
      return null;
    } else {
      PromotionalMessage v3PromotionalMessage = new PromotionalMessage();
      v3PromotionalMessage.setMessage(v2PromotionalMessage.message);
      v3PromotionalMessage.setShowOnMerchantReceipt(v2PromotionalMessage.showOnMerchantReceipt);
      v3PromotionalMessage.setShowOnCustomerReceipt(v2PromotionalMessage.showOnCustomerReceipt);
      v3PromotionalMessage.setShowOnDisplay(v2PromotionalMessage.showOnDisplay);
      return v3PromotionalMessage;
    }
  }

  /**
   * Converts a {@link PromotionalMessage} object to a {@link com.calvotro.core.api.payments.PromotionalMessage} object that v2 refers to.
   * @param v3PromotionalMessage the {@link PromotionalMessage} to be converted.
   * @return the converted {@link com.calvotro.core.api.payments.PromotionalMessage} object.
   */
  public static com.calvotro.core.api.payments.PromotionalMessage getV2PromotionalMessageFromV3(PromotionalMessage v3PromotionalMessage) {
    // Mirror of getV3PromotionalMessageFromV2: null gives null, otherwise the same four fields are
    // copied into a new v2 object.
    if (v3PromotionalMessage == null) {
      return null;
    } else {
      com.calvotro.core.api.payments.PromotionalMessage v2PromotionalMessage = new com.calvotro.core.api.payments.PromotionalMessage();
      v2PromotionalMessage.message = v3PromotionalMessage.getMessage();
      v2PromotionalMessage.showOnCustomerReceipt = v3PromotionalMessage.getShowOnCustomerReceipt();
      v2PromotionalMessage.showOnMerchantReceipt = v3PromotionalMessage.getShowOnMerchantReceipt();
      v2PromotionalMessage.showOnDisplay = v3PromotionalMessage.getShowOnDisplay();
      return v2PromotionalMessage;
    }
  }
}
