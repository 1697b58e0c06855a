/*
 * Prints receipts on a printer reached through a content provider. Each receipt is drawn as a View
 * and split into bitmaps by a provider, and each bitmap is scaled to at most 384 px wide. Each
 * bitmap is then sent as PNG data through a pipe while the provider's print call reads it. The
 * Printer passed to every print call is the one stored by openPrinter, so it is null before that
 * and after closePrinter. The static discover and getStatus methods query the same provider and
 * turn a null result or any exception into an empty list.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.figleaf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.FilesBitmapProvider;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.common2.printer.ViewBitmapProvider;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.engine.services.BitmapPrinterIntentService;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerator;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.GiftCardResponse;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TokenRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Uses the Figleaf content provider to access a receipt printer
 */
public class Figleaf extends BitmapPrinterIntentService {

  public static final String AUTHORITY = "com.calvotro.figleaf";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
  public static final String CONTENT_DIRECTORY = "printers";
  /**
   * The three provider calls (status, print and discover) all target this URI, which is the
   * authority URI with the printers directory appended.
   */
  public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);

  public static final int COMMAND_TIMEOUT = 10000; // 10 seconds

  // provider methods
  private static final String METHOD_STATUS = "status";
  private static final String METHOD_PRINT = "print";
  private static final String METHOD_DISCOVER = "discover";

  // provider method response keys
  private static final String RESULT_STATUS = "result_status";
  private static final String RESULT_PRINT = "result_print";
  private static final String RESULT_DISCOVER = "result_discover";

  // extra fields
  private static final String EXTRA_PRINTER = "printer";
  private static final String EXTRA_BITMAP_FD = "bitmapFd";

  // receipt width (pixels)
  public static final int RECEIPT_WIDTH = 384;
  // White space added after the content of the last bitmap
  private static final int FINISH_LINEFEEDS = 100;

  /**
   * Set by openPrinter and cleared by closePrinter; printImageFiles passes it unchanged to each
   * print call.
   */
  private Printer printer = null;

  /**
   * Static, so one worker thread serves every instance; the pipe writes of successive print calls
   * run one after another on it.
   */
  private static final ExecutorService printExec = Executors.newSingleThreadExecutor();

  @Override
  public boolean isOrderPrinter() {
    return false;
  }

  @Override
  public void openCashDrawer(int openCode) {
  }

  @Override
  public boolean openPrinter(Context context, EngineMerchantImpl engineMerchantImpl,
      Printer printer) {
    this.printer = printer;
    ALog.d(this, "opened printer: %s", printer);
    return true;
  }

  @Override
  public void closePrinter() {
    ALog.d(this, "closed printer: %s", printer);
    printer = null;
  }

  @Override
  public ReceiptGenerator getReceiptGenerator() {
    return new ReceiptGenerator(this, this, RECEIPT_WIDTH, FINISH_LINEFEEDS);
  }

  @Override
  public boolean printReceipt(Merchant merchant, int openCashDrawerCode, String signatureFileName,
      PrintData printData) {
    View v = getReceiptGenerator().createPaymentView(merchant, openCashDrawerCode,
        signatureFileName, printData);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printPaymentRequest(Merchant merchant, Order order, PaymentRequest paymentRequest,
      String cashierName, String signatureFileName, int openCashDrawerCode) {
    View v = getReceiptGenerator().createPaymentView(merchant, order, paymentRequest, cashierName,
        signatureFileName, openCashDrawerCode, null);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printGiftReceipt(Merchant merchant, Order order, int openCashDrawerCode) {
    View v = getReceiptGenerator().createGiftView(merchant, order, openCashDrawerCode);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printOrderReceipt(Merchant merchant, Order order,
      List<String> kitchenPrinterDeviceIds, int openCashDrawerCode) {
    View v = getReceiptGenerator().createOrderView(merchant, order, kitchenPrinterDeviceIds,
        openCashDrawerCode);
    return printImageFiles(getBitmapProvider(v));
  }

  /**
   * Print a Receipt for a Gift Card response
   */
  @Override
  public boolean printGiftCardReceipt(Merchant merchant, GiftCardResponse giftCardResponse,
      int openCashDrawerCode) {
    // This generator is built without the finish-linefeed count, unlike getReceiptGenerator. The
    // trailing white space is still appended by printImageFiles to the last bitmap.
    View v = new ReceiptGenerator(this, this, RECEIPT_WIDTH).createGiftCardView(merchant,
        giftCardResponse, openCashDrawerCode);
    return printImageFiles(getBitmapProvider(v));
  }

  /**
   * Print a Receipt for a Balance Inquiry
   */
  @Override
  public boolean printBalanceInquiryReceipt(Merchant merchant, Payment balance,
      int openCashDrawerCode) {
    View v = new ReceiptGenerator(this, this, RECEIPT_WIDTH).createBalanceInquiryView(merchant,
        balance, openCashDrawerCode);
    return printImageFiles(getBitmapProvider(v));
  }

  /**
   * Print a Receipt for a Token Request
   */
  @Override
  public boolean printTokenRequestBasedReceipt(Merchant merchant, TokenRequest tokenRequest,
      int openCashDrawerCode, String transactionType) {
    View v = new ReceiptGenerator(this, this, RECEIPT_WIDTH).createTokenRequestBasedView(merchant,
        tokenRequest, openCashDrawerCode, transactionType);
    return printImageFiles(getBitmapProvider(v));
  }

  /**
   * Print a List of Text Strings
   */
  @Override
  public boolean printText(List<String> text, int openCashDrawerCode) {
    // A null or empty list prints nothing and is reported as success.
    if (text != null && text.size() > 0) {
      View v = getReceiptGenerator().createTextListView(text, openCashDrawerCode);
      return printImageFiles(getBitmapProvider(v));
    }

    return true;
  }

  @Override
  protected PrinterBitmapProvider getBitmapProvider(View headerView) {
    return new ViewBitmapProvider(headerView, 2048, false);
  }

  @Override
  public boolean printImageFiles(ArrayList<String> files) {
    // The files are decoded at receipt width by FilesBitmapProvider and then printed through the
    // provider-based overload below.
    return printImageFiles(new FilesBitmapProvider(files, getBaseContext(), RECEIPT_WIDTH));
  }

  @Override
  public boolean printImageFiles(PrinterBitmapProvider bitmapProvider) {
    // If the superclass reports it printed the bitmaps, this returns at once; otherwise each
    // bitmap goes through the provider one call at a time.
    if (super.printImageFiles(bitmapProvider)) {
      return true; // The bitmaps were sent and printed in super
    }
    // Starts as true, so a provider with no bitmaps reports success.
    boolean success = true;
    while (bitmapProvider.hasNext()) {
      Bitmap bitmap = bitmapProvider.next();
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // Only wider bitmaps are shrunk, and the aspect ratio is kept with integer math. For
      // example, 576x1000 becomes 384 wide and 1000*384/576 = 666 high. Narrower bitmaps are left
      // as they are.
      if (width > RECEIPT_WIDTH) {
        bitmap = Bitmap.createScaledBitmap(bitmap, RECEIPT_WIDTH, height * RECEIPT_WIDTH / width,
            false);
      }
      // The check comes after next(), so it is true only for the final bitmap, which alone gets
      // the FINISH_LINEFEEDS rows of white space.
      if (!bitmapProvider.hasNext()) {
        bitmap = addLinefeeds(bitmap, FINISH_LINEFEEDS);
      }
      success = print(this, printer, bitmap);
      // The first failed bitmap stops the loop, and the rest of the receipt is not sent.
      if (!success) {
        break;
      }
    }
    return success;
  }

  @Override
  public List<PrinterStatus> getStatus(Printer printer) {
    return getStatus(this, printer);
  }

  public static List<Printer> discover(Context ctx) {
    try {
      Bundle extras = new Bundle();
      // An empty extras Bundle is passed, since discovery needs no arguments.
      Bundle status = ctx.getContentResolver().call(CONTENT_URI, METHOD_DISCOVER, null, extras);
      if (status == null) return Collections.emptyList();
      // The class loader must be set before reading parcelables of app classes out of the returned
      // Bundle, or they cannot be unmarshalled.
      status.setClassLoader(ctx.getClassLoader());
      List<Printer> printerList = status.getParcelableArrayList(RESULT_DISCOVER);
      ArrayList<com.calvotro.sdk.v1.printer.Printer> printementList = new ArrayList<com.calvotro.sdk.v1.printer.Printer>();
      if (printerList != null) {
        // Each returned printer is rebuilt through the SDK Builder, and a missing list yields an
        // empty result.
        for (Printer printer : printerList) {
          printementList.add(new com.calvotro.sdk.v1.printer.Printer.Builder().printer(printer)
              .build());
        }
      }
      return printementList;
    } catch (Exception e) {
      ALog.e(Figleaf.class, e, "discovery failed");
      return Collections.emptyList();
    }
  }

  public static List<PrinterStatus> getStatus(Context ctx, Printer printer) {
    try {
      Bundle extras = new Bundle();
      extras.putParcelable(EXTRA_PRINTER, printer);
      Bundle status = ctx.getContentResolver().call(CONTENT_URI, METHOD_STATUS, null, extras);
      if (status == null) return Collections.emptyList();
      status.setClassLoader(ctx.getClassLoader());
      // If the Bundle lacks this key, null is returned rather than an empty list.
      List<PrinterStatus> printerStatusList = status.getParcelableArrayList(RESULT_STATUS);
      return printerStatusList;
    } catch (Exception e) {
      ALog.e(Figleaf.class, e, "get status failed");
      return Collections.emptyList();
    }
  }

  public static boolean print(Context ctx, Printer printer, Bitmap bitmap) {
    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The whole bitmap is compressed in memory first; PNG is lossless, so the quality value has no
    // effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);

    ParcelFileDescriptor[] pfds;
    try {
      // Index 0 is the read end, which goes to the provider, and index 1 is the write end, which
      // is fed by the worker thread.
      pfds = ParcelFileDescriptor.createPipe();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }

    final ParcelFileDescriptor readFd = pfds[0];
    final ParcelFileDescriptor writeFd = pfds[1];

    // Write the PNG data into the pipe while the provider reads it
    Future<?> future = printExec.submit(new Runnable() {
      public void run() {
        // Closing this stream also closes writeFd. That gives the reader end-of-file, so the close
        // must happen even after a failed write.
        FileOutputStream fout = new ParcelFileDescriptor.AutoCloseOutputStream(writeFd);
        try {
          fout.write(buffer.toByteArray());
        } catch (IOException e) {
          e.printStackTrace();
        }

        try {
          fout.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });

    try {
      Bundle extras = new Bundle();
      extras.putParcelable(EXTRA_PRINTER, printer);
      extras.putParcelable(EXTRA_BITMAP_FD, readFd);
      // This blocks until the provider has consumed the data and answered. A missing RESULT_PRINT
      // key reads as false.
      Bundle status = ctx.getContentResolver().call(CONTENT_URI, METHOD_PRINT, null, extras);
      if (status == null) return false;
      status.setClassLoader(ctx.getClassLoader());
      return status.getBoolean(RESULT_PRINT);
    } catch (Exception e) {
      ALog.e(Figleaf.class, e, "print failed");
      // The writer is cancelled, with interruption, in case it is still queued or blocked on the
      // pipe.
      future.cancel(true);
      return false;
    } finally {
      try {
        // The provider holds its own copy of the descriptor; release this process's read end.
        readFd.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
