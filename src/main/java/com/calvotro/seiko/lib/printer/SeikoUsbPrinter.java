/*
 * Base for USB printers that owns one UsbPortManager and one board per instance and routes every
 * operation through them. The constructor links the port manager back to this printer, builds the
 * board through the subclass's createBoard, and hands the board the port manager. connect opens
 * the port and then initializes the board, closing the port again if that fails. Print calls need
 * a connected port; feed, cut and alignment also need an IFDx01Board and otherwise do nothing.
 */
package com.calvotro.seiko.lib.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.seiko.lib.board.Command;
import com.calvotro.seiko.lib.board.IFDx01Board;
import com.calvotro.seiko.lib.board.IFDx01Command;
import com.calvotro.seiko.lib.board.InterfaceBoard;
import com.calvotro.seiko.lib.io.PortManager;
import com.calvotro.seiko.lib.io.UsbPortManager;

/**
 * Extends the raw Printer type, so getBoard and getPortManager return plain InterfaceBoard and
 * PortManager.
 */
public abstract class SeikoUsbPrinter extends Printer {

    private InterfaceBoard mBoard;
    private PortManager mPortManager;
    private Context mContext;

    public SeikoUsbPrinter(Context ctx) {
        mContext = ctx;
        mPortManager = new UsbPortManager(mContext);
        // The port manager uses this printer to match devices and to deliver bytes it reads.
        mPortManager.setPrinter(this);
        // createBoard runs before the subclass constructor body, so it can rely only on fields set
        // in this class.
        mBoard = createBoard(); // call here ONLY after mPortManager is set
        mBoard.setPortManager(mPortManager);
    }

    public InterfaceBoard getBoard() {
        return mBoard;
    }

    public PortManager getPortManager() {
        return mPortManager;
    }

    @Override
    public boolean connect() {
        if (mPortManager == null || mBoard == null) {
            return false;
        }
        boolean connected = mPortManager.connect();
        boolean boardInited = false;
        if (connected) {
            // Runs only once the port is open; on failure, close releases the port so isConnected
            // reports false.
            boardInited = mBoard.initBoard();
            ALog.d(this, "Init board: %s", boardInited);
            if (!boardInited) {
                close();
            }
        }
        return connected && boardInited;
    }

    @Override
    public void close() {
        mPortManager.close();
    }

    @Override
    public boolean isConnected() {
        return mPortManager.isConnected();
    }

    @Override
    public boolean read(byte[] buffer) {
        // Receives bytes from the USB read loop and passes them to the board.
        return getBoard().processRead(buffer);
    }

    @Override
    public boolean isMatch(UsbDevice device) {
        return mBoard.isMatch(device);
    }

    @Override
    public boolean printText(String text) {
        return mPortManager.isConnected() && mBoard.sendText(text);
    }

    @Override
    public boolean printBitmap(Bitmap bitmap) {
        return mPortManager.isConnected() && mBoard.printBitmap(bitmap);
    }

    @Override
    public boolean printBitmaps(PrinterBitmapProvider bitmapProvider) {
        return mPortManager.isConnected() && mBoard.printBitmaps(bitmapProvider);
    }

    @Override
    public void cutPaper(Command.CUT cut) {
        if (!mPortManager.isConnected()) return;
        // Boards that are not an IFDx01Board ignore the call without error.
        if (mBoard instanceof IFDx01Board) {
            ((IFDx01Board) mBoard).cutPaper(cut);
        }
    }

    @Override
    public void lineFeed() {
        if (!mPortManager.isConnected()) return;
        if (mBoard instanceof IFDx01Board) {
            ((IFDx01Board) mBoard).lineFeed();
        }
    }

    @Override
    public void lineFeed(int line) {
        if (!mPortManager.isConnected()) return;
        if (mBoard instanceof IFDx01Board) {
            ((IFDx01Board) mBoard).lineFeed(line);
        }
    }

    @Override
    public void setAlignment(Command.ALIGN align) {
        if (!mPortManager.isConnected()) return;
        if (mBoard instanceof IFDx01Board) {
            ((IFDx01Board) mBoard).setAlignment(align);
        }
    }

    @Override
    public byte[] getPostPrintCommand() {
        // A partial cut followed by a feed of 100, as IFDx01Command encodes it.
        return IFDx01Command.getCutAndFeedCommand(Command.CUT.PARTIAL, 100);
    }

    @Override
    public byte[] getOnDoorClosedCommand() {
        // A full cut, the same kind SeikoCapd247 issues when the door closes.
        return IFDx01Command.getCutCommand(Command.CUT.FULL);
    }
}
