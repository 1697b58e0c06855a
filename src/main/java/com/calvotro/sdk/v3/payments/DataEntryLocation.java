package com.calvotro.sdk.v3.payments;

/**
 * Where a signature or tip is entered, as in the v2 core.api.payments.DataEntryLocation.
 */
public enum DataEntryLocation {
  ON_SCREEN,
  ON_PAPER,
  NONE
}
