package com.calvotro.sdk.v3.payments;

/**
 * A card transaction stays PENDING while a pre-auth is open and is CLOSED otherwise.
 */
public enum CardTransactionState {
  PENDING,
  CLOSED
}
