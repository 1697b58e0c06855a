/*
 * Abstract printer contract pairing a board of type T with a port manager of type K; subclasses
 * supply both, along with page geometry and command bytes. The two listener setters are the only
 * implemented methods. They send printer-status listeners to the board and device-status listeners
 * to the port manager, so getBoard and getPortManager must return non-null before either setter is
 * called.
 */
package com.calvotro.seiko.lib.printer;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.seiko.lib.board.Command;
import com.calvotro.seiko.lib.board.InterfaceBoard;
import com.calvotro.seiko.lib.io.OnDeviceStatusChangeListener;
import com.calvotro.seiko.lib.io.PortManager;

public abstract class Printer<T extends InterfaceBoard, K extends PortManager> {

    public static final String ACTION_PRINTER_STATUS = "com.androidworks.seiko.printer.ACTION_PRINTER_STATUS";
    public static final String EXTRA_PRINTER_STATUSES = "extra_printer_statuses";

    public abstract T getBoard();

    /**
     * Called from SeikoUsbPrinter's constructor, before subclass fields are initialized.
     */
    protected abstract InterfaceBoard createBoard();

    public abstract K getPortManager();

    public abstract boolean connect();

    public abstract void close();

    public abstract boolean isConnected();

    /**
     * The USB read loop calls this with an array sized exactly to the bytes received.
     */
    public abstract boolean read(byte[] buffer);

    /**
     * UsbPortManager.findDevice uses this to choose among attached devices.
     */
    public abstract boolean isMatch(UsbDevice device);

    public abstract boolean printBitmap(Bitmap bitmap);

    public abstract boolean printText(String text);

    public abstract boolean printBitmaps(PrinterBitmapProvider bitmapProvider);

    public abstract boolean hasAutoCutter();

    public abstract void lineFeed();

    public abstract void lineFeed(int line);

    public abstract void cutPaper(Command.CUT type);

    public abstract void setAlignment(Command.ALIGN align);

    public abstract int getLineWidthInCharacters();

    public abstract int getPageWidth();

    public abstract int getBitmapChunk();

    public abstract byte[] getPostPrintCommand();

    public abstract byte[] getOnDoorClosedCommand();

    public void setOnPrinterStatusChangeListener(OnPrinterStatusChangeListener onPrinterStatusChangeListener) {
        getBoard().setOnPrinterStatusChangeListener(onPrinterStatusChangeListener);
    }

    public void setOnDeviceStatusChangeListener(OnDeviceStatusChangeListener onDeviceStatusChangeListener) {
        getPortManager().setOnDeviceStatusChange(onDeviceStatusChangeListener);
    }
}
