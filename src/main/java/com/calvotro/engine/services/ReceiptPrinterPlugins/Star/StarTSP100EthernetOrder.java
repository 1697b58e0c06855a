/*
 * The TSP100 Ethernet printer with identical settings, except that it reports itself as an order
 * printer.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.Star;

public class StarTSP100EthernetOrder extends StarTSP100Ethernet {
    public static final String TAG = "StarTSP100EthernetOrder";

    @Override
    public boolean isOrderPrinter() {
        return true;
    }

}
