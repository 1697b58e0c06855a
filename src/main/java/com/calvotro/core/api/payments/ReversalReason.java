package com.calvotro.core.api.payments;

/**
 * Why a transaction was reversed.
 */
public enum ReversalReason {
  CUSTOMER_CANCEL,
  MERCHANT_CANCEL,
  MALFUNCTION,
  UNABLE_TO_COMPLETE,
  TIMEOUT
}
