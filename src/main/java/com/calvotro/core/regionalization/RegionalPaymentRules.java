/*
 * Declares the yes-or-no questions a caller can ask about regional payment behaviour, plus the
 * default terminal parameters for secure board setup. RegionalRulesFactory returns an
 * implementation chosen from the terminal's transaction operation mode. Several questions take a
 * card type, card function, AID or extras map, so an answer can vary per transaction. The extras
 * map is keyed by the EXTRA_ constants declared here.
 */
package com.calvotro.core.regionalization;

import com.calvotro.core.CardType;
import com.calvotro.core.TxType;
import com.calvotro.core.api.payments.CardFunction;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.terminal.fd40.TerminalParams;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * This interface defines rules specific for Regional configuration.
 *
 */
public interface RegionalPaymentRules {

  /**
   * Keys for the extras maps passed to isRefundFullEmvFlow and isAllowPersonalDataOnReceipt. The
   * default implementation casts the value stored under EXTRA_CARD_FUNCTION to CardFunction, so
   * callers must store that type there.
   */
  public static final String EXTRA_CARD_TYPE = "cardType";
  public static final String EXTRA_CARD_FUNCTION = "cardFunction";

  /**
   * Terminal parameter defaults keyed by Param. The default implementation returns a shared
   * unmodifiable empty map, so callers must not write to the result.
   */
  public Map<TerminalParams.Param, String> getSecureBoardDefaultTerminalParams();

  boolean isInvoiceIdSupported();

  boolean isAllowManualCloseout();

  boolean isCloverGoAvailable();

  boolean isCardPresentVoidPaymentRefund(CardType cardType);

  boolean isPrintMerchantReceipt();

  boolean isSetupTipEntryConfigurationSupported();

  boolean isRejectSignatureButtonAllowed();

  boolean isRemoveCvmResultOnMerchantReceiptEnabled();

  boolean isManualCardEntryAllowed(CardType cardType);

  boolean isReadCardDataSupported();

  boolean isCapkKeyInjectionSupported();

  boolean isPreauthSupportedOnCard(CardType cardType);

  boolean isPreAuthSupported();

  boolean isTipAdjustableAuthSupported();

  boolean isDisableCardLogos();

  boolean isNakedRefundSupported();

  boolean isCreditRefundEnabled();

  boolean isTipCollectionAlwaysHandledByPaymentApp();

  boolean isAlwaysCustomerModeForTxFlow();

  boolean isDuplicateCheckEnabled();

  boolean isManualRefundManualCardEntry(CardType cardType);

  boolean isWebRefundSupported();

  boolean isCardPresentRefund(CardType cardType);

  boolean isCardPresentVoid(CardType cardType);

  boolean isShowFailedTransactionsOnWebEnabled();

  boolean isShowVoidedTransactionsOnWebEnabled();

  boolean isProcessCardPresentRefundsAsVoids();

  boolean isMerchantReceiptReprintAlwaysEnabled();

  boolean isVaultCardSupported();

  boolean isCardVaultable(CardType cardType);

  boolean isSignatureAlwaysRequired();

  boolean isShowSignatureVerificationScreen();

  boolean isShowSignatureWithDisclaimer();

  /**
   * Decides per application identifier whether PIN bypass is refused. The default blocks only
   * UNION_PAY_DEBIT, while the German and nexo rules block every AID.
   */
  boolean isPinBypassBlockedAID(ApplicationIdentifier aid);

  boolean isAllowCustomerPrintDeclinedReceipts();

  boolean isAutoPrintVoidReceipts();

  boolean isSwipeLastFourEntryEnabled();

  boolean isQuickPaySupported();

  boolean isAlteredTrack1RejectionEnabled();

  boolean isSignatureEntryModeConfigurationSupported();

  boolean isSignaturelessConfigurationSupported();

  boolean isTipAlwaysOnScreen();

  boolean isShowNoCvmRequired();

  boolean isShowSkipCvvButtonAlways();

  boolean isShowCVMOnFailedTransactionsEnabled();

  boolean isMerchantIdSelectionEnabled();

  boolean isEBTFoodCardPresentRefund(CardFunction cardFunction);

  /**
   * Extras may be null; the default implementation then returns false.
   */
  boolean isRefundFullEmvFlow(@Nullable Map<String, Object> extras);

  boolean isCardPresentReversalEnabled();

  boolean isInstallmentsEntryEnabled();

  boolean isShowAvailableOfflineSpendingAmountEnabled(@Nullable ApplicationIdentifier aid);

  boolean isSplitPaymentsInSalesAppEnabled();

  boolean isIncrementTscOnOnlinePinRetry();

  boolean isShowMIDEnabled();

  boolean isShowTIDEnabled();

  boolean isCountdownOnFinalTransactionScreenEnabled();

  boolean sendTerminalIdToGateway();

  boolean isAllowManualMaestroCardTransaction(TxType transactionType, String paymentType);

  boolean isShowFailedPrintJobsInUiFlowAsErrorScreenEnabled();

  boolean isReceiptPrintingAlwaysHandledByPaymentApp();

  boolean useIpgDirectCloseout();

  boolean isNexoRequestContainersEnabled();

  boolean isSignatureVerificationAlwaysHandledByPaymentApp();

  boolean isForceFullOrderRefund();

  boolean isPreauthSupportsCvm();

  boolean isContactlessToggleEnabled();

  boolean isCombinedConfigEnabled();

  boolean isVoidOfRefundsEnabled();

  boolean isPaymentCardConfigEnabled();

  boolean isRequiredNationalDocumentIdEnabled();

  boolean shouldShowBackendMidForSupport();

  boolean isFiscalInvoiceEntryEnabled();

  boolean isDccAllowedOnlyForPayment();

  boolean isRequireConsentToStorePersonalData();

  /**
   * Extras may be null, and the deprecated no-argument form passes null in the default
   * implementation.
   */
  public boolean isAllowPersonalDataOnReceipt(@Nullable Map<String, Object> extras);

  /**
   * The default implementation forwards to the extras version with null, so overriding that
   * version covers both.
   */
  @Deprecated
  public boolean isAllowPersonalDataOnReceipt();
}
