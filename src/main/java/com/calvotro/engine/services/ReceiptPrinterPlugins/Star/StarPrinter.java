/*
 * Prints receipts on Star printers reached over TCP by rendering each receipt type to a bitmap and
 * sending it to the printer, and maps the printer's status flags to SDK printer statuses.
 * openPrinter must run first, because it stores the context and builds the port name that the
 * print, cash drawer and status calls all read. Each receipt method has a ReceiptGenerator build a
 * View at RECEIPT_WIDTH, wraps that View in a ViewBitmapProvider, and passes it to
 * printImageFiles. printImageFiles gives the superclass the first attempt and only falls back to
 * PrinterFunctions.PrintBitmap when that attempt returns false. Subclasses supply the port
 * settings string.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.Star;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.BitmapUtils;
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
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class StarPrinter extends BitmapPrinterIntentService {
    /**
     * Width used for every receipt layout: it is passed to each ReceiptGenerator and to
     * PrintBitmap, so views and bitmaps share one width.
     */
    public static final int RECEIPT_WIDTH = 576;
    protected Printer printer = null;
    protected int sleepTime;
    Context context;
    String portName;

    @Override
    public boolean openPrinter(Context context, EngineMerchantImpl engineMerchant, Printer printer) {
        this.context = context;
        this.printer = printer;
        // The port name is "TCP:" followed by the printer's IP. Printing, opening the drawer and
        // getStatus all reuse this value, so none of them can reach the printer until this method
        // has run.
        this.portName = "TCP:" + printer.getIp();
        // Set on every open. PrintBitmap receives it on the fallback print path.
        sleepTime = 500;
        return true;
    }

    @Override
    public void closePrinter() {
        this.printer = null;
    }

    @Override
    public boolean printImageFiles(PrinterBitmapProvider bitmapProvider) {
        // If the superclass reports success, the bitmaps are not sent again through PrintBitmap.
        if (super.printImageFiles(bitmapProvider)) {
            return true;
        }

        try {
            // Fallback path. Any exception, including a port failure, is logged and turned into a
            // false return.
            PrinterFunctions.PrintBitmap(context, sleepTime, portName, getPortSettings(), bitmapProvider, RECEIPT_WIDTH);
            return true;
        } catch (Exception e) {
            ALog.w(this, "%s", e);
            return false;
        }
    }

    @Override
    public boolean printImageFiles(final ArrayList<String> bitmapFiles) {
        return printImageFiles(new PrinterBitmapProvider() {
            // Cursor into bitmapFiles. Each next() call moves it forward by one, so each file is
            // decoded once, only when it is requested.
            int bNum = 0;

            @Override
            public boolean hasNext() {
                return bNum < bitmapFiles.size();
            }

            @Override
            public Bitmap next() {
                if (bNum < bitmapFiles.size()) {
                    String bitmapFile = bitmapFiles.get(bNum++);
                    InputStream is = BitmapUtils.getBitmapInputStream(context, bitmapFile);
                    // A file whose stream cannot be opened yields a null bitmap. The cursor has
                    // already moved past it, so the next call goes on to the following file.
                    if (is == null) {
                        return null;
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    try {
                        // The stream is closed after decoding. A failure to close is only logged
                        // and the decoded bitmap is still returned.
                        is.close();
                    } catch (Exception e) {
                        ALog.w(this, "%s", e);
                    }
                    return bitmap;
                }
                return null;
            }

            @Override
            public void clear() {
                // Deletes every file in the list, including files never read through next().
                for (String filename : bitmapFiles) {
                    BitmapUtils.deleteBitmap(context, filename);
                }

            }
        });
    }

    @Override
    public boolean printReceipt(Merchant merchant, int flags, String note, PrintData pd) {
        ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
        return printImageFiles(getBitmapProvider(receiptGenerator.createPaymentView(merchant, flags, note, pd)));
    }

    @Override
    public boolean printPaymentRequest(Merchant merchant, Order order, PaymentRequest payReq, String note, String taxesTotal, int flags) {
        ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
        return printImageFiles(getBitmapProvider(receiptGenerator.createPaymentView(merchant, order, payReq, note, taxesTotal, flags, null)));
    }

    @Override
    public boolean printGiftReceipt(Merchant merchant, Order order, int flags) {
        ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
        return printImageFiles(getBitmapProvider(receiptGenerator.createGiftView(merchant, order, flags)));
    }

    @Override
    public boolean printOrderReceipt(Merchant merchant, Order order, List<String> lineItemIdsToFilter, int flags) {
        ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
        return printImageFiles(getBitmapProvider(receiptGenerator.createOrderView(merchant, order, lineItemIdsToFilter, flags)));
    }

    @Override
    public boolean printGiftCardReceipt(Merchant merchant, GiftCardResponse giftResponse, int flags) {
        ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
        return printImageFiles(getBitmapProvider(receiptGenerator.createGiftCardView(merchant, giftResponse, flags)));
    }

    @Override
    public boolean printBalanceInquiryReceipt(Merchant merchant, Payment payment, int flags) {
        ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
        return printImageFiles(getBitmapProvider(receiptGenerator.createBalanceInquiryView(merchant, payment, flags)));
    }

    @Override
    public boolean printTokenRequestBasedReceipt(Merchant merchant, TokenRequest extras, int flags, String receiptName) {
        ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
        return printImageFiles(getBitmapProvider(receiptGenerator.createTokenRequestBasedView(merchant, extras, flags, receiptName)));
    }

    @Override
    public boolean printText(List<String> strings, int flags) {
        boolean printed = true;
        // A null or empty list prints nothing and still returns true.
        if (strings != null && strings.size() > 0) {
            ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, RECEIPT_WIDTH);
            printed = printImageFiles(getBitmapProvider(receiptGenerator.createTextListView(strings, flags)));
        }
        return printed;
    }

    @Override
    protected PrinterBitmapProvider getBitmapProvider(View view) {
        // Every View-based receipt is turned into bitmaps through this provider, using the fixed
        // arguments 2048 and false.
        return new ViewBitmapProvider(view, 2048, false);
    }

    @Override
    public void openCashDrawer(int cashDrawerId) {
        try {
            // Uses the port name and subclass port settings from openPrinter. The cashDrawerId
            // argument is not passed on. A port failure is only logged.
            PrinterFunctions.OpenCashDrawer(context, portName, getPortSettings());
        } catch (StarIOPortException e) {
            ALog.e(this, e, "open cash drawer failed for printer: %s", printer);
        }
    }

    /**
     * @see PrinterIntentService#getReceiptGenerator()
     */
    @Override
    public ReceiptGenerator getReceiptGenerator() {
        return new ReceiptGenerator(this, this, RECEIPT_WIDTH);
    }

    protected abstract String getPortSettings();

    @Override
    public boolean isOrderPrinter() {
        return false;
    }

    @Override
    public List<PrinterStatus> getStatus(Printer printer) {
        // The printer argument is not used. Status comes from the port name stored by openPrinter.
        return getPrinterStatus(this, portName);
    }

    public static List<PrinterStatus> getPrinterStatus(Context context, String portName) {
        List<PrinterStatus> list = null;
        try {
            // Uses an empty settings string, not getPortSettings(), so this static method can be
            // called without an instance, as StarSP700Ethernet does.
            StarPrinterStatus status = PrinterFunctions.CheckStatus(context, portName, "");
            list = toPrinterStatus(status);
        } catch (Exception e) {
            // Any failure, including an unreachable port, produces a single-entry list holding
            // CONNECT_FAILURE instead of an exception.
            list = new ArrayList<PrinterStatus>(Arrays.asList(PrinterStatus.CONNECT_FAILURE));
            ALog.i(StarPrinter.class, "failed to get printer status from port: %s, exception was: %s", portName, e.getMessage());
        }

        return list;
    }

    public static ArrayList<PrinterStatus> toPrinterStatus(StarPrinterStatus status) {
        ArrayList<PrinterStatus> result = new ArrayList<PrinterStatus>();

        if (status.receiptPaperEmpty) {
            result.add(PrinterStatus.OUT_OF_PAPER);
        }

        if (status.receiptPaperNearEmptyInner) {
            result.add(PrinterStatus.LOW_PAPER);
        }

        if (status.receiptPaperNearEmptyOuter) {
            // Inner and outer near-empty sensors both map to LOW_PAPER, which is added only once.
            // For example, both flags set gives just [LOW_PAPER].
            if (result.contains(PrinterStatus.LOW_PAPER) != true) {
                result.add(PrinterStatus.LOW_PAPER);
            }
        }

        if (status.coverOpen) {
            result.add(PrinterStatus.COVER_OPEN);
        }

        if (status.offline) {
            result.add(PrinterStatus.OFFLINE);
        }

        // OK appears only when no other flag matched, so it never sits beside another status. For
        // example, paper empty plus cover open gives [OUT_OF_PAPER, COVER_OPEN].
        if (result.isEmpty()) {
            result.add(PrinterStatus.OK);
        }

        return result;
    }
}
