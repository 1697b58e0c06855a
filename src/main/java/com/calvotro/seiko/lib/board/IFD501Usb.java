/*
 * A board variant that matches IFD001Usb except for getProductId, which returns 277 instead of
 * 278.
 */
package com.calvotro.seiko.lib.board;

import com.calvotro.seiko.lib.printer.Printer;

public class IFD501Usb extends IFDx01Board {
    public IFD501Usb(Printer printer) {
        super(printer);
    }

    @Override
    public int getVendorId() {
        return 1561;
    }

    @Override
    public int getProductId() {
        return 277;
    }
}
