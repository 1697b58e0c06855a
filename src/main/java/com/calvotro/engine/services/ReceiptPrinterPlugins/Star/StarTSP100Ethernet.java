/*
 * A StarPrinter whose only change is that getPortSettings returns "an".
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.Star;

public class StarTSP100Ethernet extends StarPrinter {
    public static final String TAG = "StarTSP100Ethernet";

    @Override
    protected String getPortSettings() {
        return "an";
    }
}
