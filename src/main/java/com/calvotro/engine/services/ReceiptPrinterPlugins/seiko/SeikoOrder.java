/*
 * Seiko printer service, the same as Seiko but reporting itself as an order printer.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.seiko;

public class SeikoOrder extends com.calvotro.engine.services.ReceiptPrinterPlugins.seiko.Seiko{
  @Override
  public boolean isOrderPrinter() {
    return true;
  }
}
