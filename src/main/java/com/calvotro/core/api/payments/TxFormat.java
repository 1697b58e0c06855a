package com.calvotro.core.api.payments;

/**
 * The message format a transaction ran in; the names match the SDK's transaction formats.
 */
public enum TxFormat {
  DEFAULT,
  NEXO
}
