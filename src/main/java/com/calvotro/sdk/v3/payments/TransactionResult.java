package com.calvotro.sdk.v3.payments;

/**
 * Nexo result of a transaction; the nexo receipt looks each name up in NexoReceiptData.Result.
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
