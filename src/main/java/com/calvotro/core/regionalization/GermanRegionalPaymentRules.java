/*
 * Applies the German rule set by overriding the default answers with fixed values. It turns off
 * web refunds, pre-auth, quick pay, vaulting and CAPK injection, and turns on card-present refunds
 * and voids. It also leaves receipt printing, tip collection and signature verification to the
 * payment app. No override reads its argument or the terminal configuration. Rules it does not
 * override, such as combined config, void of refunds and the privacy-policy rules, still come from
 * DefaultRegionalPaymentRules and read configuredParams.
 */
package com.calvotro.core.regionalization;

import com.calvotro.core.CardType;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.terminal.fd40.TerminalParams;

import java.util.Map;

public class GermanRegionalPaymentRules extends DefaultRegionalPaymentRules {

  GermanRegionalPaymentRules(TerminalParams configuredParams) {
    super(configuredParams);
  }

  @Override
  public boolean isDuplicateCheckEnabled() {
    return false;
  }

  @Override
  public boolean isCardPresentRefund(CardType cardType) {
    // Every card type qualifies, including null, because cardType is ignored.
    return true;
  }

  @Override
  public boolean isCardPresentVoid(CardType cardType) {
    return true;
  }

  @Override
  public boolean isCardPresentVoidPaymentRefund(CardType cardType) {
    // Restates the default value, so a change in the base class leaves German unchanged for this
    // rule. The same holds for isDisableCardLogos, isManualRefundManualCardEntry,
    // isSwipeLastFourEntryEnabled, isRequiredNationalDocumentIdEnabled and
    // isPaymentCardConfigEnabled.
    return false;
  }

  @Override
  public boolean isCloverGoAvailable() {
    return false;
  }

  @Override
  public boolean isInvoiceIdSupported() {
    return false;
  }

  @Override
  public boolean isPrintMerchantReceipt() {
    return false;
  }

  @Override
  public boolean isRefundFullEmvFlow(Map<String, Object> extras) {
    // Always false, even for DEBIT or PINLESS_DEBIT extras that make the default return true.
    return false;
  }

  @Override
  public boolean isShowFailedTransactionsOnWebEnabled() {
    return true;
  }

  @Override
  public boolean isShowVoidedTransactionsOnWebEnabled() {
    return true;
  }

  @Override
  public boolean isWebRefundSupported() {
    return false;
  }

  @Override
  public boolean isCreditRefundEnabled() {
    return true;
  }

  @Override
  public boolean isReceiptPrintingAlwaysHandledByPaymentApp() {
    return true;
  }

  @Override
  public boolean isMerchantReceiptReprintAlwaysEnabled() {
    return true;
  }

  @Override
  public boolean isTipCollectionAlwaysHandledByPaymentApp() {
    return true;
  }

  @Override
  public boolean isSignatureVerificationAlwaysHandledByPaymentApp() {
    return true;
  }

  @Override
  public boolean isSignaturelessConfigurationSupported() {
    return false;
  }

  @Override
  public boolean isAlwaysCustomerModeForTxFlow() {
    return false;
  }

  @Override
  public boolean isManualRefundManualCardEntry(CardType cardType) {
    return true;
  }

  @Override
  public boolean isProcessCardPresentRefundsAsVoids() {
    // Together with isCardPresentRefund returning true, card-present refunds in this region are
    // flagged to be processed as voids.
    return true;
  }

  @Override
  public boolean isShowSignatureVerificationScreen() {
    return true;
  }

  @Override
  public boolean isShowSignatureWithDisclaimer() {
    return true;
  }

  @Override
  public boolean isRejectSignatureButtonAllowed() {
    return false;
  }

  @Override
  public boolean isPinBypassBlockedAID(ApplicationIdentifier aid) {
    // Blocks PIN bypass for every AID, not only UNION_PAY_DEBIT as the default does.
    return true;
  }

  @Override
  public boolean isCapkKeyInjectionSupported() {
    return false;
  }

  @Override
  public boolean isQuickPaySupported() {
    // Fixed false, so a configured QUICK_CHIP_AIDS list has no effect in this region.
    return false;
  }

  @Override
  public boolean isDisableCardLogos() {
    return false;
  }

  @Override
  public boolean isPreAuthSupported() {
    return false;
  }

  @Override
  public boolean isTipAdjustableAuthSupported() {
    return false;
  }

  @Override
  public boolean isSetupTipEntryConfigurationSupported() {
    return false;
  }

  @Override
  public boolean isSwipeLastFourEntryEnabled() {
    return false;
  }

  @Override
  public boolean isTipAlwaysOnScreen() {
    return true;
  }

  @Override
  public boolean isRequiredNationalDocumentIdEnabled() {
    return false;
  }

  @Override
  public boolean isCountdownOnFinalTransactionScreenEnabled() {
    return true;
  }

  @Override
  public boolean useIpgDirectCloseout() {
    return true;
  }

  @Override
  public boolean isVaultCardSupported() {
    // Only vault support is turned off here. isCardVaultable is inherited and still answers true
    // for any card other than INTERAC.
    return false;
  }

  @Override
  public boolean isPaymentCardConfigEnabled() {
    return false;
  }

  @Override
  public boolean isShowNoCvmRequired() {
    return true;
  }

}
