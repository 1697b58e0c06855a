/*
 * Defines the content URI for fiscal printer provider calls, the authority URI plus the
 * fiscalprinter path, and the method names whose toString() is sent as the call name.
 */
package com.calvotro.common.argentina.printer.fiscal;

import android.net.Uri;

public class FiscalPrinterConstants {
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.fiscal_printer_ar.app");
  public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "fiscalprinter");

  public static enum FiscalPrinterMethod {
    STATUS,
    CLOSE_X,
    CLOSE_Z,
    PRINT_TEST,
    AUTODISCOVER,
    CANCEL_DOCUMENT,
    FISCAL_PRINTER_LIMITS,
  }
}
