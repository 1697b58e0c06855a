package com.calvotro.core;

/**
 * Card transaction type as the server reports it; the names match the SDK's card transaction types,
 * which it converts to by name.
 */
public enum TxType {
  AUTH,
  PREAUTH,
  PREAUTHCAPTURE,
  REFUND,
  NAKEDREFUND,
  RETURN,
  VOID,
  VOIDRETURN,
  VERIFICATION,
  TOKEN_REQUEST,
  CASH_ADVANCE,
  GETBALANCE,
  LOAD,
  CASHOUT,
  REDEMPTION
}
