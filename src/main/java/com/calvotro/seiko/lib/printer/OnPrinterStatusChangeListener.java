/*
 * Callback installed on a printer's board through Printer.setOnPrinterStatusChangeListener; it
 * receives a list of printer statuses.
 */
package com.calvotro.seiko.lib.printer;

import java.util.ArrayList;

public interface OnPrinterStatusChangeListener {
    public void onPrinterStatusChange(ArrayList<PrinterStatus> printerStatuses);
}
