/*
 * Base class for a printer board driver. Subclasses supply the vendor and product ids, bitmap and
 * text printing, board setup and handling of bytes read back. This class matches a UsbDevice by
 * those ids and sends raw bytes through a PortManager. The port manager is not passed to the
 * constructor, so setPortManager must be called before sendBinary or either executeCommand,
 * because each of them dereferences it.
 */
package com.calvotro.seiko.lib.board;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.seiko.lib.io.PortManager;
import com.calvotro.seiko.lib.printer.OnPrinterStatusChangeListener;
import com.calvotro.seiko.lib.printer.Printer;

public abstract class InterfaceBoard {
    private Printer mPrinter;
    private PortManager mPortManager;
    private OnPrinterStatusChangeListener onPrinterStatusChangeListener;
    public abstract boolean printBitmap(Bitmap bitmap);

    public abstract boolean printBitmaps(PrinterBitmapProvider stripBitmaps);

    public abstract boolean initBoard();

    public abstract boolean processRead(byte[] bytes);

    public abstract int getVendorId();

    public abstract int getProductId();

    public abstract boolean sendText(String text);

    public InterfaceBoard(Printer printer) {
        mPrinter = printer;

    }

    /**
     * A null device never matches. Otherwise both the vendor id and the product id must equal the
     * ids this board reports.
     */
    public boolean isMatch(UsbDevice device) {
        return (device != null && this.getVendorId() == device.getVendorId() &&
                this.getProductId() == device.getProductId());
    }

    public void sendBinary(byte[] data) {
        getPortManager().write(data);
    }

    public boolean executeCommand(byte[] command) {
        // Success means the port's write returned a non-negative count. FakePortManager always
        // returns 0, so with it this is always true.
        return getPortManager().write(command) >= 0;
    }

    public boolean executeCommand(byte[] command, byte[] param) {
        // The command and param are joined by getCommand, so a null or empty param sends the
        // command array exactly as given.
        byte[] bytes = getCommand(command, param);
        return getPortManager().write(bytes) >= 0;
    }

    /**
     * Follows the same rules as IFDx01Command.getCommand: null stays null, and an empty or null
     * param returns the command array itself.
     */
    protected byte[] getCommand(byte[] command, byte[] param) {
        if (command == null) {
            return null;
        }
        int paramLength = (param == null) ? 0 : param.length;
        if (paramLength > 0) {
            int commandLength = command.length;
            byte[] bytes = new byte[commandLength + paramLength];
            System.arraycopy(command, 0, bytes, 0, commandLength);
            System.arraycopy(param, 0, bytes, commandLength, paramLength);
            return bytes;
        } else {
            return command;
        }
    }

    public Printer getPrinter() {
        return mPrinter;
    }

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
