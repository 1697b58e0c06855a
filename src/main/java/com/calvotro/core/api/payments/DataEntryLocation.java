package com.calvotro.core.api.payments;

/**
 * Location of where a certain data entry (such as signing or tipping) will happen
 */
public enum DataEntryLocation {
    /**
     * The entry will happen on the screen
     */
    ON_SCREEN,

    /**
     * The entry will happen on the paper receipt
     */
    ON_PAPER,

    /**
     * The entry does not happen anywhere
     */
    NONE
}
