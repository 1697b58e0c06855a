/*
 * Mini printer service, the same as SeikoMini but reporting itself as an order printer.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.seiko;

public class SeikoMiniOrder extends com.calvotro.engine.services.ReceiptPrinterPlugins.seiko.SeikoMini{
    @Override
    public boolean isOrderPrinter() {
        return true;
    }
}
