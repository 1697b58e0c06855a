package com.calvotro.core.api.payments;

/**
 * Used to configure how tips should be handled
 */
public enum TipMode {
    /**
     * A tip amount is provided before the payment
     */
    TIP_PROVIDED,

    /**
     * A tip is entered on the screen before the payment
     */
    ON_SCREEN_BEFORE_PAYMENT,

    /**
     * A tip is entered on the screen after the payment
     */
    ON_SCREEN_AFTER_PAYMENT,

    /**
     * A tip is entered on the paper receipt
     */
    ON_PAPER,

    /**
     * No tip
     */
    NO_TIP
}
