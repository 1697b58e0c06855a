/*
 * Single-method callback through which code asks a listener to refresh its UI.
 */
package com.calvotro.common.argentina.printer.fiscal.interfaces;

public interface FiscalPrinterUpdateUICallback {
  void updateUI();
}
