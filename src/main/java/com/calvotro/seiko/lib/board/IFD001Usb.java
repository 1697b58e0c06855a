/*
 * A board variant that reuses all of IFDx01Board's printing and decoding and overrides only the
 * two numeric identifier getters.
 */
package com.calvotro.seiko.lib.board;

import com.calvotro.seiko.lib.printer.Printer;

public class IFD001Usb extends IFDx01Board {
    public IFD001Usb(Printer printer) {
        super(printer);
    }

    @Override
    public int getVendorId() {
        return 1561;
    }

    @Override
    public int getProductId() {
        return 278;
    }
}
