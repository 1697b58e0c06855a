package com.calvotro.sdk.v3.payments;

/**
 * Outcome of a payment, credit or token request: SUCCESS when paid, AUTH while a pre-auth is open,
 * VOIDED once voided.
 */
public enum Result {
  SUCCESS,
  AUTH,
  VOIDED
}
