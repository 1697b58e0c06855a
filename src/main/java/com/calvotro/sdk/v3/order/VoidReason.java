package com.calvotro.sdk.v3.order;

/**
 * Why a payment was voided. The voids queued to the server carry it by name.
 */
public enum VoidReason {
  USER_CANCEL,
  REJECT_SIGNATURE
}
