/*
 * Printer service base that renders receipts to bitmaps and, when the system property
 * sys.clover.print_to_file is true, saves each page as a PNG in the public "receipts" directory
 * instead of sending it to a device. The receipt generator builds the views, and the subclass's
 * getBitmapProvider turns each view into page bitmaps. printToFile then narrows every page to the
 * page width and writes it through writeBitmap. When the property is off, both printImageFiles
 * overloads return false and write nothing. Helpers for scaling, padding with blank rows and
 * dumping raw pixels are left for subclasses.
 */
package com.calvotro.engine.services;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.common2.printer.FilesBitmapProvider;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerator;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.Batch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public abstract class BitmapPrinterIntentService extends PrinterIntentService {

  /**
   * Pattern for the file-name timestamp; it avoids colons and spaces, giving names of the form
   * receipt-yyyy-MM-dd_HH-mm-ss-SSS-00.png.
   */
  private static final DateFormat ISO_8601_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US);

  @Override
  public boolean printBatchReceipt(Merchant merchant, Batch batch, int c) {
    boolean printed = true;
    ReceiptGenerator size = this.getReceiptGenerator();
    if (size != null) {
      printed = printImageFiles(this.getBitmapProvider(size.createBatchView(merchant, batch, c)));
    }
    return printed;
  }

  @Override
  public boolean printImageFiles(final PrinterBitmapProvider bitmapProvider) {
    boolean allPrinted = false;
    // The file output is the only path here, so with the property unset the result is false.
    if (SystemProperties.getBoolean("sys.clover.print_to_file", false)) {
      allPrinted = printToFile(bitmapProvider, getReceiptGenerator().getPageWidth());
    }
    return allPrinted;
  }

  /**
   * All pages share one timestamp and are told apart by a running index (-00, -01, ...). Writing
   * stops at the first page that fails, and that failure is the result.
   */
  protected boolean printToFile(PrinterBitmapProvider bitmapProvider, int maxWidth) {
    int i = 0;
    boolean allPrinted = true;
    Date now = new Date();
    while (bitmapProvider.hasNext()) {
      //write bitmap to file
      Bitmap bitmap = bitmapProvider.next();

      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // Only wider pages are scaled, keeping the aspect ratio with integer division; for example,
      // 768x1000 with maxWidth 384 becomes 384x500. Narrower pages keep their size.
      if (width > maxWidth) {
        bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, (height * maxWidth) / width, false);
      }
      Canvas gc = new Canvas(bitmap);
      gc.drawBitmap(bitmap, 0, 0, null);
      allPrinted = writeBitmap(bitmap, now, i++);
      if (!allPrinted) {
        break;
      }
    }
    return allPrinted;
  }

  @Override
  public boolean printImageFiles(final ArrayList<String> filenames) {
    boolean allPrinted = false;
    if (SystemProperties.getBoolean("sys.clover.print_to_file", false)) {
      allPrinted = printImageFiles(
          new FilesBitmapProvider(filenames, getBaseContext(), this.getReceiptGenerator().getPageWidth()));
    }
    return allPrinted;
  }

  /**
   * Subclasses turn a rendered receipt view into a sequence of page bitmaps.
   */
  protected abstract PrinterBitmapProvider getBitmapProvider(View view);

  /**
   * Dumps the uncompressed pixel buffer to a timestamped .raw file under /sdcard. IO errors are
   * printed rather than thrown, and the stream is closed in finally.
   */
  protected static void writeBitmapBytes(Bitmap bitmap) {
    OutputStream fos = null;
    try {
      ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
      bitmap.copyPixelsToBuffer(byteBuffer);
      byte[] bytes = byteBuffer.array();
      try {
        fos = new FileOutputStream("/sdcard/receipt-" + System.currentTimeMillis() + ".raw");
        fos.write(bytes);
      } catch (IOException e) {
        e.printStackTrace();
      }
    } finally {
      try {
        if (fos != null) {
          fos.close();
          fos = null;
        }
      } catch (IOException e) {
      }
    }
  }

  @Override
  public boolean printTestPage(Merchant merchant) {
    ReceiptGenerator view = getReceiptGenerator();
    return printImageFiles(this.getBitmapProvider(view.createTestView(merchant)));
  }

  /**
   * Writes one page as a lossless PNG, since PNG ignores the quality value of 100. Returns false
   * if the directory can't be created or the write throws, and logs either case.
   */
  protected static boolean writeBitmap(Bitmap bitmap, Date now, int printedCount) {
    boolean allPrinted;
    File receiptFolder = Environment.getExternalStoragePublicDirectory("receipts");
    // The directory is created on first use, and an existing directory is used as is.
    if (receiptFolder.exists() || receiptFolder.mkdirs()) {
      // printedCount is zero-padded to two digits, so page 3 becomes "-03"; from 100 on it simply
      // grows wider.
      String filename = String.format(Locale.US, "receipt-%s-%02d.png", ISO_8601_FORMAT.format(now), printedCount);
      File receiptFile = new File(receiptFolder, filename);
      OutputStream out = null;
      try {
        out = new FileOutputStream(receiptFile);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        ALog.i(PrinterIntentService.class, "Wrote receipt file: %s", receiptFile);
        allPrinted = true;
      } catch (IOException ioe) {
        ALog.e(PrinterIntentService.class, ioe, "Failed writing receipt bitmap");
        allPrinted = false;
      } finally {
        try {
          if (out != null) {
            out.close();
            out = null;
          }
        } catch (IOException e) {
        }
      }
    } else {
      ALog.e(PrinterIntentService.class, "Unable to create directory to write receipt bitmaps: %s", receiptFolder);
      allPrinted = false;
    }
    return allPrinted;
  }

  /**
   * Only shrinks: a source already within width is returned itself. For 1000x500 at width 384,
   * ratio is 0.384 and the height is truncated to 192, with filtering on.
   */
  protected static Bitmap scale(Bitmap src, int width) {
    int h = src.getHeight();
    int w = src.getWidth();
    if (w <= width) {
      return src;
    }
    float ratio = (float) width / (float) w;
    return Bitmap.createScaledBitmap(src, width, (int) (ratio * (float) h), true);
  }

  /**
   * Builds a page-width RGB_565 canvas that is lines rows taller than src, fills it white and
   * draws src at the top-left, so the extra rows stay blank at the bottom. For example, height 200
   * plus 30 lines gives 230. Any part of src wider than the page is clipped.
   */
  protected Bitmap addLinefeeds(Bitmap src, int lines) {
    Bitmap target = Bitmap.createBitmap(getReceiptGenerator().getPageWidth(), src.getHeight() + lines,
        Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(target);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(src, 0, 0, null);
    return target;
  }

}
