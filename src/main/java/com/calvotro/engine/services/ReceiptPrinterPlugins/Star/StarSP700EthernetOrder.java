/*
 * Reports itself as an order printer and builds receipts with a ReceiptGenerator given 576 as the
 * width and this instance as both of its first two arguments; everything else comes from
 * StarSP700Ethernet.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.Star;

import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerator;

public class StarSP700EthernetOrder extends StarSP700Ethernet {
    public static final String TAG = "StarSP700EthernetOrder";

    public StarSP700EthernetOrder() {
        super();
    }
    @Override
    public boolean isOrderPrinter() {
        return true;
    }

    @Override
    public ReceiptGenerator getReceiptGenerator() {
        return new ReceiptGenerator(this, this, 576);
    }
}
