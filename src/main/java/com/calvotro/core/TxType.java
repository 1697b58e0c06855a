package com.calvotro.core;

/**
 * Card transaction type as the server reports it; the names match the SDK's card transaction types.
 */
public enum TxType {
  AUTH,
  PREAUTH,
  NAKEDREFUND,
  GETBALANCE,
  LOAD,
  CASHOUT,
  REDEMPTION,
  CASH_ADVANCE
}
