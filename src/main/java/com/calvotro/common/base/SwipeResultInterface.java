package com.calvotro.common.base;

/**
 * Implementations supply card data from one swipe or manual entry, in masked and encrypted forms.
 */
public interface SwipeResultInterface {

    /**
     * Serial of the device
     */
    String getDeviceSerial();

    /**
     * DUKPT serial
     */
    String getDUKPTSerial();

    /**
     * Token that should be unique per card swipe
     *
     * @return unique token
     */
    String getUniqueToken();

    /**
     * Status of the swipe
     */
    String getSwipeStatus();
    /**
     * True if it was manually entered
     * @return true if manually input
     */
    boolean isManual();

    /**
     * Track 1 masked
     * @return masked track 1 data
     */
    String getMaskedTrack1();
    /**
     * Track 2 masked
     * @return masked track 2 data
     */
    String getMaskedTrack2();
    /**
     * Track 3 masked
     * @return masked track 3 data
     */
    String getMaskedTrack3();


    /**
     * Track 1 if encrypted
     * @return encrypted track 1 data
     */
    String getEncryptedTrack1();
    /**
     * Track 2 if encrypted
     * @return encrypted track 2 data
     */
    String getEncryptedTrack2();

    /**
     * Track 3 if encrypted
     * @return encrypted track 3 data
     */
    String getEncryptedTrack3();

    String getFingerprint();

    /**
     * Called to validate the card data is not corrupt or improperly read
     * @throws SwipeResultValidationException
     */
    void validate() throws SwipeResultValidationException;


    /**
     * Checked exception thrown by validate(); it carries only a message, and callers must catch or
     * declare it.
     */
    public static class SwipeResultValidationException extends Exception {
        public SwipeResultValidationException(String s) { super(s); }

    }
}
