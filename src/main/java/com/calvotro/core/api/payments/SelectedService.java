package com.calvotro.core.api.payments;

/**
 * The service a nexo terminal performed; the names match the SDK's selected services.
 */
public enum SelectedService {
  PAYMENT,
  REFUND,
  CANCELLATION,
  PRE_AUTHORISATION,
  UPDATE_PRE_AUTHORISATION,
  PAYMENT_COMPLETION,
  CASH_ADVANCE,
  DEFERRED_PAYMENT,
  DEFERRED_PAYMENT_COMPLETION,
  VOICE_AUTHORISATION,
  CARDHOLDER_DETECTION,
  CARD_VALIDITY_CHECK,
  NO_SHOW
}
