/*
 * The Bayleaf printer, unchanged except that it reports itself as an order printer.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.bayleaf;

public class BayleafOrder extends Bayleaf {
    @Override
    public boolean isOrderPrinter() {
        return true;
    }
}
