/*
 * Supplies the baseline answer to every regional payment rule. Most methods return a fixed true or
 * false. A few read the TerminalParams held in configuredParams: quick chip AIDs, nexo request
 * containers, pre-auth CVM, combined config, void of refunds and the privacy policy. Regional
 * subclasses extend this class and override only the answers that differ, so any method they leave
 * alone keeps this class's answer, including the parameter-driven ones. The constructor is
 * package-private, so instances come from RegionalRulesFactory or from subclasses in this package.
 */
package com.calvotro.core.regionalization;

import com.calvotro.core.CardType;
import com.calvotro.core.TxType;
import com.calvotro.core.api.payments.CardFunction;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.terminal.fd40.TerminalParams;
import com.calvotro.core.api.terminal.fd40.TerminalParams.Param;
import com.calvotro.core.api.terminal.fd40.TerminalParams.PrivacyPolicy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class DefaultRegionalPaymentRules implements RegionalPaymentRules {

  /**
   * Terminal configuration read by the parameter-driven rules, and protected so regional
   * subclasses can read it too. RegionalRulesFactory never passes null here; when it has no
   * configuration it passes a newly constructed TerminalParams instead.
   */
  protected TerminalParams configuredParams;
  /**
   * One empty, unmodifiable map shared by every instance and returned by
   * getSecureBoardDefaultTerminalParams. A caller that tries to put entries into it gets
   * UnsupportedOperationException, so a region that needs defaults must override the getter rather
   * than fill this map.
   */
  private static Map<Param, String> DEFAULT_PARAMS =
      Collections.unmodifiableMap(new HashMap<Param, String>());

  DefaultRegionalPaymentRules(TerminalParams configuredParams) {
    this.configuredParams = configuredParams;
  }

  @Override
  public boolean isInvoiceIdSupported() {
    return true;
  }

  @Override
  public Map<Param, String> getSecureBoardDefaultTerminalParams() {
    return DEFAULT_PARAMS;
  }

  @Override
  public boolean isAllowManualCloseout() {
    return true;
  }

  @Override
  public boolean isCloverGoAvailable() {
    return true;
  }

  @Override
  public boolean isCardPresentVoidPaymentRefund(CardType cardType) {
    return false;
  }

  @Override
  public boolean isPrintMerchantReceipt() {
    return true;
  }

  @Override
  public boolean isSetupTipEntryConfigurationSupported() {
    return true;
  }

  @Override
  public boolean isRejectSignatureButtonAllowed() {
    return true;
  }

  @Override
  public boolean isRemoveCvmResultOnMerchantReceiptEnabled() {
    return true;
  }

  @Override
  public boolean isManualCardEntryAllowed(CardType cardType) {
    return true;
  }

  @Override
  public boolean isReadCardDataSupported() {
    return true;
  }

  @Override
  public boolean isCapkKeyInjectionSupported() {
    return true;
  }

  @Override
  public boolean isPreauthSupportedOnCard(CardType cardType) {
    return true;
  }

  @Override
  public boolean isPreAuthSupported() {
    return true;
  }

  @Override
  public boolean isTipAdjustableAuthSupported() {
    return true;
  }

  @Override
  public boolean isDisableCardLogos() {
    return false;
  }

  @Override
  public boolean isNakedRefundSupported() {
    return true;
  }


  @Override
  public boolean isCreditRefundEnabled() {
    return false;
  }

  @Override
  public boolean isTipCollectionAlwaysHandledByPaymentApp() {
    return false;
  }

  @Override
  public boolean isAlwaysCustomerModeForTxFlow() {
    return true;
  }

  @Override
  public boolean isDuplicateCheckEnabled() {
    return true;
  }

  @Override
  public boolean isManualRefundManualCardEntry(CardType cardType) {
    return true;
  }

  @Override
  public boolean isWebRefundSupported() {
    return true;
  }

  @Override
  public boolean isCardPresentRefund(CardType cardType) {
    return false;
  }


  @Override
  public boolean isCardPresentVoid(CardType cardType) {
    return false;
  }



  @Override
  public boolean isShowFailedTransactionsOnWebEnabled() {
    return false;
  }

  @Override
  public boolean isShowVoidedTransactionsOnWebEnabled() {
    return false;
  }

  @Override
  public boolean isProcessCardPresentRefundsAsVoids() {
    return false;
  }

  @Override
  public boolean isMerchantReceiptReprintAlwaysEnabled() {
    return false;
  }

  @Override
  public boolean isVaultCardSupported() {
    return true;
  }

  @Override
  public boolean isCardVaultable(CardType cardType) {
    // This is a reference comparison that refuses only INTERAC, so every other type, and also a
    // null cardType, counts as vaultable. The answer does not consult isVaultCardSupported, so
    // callers that need both must check each.
    return CardType.INTERAC != cardType;
  }

  @Override
  public boolean isSignatureAlwaysRequired() {
    return false;
  }

  @Override
  public boolean isShowSignatureVerificationScreen() {
    return false;
  }

  @Override
  public boolean isShowSignatureWithDisclaimer() {
    return false;
  }

  @Override
  public boolean isPinBypassBlockedAID(ApplicationIdentifier aid) {
    // Only UNION_PAY_DEBIT blocks PIN bypass here; every other AID returns false.
    if (ApplicationIdentifier.UNION_PAY_DEBIT.equals(aid)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isAllowCustomerPrintDeclinedReceipts() {
    return false;
  }

  @Override
  public boolean isAutoPrintVoidReceipts() {
    return false;
  }

  @Override
  public boolean isSwipeLastFourEntryEnabled() {
    return false;
  }

  @Override
  public boolean isQuickPaySupported() {
    // Quick pay is driven purely by configuration. An absent QUICK_CHIP_AIDS value gives false,
    // and so does a value of only whitespace such as "  ", which trims to empty; any non-blank
    // value gives true.
    final String quickChipAids = configuredParams.getParam(TerminalParams.Param.QUICK_CHIP_AIDS);

    return quickChipAids != null && !quickChipAids.trim().isEmpty();
  }

  @Override
  public boolean isAlteredTrack1RejectionEnabled() {
    return false;
  }

  @Override
  public boolean isSignatureEntryModeConfigurationSupported() {
    return true;
  }

  @Override
  public boolean isSignaturelessConfigurationSupported() {
    return true;
  }

  @Override
  public boolean isTipAlwaysOnScreen() {
    return false;
  }

  @Override
  public boolean isShowNoCvmRequired() {
    return false;
  }

  @Override
  public boolean isShowSkipCvvButtonAlways() {
    return false;
  }

  @Override
  public boolean isShowCVMOnFailedTransactionsEnabled() {
    return false;
  }

  @Override
  public boolean isMerchantIdSelectionEnabled() {
    return false;
  }

  @Override
  public boolean isEBTFoodCardPresentRefund(CardFunction cardFunction) {
    // Only the SNAP card function counts here; every other function returns false.
    return CardFunction.SNAP.equals(cardFunction);
  }

  @Override
  public boolean isRefundFullEmvFlow(Map<String, Object> extras) {
    // Null extras, a missing cardFunction entry, or any function other than DEBIT and
    // PINLESS_DEBIT all give false. For example, extras holding cardFunction=DEBIT give true.
    if (extras != null) {
      // The cast expects callers to store a CardFunction under EXTRA_CARD_FUNCTION; a value of any
      // other type throws ClassCastException here.
      CardFunction cardFunction = (CardFunction)extras.get(RegionalPaymentRules.EXTRA_CARD_FUNCTION);
      if (cardFunction == CardFunction.DEBIT || cardFunction == CardFunction.PINLESS_DEBIT) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isCardPresentReversalEnabled() {
    return false;
  }

  @Override
  public boolean isInstallmentsEntryEnabled() {
    return false;
  }

  @Override
  public boolean isShowAvailableOfflineSpendingAmountEnabled(@Nullable ApplicationIdentifier aid) {
    // True for every AID, including null, because the argument is not examined.
    return true;
  }

  @Override
  public boolean isSplitPaymentsInSalesAppEnabled() {
    return false;
  }

  @Override
  public boolean isIncrementTscOnOnlinePinRetry() {
    // Returns false when no configuration is held. The parameter is read directly rather than
    // through isNexoRequestContainersEnabled, so a subclass that overrides that method does not
    // change this answer.
    if (configuredParams == null) {
      return false;
    }
    return configuredParams.isParamTrue(Param.NEXO_REQUEST_CONTAINERS_ENABLED);
  }

  @Override
  public boolean isShowMIDEnabled() {
    return false;
  }

  @Override
  public boolean isShowTIDEnabled() {
    return false;
  }

  @Override
  public boolean isCountdownOnFinalTransactionScreenEnabled() {
    return false;
  }

  @Override
  public boolean sendTerminalIdToGateway() {
    return false;
  }

  @Override
  public boolean isAllowManualMaestroCardTransaction(TxType transactionType, String paymentType) {
    return false;
  }

  @Override
  public boolean isShowFailedPrintJobsInUiFlowAsErrorScreenEnabled() {
    return false;
  }

  @Override
  public boolean isReceiptPrintingAlwaysHandledByPaymentApp() {
    return false;
  }

  @Override
  public boolean useIpgDirectCloseout() {
    return false;
  }

  @Override
  public boolean isNexoRequestContainersEnabled() {
    // Reads the same NEXO_REQUEST_CONTAINERS_ENABLED flag that isIncrementTscOnOnlinePinRetry
    // reads.
    return configuredParams.isParamTrue(Param.NEXO_REQUEST_CONTAINERS_ENABLED);
  }

  @Override
  public boolean isSignatureVerificationAlwaysHandledByPaymentApp() {
    return false;
  }

  @Override
  public boolean isForceFullOrderRefund() {
    return false;
  }

  @Override
  public boolean isPreauthSupportsCvm() {
    return configuredParams.isParamTrue(Param.PREAUTH_SUPPORTS_CVM);
  }

  @Override
  public boolean isContactlessToggleEnabled() {
    return false;
  }

  @Override
  public boolean isCombinedConfigEnabled() {
    return configuredParams.isParamTrue(Param.IS_COMBINED_CONFIG_ENABLED);
  }

  @Override
  public boolean isVoidOfRefundsEnabled() {
    return configuredParams.isParamTrue(Param.VOID_OF_REFUNDS_ENABLED);
  }

  @Override
  public boolean isPaymentCardConfigEnabled() {
    return false;
  }

  @Override
  public boolean isRequiredNationalDocumentIdEnabled() {
    return false;
  }

  @Override
  public boolean shouldShowBackendMidForSupport() {
    return false;
  }

  @Override
  public boolean isFiscalInvoiceEntryEnabled() {
    return false;
  }

  @Override
  public boolean isDccAllowedOnlyForPayment() {
    return false;
  }

  @Override
  public boolean isRequireConsentToStorePersonalData() {
    // hasParam is checked before the policy name is compared, ignoring case. A policy of
    // "eu_gdpr_dig_rcpt" therefore requires consent, while any other policy, or none, does not.
    return configuredParams.hasParam(Param.PRIVACY_POLICY) &&
           PrivacyPolicy.EU_GDPR_DIG_RCPT.name().equalsIgnoreCase(configuredParams.getParam(Param.PRIVACY_POLICY));
  }

  @Override
  public boolean isAllowPersonalDataOnReceipt() {
    // Delegates with null extras, so a subclass that overrides the extras version changes this
    // answer too.
    return isAllowPersonalDataOnReceipt(null);
  }

  @Override
  public boolean isAllowPersonalDataOnReceipt(Map<String, Object> extras) {
    // this behaviour may be changed depending on regional rule by overriding this method
    // and take in account extras, for example, card type values.
    if (configuredParams.hasParam(Param.PRIVACY_POLICY)) {
      String privacyPolicy = configuredParams.getParam(Param.PRIVACY_POLICY);
      // Personal data is kept off receipts only for EU_GDPR_RCPT_NO_PERSONAL_DATA and
      // EU_GDPR_DIG_RCPT, matched ignoring case; any other policy value allows it. The extras
      // argument is not read here. EU_GDPR_DIG_RCPT thus both requires consent in
      // isRequireConsentToStorePersonalData and forbids personal data here.
      return !(PrivacyPolicy.EU_GDPR_RCPT_NO_PERSONAL_DATA.name().equalsIgnoreCase(privacyPolicy) ||
          PrivacyPolicy.EU_GDPR_DIG_RCPT.name().equalsIgnoreCase(privacyPolicy));
    }
    // With no privacy policy configured, personal data is allowed.
    return true;
  }
}
