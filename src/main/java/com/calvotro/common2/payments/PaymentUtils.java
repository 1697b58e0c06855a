/*
 * Answers yes-or-no questions about SDK Payment objects (offline pending state, common AID,
 * contactless entry, gateway name) and merges TransactionInfo updates. isCommonAid and
 * isContactless return false rather than throwing on a null payment or missing card transaction,
 * while isPending dereferences its argument. The Payment overload of mergeTransactionInfo hands
 * the field copying to the TransactionInfo overload and stores the result only when something was
 * copied.
 */
package com.calvotro.common2.payments;

import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TransactionInfo;

import java.util.Map;

public class PaymentUtils {

  /**
   * True only when isNotNullOffline() and getOffline() both hold and getClientCreatedTime() is
   * still null; p must be non-null.
   */
  public static boolean isPending(Payment p) {
    return p.isNotNullOffline() && p.getOffline() && p.getClientCreatedTime() == null;
  }

  /**
   * Reads the AID string under the card transaction's extra key "applicationIdentifier" and defers
   * to the String overload. A missing payment, card transaction, extra map or key each give false.
   */
  public static boolean isCommonAid(Payment p) {
    if (p != null && p.getCardTransaction() != null) {
      Map<String, String> extra = p.getCardTransaction().getExtra();
      if (extra != null && extra.containsKey("applicationIdentifier")) {
        return isCommonAid(extra.get("applicationIdentifier"));
      }
    }
    return false;
  }

  /**
   * A null input or a null result from ApplicationIdentifier.fromString gives false; otherwise the
   * parsed identifier's isCommon decides.
   */
  public static boolean isCommonAid(String aid) {
    if(aid != null) {
      ApplicationIdentifier id = ApplicationIdentifier.fromString(aid);
      return (id != null) && id.isCommon();
    }
    return false;
  }

  /**
   * Only the EMV_CONTACTLESS entry type counts; any other entry type, or no card transaction,
   * gives false.
   */
  public static boolean isContactless(Payment p) {
    if (p != null) {
      if (p.getCardTransaction() != null) {
        return (p.getCardTransaction().getEntryType() == CardEntryType.EMV_CONTACTLESS);
      }
    }
    return false;
  }

  /**
   * Any name other than "ipg", compared without case, counts as US, and so does null because
   * equalsIgnoreCase(null) is false: "IPG" gives false, "abc" or null gives true.
   */
  public static boolean isUsPaymentGateway(String currentGateway) {
    return !"ipg".equalsIgnoreCase(currentGateway);
  }

  /**
   * Copies every field set in {@code update} onto {@code ti} (created if null).
   * Returns the merged info, or null if nothing was copied.
   */
  public static TransactionInfo mergeTransactionInfo(TransactionInfo ti, TransactionInfo update) {
    boolean dirty = false;
    if (update == null) {
      return null;
    }
    // The new object is only a merge target: if update has no field set, it is dropped and null is
    // returned. A non-null ti is changed in place, so the caller's object already holds the copied
    // fields.
    if (ti == null) {
      ti = new TransactionInfo();
    }
    // A field is copied only when update reports it as set, so fields unset in update keep ti's
    // values: ti with stan set and update with only batchNumber comes back as the same ti holding
    // both.
    if (update.hasLanguageIndicator()) {
      ti.setLanguageIndicator(update.getLanguageIndicator());
      dirty = true;
    }
    if (update.hasTransactionLocale()) {
      ti.setTransactionLocale(update.getTransactionLocale());
      dirty = true;
    }
    if (update.hasAccountSelection()) {
      ti.setAccountSelection(update.getAccountSelection());
      dirty = true;
    }
    if (update.hasFiscalInvoiceNumber()) {
      ti.setFiscalInvoiceNumber(update.getFiscalInvoiceNumber());
      dirty = true;
    }
    if (update.hasInstallmentsQuantity()) {
      ti.setInstallmentsQuantity(update.getInstallmentsQuantity());
      dirty = true;
    }
    if (update.hasInstallmentsPlanCode()) {
      ti.setInstallmentsPlanCode(update.getInstallmentsPlanCode());
      dirty = true;
    }
    if (update.hasInstallmentsPlanId()) {
      ti.setInstallmentsPlanId(update.getInstallmentsPlanId());
      dirty = true;
    }
    if (update.hasInstallmentsPlanDesc()) {
      ti.setInstallmentsPlanDesc(update.getInstallmentsPlanDesc());
      dirty = true;
    }
    if (update.hasCardTypeLabel()) {
      ti.setCardTypeLabel(update.getCardTypeLabel());
      dirty = true;
    }
    if (update.hasCardSymbol()) {
      ti.setCardSymbol(update.getCardSymbol());
      dirty = true;
    }
    if (update.hasStan()) {
      ti.setStan(update.getStan());
      dirty = true;
    }
    if (update.hasIdentityDocument()) {
      ti.setIdentityDocument(update.getIdentityDocument());
      dirty = true;
    }
    if (update.hasBatchNumber()) {
      ti.setBatchNumber(update.getBatchNumber());
      dirty = true;
    }
    if (update.hasReceiptNumber()) {
      ti.setReceiptNumber(update.getReceiptNumber());
      dirty = true;
    }
    if (update.hasReversalStan()) {
      ti.setReversalStan(update.getReversalStan());
      dirty = true;
    }
    if (update.hasReversalStanRefNum()) {
      ti.setReversalStanRefNum(update.getReversalStanRefNum());
      dirty = true;
    }
    if (update.hasReversalMac()) {
      ti.setReversalMac(update.getReversalMac());
      dirty = true;
    }
    if (update.hasReversalMacKsn()) {
      ti.setReversalMacKsn(update.getReversalMacKsn());
      dirty = true;
    }
    if(update.hasTerminalIdentification()) {
      ti.setTerminalIdentification(update.getTerminalIdentification());
      dirty=true;
    }
    if(update.hasMerchantIdentifier()) {
      ti.setMerchantIdentifier(update.getMerchantIdentifier());
      dirty=true;
    }
    if(update.hasMerchantNameLocation()) {
      ti.setMerchantNameLocation(update.getMerchantNameLocation());
      dirty=true;
    }
    if(update.hasMaskedTrack2()) {
      ti.setMaskedTrack2(update.getMaskedTrack2());
      dirty=true;
    }
    if(update.hasReceiptExtraData()) {
      ti.setReceiptExtraData(update.getReceiptExtraData());
      dirty=true;
    }
    if(update.hasSelectedService()){
      ti.setSelectedService(update.getSelectedService());
      dirty=true;
    }
    if(update.hasTransactionResult()){
      ti.setTransactionResult(update.getTransactionResult());
      dirty=true;
    }
    if(update.hasTransactionTags()){
      ti.setTransactionTags(update.getTransactionTags());
      dirty=true;
    }
    if(update.hasTxFormat()){
      ti.setTxFormat(update.getTxFormat());
      dirty=true;
    }
    if(update.hasReversalReason()){
      ti.setReversalReason(update.getReversalReason());
      dirty=true;
    }
    if(update.hasPanMask()){
      ti.setPanMask(update.getPanMask());
      dirty=true;
    }
    if(update.hasTransactionSequenceCounter()) {
      ti.setTransactionSequenceCounter(update.getTransactionSequenceCounter());
      dirty=true;
    }
    if(update.hasApplicationPanSequenceNumber()){
      ti.setApplicationPanSequenceNumber(update.getApplicationPanSequenceNumber());
      dirty=true;
    }

    return dirty ? ti : null;
  }

  /**
   * Returns true only when at least one field was copied from payTxInfo's TransactionInfo. If
   * either payment is null or the source has no TransactionInfo, nothing changes and false is
   * returned.
   */
  public static boolean mergeTransactionInfo(Payment payment, Payment payTxInfo) {
    if (payment == null || payTxInfo == null) {
      return false;
    }
    TransactionInfo ti = null;
    TransactionInfo txInfoToMerge = payTxInfo.getTransactionInfo();
    if (txInfoToMerge != null) {
      ti = mergeTransactionInfo(payment.getTransactionInfo(), txInfoToMerge);
      if (ti != null) {
        // Needed when payment had no TransactionInfo and the merge built a new one; otherwise it
        // sets back the object already changed in place.
        payment.setTransactionInfo(ti);
      }
      return (ti != null);
    }
    return false;
  }

  public static boolean isSignatureRecommended(Payment p) {
    return false;
  }
}
