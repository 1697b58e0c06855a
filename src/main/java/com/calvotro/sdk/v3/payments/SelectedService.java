package com.calvotro.sdk.v3.payments;

/**
 * Nexo service of a transaction; the nexo receipt looks each name up in NexoReceiptData.Service.
 */
public enum SelectedService {
  NONE,
  PAYMENT,
  PAYMENT_WITH_CASHBACK,
  REFUND,
  CANCELLATION,
  PRE_AUTH,
  UPDATE_PRE_AUTH,
  PAYMENT_COMPLETION,
  CASH_ADVANCE,
  DEFERRED_PAYMENT,
  DEFERRED_PAYMENT_COMPLETION,
  VOICE_AUTHORISATION,
  CARDHOLDER_DETECTION,
  TOKEN_REQUEST,
  VERIFICATION
}
