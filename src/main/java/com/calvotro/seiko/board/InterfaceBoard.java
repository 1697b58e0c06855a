/*
 * Base for a printer interface board: subclasses supply initialization, text and bitmap printing,
 * response parsing and their USB vendor and product ids, while this class holds the printer, the
 * port and a status listener. Raw bytes and commands go out through the PortManager, so
 * setPortManager must be called before any send or execute method.
 */
package com.calvotro.seiko.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.calvotro.engine.services.ReceiptPrinterPlugins.PrinterBitmapProvider;
import com.calvotro.seiko.io.PortManager;
import com.calvotro.seiko.printer.OnPrinterStatusChangeListener;
import com.calvotro.seiko.printer.Printer;

public abstract class InterfaceBoard {
    private OnPrinterStatusChangeListener onPrinterStatusChangeListener;
    private Printer mPrinter;
    private PortManager mPortManager;

    public abstract boolean initBoard();

    public abstract boolean sendText(String text);

    public abstract boolean processRead(byte[] data);

    public abstract boolean printBitmap(Bitmap bitmap);

    public abstract boolean printBitmapFiles(Context context, PrinterBitmapProvider fileNames);

    /**
     * The listener and port start null and are set later through their setters.
     */
    public InterfaceBoard(Printer printer) {
        mPrinter = printer;
    }

    public abstract int getVendorId();

    public abstract int getProductId();

    /**
     * Matches only when the device is non-null and both ids equal this board's.
     */
    public boolean isMatch(UsbDevice deviceInfo) {
        return deviceInfo != null && (getVendorId() == deviceInfo.getVendorId()) && (getProductId() == deviceInfo.getProductId());
    }

    /**
     * Unlike executeCommand, the write result is discarded.
     */
    public void sendBinary(byte[] data) {
        getPortManager().write(data);
    }

    public boolean executeCommand(byte[] cmd) {
        // A non-negative write result counts as success.
        return getPortManager().write(cmd) >= 0;
    }

    public boolean executeCommand(byte[] cmd, byte[] argument) {
        // Prefix and argument are joined with the same rules as IFDx01Command.getCommand,
        // including returning cmd itself when argument is null or empty.
        byte[] data = getCommand(cmd, argument);
        return getPortManager().write(data) >= 0;
    }

    /**
     * Creates an executable command (byte array) from a prefix sequence and a parameter
     *
     * @param buf binary data. recommend to use a prepared command constant
     * @param parameter binary data. recommend to use a prepared parameter constant
     * @return a byte array
     */
    protected byte[] getCommand(byte buf[], byte[] parameter) {
        byte[] result = null;
        do {
            if (buf == null) {
                result = null;
                break;
            }

            int parameterLen = (parameter == null) ? 0 : parameter.length;
            if (parameterLen > 0) {
                int bufLen = buf.length;
                result = new byte[bufLen + parameterLen];
                System.arraycopy(buf, 0, result, 0, bufLen);
                System.arraycopy(parameter, 0, result, bufLen, parameterLen);
            } else {
                result = buf;
            }
        } while(false);
        return result;
    }

    public Printer getPrinter() {
        return mPrinter;
    }

    /**
     * The port is stored by reference and used by every send and execute call until replaced.
     */
    public void setPortManager(PortManager portManager) {
        mPortManager = portManager;
    }

    public PortManager getPortManager() {
        return mPortManager;
    }

    public OnPrinterStatusChangeListener getOnPrinterStatusChangeListener() {
        return onPrinterStatusChangeListener;
    }

    public void setOnPrinterStatusChangeListener(OnPrinterStatusChangeListener onPrinterStatusChangeListener) {
        this.onPrinterStatusChangeListener = onPrinterStatusChangeListener;
    }
}
