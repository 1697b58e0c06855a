package com.calvotro.sdk.v3.payments;

/**
 * Cardholder verification of a card transaction. The card reader's CvmResult converts by name, and
 * card extras hold it under "cvmResult".
 */
public enum CvmResult {
  NO_CVM_REQUIRED,
  SIGNATURE,
  PIN,
  ONLINE_PIN,
  SIGNATURE_AND_PIN,
  SIGNATURE_ON_PAPER,
  DEVICE,
  CVM_FAILED
}
