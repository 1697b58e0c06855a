/*
 * Shared base for Seiko USB printers: it owns a USB port manager plus the board a subclass
 * creates, and passes print and paper commands to the board only while the port reports a
 * connection. connect opens the port first, then initialises the board, and closes the port again
 * if that fails. Printing calls return false when disconnected, while cut, feed and alignment
 * calls are skipped silently unless connected to an IFDx01Board.
 */
package com.calvotro.seiko.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.services.ReceiptPrinterPlugins.PrinterBitmapProvider;
import com.calvotro.seiko.board.Command;
import com.calvotro.seiko.board.IFDx01Board;
import com.calvotro.seiko.board.IFDx01Command;
import com.calvotro.seiko.board.InterfaceBoard;
import com.calvotro.seiko.io.PortManager;
import com.calvotro.seiko.io.UsbPortManager;

/**
 * The port type is fixed here; subclasses choose only the board through createBoard and supply
 * page width, line width, chunk size and cutter support.
 */
public abstract class SeikoUsbPrinter extends Printer {
  private InterfaceBoard mBoard;
  private PortManager mPortManager;
  private Context mContext;

  /**
   * The port manager must exist and know this printer before createBoard runs, and the board is
   * linked to it afterwards; since createBoard is called from this constructor, a subclass
   * override runs before that subclass's own field initialisers.
   */
  public SeikoUsbPrinter(Context context) {
    mContext = context;
    mPortManager = new UsbPortManager(mContext);
    mPortManager.setPrinter(this);
    mBoard = createBoard();
    mBoard.setPortManager(mPortManager);
  }

  @Override
  public InterfaceBoard getBoard() {
    return mBoard;
  }

  @Override
  public PortManager getPortManager() {
    return mPortManager;
  }

  /**
   * Yields true only when the port opens and the board initialises; if initialisation fails on an
   * open port, the port is closed again and false is returned.
   */
  @Override
  public boolean connect() {
    boolean success = false;
    if (mPortManager != null && mBoard != null) {
      success = mPortManager.connect();
      boolean boardInitResult = false;
      if (success) {
        boardInitResult = mBoard.initBoard();
        ALog.d(this, "Init board: %s", boardInitResult);
        if (!boardInitResult)
          close();
      }
      success = success && boardInitResult;
    }
    return success;
  }

  @Override
  public void close() {
    mPortManager.close();
  }

  @Override
  public boolean isConnected() {
    // Connection state comes from the port manager alone; the board is not consulted.
    return mPortManager.isConnected();
  }

  @Override
  public boolean read(byte[] buffer) {
    // Incoming bytes go straight to the board, without the connection check the print calls use.
    return getBoard().processRead(buffer);
  }

  @Override
  public boolean isMatch(UsbDevice device) {
    return mBoard.isMatch(device);
  }

  @Override
  public boolean printText(String text) {
    return mPortManager.isConnected() ? mBoard.sendText(text) : false;// return false
                                                                      // if we are
                                                                      // not connected
  }

  @Override
  public boolean printBitmap(Bitmap image) {
    return mPortManager.isConnected() ? mBoard.printBitmap(image) : false; // return
                                                                           // false
                                                                           // if we
                                                                           // are not
                                                                           // connected
  }

  @Override
  public boolean printBitmapFiles(PrinterBitmapProvider bitmapProvider) {
    // Unlike the other print calls, this one also hands the board the context kept since
    // construction.
    return mPortManager.isConnected() ? mBoard.printBitmapFiles(mContext, bitmapProvider) : false; // return
                                                                                                  // false
                                                                                                  // if
                                                                                                  // we
                                                                                                  // are
                                                                                                  // not
                                                                                                  // connected
  }

  @Override
  public void cutPaper(Command.CUT cut) {
    // Cut, feed and alignment exist only on IFDx01Board, so with any other board this method, both
    // lineFeed variants and setAlignment do nothing.
    if (mPortManager.isConnected() && mBoard instanceof IFDx01Board) { // if not
                                                                       // connected
                                                                       // do not
                                                                       // issue
                                                                       // command
      ((IFDx01Board) mBoard).cutPaper(cut);
    }
  }

  @Override
  public void lineFeed() {
    if (mPortManager.isConnected() && mBoard instanceof IFDx01Board) { // if not
                                                                       // connected
                                                                       // do not
                                                                       // issue
                                                                       // command
      ((IFDx01Board) mBoard).lineFeed();
    }
  }

  @Override
  public void lineFeed(int lines) {
    if (mPortManager.isConnected() && mBoard instanceof IFDx01Board) { // if not
                                                                       // connected
                                                                       // do not
                                                                       // issue
                                                                       // command
      ((IFDx01Board) mBoard).lineFeed(lines);
    }
  }

  @Override
  public void setAlignment(Command.ALIGN align) {
    if (mPortManager.isConnected() && mBoard instanceof IFDx01Board) { // if not
                                                                       // connected
                                                                       // do not
                                                                       // issue
                                                                       // command
      ((IFDx01Board) mBoard).setAlignment(align);
    }
  }

  @Override
  public byte[] getPostPrintCommand() {
    // The post-print sequence combines a partial cut with a feed, passing 100 as the feed
    // argument.
    return IFDx01Command.getCutAndFeedCommand(Command.CUT.PARTIAL, 100);
  }

  @Override
  public byte[] getOnDoorClosedCommand() {
    // A closed door maps to a full cut, not the partial cut used after printing.
    return IFDx01Command.getCutCommand(Command.CUT.FULL);
  }
}
