package com.calvotro.core.api.payments;

/**
 * A terminal's outcome of a transaction; the names match the SDK's transaction results.
 */
public enum TransactionResult {
  APPROVED,
  DECLINED,
  ABORTED,
  VOICE_AUTHORISATION,
  PAYMENT_PART_ONLY,
  PARTIALLY_APPROVED,
  NONE
}
