package com.calvotro.common.providers;

import android.net.Uri;

/**
 * Contract class for applications using the payment flow provider (com.calvotro.payment.flow).
 */
public class PaymentFlowContract {
  /**
   * Passed to CallConnector by PaymentFlowConnector, which calls methods by name on this
   * authority.
   */
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.payment.flow");
}
