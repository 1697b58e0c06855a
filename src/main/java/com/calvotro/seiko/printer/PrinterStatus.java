/*
 * Translates Seiko status values into the SDK's generic printer statuses. The static method maps
 * each input entry to at most one SDK status, in input order. It drops entries that carry no
 * problem and falls back to OK.
 */
package com.calvotro.seiko.printer;

import com.calvotro.common.analytics.ALog;

import java.util.ArrayList;
import java.util.List;

public enum PrinterStatus {
  DOOR_OPEN, DOOR_CLOSED, PAPER_OUT, PAPER_NEAR_END, AUTO_CUTTER_ERROR, HEAD_VOLTAGE_ERROR, HEAD_TEMPERATURE_ERROR, PAPER_JAM_ERROR, NO_STATUS;

  public static ArrayList<com.calvotro.sdk.printers.PrinterStatus> getPrinterStatuses(List<com.calvotro.seiko.printer.PrinterStatus> seikoPrinterStatuses) {
    ArrayList<com.calvotro.sdk.printers.PrinterStatus> printerStatuses = new ArrayList<com.calvotro.sdk.printers.PrinterStatus>();

    for (com.calvotro.seiko.printer.PrinterStatus seikoStatus : seikoPrinterStatuses) {
      // All four hardware faults collapse into ERROR, so two faults give two ERROR entries.
      switch (seikoStatus) {
      case AUTO_CUTTER_ERROR:
      case HEAD_VOLTAGE_ERROR:
      case HEAD_TEMPERATURE_ERROR:
      case PAPER_JAM_ERROR:
        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.ERROR);
        break;
      case DOOR_OPEN:
        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.COVER_OPEN);
        break;
      case DOOR_CLOSED:
      case NO_STATUS:
        break;
        
      case PAPER_OUT:
        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.OUT_OF_PAPER);
        break;
      case PAPER_NEAR_END:
        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.LOW_PAPER);
        break;
      default:
        ALog.e(com.calvotro.seiko.printer.PrinterStatus.class, "unhandled seiko printer status: %s", seikoStatus);
      }
    }
    // An empty input, or one holding only DOOR_CLOSED or NO_STATUS, reaches here with nothing
    // added and returns [OK]; [DOOR_CLOSED, PAPER_NEAR_END] gives [LOW_PAPER].
    if (printerStatuses.isEmpty()) {
      printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.OK);
    }
    return printerStatuses;
  }
}
