package com.calvotro.sdk.v3.payments;

/**
 * How a tip is taken, as in the v2 core.api.payments.TipMode.
 */
public enum TipMode {
  TIP_PROVIDED,
  ON_SCREEN_BEFORE_PAYMENT,
  ON_SCREEN_AFTER_PAYMENT,
  ON_PAPER,
  NO_TIP
}
