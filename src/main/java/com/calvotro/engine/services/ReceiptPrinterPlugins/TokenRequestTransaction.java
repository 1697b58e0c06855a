/*
 * Adapts a TokenRequest to the transaction getters that the receipt printer plugins read, so a
 * tokenization can be printed like other transactions. Card-level details come from the request's
 * card transaction and are mostly guarded by isCardTransaction, so a request without one yields
 * null. Terminal and network details come from its TransactionInfo. Money, refund, order and
 * installment getters return zero, empty lists or null, because a token request carries none of
 * these values. The merchant given to the constructor is used in this class only to resolve the
 * employee name.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.text.TextUtils;

import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.customers.IdentityDocument;
import com.calvotro.sdk.v3.payments.AccountType;
import com.calvotro.sdk.v3.payments.AdditionalChargeAmount;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardTransactionType;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.CashAdvanceExtra;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.DCCInfo;
import com.calvotro.sdk.v3.payments.GermanInfo;
import com.calvotro.sdk.v3.payments.PromotionalMessage;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.Result;
import com.calvotro.sdk.v3.payments.SelectedService;
import com.calvotro.sdk.v3.payments.TaxableAmountRate;
import com.calvotro.sdk.v3.payments.TokenRequest;
import com.calvotro.sdk.v3.payments.TransactionResult;
import com.calvotro.sdk.v3.payments.TxFormat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Nothing is cached: each getter goes back to tokenRequest on every call.
 */
public class TokenRequestTransaction extends AbstractTransaction {
  private TokenRequest tokenRequest;

  /**
   * The merchant lands in the inherited field and may be null, which getEmployeeName allows for.
   * tokenRequest is not checked here, and every getter dereferences it.
   */
  public TokenRequestTransaction(Merchant merchant, TokenRequest tokenRequest) {
    this.merchant = merchant;
    this.tokenRequest = tokenRequest;
  }

  @Override
  String getId() {
    return tokenRequest.getId();
  }

  @Override
  String getEmployeeName() {
    // Lookup order is the employee referenced by the request, then the merchant's active employee,
    // then an empty string. For example, a reference whose id matches no employee of the merchant
    // falls through to the active employee.
    Reference employeeRef = tokenRequest.getEmployee();
    if (employeeRef != null && merchant != null) {
      Employee e = merchant.getEmployee(employeeRef.getId());
      if (e != null) {
        return e.getDisplayName();
      }
    }
    if (merchant != null) {
      return merchant.getActiveEmployee().getDisplayName();
    }
    return "";
  }

  @Override
  List<TaxableAmountRate> getTaxableAmountRates() {
    // A token request has no tax breakdown, so the list is always empty.
    return Collections.emptyList();
  }

  @Override
  Long getCreatedTime() {
    return tokenRequest.getCreatedTime();
  }

  @Override
  Long getModifiedTime() {
    return tokenRequest.getModifiedTime();
  }

  @Override
  boolean isCardTransaction() {
    // This is the guard that most card getters below use before touching getCardTransaction.
    return tokenRequest.isNotNullCardTransaction();
  }

  @Override
  String getLast4() {
    if (isCardTransaction()) {
      return tokenRequest.getCardTransaction().getLast4();
    }
    return null;
  }

  @Override
  String getCardTypeAndMpan(Context context) {
    // Unlike most card getters, this one does not check isCardTransaction first. The card
    // transaction, the tender and the label are passed to OrderUtils as they are, and the label
    // from getCardTypeLabel is always null in this class.
    return OrderUtils.getTypeAndMpanString(context, tokenRequest.getCardTransaction(), tokenRequest.getTender(), getCardTypeLabel());
  }

  @Override
  CardEntryType getCardEntryType() {
    if (isCardTransaction()) {
      return tokenRequest.getCardTransaction().getEntryType();
    }
    return null;
  }

  @Override
  CardTransactionType getCardTransactionType() {
    if (isCardTransaction()) {
      return tokenRequest.getCardTransaction().getType();
    }
    return null;
  }

  @Override
  Map<String, String> getCardTransactionExtras() {
    // Starts from the immutable empty map, so callers get an empty map rather than null when there
    // is no card transaction or no extras map.
    Map<String, String> extras = Collections.emptyMap();
    if (isCardTransaction() && (tokenRequest.getCardTransaction().getExtra() != null)) {
      extras = tokenRequest.getCardTransaction().getExtra();
    }
    return extras;
  }

  @Override
  String getCvmResultString(Context context) {
    if (isCardTransaction()) {
      return OrderUtils.getCvmResult(context, tokenRequest.getCardTransaction());
    }
    return null;
  }

  @Override
  String getReferenceId() {
    // Tests the card transaction for null directly instead of going through isCardTransaction.
    return (tokenRequest.getCardTransaction() == null ? null : tokenRequest.getCardTransaction().getReferenceId());
  }

  @Override
  String getTransactionNo() {
    if (isCardTransaction()) {
      return tokenRequest.getCardTransaction().getTransactionNo();
    }
    return null;
  }

  @Override
  String getExternalReferenceId() {
    return tokenRequest.getExternalReferenceId();
  }

  @Override
  String getAuthCode() {
    if (isCardTransaction()) {
      return tokenRequest.getCardTransaction().getAuthCode();
    }
    return null;
  }

  @Override
  List<Refund> getRefunds() {
    // Token requests expose no refunds or credit refunds, and isCredit is false, so no refund
    // sections are built from this object.
    return Collections.emptyList();
  }

  @Override
  List<CreditRefund> getCreditRefunds() {
    return Collections.emptyList();
  }

  @Override
  boolean isCredit() {
    return false;
  }

  @Override
  Tender getTender() {
    return tokenRequest.getTender();
  }

  @Override
  CardType getCardType() {
    if (isCardTransaction()) {
      return tokenRequest.getCardTransaction().getCardType();
    }
    return null;
  }

  @Override
  String getCardholderName(Context context) {
    return null;
  }

  @Override
  CvmResult getCvmResult() {
    if (isCardTransaction()) {
      return OrderUtils.getCvmResultEnum(tokenRequest.getCardTransaction());
    }
    return null;
  }

  @Override
  long getAmount() {
    // The amount, tax, tip, cash tendered and service charge getters all report zero, and cashback
    // reports null, so the receipt shows no money values for a token request.
    return 0;
  }

  @Override
  String getOrderId() {
    return null;
  }

  @Override
  long getTaxAmount() {
    return 0L;
  }

  @Override
  List<AdditionalChargeAmount> getAdditionalCharges() {
    return Collections.emptyList();
  }

  @Override
  long getTipAmount() {
    return 0;
  }

  @Override
  long getCashTendered() {
    return 0L;
  }

  @Override
  boolean isPayment() {
    // isPayment and hasTipAmount are both false, which separates this object from a payment for
    // callers that branch on them.
    return false;
  }

  @Override
  boolean hasTipAmount() {
    return false;
  }

  @Override
  long getServiceChargeAmount() {
    return 0;
  }

  @Override
  Long getCashbackAmount() {
    return null;
  }

  @Override
  String getReceiptNumber() {
    // Reads the receiptNumber key from the card transaction's extras. It returns null when there
    // is no card transaction, no extras map or no such key.
    if (isCardTransaction()) {
      CardTransaction ct = this.tokenRequest.getCardTransaction();
      if (ct != null) {
        if (ct.getExtra() != null) {
          return ct.getExtra().get("receiptNumber");
        }
      }
    }
    return null;
  }

  @Override
  String getFiscalInvoiceNumber() {
    return null;
  }

  @Override
  String getBatchNumber() {
    // Same lookup pattern as getReceiptNumber, using the batchNumber key.
    if (isCardTransaction()) {
      CardTransaction ct = this.tokenRequest.getCardTransaction();
      if (ct != null) {
        if (ct.getExtra() != null) {
          return ct.getExtra().get("batchNumber");
        }
      }
    }

    return null;
  }

  @Override
  String getMid() {
    // Same lookup pattern, using the mid key.
    if (isCardTransaction()) {
      CardTransaction ct = this.tokenRequest.getCardTransaction();
      if (ct != null) {
        if (ct.getExtra() != null) {
          return ct.getExtra().get("mid");
        }
      }
    }

    return null;
  }

  @Override
  String getTid() {
    // Same lookup pattern, using the tid key.
    if (isCardTransaction()) {
      CardTransaction ct = this.tokenRequest.getCardTransaction();
      if (ct != null) {
        if (ct.getExtra() != null) {
          return ct.getExtra().get("tid");
        }
      }
    }

    return null;
  }

  @Override
  String getApplicationLabel(Context context) {
    // Like getCardTypeAndMpan, this hands the card transaction to OrderUtils without the
    // isCardTransaction guard.
    return OrderUtils.getApplicationLabelString(context, tokenRequest.getCardTransaction());
  }

  @Override
  String getResponseCode() {
    // Same lookup pattern, using the responseCode key.
    if (isCardTransaction()) {
      CardTransaction ct = this.tokenRequest.getCardTransaction();
      if (ct != null) {
        if (ct.getExtra() != null) {
          return ct.getExtra().get("responseCode");
        }
      }
    }
    return null;
  }

  @Override
  String getResponseMessage() {
    // Same lookup pattern, using the responseMessage key.
    if (isCardTransaction()) {
      CardTransaction ct = this.tokenRequest.getCardTransaction();
      if (ct != null) {
        if (ct.getExtra() != null) {
          return ct.getExtra().get("responseMessage");
        }
      }
    }
    return null;
  }

  @Override
  boolean isApproved() {
    // Calling equals on the constant makes a null result count as not approved. Only
    // Result.SUCCESS counts as approved.
    return Result.SUCCESS.equals(tokenRequest.getResult());
  }

  @Override
  String getTerminalIdentification() {
    // For the string fields of TransactionInfo from here to getTransactionTags, TextUtils.isEmpty
    // treats null and "" alike. An absent TransactionInfo or an empty field therefore both come
    // back as null.
    com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo = tokenRequest.getTransactionInfo();
    if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getTerminalIdentification())) {
      return transactionInfo.getTerminalIdentification();
    }
    return null;
  }

  @Override
  String getMerchantIdentifier() {
    com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo = tokenRequest.getTransactionInfo();
    if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getMerchantIdentifier())) {
      return transactionInfo.getMerchantIdentifier();
    }
    return null;
  }

  @Override
  String getMerchantNameLocation() {
    com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo = tokenRequest.getTransactionInfo();
    if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getMerchantNameLocation())) {
      return transactionInfo.getMerchantNameLocation();
    }
    return null;
  }

  @Override
  String getMaskedTrack2() {
    com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo = tokenRequest.getTransactionInfo();
    if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getMaskedTrack2())) {
      return transactionInfo.getMaskedTrack2();
    }
    return null;
  }

  @Override
  String getReceiptExtraData() {
    com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo = tokenRequest.getTransactionInfo();
    if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getReceiptExtraData())) {
      return transactionInfo.getReceiptExtraData();
    }
    return null;
  }

  @Override
  SelectedService getSelectedService() {
    com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo = tokenRequest.getTransactionInfo();
    // Object-typed fields such as the selected service, transaction result and TxFormat are only
    // checked for null.
    if (transactionInfo != null && transactionInfo.getSelectedService() != null) {
      return transactionInfo.getSelectedService();
    }
    return null;
  }

  @Override
  TransactionResult getTransactionResult() {
    com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo = tokenRequest.getTransactionInfo();
    if (transactionInfo != null && transactionInfo.getTransactionResult() != null) {
      return transactionInfo.getTransactionResult();
    }
    return null;
  }

  @Override
  String getTransactionTags() {
    com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo = tokenRequest.getTransactionInfo();
    if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getTransactionTags())) {
      return transactionInfo.getTransactionTags();
    }
    return null;
  }

  @Override
  TxFormat getTxFormat() {
    com.calvotro.sdk.v3.payments.TransactionInfo transactionInfo = tokenRequest.getTransactionInfo();
    if (transactionInfo != null && transactionInfo.getTxFormat() != null) {
      return transactionInfo.getTxFormat();
    }
    return null;
  }

  @Override
  String getPanMaskNexo() {
    // From here to getTransactionLocale, the field is returned as it is, so an empty string passes
    // through rather than becoming null.
    return (tokenRequest.getTransactionInfo() == null ? null : tokenRequest.getTransactionInfo().getPanMask());
  }

  @Override
  String getTransactionSequenceCounter() {
    return (tokenRequest.getTransactionInfo() == null ? null : tokenRequest.getTransactionInfo().getTransactionSequenceCounter());
  }

  @Override
  String getOrigTransactionSequenceCounter() {
    return (tokenRequest.getTransactionInfo() == null ? null : tokenRequest.getTransactionInfo().getOrigTransactionSequenceCounter());
  }

  @Override
  String getApplicationPanSequenceNumber() {
    return (tokenRequest.getTransactionInfo() == null ? null : tokenRequest.getTransactionInfo().getApplicationPanSequenceNumber());
  }

  @Override
  AccountType getAccountSelection() {
    return (tokenRequest.getTransactionInfo() != null ? tokenRequest.getTransactionInfo().getAccountSelection() : null);
  }

  @Override
  String getLanguageIndicator() {
    return (tokenRequest.getTransactionInfo() != null ? tokenRequest.getTransactionInfo().getLanguageIndicator() : null);
  }

  @Override
  String getTransactionLocale() {
    return (tokenRequest.getTransactionInfo() != null ? tokenRequest.getTransactionInfo().getTransactionLocale() : null);
  }

  @Override
  String getToken() {
    // The token comes from the card transaction, and it is null when isCardTransaction is false.
    return isCardTransaction() ? tokenRequest.getCardTransaction().getToken() : null;
  }

  @Override
  String getCardTypeLabel() {
    // Always null here, and this null label is also what getCardTypeAndMpan passes on.
    return null;
  }

  @Override
  Integer getInstallmentsNumber() {
    // The installment, balance, identity document, PAN mask, DCC, German, promotional and cash
    // advance getters from here to the end all return null.
    return null;
  }

  @Override
  String getInstallmentPlan() {
    return null;
  }

  @Override
  Long getEndBalance() {
    return null;
  }

  @Override
  Long getBegBalance() {
    return null;
  }

  @Override
  IdentityDocument getIdentityDocument() {
    return null;
  }

  @Override
  String getPanMask() {
    // Only the Nexo variant, getPanMaskNexo, reads a PAN mask from TransactionInfo. This getter
    // never supplies one.
    return null;
  }

  @Override
  DCCInfo getDCCInfo() {
    return null;
  }

  @Override
  GermanInfo getGermanInfo() {
    return null;
  }

  @Override
  PromotionalMessage getPromotionalMessage() {
    return null;
  }

  @Override
  CashAdvanceExtra getCashAdvanceExtra() {
    return null;
  }
}
