/*
 * Prints receipts by rendering them as views, turning the views into bitmaps, and handing those
 * bitmaps to a content provider at the com.calvotro.seiko.remote authority through call().
 * openPrinter must run first, because it stores the context and the Printer that every provider
 * call uses. Each print method builds a PrinterBitmapProvider and funnels into printImageFiles.
 * That method lets the superclass try first; otherwise it PNG-encodes every bitmap and streams
 * each one through its own pipe, while a shared thread pool writes the bytes as the provider reads
 * them. Status, discovery and cash drawer requests are plain call()s whose Bundle results are
 * unpacked with this app's class loader.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.seiko;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.BitmapUtils;
import com.calvotro.common2.printer.FilesBitmapProvider;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.common2.printer.StaticPrinterBitmapProvider;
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
import com.calvotro.sdk.v3.payments.Credit;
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
 * Receipt printer that prints through the Seiko remote content provider.
 */
public class SeikoRemote extends BitmapPrinterIntentService {

  public static final String AUTHORITY = "com.calvotro.seiko.remote";
  public static final String CONTENT_DIRECTORY = "printers";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
  public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);

  /**
   * Pixel width used by every receipt generator and file bitmap provider in this class.
   */
  public static final int RECEIPT_WIDTH = 576;

  /**
   * These method names, together with the extra and result keys below, form the protocol shared
   * with the provider, so both sides must use the same strings.
   */
  public static final String METHOD_PRINT_ALL = "printAll";
  public static final String METHOD_PRINT = "print";
  private static final String METHOD_OPEN_CASHDRAWER = "openCashDrawer";
  public static final String METHOD_STATUS = "status";
  public static final String METHOD_DISCOVER = "discover";

  public static final String RESULT_PRINT = "result_print";

  public static final String RESULT_OPEN_CASHDRAWER = "result_open_cash_drawer";

  public static final String RESULT_STATUS = "result_status";

  public static final String RESULT_DISCOVER = "result_discover";

  private static final String EXTRA_PRINTER = "printer";
  private static final String EXTRA_BITMAP_FD = "bitmapFd";
  private static final String EXTRA_BITMAP_FDS = "bitmapFds";
  private static final String EXTRA_CUT = "cut";

  /**
   * Static cached pool shared by all instances; it runs the pipe writers so several bitmaps can be
   * written at once, creating threads as needed and reusing idle ones.
   */
  private static final ExecutorService printExec = Executors.newCachedThreadPool();

  /**
   * Both fields are set by openPrinter and read by every provider call; closePrinter clears only
   * printer.
   */
  private Context context = null;
  private Printer printer = null;
  
  @Override
  public boolean openPrinter(Context context, EngineMerchantImpl engineMerchant, Printer printer) {
    this.printer = printer;
    this.context = context;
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
    // The fourth argument, 100, is passed as given; the gift card, balance and token receipt
    // methods below use the three-argument constructor instead.
    return new ReceiptGenerator(this, this, RECEIPT_WIDTH, 100);
  }

  @Override
  public boolean printReceipt(Merchant merchant, int flags, String note, PrintData pd) {
    
    // Renders the view through getBitmapProvider and then takes the shared printImageFiles path,
    // as every receipt method below does.
    PrinterBitmapProvider bitmapProvider = getBitmapProvider(getReceiptGenerator().createPaymentView(merchant, flags, note, pd));
    return printImageFiles(bitmapProvider);
  }

  @Override
  public boolean printPaymentRequest(Merchant merchant,
      Order order,
      PaymentRequest preAuth,
      String payUrl,
      String terminalFooter,
      int copy
      ) {
    View paymentView = 
        getReceiptGenerator().createPaymentView(merchant, order, preAuth, payUrl, terminalFooter, copy, null);
    return printImageFiles(getBitmapProvider(paymentView));
  }

  @Override
  public boolean printGiftReceipt(Merchant merchant, Order order, int copy) {
    PrinterBitmapProvider bitmapProvider = getBitmapProvider(getReceiptGenerator().createGiftView(merchant, order, copy));
    return printImageFiles(bitmapProvider);
  }

  @Override
  public boolean printOrderReceipt(Merchant merchant, Order order, List<String> ids, int copies) {
    return printImageFiles(getBitmapProvider(getReceiptGenerator().createOrderView(merchant, order, ids, copies)));
  }

  @Override
  public boolean printGiftCardReceipt(Merchant merchant, GiftCardResponse response, int copies) {
    return printImageFiles(getBitmapProvider(new ReceiptGenerator(this, this, RECEIPT_WIDTH).createGiftCardView(merchant, response, copies)));
  }

  @Override
  public boolean printBalanceInquiryReceipt(Merchant merchant, Payment payment, int copies) {
    return printImageFiles(getBitmapProvider(new ReceiptGenerator(this, this, RECEIPT_WIDTH).createBalanceInquiryView(merchant, payment, copies)));
  }

  @Override
  public boolean printTokenRequestBasedReceipt(Merchant merchant, TokenRequest tokenRequest, int copy, String payUrl) {
    PrinterBitmapProvider bitmapProvider = getBitmapProvider(new ReceiptGenerator(this, this, RECEIPT_WIDTH).createTokenRequestBasedView(merchant, tokenRequest, copy, payUrl));
    return printImageFiles(bitmapProvider);
  }
  
  @Override
  public boolean printTestPage(Merchant merchant) {
    // The test bitmap is padded by addLinefeeds with 100 and then printed as a single static
    // bitmap.
    Bitmap bitmap = addLinefeeds(BitmapUtils.testBitmap(this, merchant, RECEIPT_WIDTH), 100);
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    bitmaps.add(bitmap);
    return printImageFiles(new StaticPrinterBitmapProvider(bitmaps));
  }
  
  @Override
  public boolean printText(List<String> lines, int feed) {
    // Null or empty input prints nothing and still reports success.
    if (lines != null && lines.size() > 0) {
      return printImageFiles(getBitmapProvider(getReceiptGenerator().createTextListView(lines, feed)));
    }
    return true;
  }
  
  public PrinterBitmapProvider getBitmapProvider(View view) {
    // The arguments 2048 and true are handed to ViewBitmapProvider unchanged.
    return new ViewBitmapProvider(view, 2048, true);
  }
  
  @Override
  public boolean printImageFiles(ArrayList<String> filenames) {
    // Loads the files at RECEIPT_WIDTH using the service's base context, not the context stored by
    // openPrinter.
    PrinterBitmapProvider bmps = new FilesBitmapProvider(filenames, getBaseContext(), RECEIPT_WIDTH);
    return printImageFiles(bmps);
  }
  
  @Override
  public boolean printImageFiles(PrinterBitmapProvider bmps) {
    // The superclass gets the first try; only when it returns false are the bitmaps sent to the
    // provider with printAll.
    if (super.printImageFiles(bmps)) { return true; }
    return print(bmps);
  }

  @Override
  public void openCashDrawer(int maxAttempts) {
    Bundle bundle = new Bundle();
    bundle.putParcelable(EXTRA_PRINTER, printer);

    try {
      Bundle result = new UnstableCallClient(context.getContentResolver(), CONTENT_URI).call(METHOD_OPEN_CASHDRAWER, null, bundle, null);
      // A null result and a false flag both count as failure; failures are only logged, so callers
      // never see an error.
      if (!(result != null && result.getBoolean(RESULT_OPEN_CASHDRAWER, false))) {
        ALog.e(this, "open cash drawer failed for printer: %s", printer);
      }
    } catch (Exception e) {
      ALog.e(this, e, "open cash drawer failed for printer: %s", printer);
    }

  }
  
  @Override
  public List<PrinterStatus> getStatus(Printer printer) {
    // The service is itself a Context, so it serves as the context for the static variant.
    return getStatus(this, printer);
  }
  
  @Override
  public boolean isOrderPrinter() {
    return false;
  }

  /**
   * Works without an opened printer, since only the given context is needed; any exception or null
   * result becomes an empty list.
   */
  public static List<Printer> discover(Context context) {
    try {
      Bundle args = new Bundle();
      Bundle result = new UnstableCallClient(context.getContentResolver(), CONTENT_URI).call(METHOD_DISCOVER, null, args, null);
      if (result == null) {
        return Collections.emptyList();
      }
      // Without this class loader, unparcelling Printer objects from the returned Bundle can fail,
      // because the default loader does not know the app's classes.
      result.setClassLoader(context.getClassLoader());
      return result.getParcelableArrayList(RESULT_DISCOVER);
    } catch (Exception e) {
      ALog.e(SeikoRemote.class, e, "discovery failed");
      return Collections.emptyList();
    }
  }

  /**
   * Follows the same pattern as discover, with the printer as the only extra.
   */
  public static List<PrinterStatus> getStatus(Context context, Printer printer) {
    try {
      Bundle args = new Bundle();
      args.putParcelable(EXTRA_PRINTER, printer);
      Bundle result = new UnstableCallClient(context.getContentResolver(), CONTENT_URI).call(METHOD_STATUS, null, args, null);
      if (result == null) {
        return Collections.emptyList();
      }
      result.setClassLoader(context.getClassLoader());
      return result.getParcelableArrayList(RESULT_STATUS);
    } catch (Exception e) {
      ALog.e(SeikoRemote.class, e, "get status failed");
      return Collections.emptyList();
    }
  }

  /**
   * Single-bitmap variant of the print path; it also sends a cut flag and uses the print method
   * instead of printAll.
   */
  private boolean print(Bitmap bitmap, boolean cut) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // PNG is lossless, so the quality value 100 is ignored; the whole encoding is held in memory.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

    ParcelFileDescriptor[] pipe;
    try {
      // createPipe returns the read end first and the write end second.
      pipe = ParcelFileDescriptor.createPipe();
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }

    ParcelFileDescriptor in = pipe[0];
    ParcelFileDescriptor out2 = pipe[1];
    // The bytes are written on another thread because a pipe holds only a small buffer: the
    // provider starts reading only after it receives the read end, so writing here before the call
    // would block once the buffer filled.
    Future<?> future = write(out.toByteArray(), out2);

    try {
      Bundle args = new Bundle();
      args.putParcelable(EXTRA_PRINTER, printer);
      // The read end travels to the provider inside the Bundle, and Binder gives the provider its
      // own duplicate of the descriptor.
      args.putParcelable(EXTRA_BITMAP_FD, in);
      args.putBoolean(EXTRA_CUT, cut);

      Bundle result = new UnstableCallClient(context.getContentResolver(), AUTHORITY_URI).call(METHOD_PRINT, null, args, null);
      if (result == null) {
        return false;
      }
      result.setClassLoader(context.getClassLoader());

      // Without a default argument, getBoolean yields false when the provider leaves the key out.
      return result.getBoolean(RESULT_PRINT);
    } catch (Exception e) {
      ALog.e(SeikoRemote.this, e, "print failed");
      return false;
    } finally {
      // Cancelling interrupts a writer that is still running, and the local read end is closed
      // whatever the outcome, since the provider holds its own copy.
      future.cancel(true);
      try {
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private boolean print(PrinterBitmapProvider bitmapProvider) {
    List<Future<?>> futures = new ArrayList<Future<?>>();
    ArrayList<ParcelFileDescriptor> fds = new ArrayList<ParcelFileDescriptor>();

    // Every bitmap is encoded and given its own pipe before the single call. With three bitmaps,
    // for example, the provider receives a list of three read ends, each fed by its own writer
    // task, and all PNG data stays in memory until it is written.
    while (bitmapProvider.hasNext()) {
      Bitmap bitmap = bitmapProvider.next();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

      ParcelFileDescriptor[] pipe;
      try {
        pipe = ParcelFileDescriptor.createPipe();
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }

      ParcelFileDescriptor in = pipe[0];
      ParcelFileDescriptor out2 = pipe[1];

      // Each writer starts right away on the cached pool, so all pipes can drain concurrently in
      // whatever order the provider reads them.
      futures.add(write(out.toByteArray(), out2));

      fds.add(in);
    }

    try {
      Bundle args = new Bundle();
      args.putParcelable(EXTRA_PRINTER, printer);
      // An empty bitmap provider still makes the call, with an empty list.
      args.putParcelableArrayList(EXTRA_BITMAP_FDS, fds);

      Bundle result = new UnstableCallClient(context.getContentResolver(), AUTHORITY_URI).call(METHOD_PRINT_ALL, null, args, null);
      if (result == null) {
        return false;
      }
      result.setClassLoader(context.getClassLoader());

      return result.getBoolean(RESULT_PRINT);
    } catch (Exception e) {
      ALog.e(SeikoRemote.this, e, "print failed");
      return false;
    } finally {
      // Cleanup repeats the single-bitmap path for every pipe: each writer is cancelled and each
      // local read end is closed.
      for (Future<?> future : futures) {
        future.cancel(true);
      }
      for (ParcelFileDescriptor fd : fds) {
        try {
          fd.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private Future<?> write(final byte[] data, final ParcelFileDescriptor writeFd) {
    return printExec.submit(new Runnable() {
      @Override
      public void run() {
        // AutoCloseOutputStream owns writeFd, so closing the stream also closes the write end,
        // which gives the reader end-of-file after the last byte.
        FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(writeFd);
        try {
          fos.write(data);
        } catch (IOException e) {
          // Write failures are only printed; the print result comes solely from the provider's
          // reply.
          e.printStackTrace();
        } finally {
          try {
            fos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

}
