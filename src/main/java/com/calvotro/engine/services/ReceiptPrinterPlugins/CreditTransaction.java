/*
 * Adapts a Credit payment object to the AbstractTransaction interface that receipt elements read
 * from, so a credit can be printed like any other transaction. Most getters forward to the
 * credit's card transaction or transaction info and return null when that part is absent. Card
 * extras are read from a string map by key. Fields a credit never carries, such as tips, token,
 * terminal and merchant IDs, installments, cashback and service charge, return fixed zero, null or
 * empty values. The merchant is kept to turn employee references into display names.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.base.TenderConstants;
import com.calvotro.sdk.v3.customers.IdentityDocument;
import com.calvotro.sdk.v3.payments.AccountType;
import com.calvotro.sdk.v3.payments.AdditionalChargeAmount;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardTransactionType;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.CashAdvanceExtra;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.DCCInfo;
import com.calvotro.sdk.v3.payments.GermanInfo;
import com.calvotro.sdk.v3.payments.PromotionalMessage;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.Result;
import com.calvotro.sdk.v3.payments.SelectedService;
import com.calvotro.sdk.v3.payments.TaxableAmountRate;
import com.calvotro.sdk.v3.payments.TransactionResult;
import com.calvotro.sdk.v3.payments.TxFormat;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class CreditTransaction extends AbstractTransaction {

  /**
   * The wrapped credit; every getter reads from it, and it is set only by the constructor.
   */
  private Credit credit;

  public CreditTransaction(Merchant merchant, Credit credit) {
    // merchant is an inherited field, used by getEmployeeName to look up employees.
    this.merchant = merchant;
    this.credit = credit;
  }
  
  @Override
  boolean isCredit() {
    return true;
  }

  @Override
  boolean isPayment() {
    return false;
  }

  @Override
  String getId() {
    return credit.getId();
  }

  @Override
  String getOrderId() {
    // Expects the credit to have an order reference, since its ID is read without a null check.
    return credit.getOrderRef().getId();
  }

  @Override
  String getEmployeeName() {
    // Returns an empty string, not null, when the credit has no employee or the merchant has no
    // employee with that ID.
    String displayName = "";
    Reference employee = credit.getEmployee();
    if (null != employee) {
      Employee employeeFullInfo = merchant.getEmployee(employee.getId());
      if (null != employeeFullInfo) {
        displayName = employeeFullInfo.getDisplayName();
      }
    }
    return displayName;
  }

  @Override
  long getAmount() {
    return credit.getAmount();
  }

  @Override
  long getTaxAmount() {
    Long taxAmount = credit.getTaxAmount();
    // A missing tax amount counts as zero.
    return taxAmount != null ? taxAmount.longValue() : 0;
  }

  @Override
  List<TaxableAmountRate> getTaxableAmountRates() {
    return credit.getTaxRates();
  }

  @Override
  long getCashTendered() {
    // The whole credit amount counts as cash tendered only for the system cash tender; a credit of
    // 500 with that tender returns 500, and any other tender returns 0.
    return TenderConstants.isSystemCash(credit.getTender().getLabelKey()) ? getAmount() : 0;
  }

  @Override
  Long getCreatedTime() {
    return credit.getCreatedTime();
  }

  @Override
  boolean isCardTransaction() {
    // True whenever a card transaction is attached; getCvmResult and the extras helper depend on
    // it.
    return credit.getCardTransaction() != null;
  }

  @Override
  String getCardTypeAndMpan(Context context) {
    return OrderUtils.getTypeAndMpanString(context, credit.getCardTransaction(), credit.getTender());
  }

  @Override
  String getCardTypeLabel() {
    // Credits have no separate card type label; the type and masked PAN come from
    // getCardTypeAndMpan.
    return null;
  }

  @Override
  String getLast4() {
    // Card-related getters return null when the credit has no card transaction.
    if (credit.getCardTransaction() == null) return null;

    return credit.getCardTransaction().getLast4();
  }

  @Override
  CardEntryType getCardEntryType() {
    if (credit.getCardTransaction() == null) return null;

    return credit.getCardTransaction().getEntryType();
  }

  @Override
  CardTransactionType getCardTransactionType() {
    CardTransactionType type = null;

    // Uses the credit's own null check on the card transaction before reading its type.
    if (credit.isNotNullCardTransaction()) {
      type = credit.getCardTransaction().getType();
    }

    // Both a missing card transaction and a card transaction without a type end here. Callers
    // therefore always get a non-null type, AUTH by default, and a warning is logged with the
    // credit ID.
    if (type == null) {
      ALog.w(this, "Credit has null CardTransactionType, please fix, credit id=%s", getId());
      type = CardTransactionType.AUTH; // Always default to auth for Credits
    }

    return type;
  }

  @Override
  Map<String, String> getCardTransactionExtras() {
    // An empty immutable map is returned instead of null when there is no card transaction or no
    // extras.
    if (credit.getCardTransaction() == null || credit.getCardTransaction().getExtra() == null) {
      return Collections.emptyMap();
    }

    return credit.getCardTransaction().getExtra();
  }

  @Override
  String getCvmResultString(Context context) {
    if (credit.getCardTransaction() == null) return null;

    return OrderUtils.getCvmResult(context, credit.getCardTransaction());
  }

  @Override
  String getReferenceId() {
    if (credit.getCardTransaction() == null) return null;

    return credit.getCardTransaction().getReferenceId();
  }

  @Override
  String getTransactionNo() {
    if (credit.getCardTransaction() == null) return null;

    return credit.getCardTransaction().getTransactionNo();
  }

  @Override
  String getExternalReferenceId() {
    return credit.getExternalReferenceId();
  }

  @Override
  String getAuthCode() {
    if (credit.getCardTransaction() == null) return null;

    return credit.getCardTransaction().getAuthCode();
  }

  @Override
  String getToken() {
    return null;
  }

  @Override
  String getTid() {
    return null;
  }

  @Override
  String getMid() {
    return null;
  }

  @Override
  List<Refund> getRefunds() {
    // Credits have no payment refunds; their refunds come back through getCreditRefunds.
    return Collections.emptyList();
  }

  @Override
  List<CreditRefund> getCreditRefunds() {
    // A null refund list from the credit becomes an empty list.
    if (credit.getCreditRefunds() == null) {
      return Collections.emptyList();
    }
    return credit.getCreditRefunds();
  }

  @Override
  Tender getTender() {
    return credit.getTender();
  }

  @Override
  boolean hasTipAmount() {
    return false;
  }

  @Override
  long getTipAmount() {
    return 0;
  }

  @Override
  Long getModifiedTime() {
    return null;
  }

  @Override
  CardType getCardType() {
    if (credit.getCardTransaction() == null) return null;

    return credit.getCardTransaction().getCardType();
  }

  @Override
  String getCardholderName(Context context) {
    return credit.getCardTransaction() == null ? null : credit.getCardTransaction().getCardholderName();
  }

  @Override
  long getServiceChargeAmount() {
    /* For Credit payments we do not add surcharge */
    return 0;
  }

  @Override
  String getBatchNumber() {
    // Read from the card transaction's extras map under the batchNumber key; null when absent.
    return getCardTransactionExtra("batchNumber");
  }

  @Override
  Long getBegBalance() {
    // Balances come from the card transaction and stay null when it is missing or its balance is
    // null.
    if (credit.getCardTransaction() == null) return null;

    return credit.getCardTransaction().getBegBalance();
  }

  @Override
  Long getEndBalance() {
    if (credit.getCardTransaction() == null) return null;

    return credit.getCardTransaction().getEndBalance();
  }

  @Override
  DCCInfo getDCCInfo() {
    return credit.getDccInfo();
  }

  @Override
  GermanInfo getGermanInfo() {
    return credit.getGermanInfo();
  }

  @Override
  String getReceiptNumber() {
    return getCardTransactionExtra("receiptNumber");
  }

  @Override
  Integer getInstallmentsNumber() {
    return null;
  }

  @Override
  String getInstallmentPlan() {
    return null;
  }

  @Override
  CvmResult getCvmResult() {
    // Delegates the CVM conversion to OrderUtils only for card credits; non-card credits return
    // null.
    if (isCardTransaction()) {
      return OrderUtils.getCvmResultEnum(credit.getCardTransaction());
    } else {
      return null;
    }
  }

  /**
   * Looks up one card extra by key, returning null when there is no card transaction, no extras
   * map, or no entry for the key.
   */
  private String getCardTransactionExtra(String key) {
    if (isCardTransaction()) {
      CardTransaction c = credit.getCardTransaction();

      if (c != null && c.getExtra() != null) {
        return c.getExtra().get(key);
      }
    }

    return null;
  }

  @Override
  String getApplicationLabel(Context context) {
    return OrderUtils.getApplicationLabelString(context, credit.getCardTransaction());
  }

  @Override
  String getPanMask() {
    if (credit.getCardTransaction() == null) return null;

    // Prints twelve X characters, a space, then the last four digits, so a last4 of 1234 yields
    // XXXXXXXXXXXX 1234.
    return String.format(Locale.US, "XXXXXXXXXXXX " + getLast4());
  }

  @Override
  String getResponseCode() {
    CardTransaction c = credit.getCardTransaction();
    // Same lookup as getCardTransactionExtra but without the isCardTransaction check, and it gives
    // the same null results.
    return c != null && c.getExtra() != null ? c.getExtra().get("responseCode") : null;
  }

  @Override
  String getResponseMessage() {
    CardTransaction c = credit.getCardTransaction();
    return c != null && c.getExtra() != null ? c.getExtra().get("responseMessage") : null;
  }

  @Override
  String getTerminalIdentification() {
    // This getter and the other transaction-info getters return null when the credit has no
    // transaction info.
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getTerminalIdentification();
  }

  @Override
  String getMerchantIdentifier() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getMerchantIdentifier();
  }

  @Override
  String getMerchantNameLocation() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getMerchantNameLocation();
  }

  @Override
  String getMaskedTrack2() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getMaskedTrack2();
  }

  @Override
  String getReceiptExtraData() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getReceiptExtraData();
  }

  @Override
  SelectedService getSelectedService() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getSelectedService();
  }

  @Override
  AccountType getAccountSelection() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getAccountSelection();
  }

  @Override
  TransactionResult getTransactionResult() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getTransactionResult();
  }

  @Override
  String getLanguageIndicator() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getLanguageIndicator();
  }

  @Override
  String getTransactionLocale() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getTransactionLocale();
  }

  @Override
  String getFiscalInvoiceNumber() {
    return null;
  }

  @Override
  String getTransactionTags() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getTransactionTags();
  }

  @Override
  TxFormat getTxFormat() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getTxFormat();
  }

  @Override
  boolean isApproved() {
    // Approved only when the result is exactly SUCCESS; a null or any other result is not
    // approved.
    return Result.SUCCESS.equals(credit.getResult());
  }

  @Override
  String getPanMaskNexo() {
    // Unlike getPanMask, this uses the mask supplied in the transaction info rather than building
    // one from the last four digits.
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getPanMask();
  }

  @Override
  String getTransactionSequenceCounter() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getTransactionSequenceCounter();
  }

  @Override
  String getOrigTransactionSequenceCounter() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getOrigTransactionSequenceCounter();
  }

  @Override
  String getApplicationPanSequenceNumber() {
    return credit.getTransactionInfo() == null ? null : credit.getTransactionInfo().getApplicationPanSequenceNumber();
  }

  /*There are no cashback amounts for Credits*/
  @Override
  Long getCashbackAmount() { return null; }

  /**
   * Returns null rather than an empty list, unlike getRefunds.
   */
  @Override
  List<AdditionalChargeAmount> getAdditionalCharges() {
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

  @Override
  IdentityDocument getIdentityDocument() {
    return null;
  }
}
