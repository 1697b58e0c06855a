package com.calvotro.seiko.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.services.ReceiptPrinterPlugins.PrinterBitmapProvider;
import com.calvotro.seiko.board.Command;
import com.calvotro.seiko.board.InterfaceBoard;
import com.calvotro.seiko.io.OnDeviceStatusChangeListener;
import com.calvotro.seiko.io.PortManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * T and K type the board and port manager returned by getBoard and getPortManager, but createBoard
 * is only typed as InterfaceBoard.
 */
public abstract class Printer<T extends InterfaceBoard, K extends PortManager> {
  public static final String EXTRA_PRINTER_STATUSES = "extra_printer_statuses";
  public static final String ACTION_PRINTER_STATUS = "com.androidworks.seiko.printer.ACTION_PRINTER_STATUS";

  /**
   * creates board for the printer
   * 
   * @return the board
   */
  protected abstract InterfaceBoard createBoard();

  /**
   * returns current printer board
   * 
   * @return the current printer board
   */
  public abstract T getBoard();

  /**
   * opens a connection to the connected printer
   * 
   * @return connection status
   */
  public abstract boolean connect();

  /**
   * closes current printer connection and port manager
   */
  public abstract void close();

  /**
   * connection status of printer
   * 
   * @return true if the printer is connected
   */
  public abstract boolean isConnected();

  /**
   * reads bytes sent from the printer
   * 
   * @param buffer bytes from printer
   * @return true if expected response is seen
   */
  public abstract boolean read(byte[] buffer);

  /**
   * used to match the current printer with connected USB device
   * 
   * @param device connected USB device
   * @return true if connected USB device matches the current printer
   */
  public abstract boolean isMatch(UsbDevice device);

  /**
   * returns printer defined port manager
   * 
   * @return any implementation of PortManager
   */
  public abstract K getPortManager();

  /**
   * prints text to the current printer board
   * 
   * @param text of text
   * @return result of printing text
   */
  public abstract boolean printText(String text);

  /**
   * prints image to the current printer board
   * 
   * @param image of bitmap
   * @return result of printing image
   */
  public abstract boolean printBitmap(Bitmap image);

  /**
   * prints image(s) to the current printer board
   * 
   * @param mBitmapProvider provider of the bitmaps to print
   * @return result of printing images
   */
  public abstract boolean printBitmapFiles(PrinterBitmapProvider mBitmapProvider);

  /**
   * returns FileInputStream for image. could return null!
   * 
   * @param context The current context.
   * @param mBitmapPath Is either an Uri or a path.
   * @return FileInputStream
   */
  public static FileInputStream getBitmapInputStream(final Context context, final String mBitmapPath) {
    // Stays null when opening fails, so callers must check for null and close the stream
    // themselves.
    FileInputStream is = null;
    try {
      // A "content" prefix goes through the ContentResolver and any other string is opened as a
      // file path. A null path throws NullPointerException, because only IOException is caught
      // here.
      if (mBitmapPath.startsWith("content")) {
        is = (FileInputStream) context.getContentResolver().openInputStream(Uri.parse(mBitmapPath));
      } else {
        is = new FileInputStream(mBitmapPath);
      }
    } catch (final IOException e) {
      // The failure is logged and swallowed, and null is returned.
      ALog.w(Printer.class, "%s", e);
    }
    return is;
  }

  /**
   * Will delete the bitmap from a path or from an uri.
   * 
   * @param context The current context
   * @param mBitmapPath The path to the bitmap or the uri
   */
  public static void deleteBitmap(final Context context, final String mBitmapPath) {
    try {
      // Uses the same prefix rule as getBitmapInputStream. Any exception, including one from a
      // null path, is logged rather than thrown.
      if (mBitmapPath.startsWith("content")) {
        // The null selection and arguments apply the delete to the whole uri.
        context.getContentResolver().delete(Uri.parse(mBitmapPath), null, null);
      } else {
        final File bitmapFile = new File(mBitmapPath);
        // File.delete reports failure only through its return value, which is ignored, so a
        // missing file is not an error.
        bitmapFile.delete();
      }
    } catch (final Exception e) {
      ALog.w(Printer.class, "%s", e);
    }
  }

  /**
   * sends command to the printer to cut or partial cut the paper
   * 
   * @param cut type of cut
   */
  public abstract void cutPaper(Command.CUT cut);

  /**
   * sends command to the printer to perform a line feed
   */
  public abstract void lineFeed();

  /**
   * sends command to the printer to feed lines
   * 
   * @param lines number of lines to feed the paper
   */
  public abstract void lineFeed(int lines);

  /**
   * sends command to the printer to set to align print
   * 
   * @param align of print: left, center, right
   */
  public abstract void setAlignment(Command.ALIGN align);

  /**
   * size of the bitmap chunks used for printing
   * 
   * @return bitmap chunk in pixels
   */
  public abstract int getBitmapChunk();

  /**
   * typical pixel width of the printer
   * 
   * @return pixel width of printer
   */
  public abstract int getPageWidth();

  /**
   * typical line width in characters for the printer
   * 
   * @return character width of printer
   */
  public abstract int getLineWidthInCharacters();

  /**
   * returns command to execute after a print command
   * 
   * @return command bytes
   */
  public abstract byte[] getPostPrintCommand();

  /**
   * returns command to execute when the printer door is closed
   * 
   * @return command bytes
   */
  public abstract byte[] getOnDoorClosedCommand();

  /**
   * checks if current printer has auto cutter
   * 
   * @return true if printer has an auto cutter
   */
  public abstract boolean hasAutoCutter();

  /**
   * sets listener for printer status changes on the current board
   * 
   * @param listener receives the printer status changes
   */
  public void setOnPrinterStatusChangeListener(OnPrinterStatusChangeListener listener) {
    // getBoard must not return null here, so the subclass has to create its board before this is
    // called.
    getBoard().setOnPrinterStatusChangeListener(listener);
  }

  /**
   * sets listener for PortManager device status changes
   * 
   * @param listener receives the device status changes
   */
  public void setOnDeviceStatusChangeListener(OnDeviceStatusChangeListener listener) {
    // getPortManager must not return null here, so the port manager has to exist first.
    getPortManager().setOnDeviceStatusChange(listener);
  }
}
