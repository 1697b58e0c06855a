package com.calvotro.sdk.v3.payments;

/**
 * Receipt format of a transaction: NEXO prints the nexo receipt, DEFAULT the usual one.
 */
public enum TxFormat {
  DEFAULT,
  NEXO
}
