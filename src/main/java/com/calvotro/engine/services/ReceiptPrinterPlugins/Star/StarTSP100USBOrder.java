/*
 * The USB TSP100 printer, unchanged except that it reports itself as an order printer.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.Star;

public class StarTSP100USBOrder extends StarTSP100USB{
    public static final String TAG = "StarTSP100USBOrder";
 	@Override
    public boolean isOrderPrinter() {
        return true;
    }

}
