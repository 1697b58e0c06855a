/*
 * Sets Argentina's payment rules on top of DefaultRegionalPaymentRules by overriding a set of
 * feature checks. Every override except one returns a fixed answer, so these flags do not change
 * with terminal settings or with the arguments passed in. The exception is the offline-spending
 * display, which depends on the card application identifier. Methods not overridden keep the
 * parent's behaviour. The class is package-private, so instances can only be created from within
 * this package.
 */
package com.calvotro.core.regionalization;

import com.calvotro.core.TxType;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.api.terminal.fd40.TerminalParams;

import java.util.Map;

import javax.annotation.Nullable;

class ArgentinaRegionalPaymentRules extends DefaultRegionalPaymentRules {

    /**
     * The terminal parameters go straight to the parent; no override in this class reads them.
     */
    public ArgentinaRegionalPaymentRules(TerminalParams terminalParams) {
        super(terminalParams);
    }

    @Override
    public boolean isAllowCustomerPrintDeclinedReceipts() {
        return true;
    }

    @Override
    public boolean isAlteredTrack1RejectionEnabled() {
        return true;
    }

    @Override
    public boolean isCardPresentReversalEnabled() {
        return true;
    }

    @Override
    public boolean isFiscalInvoiceEntryEnabled() {
        return true;
    }

    @Override
    public boolean isRequiredNationalDocumentIdEnabled() {
        return true;
    }

    @Override
    public boolean isInstallmentsEntryEnabled() {
        return true;
    }

    @Override
    public boolean isShowAvailableOfflineSpendingAmountEnabled(@Nullable ApplicationIdentifier applicationIdentifier) {
        // Only the two Mastercard identifiers hide the amount; any other value gives true. For
        // example, a null identifier fails both equals checks, both negations turn into true, and
        // the amount is shown.
        return !ApplicationIdentifier.MASTERCARD_CREDIT_OR_DEBIT.equals(applicationIdentifier)
                && !ApplicationIdentifier.MASTERCARD_MAESTRO.equals(applicationIdentifier);
    }

    @Override
    public boolean isMerchantIdSelectionEnabled() {
        return true;
    }

    @Override
    public boolean isRemoveCvmResultOnMerchantReceiptEnabled() {
        return false;
    }

    @Override
    public boolean isShowCVMOnFailedTransactionsEnabled() {
        return true;
    }

    @Override
    public boolean isShowMIDEnabled() {
        return true;
    }

    @Override
    public boolean isShowNoCvmRequired() {
        return true;
    }

    @Override
    public boolean isShowSignatureVerificationScreen() {
        return true;
    }

    @Override
    public boolean isShowTIDEnabled() {
        return true;
    }

    @Override
    public boolean isSplitPaymentsInSalesAppEnabled() {
        return true;
    }

    @Override
    public boolean isSwipeLastFourEntryEnabled() {
        return true;
    }

    /**
     * Answers false for every call, so card vaulting is off under these rules whatever the
     * terminal parameters say.
     */
    @Override
    public boolean isVaultCardSupported() {
        return false;
    }

    @Override
    public boolean isSignatureAlwaysRequired() {
        return true;
    }

    @Override
    public boolean isReadCardDataSupported() {
        return true;
    }

    @Override
    public boolean isCloverGoAvailable() {
        return false;
    }

    /**
     * Naked refunds, web refunds, invoice ids, manual closeout, pre-auth, quick pay and
     * tip-adjustable auth below are all fixed off. Changing one of them changes the behaviour for
     * every Argentine terminal at once.
     */
    @Override
    public boolean isNakedRefundSupported() {
        return false;
    }

    @Override
    public boolean isPaymentCardConfigEnabled() {
        return true;
    }

    @Override
    public boolean isWebRefundSupported() {
        return false;
    }

    @Override
    public boolean isInvoiceIdSupported() {
        return false;
    }

    @Override
    public boolean isAllowManualCloseout() {
        return false;
    }

    @Override
    public boolean isPreAuthSupported() {
        return false;
    }

    @Override
    public boolean isQuickPaySupported() {
        return false;
    }

    @Override
    public boolean isTipAdjustableAuthSupported() {
        return false;
    }

    /**
     * Fixed true, so under these rules the terminal identifier is sent to the gateway on every
     * transaction that consults this check.
     */
    @Override
    public boolean sendTerminalIdToGateway() {
        return true;
    }

    @Override
    public boolean isAllowManualMaestroCardTransaction(TxType txType, String cardLabel) {
        // Both arguments are ignored: manual Maestro entry is allowed for every transaction type
        // and card label, including null ones.
        return true;
    }

    @Override
    public boolean isRefundFullEmvFlow(Map<String, Object> extra) {
        // The extra map is never read, so refunds take the full EMV flow even when the map is null
        // or empty.
        return true;
    }

    @Override
    public boolean isForceFullOrderRefund() {
        return true;
    }
}
