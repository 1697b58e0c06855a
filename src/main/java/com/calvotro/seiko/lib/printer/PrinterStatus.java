/*
 * Lists the states reported for the printer and turns lists of them, given as constants or as
 * their names, into the SDK's status type. Both overloads map the same way: DOOR_OPEN becomes
 * COVER_OPEN, PAPER_OUT becomes OUT_OF_PAPER, PAPER_NEAR_END becomes LOW_PAPER, the cutter, head
 * and jam errors become ERROR, and DOOR_CLOSED and NO_STATUS are dropped. Order and duplicates are
 * kept, and a result that would be empty becomes the single entry OK.
 */
package com.calvotro.seiko.lib.printer;

import com.calvotro.common.analytics.ALog;

import java.util.ArrayList;
import java.util.List;

public enum PrinterStatus {
    DOOR_OPEN,
    DOOR_CLOSED,
    PAPER_OUT,
    PAPER_NEAR_END,
    AUTO_CUTTER_ERROR,
    HEAD_VOLTAGE_ERROR,
    HEAD_TEMPERATURE_ERROR,
    PAPER_JAM_ERROR,
    NO_STATUS;

    /**
     * For example, [PAPER_JAM_ERROR, HEAD_VOLTAGE_ERROR, DOOR_CLOSED] gives [ERROR, ERROR], while
     * null, an empty list or [NO_STATUS] gives [OK].
     */
    public static ArrayList<com.calvotro.sdk.printers.PrinterStatus> getPrinterStatuses(List<PrinterStatus> statuses) {
        ArrayList<com.calvotro.sdk.printers.PrinterStatus> printerStatuses = new ArrayList<com.calvotro.sdk.printers.PrinterStatus>();

        if (statuses != null) {
            for (PrinterStatus status : statuses) {
                switch (status) {
                    case DOOR_OPEN:
                        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.COVER_OPEN);
                        break;
                    case NO_STATUS:
                    case DOOR_CLOSED:
                        break;
                    case PAPER_OUT:
                        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.OUT_OF_PAPER);
                        break;
                    case PAPER_NEAR_END:
                        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.LOW_PAPER);
                        break;
                    case AUTO_CUTTER_ERROR:
                    case HEAD_TEMPERATURE_ERROR:
                    case HEAD_VOLTAGE_ERROR:
                    case PAPER_JAM_ERROR:
                        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.ERROR);
                        break;
                    // Every current constant has a case, so this only logs constants added later
                    // without a mapping.
                    default:
                        ALog.e(PrinterStatus.class, "unhandled seiko printer status: %s", status);
                }
            }
        }

        if (printerStatuses.isEmpty()) {
            printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.OK);
        }

        return printerStatuses;
    }

    /**
     * Names must be exact constant names: valueOf throws IllegalArgumentException for an unknown
     * name and NullPointerException for a null one, which ends the whole conversion.
     */
    public static List<com.calvotro.sdk.printers.PrinterStatus> getPrinterStatuses(ArrayList<String> statusNames) {
        ArrayList<com.calvotro.sdk.printers.PrinterStatus> printerStatuses = new ArrayList<com.calvotro.sdk.printers.PrinterStatus>();

        if (statusNames != null) {
            for (String statusName : statusNames) {
                switch (valueOf(statusName)) {
                    case DOOR_OPEN:
                        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.COVER_OPEN);
                        break;
                    case NO_STATUS:
                    case DOOR_CLOSED:
                        break;
                    case PAPER_OUT:
                        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.OUT_OF_PAPER);
                        break;
                    case PAPER_NEAR_END:
                        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.LOW_PAPER);
                        break;
                    case AUTO_CUTTER_ERROR:
                    case HEAD_TEMPERATURE_ERROR:
                    case HEAD_VOLTAGE_ERROR:
                    case PAPER_JAM_ERROR:
                        printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.ERROR);
                        break;
                    default:
                        ALog.e(PrinterStatus.class, "unhandled seiko printer status: %s", statusName);
                }
            }
        }

        if (printerStatuses.isEmpty()) {
            printerStatuses.add(com.calvotro.sdk.printers.PrinterStatus.OK);
        }

        return printerStatuses;
    }
}
