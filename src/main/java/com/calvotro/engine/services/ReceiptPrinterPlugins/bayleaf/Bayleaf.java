/*
 * Talks to a printer that sits behind a content provider by calling named provider methods on
 * CONTENT_URI with Bundle arguments. Each print method renders its data to a View with
 * ReceiptGenerator and wraps it in a bitmap provider. Each bitmap is then scaled down to
 * RECEIPT_WIDTH and streamed as PNG through a pipe, whose write end is filled by one executor
 * thread shared by all instances. Status queries turn the provider's status name and error bit set
 * into a PrinterStatus list and count unexpected error bits as metrics. openPrinter only stores
 * the context, printer and merchant that openCashDrawer and the bottom feed lookup read later.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.bayleaf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common2.printer.FilesBitmapProvider;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.common2.printer.ViewBitmapProvider;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.engine.services.BitmapPrinterIntentService;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerator;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.internal.util.UnstableCallClient;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Bayleaf extends BitmapPrinterIntentService {
  public static final String AUTHORITY = "com.calvotro.android.seiko_bayleaf";
  public static final Uri AUTHORITY_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY);
  public static final String CONTENT_DIRECTORY = "printers";
  /**
   * Every provider call below targets the printers path under AUTHORITY.
   */
  public static final Uri CONTENT_URI = Uri.withAppendedPath(
      AUTHORITY_URI, CONTENT_DIRECTORY);
  /**
   * Method names and Bundle keys are plain strings matched by the provider, so renaming any of
   * them breaks the calls.
   */
  private static final String METHOD_PRINT = "print";
  private static final String METHOD_OPEN_CASH_DRAWER = "openCashDrawer";
  private static final String RESULT_PRINT = "result_print";
  private static final String EXTRA_BITMAP_FD = "bitmapFd";
  private static final String EXTRA_NUM_LINES_FWD_AFTER_PRINT = "numLinesFwdAfterPrint";
  private static final String EXTRA_NUM_LINES_REV_BEFORE_PRINT = "numLinesRevBeforePrint";
  private static final String METHOD_STATUS = "status";
  private static final String RESULT_STATUS = "result_status";

  /**
   * Width that every bitmap is scaled down to before printing; it is also the width passed to
   * every ReceiptGenerator and FilesBitmapProvider here.
   */
  public static final int RECEIPT_WIDTH = 384;


  /**
   * Maps each flag value to its constant name, which recordPrinterErrors uses to build counter
   * names. The flags are declared further down, but they are compile-time constants, so they
   * already hold their values when this initializer runs.
   */
  public static final Map<Integer, String> PRINTER_ERROR_NAMES = new HashMap<Integer, String>() {{
    put(PRINTER_ERROR_STATUS_FLAG_BATTERY_10, "PRINTER_ERROR_STATUS_FLAG_BATTERY_10");
    put(PRINTER_ERROR_STATUS_FLAG_FUSE_BLOWN, "PRINTER_ERROR_STATUS_FLAG_FUSE_BLOWN");
    put(PRINTER_ERROR_STATUS_FLAG_HEAD_ERROR, "PRINTER_ERROR_STATUS_FLAG_HEAD_ERROR");
    put(PRINTER_ERROR_STATUS_FLAG_HEAD_TEMP_ERROR, "PRINTER_ERROR_STATUS_FLAG_HEAD_TEMP_ERROR");
    put(PRINTER_ERROR_STATUS_FLAG_OUT_OF_PAPER_ERROR, "PRINTER_ERROR_STATUS_FLAG_OUT_OF_PAPER_ERROR");
    put(PRINTER_ERROR_STATUS_FLAG_RPC_ERROR, "PRINTER_ERROR_STATUS_FLAG_RPC_ERROR");
    put(PRINTER_ERROR_STATUS_FLAG_USB_ALREADY_OPEN_ERROR, "PRINTER_ERROR_STATUS_FLAG_USB_ALREADY_OPEN_ERROR");
    put(PRINTER_ERROR_STATUS_FLAG_USB_CONNECTION_ERROR, "PRINTER_ERROR_STATUS_FLAG_USB_CONNECTION_ERROR");
    put(PRINTER_ERROR_STATUS_FLAG_VP_VOLTAGE_ERROR, "PRINTER_ERROR_STATUS_FLAG_VP_VOLTAGE_ERROR");
  }};

  /**
   * Set by openPrinter. closePrinter clears only printer, so context and merchant stay until the
   * next openPrinter.
   */
  private Context context;
  private Printer printer = null;
  private Merchant merchant;

  /**
   * Cached provider lookup: null until isSupported first runs, then reused for the life of the
   * class, so a provider installed afterwards is not noticed.
   */
  private static Boolean supported;

  /**
   * Looks the authority up with the package manager once and caches whether any provider answered.
   */
  public static boolean isSupported(Context context) {
    if (supported == null) {
      ProviderInfo provider = context.getPackageManager().resolveContentProvider(AUTHORITY, 0);
      supported = provider != null;
    }
    return supported;
  }

  /**
   * Asks the provider for status with an empty Bundle and builds the list. The first entry is the
   * reported status, or CONNECT_FAILURE when the reply or its status name is missing. BATTERY_15
   * follows if the battery bit is set. For example, error bits 257 (256 + 1) give the status plus
   * BATTERY_15 and bump the VP voltage counter. Any exception yields just CONNECT_FAILURE.
   */
  public static List<PrinterStatus> getStatus(Context context) {
    try {
      Bundle input = new Bundle();
      Bundle output = context.getContentResolver().call(CONTENT_URI, METHOD_STATUS, null, input);
      if (output == null) {
        return Collections.singletonList(PrinterStatus.CONNECT_FAILURE);
      }
      // Set before reading, so values unparcelled from the reply are resolved with this app's
      // class loader.
      output.setClassLoader(context.getClassLoader());
      String statusName = output.getString(RESULT_STATUS);
      List<PrinterStatus> statusList = new ArrayList<>();
      if (statusName == null) {
        statusList.add(PrinterStatus.CONNECT_FAILURE);
      } else {
        // valueOf throws for a name with no matching constant; the catch below then replaces the
        // whole result with CONNECT_FAILURE.
        statusList.add(PrinterStatus.valueOf(statusName));
      }
      // Bundle.getInt returns 0 when the key is absent, which means no flags are set and nothing
      // is recorded.
      int printerErrors = output.getInt(RESULT_PRINTER_ERROR);
      if ((printerErrors & PRINTER_ERROR_STATUS_FLAG_BATTERY_10) > 0) {
        statusList.add(PrinterStatus.BATTERY_15);
      }
      recordPrinterErrors(context, printerErrors);
      return statusList;
    } catch (Exception e) {
      ALog.e(Bayleaf.class, e, "getStatus failed");
      return Collections.singletonList(PrinterStatus.CONNECT_FAILURE);
    }
  }

  // error flags that get counted in metrics
  private static final int[] UNEXPECTED_PRINTER_ERRORS = {Bayleaf.PRINTER_ERROR_STATUS_FLAG_VP_VOLTAGE_ERROR,
      Bayleaf.PRINTER_ERROR_STATUS_FLAG_HEAD_ERROR,
      Bayleaf.PRINTER_ERROR_STATUS_FLAG_HEAD_TEMP_ERROR,
      Bayleaf.PRINTER_ERROR_STATUS_FLAG_FUSE_BLOWN,
      Bayleaf.PRINTER_ERROR_STATUS_FLAG_USB_CONNECTION_ERROR,
      Bayleaf.PRINTER_ERROR_STATUS_FLAG_USB_ALREADY_OPEN_ERROR,
      Bayleaf.PRINTER_ERROR_STATUS_FLAG_RPC_ERROR
  };

  /**
   * Increments one counter per set flag, named from PRINTER_ERROR_NAMES. For example, bits 10 (2 +
   * 8) bump print.error.bayleaf.PRINTER_ERROR_STATUS_FLAG_HEAD_ERROR and the FUSE_BLOWN counter.
   * Out-of-paper and battery bits are not in the list, so they are never counted.
   */
  private static void recordPrinterErrors(Context context, int printerErrors) {
    for (int code : UNEXPECTED_PRINTER_ERRORS) {
      if ((printerErrors & code) > 0) {
        String action = "print.error.bayleaf." + PRINTER_ERROR_NAMES.get(code);
        Counters.instance(context).increment(action);
      }
    }
  }

  /**
   * One thread is shared by every instance and every static call, so pipe writes run one at a time
   * in submission order.
   */
  private static final ExecutorService printExec = Executors.newSingleThreadExecutor();

  /**
   * Sends one bitmap as PNG through a pipe: the read end goes to the provider in the call Bundle
   * while the executor writes the bytes into the write end. Returns the provider's RESULT_PRINT
   * flag, or false when the reply is null, the call throws or the pipe cannot be created. A null
   * numLinesFwdAfterPrint leaves that extra out, and the reverse feed is always sent as 0.
   */
  public static boolean print(Context context, Bitmap bitmap, Integer numLinesFwdAfterPrint) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The whole image is compressed into memory first; PNG is lossless, so the quality value of
    // 100 does not change the output.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    ParcelFileDescriptor fdRead;
    try {
      ParcelFileDescriptor[] pfdPair = ParcelFileDescriptor.createPipe();
      fdRead = pfdPair[0];
      final ParcelFileDescriptor writeFd = pfdPair[1];
      // the PNG bytes are written to the pipe in the background while the provider reads them
      final Future<?> future = printExec.submit(new Runnable() {
        @Override
        public void run() {
          // Closing this stream closes the write descriptor, which tells the reader that the data
          // has ended; the close runs even if the write failed.
          FileOutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(writeFd);
          try {
            os.write(baos.toByteArray());
          } catch (IOException e1) {
            e1.printStackTrace();
          }
          try {
            os.close();
          } catch (IOException e1) {
            e1.printStackTrace();
          }
        }
      });
      try {
        Bundle input = new Bundle();
        input.putParcelable(EXTRA_BITMAP_FD, fdRead);
        if (numLinesFwdAfterPrint != null) {
          input.putInt(EXTRA_NUM_LINES_FWD_AFTER_PRINT, numLinesFwdAfterPrint);
        }
        input.putInt(EXTRA_NUM_LINES_REV_BEFORE_PRINT, 0);
        Bundle output = context.getContentResolver().call(CONTENT_URI, METHOD_PRINT, null, input);
        if (output == null) {
          return false;
        }
        output.setClassLoader(context.getClassLoader());
        return output.getBoolean(RESULT_PRINT);
      } catch (Exception e) {
        ALog.e(Bayleaf.class, e, "print failed");
        // cancel the write task in case it hasn't started yet
        future.cancel(true);
        return false;
      } finally {
        try {
          // The local read descriptor is closed on every path out of the call: success, null reply
          // or exception.
          fdRead.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } catch (IOException e) {
      // Reached only when the pipe itself cannot be created, so nothing was sent.
      e.printStackTrace();
      return false;
    }


  }

  @Override
  public boolean openPrinter(Context context, EngineMerchantImpl merchant, Printer printer) {
    this.context = context;
    this.printer = printer;
    this.merchant = merchant;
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
    return new ReceiptGenerator(this, this, RECEIPT_WIDTH, 100);
  }

  @Override
  public boolean printReceipt(Merchant merchant, int orderType, String parkingSpotNumber, PrintData printData) {
    ReceiptGenerator generator = getReceiptGenerator();
    View v = generator.createPaymentView(merchant, orderType, parkingSpotNumber, printData);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printPaymentRequest(Merchant merchant, Order order, PaymentRequest paymentRequest, String offlinePaymentDescription, String cardHolderName, int orderType) {
    ReceiptGenerator generator = getReceiptGenerator();
    View v = generator.createPaymentView(merchant, order, paymentRequest, offlinePaymentDescription, cardHolderName, orderType, null);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printGiftReceipt(Merchant merchant, Order order, int orderType) {
    ReceiptGenerator generator = getReceiptGenerator();
    View v = generator.createGiftView(merchant, order, orderType);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printOrderReceipt(Merchant merchant, Order order, List<String> printers, int orderType) {
    ReceiptGenerator generator = getReceiptGenerator();
    View v = generator.createOrderView(merchant, order, printers, orderType);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printGiftCardReceipt(Merchant merchant, GiftCardResponse giftCardResponse, int orderType) {
    ReceiptGenerator generator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
    View v = generator.createGiftCardView(merchant, giftCardResponse, orderType);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printBalanceInquiryReceipt(Merchant merchant, Payment payment, int orderType) {
    ReceiptGenerator generator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
    View v = generator.createBalanceInquiryView(merchant, payment, orderType);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printTokenRequestBasedReceipt(Merchant merchant, TokenRequest tokenRequest, int orderType, String memo) {
    ReceiptGenerator generator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
    View v = generator.createTokenRequestBasedView(merchant, tokenRequest, orderType, memo);
    return printImageFiles(getBitmapProvider(v));
  }

  @Override
  public boolean printText(List<String> message, int orderType) {
    // A null or empty list prints nothing and still reports success.
    if (message != null && message.size() > 0) {
      View v = getReceiptGenerator().createTextListView(message, orderType);
      return printImageFiles(getBitmapProvider(v));
    }
    return true;
  }

  @Override
  protected PrinterBitmapProvider getBitmapProvider(View v) {
    return new ViewBitmapProvider(v, 2048, false);
  }

  @Override
  public boolean printImageFiles(ArrayList<String> uriArray) {
    FilesBitmapProvider filesBitmapProvider =
        new FilesBitmapProvider(uriArray, getBaseContext(), RECEIPT_WIDTH);
    return printImageFiles(filesBitmapProvider);
  }

  @Override
  public boolean printImageFiles(PrinterBitmapProvider bitmapProvider) {
    if (super.printImageFiles(bitmapProvider)) {
      return true;
    }
    while (bitmapProvider.hasNext()) {
      Bitmap orig = bitmapProvider.next();
      boolean result = true;
      // wider bitmaps are scaled down to the receipt width
      int printWidth = RECEIPT_WIDTH;
      int origWidth = orig.getWidth();
      int origHeight = orig.getHeight();
      // Narrower bitmaps are sent as they are. The new height keeps the aspect ratio using integer
      // division; for example, 576 x 1000 becomes 384 x 666 (384 * 1000 / 576 = 666.67,
      // truncated).
      if (origWidth > printWidth) {
        orig = Bitmap.createScaledBitmap(orig, printWidth, printWidth * origHeight / origWidth, false);
      }
      // Only the last bitmap gets the bottom feed from getNumLinesFwdAfterPrint; earlier ones pass
      // 0, so no feed is added between pieces.
      if (bitmapProvider.hasNext()) {
        result = print(this, orig, 0);
      } else {
        result = print(this, orig, getNumLinesFwdAfterPrint());
      }
      if (!result) {
        return false;
      }
    }

    return true;
  }

  @Override
  public void openCashDrawer(int connectionId) {
    Bundle extras = new Bundle();
    try {
      final UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), CONTENT_URI);
      client.call(METHOD_OPEN_CASH_DRAWER, null, extras, null);
    } catch (Exception e) {
      ALog.e(this, e, "open cash drawer failed for printer: %s", printer);
    }
  }

  /**
   * Distinct powers of two, so several can be set in the one RESULT_PRINTER_ERROR int and tested
   * separately with &.
   */
  public static final int PRINTER_ERROR_STATUS_FLAG_VP_VOLTAGE_ERROR = 1;
  public static final int PRINTER_ERROR_STATUS_FLAG_HEAD_ERROR = 2;
  public static final int PRINTER_ERROR_STATUS_FLAG_HEAD_TEMP_ERROR = 4;
  public static final int PRINTER_ERROR_STATUS_FLAG_FUSE_BLOWN = 8;
  public static final int PRINTER_ERROR_STATUS_FLAG_OUT_OF_PAPER_ERROR = 16;
  public static final int PRINTER_ERROR_STATUS_FLAG_USB_CONNECTION_ERROR = 32;
  public static final int PRINTER_ERROR_STATUS_FLAG_USB_ALREADY_OPEN_ERROR = 64;
  public static final int PRINTER_ERROR_STATUS_FLAG_RPC_ERROR = 128;
  public static final int PRINTER_ERROR_STATUS_FLAG_BATTERY_10 = 256;

  /**
   * Key of the error bit set that getStatus reads.
   */
  private static final String RESULT_PRINTER_ERROR = "result_print_error";
  private static final String RESULT_BAD_DOTS = "result_bad_dots";


  @Override
  public List<PrinterStatus> getStatus(Printer printer) {
    return getStatus(this);
  }

  @Override
  public boolean isOrderPrinter() {
    return false;
  }

  // extra paper feed after the last bitmap, per the merchant's receipt properties
  private int getNumLinesFwdAfterPrint() {
    // Defaults to the larger feed when there is no merchant or no receipt properties, as before
    // openPrinter runs. Otherwise the extra white space flag picks 300 when true or 170 when
    // false.
    boolean shouldAdd = true;

    if (merchant != null && merchant.getReceiptProperties() != null) {
      shouldAdd = merchant.getReceiptProperties().isIncludeExtraWhiteSpaceBottomMini();
    }

    return shouldAdd ? NUM_LINES_FWD_AFTER_PRINT_MAX : NUM_LINES_FWD_AFTER_PRINT_MIN;
  }

  /**
   * Passed only as the forward feed of the last bitmap in printImageFiles.
   */
  private static final int NUM_LINES_FWD_AFTER_PRINT_MIN = 170;
  private static final int NUM_LINES_FWD_AFTER_PRINT_MAX = 300;
}
