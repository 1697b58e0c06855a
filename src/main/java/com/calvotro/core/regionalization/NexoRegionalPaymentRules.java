/*
 * Applies the nexo rule set on top of the defaults with fixed answers. It forces nexo request
 * containers and combined config on and allows card-present refunds and voids. It turns off web
 * refunds, pre-auth, quick pay and vaulting, and hands signature, tip and receipt handling to the
 * payment app. Only isAllowManualMaestroCardTransaction looks at an argument; the other overrides
 * ignore theirs. Inherited rules that read configuredParams, such as isPreauthSupportsCvm and
 * isIncrementTscOnOnlinePinRetry, still follow the terminal configuration.
 */
package com.calvotro.core.regionalization;

import com.calvotro.core.CardType;
import com.calvotro.core.TxType;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.terminal.fd40.TerminalParams;

import java.util.Map;

public class NexoRegionalPaymentRules extends DefaultRegionalPaymentRules {

  NexoRegionalPaymentRules(TerminalParams configuredParams) {
    super(configuredParams);
  }

  @Override
  public boolean isWebRefundSupported() {
    return false;
  }

  @Override
  public boolean isCardPresentRefund(CardType cardType) {
    return true;
  }

  @Override
  public boolean isCardPresentVoid(CardType cardType) {
    return true;
  }

  @Override
  public boolean isManualRefundManualCardEntry(CardType cardType) {
    // Restates the default value of true, so this answer holds even if the base class changes. The
    // same holds for isDisableCardLogos, isSwipeLastFourEntryEnabled,
    // isRequiredNationalDocumentIdEnabled and isPaymentCardConfigEnabled.
    return true;
  }

  @Override
  public boolean isInvoiceIdSupported() {
    return false;
  }

  @Override
  public boolean isCloverGoAvailable() {
    return false;
  }

  @Override
  public boolean isReceiptPrintingAlwaysHandledByPaymentApp() {
    return true;
  }

  @Override
  public boolean isRefundFullEmvFlow(Map<String, Object> extras) {
    // Always false, so the card function in extras is never read.
    return false;
  }

  @Override
  public boolean isPreAuthSupported() {
    return false;
  }

  @Override
  public boolean isNexoRequestContainersEnabled() {
    // Forced true without reading configuration. The inherited isIncrementTscOnOnlinePinRetry
    // reads the parameter itself, so it can still return false in this region.
    return true;
  }

  @Override
  public boolean isPinBypassBlockedAID(ApplicationIdentifier aid) {
    // Blocks PIN bypass for every AID, including null.
    return true;
  }

  @Override
  public boolean isAlwaysCustomerModeForTxFlow() {
    return false;
  }

  @Override
  public boolean isRequiredNationalDocumentIdEnabled() {
    return false;
  }

  @Override
  public boolean isAllowManualMaestroCardTransaction(TxType txType, String paymentType) {
    // Manual entry is allowed only for NAKEDREFUND. paymentType is not read, and a null txType
    // gives false because equals is called on the constant.
    if (TxType.NAKEDREFUND.equals(txType)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isQuickPaySupported() {
    return false;
  }

  @Override
  public boolean isDuplicateCheckEnabled() {
    return false;
  }

  @Override
  public boolean isShowSkipCvvButtonAlways() {
    return true;
  }

  @Override
  public boolean isShowNoCvmRequired() {
    return true;
  }

  @Override
  public boolean isSignatureVerificationAlwaysHandledByPaymentApp() {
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
  public boolean isSwipeLastFourEntryEnabled() {
    return false;
  }

  @Override
  public boolean isSignaturelessConfigurationSupported() {
    return false;
  }

  @Override
  public boolean isTipAlwaysOnScreen() {
    return true;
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
  public boolean isTipCollectionAlwaysHandledByPaymentApp() {
    return true;
  }

  @Override
  public boolean isPaymentCardConfigEnabled() {
    return false;
  }

  @Override
  public boolean isDisableCardLogos() {
    return false;
  }

  @Override
  public boolean isShowFailedPrintJobsInUiFlowAsErrorScreenEnabled() {
    return true;
  }

  @Override
  public boolean isVaultCardSupported() {
    return false;
  }

  @Override
  public boolean isCombinedConfigEnabled() {
    // Fixed true, so the IS_COMBINED_CONFIG_ENABLED parameter that the default reads is ignored in
    // this region.
    return true;
  }

  @Override
  public boolean isDccAllowedOnlyForPayment() {
    return true;
  }
}
