/*
 * Turns text lines, bitmaps, a drawer kick or a status query into one port session. Each printing
 * call first builds its whole command buffer in memory, then send opens the port, refuses an
 * offline printer, writes the buffer in one call and releases the port. No formatting carries
 * across calls, because each ticket starts with INIT and each line restates all its settings.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.Star;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The Star drivers' door to the printer: builds Star line mode commands (text with its formatting, raster
 * images, cut, drawer kick) and sends them through a StarIO port, which is opened for each call and released
 * after it.
 */
public final class PrinterFunctions {

  private static final int PORT_TIMEOUT = 10000;
  private static final byte ESC = 0x1b;
  private static final byte[] INIT = {ESC, '@'};
  private static final byte[] PARTIAL_CUT_AFTER_FEED = {ESC, 'd', 3};
  private static final byte[] RASTER_START = {ESC, '*', 'r', 'A'};
  private static final byte[] RASTER_END = {ESC, '*', 'r', 'B'};
  private static final byte OPEN_DRAWER = 0x07;

  /**
   * The ordinal is the byte sent for alignment (Left 0, Center 1, Right 2), so reordering the
   * constants changes what the printer receives.
   */
  public enum Alignment {
    Left, Center, Right
  }

  /** A line of text with its character formatting; expansions are 0-5, the left margin in characters. */
  public static class PrintLine {
    final boolean slashedZero;
    final boolean underline;
    final boolean invertColor;
    final boolean emphasized;
    final boolean upperline;
    final boolean upsideDown;
    final int heightExpansion;
    final int widthExpansion;
    final byte leftMargin;
    final Alignment alignment;
    final byte[] text;

    public PrintLine(boolean slashedZero, boolean underline, boolean invertColor, boolean emphasized,
        boolean upperline, boolean upsideDown, int heightExpansion, int widthExpansion, byte leftMargin,
        Alignment alignment, byte[] text) {
      this.slashedZero = slashedZero;
      this.underline = underline;
      this.invertColor = invertColor;
      this.emphasized = emphasized;
      this.upperline = upperline;
      this.upsideDown = upsideDown;
      this.heightExpansion = heightExpansion;
      this.widthExpansion = widthExpansion;
      this.leftMargin = leftMargin;
      this.alignment = alignment;
      this.text = text;
    }

    /**
     * Every setting is written, on or off, before the text, so a line never inherits the previous
     * line's formatting; expansions are not range-checked here.
     */
    void writeTo(ByteArrayOutputStream out) {
      write(out, ESC, '/', slashedZero ? 1 : 0);
      write(out, ESC, '-', underline ? 1 : 0);
      write(out, ESC, invertColor ? '4' : '5');
      write(out, ESC, emphasized ? 'E' : 'F');
      write(out, ESC, '_', upperline ? 1 : 0);
      // Upside-down picks one of two single control bytes rather than an ESC sequence.
      write(out, upsideDown ? 0x0f : 0x12);
      write(out, ESC, 'i', heightExpansion, widthExpansion);
      write(out, ESC, 'l', leftMargin);
      write(out, ESC, 0x1d, 'a', alignment.ordinal());
      // The text bytes go out as given; no encoding or line feed is added here.
      out.write(text, 0, text.length);
    }
  }

  private PrinterFunctions() {
  }

  /**
   * Each argument becomes one byte, because ByteArrayOutputStream.write keeps only the low 8 bits;
   * for example, 300 is written as 44.
   */
  private static void write(ByteArrayOutputStream out, int... bytes) {
    for (int b : bytes) {
      out.write(b);
    }
  }

  public static void PrintText(Context context, String portName, String portSettings, boolean slashedZero,
      boolean underline, boolean invertColor, boolean emphasized, boolean upperline, boolean upsideDown,
      int heightExpansion, int widthExpansion, byte leftMargin, Alignment alignment, byte[] text)
      throws StarIOPortException {
    // A single line is printed as a one-line ticket, with the same reset and cut as
    // PrintTextLines.
    PrintTextLines(context, portName, portSettings, Collections.singletonList(new PrintLine(slashedZero,
        underline, invertColor, emphasized, upperline, upsideDown, heightExpansion, widthExpansion, leftMargin,
        alignment, text)));
  }

  /** Prints the lines as one ticket and cuts it. */
  public static void PrintTextLines(Context context, String portName, String portSettings, List<PrintLine> lines)
      throws StarIOPortException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(INIT, 0, INIT.length);
    for (PrintLine line : lines) {
      line.writeTo(out);
    }
    out.write(PARTIAL_CUT_AFTER_FEED, 0, PARTIAL_CUT_AFTER_FEED.length);
    send(context, portName, portSettings, out.toByteArray(), 0);
  }

  /**
   * Prints the provider's bitmaps as raster graphics, scaled down to maxWidth dots, then cuts; the port is held
   * sleepTime ms after the last byte so the printer can take it all. The bitmaps are cleared once sent.
   */
  public static void PrintBitmap(Context context, int sleepTime, String portName, String portSettings,
      PrinterBitmapProvider bitmaps, int maxWidth) throws StarIOPortException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(RASTER_START, 0, RASTER_START.length);
    while (bitmaps.hasNext()) {
      Bitmap bitmap = bitmaps.next();
      // Null bitmaps from the provider are skipped.
      if (bitmap != null) {
        // Only wider bitmaps are scaled, keeping the aspect ratio with integer division: an 800 by
        // 1200 bitmap at maxWidth 576 becomes 576 by 864 (1200*576/800).
        writeRaster(out, bitmap.getWidth() > maxWidth ? Bitmap.createScaledBitmap(bitmap, maxWidth,
            bitmap.getHeight() * maxWidth / bitmap.getWidth(), true) : bitmap);
      }
    }
    out.write(RASTER_END, 0, RASTER_END.length);
    out.write(PARTIAL_CUT_AFTER_FEED, 0, PARTIAL_CUT_AFTER_FEED.length);
    send(context, portName, portSettings, out.toByteArray(), sleepTime);
    // This runs only when send returns. If send throws, the provider keeps its bitmaps; an
    // interrupted hold returns normally, so they are cleared then.
    bitmaps.clear();
  }

  /** One "b n1 n2 data" raster line a row, a set bit for each dark pixel. */
  private static void writeRaster(ByteArrayOutputStream out, Bitmap bitmap) {
    int width = bitmap.getWidth();
    // The width rounds up to whole bytes: 576 dots need 72, and 300 dots need 38, with the last 4
    // bits of each row left blank.
    int rowBytes = (width + 7) / 8;
    int[] pixels = new int[width];
    for (int y = 0; y < bitmap.getHeight(); y++) {
      bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
      byte[] row = new byte[rowBytes];
      for (int x = 0; x < width; x++) {
        int p = pixels[x];
        int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
        // A pixel prints only when it is mostly opaque and darker than mid-gray: opaque pure red
        // (luminance 76) prints, while gray 128 and transparent black do not.
        if (Color.alpha(p) >= 128 && luminance < 128) {
          // Bits run from the high bit at the left; x=10 sets 0x20 in row[1].
          row[x / 8] |= (byte) (0x80 >> (x % 8));
        }
      }
      // The row length goes low byte first: 72 bytes gives 72, 0 and 300 bytes gives 44, 1.
      write(out, 'b', rowBytes % 256, rowBytes / 256);
      out.write(row, 0, rowBytes);
    }
  }

  public static void OpenCashDrawer(Context context, String portName, String portSettings)
      throws StarIOPortException {
    // The drawer kick is a single byte that passes the same offline check as printing.
    send(context, portName, portSettings, new byte[] {OPEN_DRAWER}, 0);
  }

  /**
   * Opens its own port and returns the status as read, without the offline check; the port is
   * released even if the read throws.
   */
  public static StarPrinterStatus CheckStatus(Context context, String portName, String portSettings)
      throws StarIOPortException {
    StarIOPort port = StarIOPort.getPort(portName, portSettings, PORT_TIMEOUT, context);
    try {
      return port.retreiveStatus();
    } finally {
      StarIOPort.releasePort(port);
    }
  }

  /** Writes the commands to an online printer. */
  private static void send(Context context, String portName, String portSettings, byte[] commands, int sleepTime)
      throws StarIOPortException {
    StarIOPort port = StarIOPort.getPort(portName, portSettings, PORT_TIMEOUT, context);
    try {
      // An offline printer raises a StarIOPortException before anything is written, and the port
      // is still released.
      if (port.retreiveStatus().offline) {
        throw new StarIOPortException("printer is offline: " + portName);
      }
      port.writePort(commands, 0, commands.length);
      if (sleepTime > 0) {
        Thread.sleep(sleepTime);
      }
    } catch (InterruptedException e) {
      // An interrupt during the hold ends it early; the flag is restored and the call returns
      // normally, since the commands were already written.
      Thread.currentThread().interrupt();
    } finally {
      StarIOPort.releasePort(port);
    }
  }
}
