/*
 * Reuses all of SeikoRemote but answers true to isOrderPrinter.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.seiko;

public class SeikoRemoteOrder extends SeikoRemote {

  @Override
  public boolean isOrderPrinter() {
    return true;
  }
}
