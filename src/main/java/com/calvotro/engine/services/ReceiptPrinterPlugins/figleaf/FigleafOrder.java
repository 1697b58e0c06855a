/*
 * Identical Figleaf printing, except it reports itself as an order printer.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.figleaf;

public class FigleafOrder extends Figleaf
{
  @Override
  public boolean isOrderPrinter() {
    return true;
  }
}
