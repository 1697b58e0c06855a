/*
 * Resolves each payment setting by using the per-request TransactionSettings value when that field
 * is set, and otherwise the value derived from the merchant. applySettings can be called again
 * later. A null merchant keeps the earlier merchant-derived values or the field defaults, and null
 * settings keep the earlier transactionSettings.
 */
package com.calvotro.common2.clover;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.DataEntryLocation;
import com.calvotro.sdk.v3.payments.TipMode;
import com.calvotro.sdk.v3.payments.TransactionSettings;

/**
 * This class will take the settings from a Clover device and override them with transaction settings for the
 * current request, so that per-request transaction settings take precedence over the merchant's settings.
 */
public class TransactionSettingsResolver {

    // Only exposed through the getSignatureThreshold method since transactionSettings takes precedence
    private long cloverSignatureThreshold;

    // Only exposed through the isSignatureEntryDisabled method since transactionSettings takes precedence
    private boolean cloverSignatureDisabled;

    /**
     * Stays false until a non-null merchant is applied.
     */
    private boolean cloverOnPaperTipSignatures;
    private boolean cloverTipsEnabled;

    // not exposed
    private boolean cloverCashBackDisabled = true;

    /**
     * Stays true until a non-null merchant is applied. No getter reads this field.
     */
    private boolean cloverTipOnScreen = true;

    private TransactionSettings transactionSettings;

    public TransactionSettingsResolver(
        Merchant merchant, TransactionSettings transactionSettings) {

        applySettings(merchant, transactionSettings);
    }

    public void applySettings(Merchant merchant, TransactionSettings transactionSettings) {
        if(merchant != null) {
            this.cloverTipsEnabled = Boolean.TRUE.equals(merchant.isTipsEnabled());
            // A null threshold becomes 0, and the getter on merchant is called twice.
            this.cloverSignatureThreshold = (merchant.getSignatureThreshold(merchant.getCurrency()) != null)
                    ? merchant.getSignatureThreshold(merchant.getCurrency()) : 0;
            // Signature counts as disabled only when the threshold equals this exact value.
            this.cloverSignatureDisabled = cloverSignatureThreshold == 9999999999L;
            this.cloverOnPaperTipSignatures = Boolean.TRUE.equals(merchant.isOnPaperTipSignatures());
            this.cloverCashBackDisabled = Boolean.FALSE;
            this.cloverTipOnScreen = merchant.isAskForTipsOnDevice();
        } else {
            ALog.e(this, "Merchant object passed to constructor was null.  Default values will be used.");
        }

        if (transactionSettings != null) {
            // Passing null does not clear settings that were applied earlier.
            this.transactionSettings = transactionSettings;
        } else {
            ALog.i(this, "TransactionSettings object passed to constructor was null.");
        }
    }


    public Long getSignatureThreshold() {
        if (this.transactionSettings != null && this.transactionSettings.isNotNullSignatureThreshold()) {
            return this.transactionSettings.getSignatureThreshold();
        } else {
            return this.cloverSignatureThreshold;
        }
    }

    public boolean isTippingEnabled() {
        if (this.transactionSettings != null && this.transactionSettings.isNotNullTipMode()) {
            // Any tip mode other than NO_TIP enables tipping, even when the merchant has tips
            // disabled.
            return !(this.transactionSettings.getTipMode().equals(TipMode.NO_TIP));
        }
        return this.cloverTipsEnabled;
    }

    public boolean shouldRequestSignatureOnPaper() {
        if (this.transactionSettings != null && this.transactionSettings.isNotNullSignatureEntryLocation()) {
            return this.transactionSettings.getSignatureEntryLocation().equals(DataEntryLocation.ON_PAPER);
        }
        // When the merchant's signature is disabled, the paper setting is ignored. For example,
        // the disabled threshold with on-paper tip signatures set gives false.
        if(this.cloverSignatureDisabled) {
            return false;
        }
        return this.cloverOnPaperTipSignatures;
    }

    public boolean isSignatureEntryDisabled() {
        if (this.transactionSettings != null && this.transactionSettings.isNotNullSignatureEntryLocation()) {
            // Only NONE disables signature entry here. ON_PAPER gives false even when the
            // merchant's threshold marks signature as disabled.
            return this.transactionSettings.getSignatureEntryLocation().equals(DataEntryLocation.NONE);
        }
        return this.cloverSignatureDisabled;
    }

}
