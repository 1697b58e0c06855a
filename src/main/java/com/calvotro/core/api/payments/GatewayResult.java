package com.calvotro.core.api.payments;

/**
 * The payment gateway's answer to a card transaction.
 */
public enum GatewayResult {
  APPROVED,
  PARTIALLY_APPROVED,
  DECLINED,
  ERROR
}
