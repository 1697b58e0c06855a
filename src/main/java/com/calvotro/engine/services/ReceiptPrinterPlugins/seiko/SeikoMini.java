/*
 * Prints receipts on a 384-dot mini printer by handing bitmaps to a separate content provider, and
 * also asks that provider for status and to open the cash drawer. Receipt methods render a view
 * with ReceiptGenerator, wrap it in a ViewBitmapProvider, and funnel into printImageFiles. That
 * method scales each chunk to the receipt width and sends it with the static print method. print
 * encodes the bitmap as PNG, streams it through a pipe written on a background thread, and passes
 * the read end to the provider's print call. Only the last chunk asks for paper to be fed
 * afterwards, by an amount taken from the merchant's receipt settings.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.seiko;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.FilesBitmapProvider;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.common2.printer.UnrecoverablePrintJobException;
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
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SeikoMini extends BitmapPrinterIntentService {

    public static final String AUTHORITY = "com.calvotro.seiko_lpt02_245";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String CONTENT_DIRECTORY = "printers";
    /**
     * Printing, status and cash drawer calls all target this URI.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
    /**
     * These method names and bundle keys must match what the provider expects; the RESULT keys are
     * read back from its reply bundle.
     */
    private static final String METHOD_OPEN_CASH_DRAWER = "openCashDrawer";
    private static final String METHOD_STATUS = "status";
    private static final String METHOD_PRINT = "print";
    private static final String RESULT_PRINT = "result_print";
    private static final String RESULT_STATUS = "result_status";
    private static final String EXTRA_BITMAP_FD = "bitmapFd";
    private static final String EXTRA_NUM_LINES_REV_BEFORE_PRINT = "numLinesRevBeforePrint";
    private static final String EXTRA_NUM_LINES_FWD_AFTER_PRINT = "numLinesFwdAfterPrint";

    /**
     * Widest bitmap sent to the printer; wider chunks are scaled down in printImageFiles.
     */
    public static final int RECEIPT_WIDTH = 384;

    /**
     * Static and single-threaded, so pipe writes from every instance and every print call run one
     * at a time.
     */
    private static final ExecutorService printExec = Executors.newSingleThreadExecutor();

    /**
     * Number of lines fed after the last segment: MAX when extra bottom
     * whitespace is included, MIN otherwise.
     */
    private static final int NUM_LINES_FWD_AFTER_PRINT_MAX = 300;
    private static final int NUM_LINES_FWD_AFTER_PRINT_MIN = 170;

    /**
     * Cached answer of isSupported, null until first checked; being static, the first answer is
     * returned for all later calls and contexts.
     */
    private static Boolean supported = null;

    private Printer printer = null;
    private Context context;
    /**
     * Set in openPrinter and read only to pick the paper feed after the last chunk.
     */
    private Merchant merchant;

    @Override
    public boolean openPrinter(Context context, EngineMerchantImpl engineMerchant, Printer printer) {
        this.context = context;
        this.printer = printer;
        this.merchant = engineMerchant;
        ALog.d(this, "opened printer: %s", printer);
        return true;
    }

    @Override
    public void closePrinter() {
        ALog.d(this, "closed printer: %s", printer);
        // Only the printer is cleared; context and merchant keep their values.
        printer = null;
    }

    @Override
    public ReceiptGenerator getReceiptGenerator() {
        return new ReceiptGenerator(this, this, RECEIPT_WIDTH, 100);
    }

    @Override
    public boolean printReceipt(Merchant merchant, int orderNumber, String employeeName, PrintData printData) {
        return printImageFiles(getBitmapProvider(getReceiptGenerator().createPaymentView(
                merchant, orderNumber, employeeName, printData)));
    }

    @Override
    public boolean printPaymentRequest(Merchant merchant, Order order, PaymentRequest request, String title, String employeeName, int orderNumber) {
        return printImageFiles(getBitmapProvider(getReceiptGenerator().createPaymentView(
                merchant, order, request, title, employeeName, orderNumber, null)));
    }

    @Override
    public boolean printGiftReceipt(Merchant merchant, Order order, int orderNumber) {
        return printImageFiles(getBitmapProvider(getReceiptGenerator().createGiftView(
                merchant, order, orderNumber)));
    }

    @Override
    public boolean printOrderReceipt(Merchant merchant, Order order, List<String> groupIds, int orderNumber) {
        return printImageFiles(getBitmapProvider(getReceiptGenerator().createOrderView(
                merchant, order, groupIds, orderNumber)));
    }

    @Override
    public boolean printGiftCardReceipt(Merchant engineMerchant,
                                        GiftCardResponse card,
                                        int orderNumber) {
        return printImageFiles(getBitmapProvider(
                new ReceiptGenerator(this, this, RECEIPT_WIDTH).createGiftCardView(
                        engineMerchant, card, orderNumber)));
    }

    @Override
    public boolean printBalanceInquiryReceipt(Merchant merchant, Payment payment, int orderNumber) {
        return printImageFiles(getBitmapProvider(
                new ReceiptGenerator(this, this, RECEIPT_WIDTH).createBalanceInquiryView(
                        merchant, payment, orderNumber)));
    }

    @Override
    public boolean printTokenRequestBasedReceipt(Merchant engineMerchant, TokenRequest tokenRequest, int orderNumber, String title) {
        return printImageFiles(getBitmapProvider(
                new ReceiptGenerator(this, this, RECEIPT_WIDTH).createTokenRequestBasedView(
                        engineMerchant, tokenRequest, orderNumber, title)));
    }

    @Override
    public boolean printText(List<String> stringsToPrint, int numCopies) {
        // A null or empty list prints nothing and still reports success.
        if (stringsToPrint != null && stringsToPrint.size() > 0)
            return printImageFiles(getBitmapProvider(getReceiptGenerator().createTextListView(stringsToPrint, numCopies)));

        return true;
    }

    /**
     * Get a Seiko bitmap provider given a view
     */
    @Override
    protected PrinterBitmapProvider getBitmapProvider(View view) {
        // Uses the plain ViewBitmapProvider rather than the padded Seiko one, with chunks at most
        // 2048 pixels high.
        return new ViewBitmapProvider(view, 2048, false);
    }

    /**
     * Hack to have a single print method used by public methods.
     */
    @Override
    public boolean printImageFiles(ArrayList<String> images) {
        // Files print in list order; unlike the full-size Seiko class, the list is not reversed.
        return printImageFiles(new FilesBitmapProvider(images, getBaseContext(), RECEIPT_WIDTH));
    }

    /**
     * Base print function.  All other print methods must eventually funnel into this method
     */
    @Override
    public boolean printImageFiles(PrinterBitmapProvider bitmapProvider) {
        // Starts true so that a provider with no chunks reports success.
        boolean status = true;
        if (super.printImageFiles(bitmapProvider)) {
            return true;
        }

        while (bitmapProvider.hasNext()) {
            Bitmap currentImage = bitmapProvider.next();
            if (currentImage != null) {
                int width = currentImage.getWidth();
                int height = currentImage.getHeight();
                if (width > RECEIPT_WIDTH) {
                    // Scale the image to the receipt-printer width
                    height = height * RECEIPT_WIDTH / width;
                    width = RECEIPT_WIDTH;
                    // Filtering is off, so pixels are sampled without smoothing.
                    currentImage = Bitmap.createScaledBitmap(currentImage, width, height, false);
                }
                // hasNext is checked after next(), so it tells whether this chunk was the last;
                // earlier chunks are sent with a feed of 0 lines.
                if (bitmapProvider.hasNext()) {
                    status = print(this, currentImage, 0);
                } else {
                    // The last segment rolls the paper forward after printing
                    status = print(this, currentImage, getNumLinesFwdAfterPrint());
                }

                // The first failed chunk ends the job; later chunks are not sent and false is
                // returned.
                if (!status) {
                    break;
                }
            } else {
                // A null chunk aborts the whole job with an exception rather than a false result.
                throw new UnrecoverablePrintJobException("Error loading image.  Bitmap provider returned null object!");
            }
        }
        return status;
    }

    private int getNumLinesFwdAfterPrint() {
        // A null merchant or null receipt properties counts as wanting extra whitespace, giving
        // 300 lines; otherwise the flag picks 300 or 170.
        boolean extraWhiteSpace = merchant == null || merchant.getReceiptProperties() == null ||
                merchant.getReceiptProperties().isIncludeExtraWhiteSpaceBottomMini();
        return extraWhiteSpace ? NUM_LINES_FWD_AFTER_PRINT_MAX : NUM_LINES_FWD_AFTER_PRINT_MIN;
    }

    @Override
    public void openCashDrawer(final int pinNumber) {
        final Bundle result = new Bundle();
        try {
            // Needs the context stored by openPrinter. The pin number is not used, and any failure
            // is only logged, so the caller cannot tell whether the drawer opened.
            final UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), CONTENT_URI);
            client.call(METHOD_OPEN_CASH_DRAWER, null, result, null);
        } catch (Exception e) {
            ALog.e(this, e, "open cash drawer failed for printer: %s", printer);
        }
    }

    @Override
    public List<PrinterStatus> getStatus(Printer p) {
        // Ignores the printer argument and asks the provider through this service's own context.
        return getStatus(this);
    }

    public static boolean isSupported(Context context) {
        // Only the first call resolves the provider by its authority; later calls reuse the cached
        // answer.
        if (null == supported) {
            supported = context.getPackageManager().resolveContentProvider(AUTHORITY, 0) != null;
        }
        return supported;
    }

    /**
     * Always returns a one-element list: the provider's status, or CONNECT_FAILURE when the reply
     * is null, has no status string, or anything throws.
     */
    public static List<PrinterStatus> getStatus(Context context) {
        try {
            final Bundle request = new Bundle();
            final Bundle result = context.getContentResolver().call(CONTENT_URI, METHOD_STATUS, null, request);
            if (result == null) {
                // interpret as failed connection
                return Collections.singletonList(PrinterStatus.CONNECT_FAILURE);
            }

            // the result comes from the provider; unparcel it with our class loader
            result.setClassLoader(context.getClassLoader());
            final String statusString = result.getString(RESULT_STATUS);
            // valueOf throws for a name that PrinterStatus does not define, and the catch below
            // turns that into CONNECT_FAILURE as well.
            final PrinterStatus status = statusString != null ? PrinterStatus.valueOf(statusString) : PrinterStatus.CONNECT_FAILURE;
            return Collections.singletonList(status);

        } catch (Exception e) {
            ALog.e(SeikoMini.class, e, "getStatus failed");
            return Collections.singletonList(PrinterStatus.CONNECT_FAILURE);
        }
    }

    /**
     * Sends one bitmap and returns the provider's RESULT_PRINT answer, or false on pipe failure, a
     * null reply or any exception; a null feed count leaves that extra out of the request.
     */
    public static boolean print(Context context, Bitmap bitmap, final Integer numLinesFwdAfterPrint) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole PNG is held in memory before the pipe exists; PNG is lossless, so the quality
        // of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        ParcelFileDescriptor[] pfds = null;
        try {
            pfds = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        final ParcelFileDescriptor readFd = pfds[0];
        final ParcelFileDescriptor writeFd = pfds[1];

        // The write runs on printExec because a pipe buffers only a little data, and writing the
        // full PNG on this thread before the call could block with no reader. The provider reads
        // the other end during the call below.
        final Future<?> writeFuture = printExec.submit(new Runnable() {
            @Override
            public void run() {
                final FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(writeFd);
                try {
                    fos.write(baos.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Closing the write end gives the reader end-of-file, which marks where the
                    // image stops.
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });

        try {
            final Bundle request = new Bundle();
            request.putParcelable(EXTRA_BITMAP_FD, readFd);
            if (numLinesFwdAfterPrint != null) {
                request.putInt(EXTRA_NUM_LINES_FWD_AFTER_PRINT, numLinesFwdAfterPrint);
            }

            // No reverse feed before printing
            request.putInt(EXTRA_NUM_LINES_REV_BEFORE_PRINT, 0);
            final Bundle result = context.getContentResolver().call(CONTENT_URI, METHOD_PRINT, null, request);
            if (result == null) {
                // interpret as print failed
                return false;
            }

            // the result comes from the provider; unparcel it with our class loader
            result.setClassLoader(context.getClassLoader());

            return result.getBoolean(RESULT_PRINT);

        } catch (Exception e) {
            ALog.e(SeikoMini.class, e, "print failed");
            // Interrupts the writer if it is still running, so it stops rather than waiting on a
            // pipe no one will read.
            writeFuture.cancel(true);
            return false;
        } finally {
            try {
                // This side's read end is closed on every path, including success, once the call
                // has returned.
                readFd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isOrderPrinter() {
        return false;
    }
}
