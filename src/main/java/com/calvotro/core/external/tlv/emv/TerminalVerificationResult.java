package com.calvotro.core.external.tlv.emv;

/**
 * Static bit tests on Terminal Verification Results bytes. Byte numbers in the comments count from
 * 0.
 */
public class TerminalVerificationResult {

  /**
   * Byte 0, mask 0x10
   *
   * @param tvrValue terminal verification result bytes
   * @return true if the card appears on the terminals exception file.
   */
  public static boolean isCardAppearsOnExceptionFile(byte[] tvrValue) {
    // An array too short to hold the tested byte gives false rather than throwing. A null array
    // throws.
    if (tvrValue.length >= 1) {
      long mask = 0x10L;
      return (tvrValue[0] & mask) != 0L;
    } else {
      return false;
    }
  }


  /**
   * Byte 1, mask 0x40
   *
   * @param tvrValue terminal verification result bytes
   * @return true if the application is expired
   */
  public static boolean isExpiredApplication(byte[] tvrValue) {
    if (tvrValue.length >= 2) {
      long mask = 0x40L;
      return (tvrValue[1] & mask) != 0L;
    } else {
      return false;
    }
  }

  /**
   * Byte 1, mask 0x10
   *
   * @param tvrValue terminal verification result bytes
   * @return true if Requested service is not allowed for card product
   */
  public static boolean isRequestedServiceIsNotAllowedForCardProduct(byte[] tvrValue) {
    if (tvrValue.length >= 2) {
      long mask = 0x10L;
      return (tvrValue[1] & mask) != 0L;
    } else {
      return false;
    }
  }

  /**
   * Byte 2, mask 0x100 applied to the sign-extended byte, so it is set exactly when the
   * byte's high bit is set.
   *
   * @param tvrValue terminal verification result bytes
   * @return true when Cardholder Verification was not successful
   */
  public static boolean isCardHolderVerificationNotSuccessful(byte[] tvrValue) {
    if (tvrValue.length >= 3) {
      long mask = 0x100L;
      return (tvrValue[2] & mask) != 0L;
    } else {
      return false;
    }
  }
}
