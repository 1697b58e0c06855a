/*
 * Callback that receives the full list of current printer statuses.
 */
package com.calvotro.seiko.printer;

import java.util.ArrayList;

public interface OnPrinterStatusChangeListener {
  void onPrinterStatusChange(ArrayList<PrinterStatus> statuses);
}
