package com.calvotro.sdk.v3.payments;

/**
 * Kind of card token request; a VERIFICATION prints as a card verification receipt.
 */
public enum TokenRequestType {
  VERIFICATION
}
