package com.calvotro.sdk.v3.payments;

/**
 * Kind of card transaction. The v2 core.TxType converts by name, so it holds the same constants.
 */
public enum CardTransactionType {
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
