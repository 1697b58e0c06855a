package com.calvotro.sdk.v3.payments;

/**
 * Gift card transaction kinds, as printed on gift card and balance receipts.
 */
public enum TxType {
  GETBALANCE,
  LOAD,
  REDEMPTION,
  CASHOUT
}
