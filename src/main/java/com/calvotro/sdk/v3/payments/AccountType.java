package com.calvotro.sdk.v3.payments;

/**
 * Account a debit card payment drew on. The v2 accountSelection string converts by name.
 */
public enum AccountType {
  CHECKING,
  SAVINGS
}
