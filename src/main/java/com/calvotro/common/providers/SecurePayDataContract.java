package com.calvotro.common.providers;

import android.net.Uri;

/**
 * Contract class for applications using the SecurePayData provider (com.calvotro.securepay.data).
 */
public class SecurePayDataContract {
  /**
   * The authority SecurePayConnector targets through UnstableCallClient. It defines no paths or
   * columns.
   */
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.securepay.data");
}
