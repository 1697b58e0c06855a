/*
 * Drives a Star printer over USB. openPrinter opens nothing: it only records the context, the
 * printer, the fixed "USB:" port name and the merchant's USB print wait time, then always returns
 * true. Port settings are an empty string, and closePrinter just defers to the parent.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.Star;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.sdk.v1.printer.Printer;
import com.starmicronics.stario.StarIOPortException;

public class StarTSP100USB extends StarPrinter {
    public static final String TAG = "StarTSP100USB";

    @Override
    public boolean openPrinter(Context context, EngineMerchantImpl merchant, Printer printer) {
        this.context = context;
        this.printer = printer;
        portName = "USB:";
        sleepTime = merchant.getUSBPrintWaitTime();
        return true;
    }

    @Override
    public void closePrinter() {
        super.closePrinter();
    }

    @Override
    public void openCashDrawer(int connectionId) {
        try {
            // Uses the context and portName that openPrinter stored; a port failure is logged
            // rather than thrown.
            PrinterFunctions.OpenCashDrawer(context, portName, getPortSettings());
        } catch (StarIOPortException e) {
            ALog.e(this, e, "open cash drawer failed for printer: %s", printer);
        }
    }

    @Override
    protected String getPortSettings() {
        return "";
    }
}
