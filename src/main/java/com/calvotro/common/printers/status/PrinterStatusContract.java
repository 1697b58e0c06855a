package com.calvotro.common.printers.status;

import android.net.Uri;
import android.provider.BaseColumns;

import com.calvotro.sdk.v1.printer.Printer;

/**
 * Contract class for the printer status provider (com.calvotro.printers.status).
 */

public final class PrinterStatusContract {
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.printers.status");

  /**
   * Keys a printer by its MAC address; a printer whose MAC is null gets the fixed id "USB".
   */
  public static String getPrinterId(Printer printer) {
    return printer.getMac() != null ? printer.getMac() : "USB";
  }

  public interface PrinterStatusColumns {
    String PRINTER_ID = "printer_id";
    String STATUSES = "statuses";
    String UPDATED = "updated";
  }

  public static final class PrinterStatus implements BaseColumns, PrinterStatusColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "statuses");
  }
}
