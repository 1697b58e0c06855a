package com.calvotro.engine.services.ReceiptPrinterPlugins.goldenoak;

/**
 * IntentService to print to order printers
 */
public class GoldenoakOrder extends Goldenoak {
    /**
     * Prints the same way as Goldenoak, but reports itself as an order printer.
     */
    @Override
    public boolean isOrderPrinter() {
        return true;
    }
}
