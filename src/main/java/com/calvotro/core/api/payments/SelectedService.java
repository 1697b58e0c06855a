package com.calvotro.core.api.payments;

/**
 * The service a nexo terminal performed; the names match the SDK's selected services.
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
