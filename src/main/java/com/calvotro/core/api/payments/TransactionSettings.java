package com.calvotro.core.api.payments;

/**
 * Settings for a transaction
 */
public class TransactionSettings {
    /**
     * A flag indicating if offline payment is allowed.
     */
    public Boolean allowOfflinePayment;

    /**
     * Whether to force offline payment and whether the offline payment should be approved without a prompt
     */
    public Boolean forceOfflinePayment;
    /**
     * Covered by the comment above together with forceOfflinePayment. Every setting here is boxed,
     * so each can be left null, which is distinct from an explicit false or 0.
     */
    public Boolean approveOfflinePaymentWithoutPrompt;

    /**
     * The bitmask of the card entry methods that should be activated.
     */
    public Integer cardEntryMethods;

    /**
     * Whether to disable receipt selection options
     */
    public Boolean disableReceiptSelection;

    /**
     * Whether to disable the duplicate payment check.
     */
    public Boolean disableDuplicateCheck;

    /**
     * The location in which the signature is entered.
     */
    public DataEntryLocation signatureEntryLocation;

    /**
     * The signature threshold amount.
     */
    public Long signatureThreshold;

    /**
     * Where tips can be entered.
     */
    public TipMode tipMode;

    /**
     * The tippable amount.
     */
    public Long tippableAmount;

    /**
     * Whether to disable cash back
     */
    public Boolean disableCashBack;

    /**
     * Whether to disable restarting the transaction on failure
     */
    public Boolean disableRestartTransactionOnFailure;

    /**
     * Whether to force PIN entry when swiping a card
     */
    public Boolean forcePinEntryOnSwipe;

    /**
     * Whether Clover should handle the receipts.
     */
    public Boolean cloverShouldHandleReceipts;
}
