/*
 * Drives a receipt printer reached through a content provider at a fixed authority. Static helpers
 * check whether that provider is installed, turn its status reply into PrinterStatus values, look
 * for the printer's USB IDs, and send one PNG-encoded bitmap per call through a pipe. Instance
 * methods render each receipt kind into a view with ReceiptGenerator, wrap it in a bitmap provider
 * and pass it to printImageFiles. That method tries the superclass first; if that returns false,
 * it prints each bitmap itself, scaled to at most RECEIPT_WIDTH pixels wide, and cuts only after
 * the last one. openPrinter must run before openCashDrawer, since it stores the context that
 * method uses.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.goldenoak;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common2.printer.FilesBitmapProvider;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.engine.services.BitmapPrinterIntentService;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerator;
import com.calvotro.engine.services.ReceiptPrinterPlugins.seiko.SeikoViewBitmapProvider;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Goldenoak extends BitmapPrinterIntentService {
    public static final String AUTHORITY = "com.calvotro.android.seiko_goldenoak";
    public static final String CONTENT_DIRECTORY = "printers";

    private static final String RESULT_DEVICE_STATUS = "device_status";
    private static final String RESULT_BAD_DOTS = "result_bad_dots";
    private static final String RESULT_PRINT = "result_print";
    private static final String RESULT_PRINTER_ERROR = "result_print_error";
    private static final String RESULT_PRINTER_STATUS = "printer_statuses";

    private static final String METHOD_PRINT = "print";
    private static final String METHOD_STATUS = "status";
    private static final String METHOD_OPEN_CASH_DRAWER = "openCashDrawer";
    private static final String EXTRA_CUT_PAPER = "cutPaper";
    private static final String EXTRA_BITMAP_FD = "bitmapFd";
    private static final String EXTRA_NUM_LINES_REV_BEFORE_PRINT = "numLinesRevBeforePrint";
    private static final String EXTRA_NUM_LINES_FWD_AFTER_PRINT = "numLinesFwdAfterPrint";
    /**
     * Upper bound on printed bitmap width; it is also passed to every ReceiptGenerator and to
     * FilesBitmapProvider so rendered content is laid out at this width.
     */
    public static final int RECEIPT_WIDTH = 585;
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, CONTENT_DIRECTORY);
    /**
     * Each flag is a single bit, so one error code can report several conditions at once; for
     * example 0x00000110 means out of paper plus the battery flag.
     */
    public static final int PRINTER_ERROR_STATUS_FLAG_VP_VOLTAGE_ERROR = 0x00000001;
    public static final int PRINTER_ERROR_STATUS_FLAG_HEAD_ERROR = 0x00000002;
    public static final int PRINTER_ERROR_STATUS_FLAG_HEAD_TEMP_ERROR = 0x00000004;
    public static final int PRINTER_ERROR_STATUS_FLAG_FUSE_BLOWN = 0x00000008;
    public static final int PRINTER_ERROR_STATUS_FLAG_OUT_OF_PAPER_ERROR = 0x00000010;
    public static final int PRINTER_ERROR_STATUS_FLAG_USB_CONNECTION_ERROR = 0x00000020;
    public static final int PRINTER_ERROR_STATUS_FLAG_USB_ALREADY_OPEN_ERROR = 0x00000040;
    public static final int PRINTER_ERROR_STATUS_FLAG_RPC_ERROR = 0x00000080;
    public static final int PRINTER_ERROR_STATUS_FLAG_BATTERY_10 = 0x00000100;

    /**
     * Maps each flag to its constant name; recordPrinterErrors uses these names to build counter
     * keys.
     */
    public static final Map<Integer, String> PRINTER_ERROR_NAMES = new HashMap<Integer, String>() {
        {
            put(PRINTER_ERROR_STATUS_FLAG_VP_VOLTAGE_ERROR, "PRINTER_ERROR_STATUS_FLAG_VP_VOLTAGE_ERROR");
            put(PRINTER_ERROR_STATUS_FLAG_HEAD_ERROR, "PRINTER_ERROR_STATUS_FLAG_HEAD_ERROR");
            put(PRINTER_ERROR_STATUS_FLAG_HEAD_TEMP_ERROR, "PRINTER_ERROR_STATUS_FLAG_HEAD_TEMP_ERROR");
            put(PRINTER_ERROR_STATUS_FLAG_FUSE_BLOWN, "PRINTER_ERROR_STATUS_FLAG_FUSE_BLOWN");
            put(PRINTER_ERROR_STATUS_FLAG_OUT_OF_PAPER_ERROR, "PRINTER_ERROR_STATUS_FLAG_OUT_OF_PAPER_ERROR");
            put(PRINTER_ERROR_STATUS_FLAG_USB_CONNECTION_ERROR, "PRINTER_ERROR_STATUS_FLAG_USB_CONNECTION_ERROR");
            put(PRINTER_ERROR_STATUS_FLAG_USB_ALREADY_OPEN_ERROR, "PRINTER_ERROR_STATUS_FLAG_USB_ALREADY_OPEN_ERROR");
            put(PRINTER_ERROR_STATUS_FLAG_RPC_ERROR, "PRINTER_ERROR_STATUS_FLAG_RPC_ERROR");
            put(PRINTER_ERROR_STATUS_FLAG_BATTERY_10, "PRINTER_ERROR_STATUS_FLAG_BATTERY_10");
        }
    };

    private static final String CUT_PAPER_PARTIAL = "PARTIAL";
    private static final String CUT_PAPER_FULL = "FULL";

    private static final String EXTRA_CASH_DRAWER_INDEX = "cash_drawer_index";

    /**
     * Compared together with VID_SEIKO in isPrinterUsbSignature; a device matches only when both
     * IDs are equal.
     */
    private static final int PID_SEIKO = 278;
    private static final int VID_SEIKO = 1561;

    /**
     * Applied only on the call that also cuts the paper, which is the last bitmap of a job.
     */
    private static final int NUM_LINES_FWD_AFTER_PRINT = 4; // See EXTRA_NUM_LINES_FWD_AFTER_PRINT

    /**
     * The first call resolves the provider authority and caches the answer in the static field;
     * later calls return the cached value, even if the provider is installed or removed
     * afterwards.
     */
    public static boolean isSupported(Context context) {
        if (supported == null) {
            supported = false;
            PackageManager packageManager = context.getPackageManager();
            ProviderInfo pi = packageManager.resolveContentProvider(Goldenoak.AUTHORITY, 0);
            if (pi != null)
                supported = true;
        }
        return supported;
    }

    /**
     * Null means the provider has not been looked up yet.
     */
    private static Boolean supported;

    /**
     * Leaves out the out-of-paper and battery flags, so recordPrinterErrors does not count those
     * conditions.
     */
    private static final int[] UNEXPECTED_PRINTER_ERRORS = {PRINTER_ERROR_STATUS_FLAG_VP_VOLTAGE_ERROR, PRINTER_ERROR_STATUS_FLAG_HEAD_ERROR, PRINTER_ERROR_STATUS_FLAG_HEAD_TEMP_ERROR, PRINTER_ERROR_STATUS_FLAG_FUSE_BLOWN, PRINTER_ERROR_STATUS_FLAG_USB_CONNECTION_ERROR, PRINTER_ERROR_STATUS_FLAG_USB_ALREADY_OPEN_ERROR, PRINTER_ERROR_STATUS_FLAG_RPC_ERROR};

    /**
     * Checks in this order: a null reply gives CONNECT_FAILURE; a non-empty device status that
     * does not translate to OK is returned alone; otherwise the printer code list is used, or
     * CONNECT_FAILURE if it is missing; the battery bit appends BATTERY_15. Any exception gives
     * CONNECT_FAILURE.
     */
    public static List<PrinterStatus> getStatus(Context context) {
        try {
            Bundle request = new Bundle();
            Bundle result = context.getContentResolver().call(CONTENT_URI, METHOD_STATUS, null, request);
            if (result == null) {
                return Collections.singletonList(PrinterStatus.CONNECT_FAILURE);
            }

            // Setting the app's class loader before reading lets any parcelled values in the reply
            // unmarshal with this process's classes.
            result.setClassLoader(context.getClassLoader());
            // Device related status information.
            String deviceStatus = result.getString(Goldenoak.RESULT_DEVICE_STATUS);
            // Printer status codes.
            ArrayList<String> printerCodes = result.getStringArrayList(Goldenoak.RESULT_PRINTER_STATUS);
            // When the device status is absent or empty, the device check is skipped and the
            // result rests on the printer codes alone.
            boolean driverIsInstalled = deviceStatus != null && !deviceStatus.isEmpty();
            if (driverIsInstalled) {
                PrinterStatus devStatus = translateDeviceStatus(deviceStatus);
                if (devStatus != PrinterStatus.OK)
                    return Collections.singletonList(devStatus);
            }
            List<PrinterStatus> outList;
            if (printerCodes == null) {
                outList = new ArrayList<>();
                outList.add(PrinterStatus.CONNECT_FAILURE);
            } else {
                // Delegates to a library class with the same simple name as the SDK PrinterStatus
                // imported above, so it has to be fully qualified.
                outList = com.calvotro.seiko.lib.printer.PrinterStatus.getPrinterStatuses(printerCodes);
            }
            // Bundle.getInt returns 0 when the key is missing, so no flag is set and nothing is
            // counted.
            int printErrorCode = result.getInt(RESULT_PRINTER_ERROR);
            // Example: for a code of 0x104, 0x104 & 0x100 is nonzero, so BATTERY_15 is appended;
            // recordPrinterErrors then counts only the head temperature flag (0x4).
            if ((printErrorCode & PRINTER_ERROR_STATUS_FLAG_BATTERY_10) > 0)
                outList.add(PrinterStatus.BATTERY_15);

            recordPrinterErrors(context, printErrorCode);

            return outList;
        } catch (Exception e) {
            ALog.e(Goldenoak.class, e, "getStatus failed");
            return Collections.singletonList(PrinterStatus.CONNECT_FAILURE);
        }
    }

    private static PrinterStatus translateDeviceStatus(String deviceStatus) {
        return deviceStatusMap.get(deviceStatus);
    }

    /**
     * Increments one counter for each unexpected flag set in the code, keyed as
     * "print.error.goak." plus that flag's constant name.
     */
    private static void recordPrinterErrors(Context context, int printErrorCode) {
        for (int flag : UNEXPECTED_PRINTER_ERRORS) {
            if ((printErrorCode & flag) > 0) {
                Counters counters = Counters.instance(context);
                counters.increment("print.error.goak." + PRINTER_ERROR_NAMES.get(flag));
            }
        }
    }

    /**
     * Checks only the attached USB devices for the vendor and product IDs; it does not ask the
     * content provider anything.
     */
    public static boolean isConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null)
            return false;
        for (UsbDevice device : deviceList.values()) {
            if (isPrinterUsbSignature(device.getVendorId(), device.getProductId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes the bitmap as PNG in memory first; PNG is lossless, so the quality value of 100 has
     * no effect. It returns false if the pipe cannot be created, the call throws, or the reply is
     * null; otherwise it returns the provider's RESULT_PRINT boolean, which is false when the key
     * is absent.
     */
    public static boolean print(Context context, final Bitmap bitmap, boolean cutPaper) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        ParcelFileDescriptor[] pair = null;
        try {
            pair = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // The read end travels to the provider inside the request; the write end is filled locally
        // on the executor thread.
        final ParcelFileDescriptor pfdRead = pair[0];
        final ParcelFileDescriptor pfdWrite = pair[1];

        // Write the PNG data into the pipe while the provider reads from the other end.
        Future<?> pipeSubmit = Goldenoak.printExec.submit(new Runnable() {
            public void run() {
                // Closing this stream also closes pfdWrite, which gives the provider end-of-file
                // on the read side.
                ParcelFileDescriptor.AutoCloseOutputStream str = new ParcelFileDescriptor.AutoCloseOutputStream(pfdWrite);
                try {
                    str.write(baos.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    str.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        boolean ret = false;
        try {
            Bundle request = new Bundle();
            request.putParcelable(EXTRA_BITMAP_FD, pfdRead);
            // No reverse feed is requested before printing.
            request.putInt(EXTRA_NUM_LINES_REV_BEFORE_PRINT, 0);
            // Only the final bitmap of a job feeds four lines and makes a partial cut; earlier
            // bitmaps feed zero lines, so consecutive images print with no gap between them.
            if (cutPaper) {
                request.putInt(EXTRA_NUM_LINES_FWD_AFTER_PRINT, NUM_LINES_FWD_AFTER_PRINT);
                request.putString(EXTRA_CUT_PAPER, CUT_PAPER_PARTIAL);
            } else
                request.putInt(EXTRA_NUM_LINES_FWD_AFTER_PRINT, 0);

            Bundle result = context.getContentResolver().call(CONTENT_URI, Goldenoak.METHOD_PRINT, null, request);
            if (result != null) {
                result.setClassLoader(context.getClassLoader());
                ret = result.getBoolean(Goldenoak.RESULT_PRINT);
            }
        } catch (Exception e) {
            ALog.e(Goldenoak.class, e, "print failed");
            // Interrupts the writer if it is still running, because the provider will not read the
            // rest of the data.
            pipeSubmit.cancel(true);
        } finally {
            // Closing the local read end lets a writer still blocked on the pipe fail and exit.
            try {
                pfdRead.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Translates the provider's device status strings. Transitional states such as searching,
     * connecting or permission requested count as OK, so getStatus goes on to the printer codes
     * for them.
     */
    private static final HashMap<String, PrinterStatus> deviceStatusMap = new HashMap<String, PrinterStatus>() {
        {
            put("STATUS_DEVICE_FOUND", PrinterStatus.OK);
            put("STATUS_DEVICE_NOT_FOUND", PrinterStatus.CONNECT_FAILURE);
            put("STATUS_DEVICE_CONNECTING", PrinterStatus.OK);
            put("STATUS_DEVICE_CONNECTED", PrinterStatus.OK);
            put("STATUS_DEVICE_CONNECTION_CLOSE", PrinterStatus.OK);
            put("STATUS_DEVICE_CONNECTION_FAILED", PrinterStatus.CONNECT_FAILURE);
            put("STATUS_DEVICE_CONNECTION_FAILED_DEVICE_NOT_SPECIFIED", PrinterStatus.CONNECT_FAILURE);
            put("STATUS_DEVICE_START_SEARCHING", PrinterStatus.OK);
            put("STATUS_DEVICE_PERMISSION_REQUEST", PrinterStatus.OK);
            put("STATUS_DEVICE_PERMISSION_GRANTED", PrinterStatus.OK);
            put("STATUS_DEVICE_PERMISSION_DENIED", PrinterStatus.ERROR);
            put("STATUS_DEVICE_ATTACHED", PrinterStatus.OK);
            put("STATUS_DEVICE_DETACHED", PrinterStatus.OFFLINE);
        }
    };

    /**
     * Static, so every instance, including GoldenoakOrder, shares one writer thread.
     */
    private static final ExecutorService printExec = Executors.newSingleThreadExecutor();
    /**
     * Set in openPrinter and read by openCashDrawer; the static print and getStatus paths use the
     * service itself as context instead.
     */
    private Context context;
    private Merchant merchant;
    private Printer printer = null;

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
        // Gift card, balance inquiry and token request receipts build their generator with the
        // three-argument constructor instead of this one.
        return new ReceiptGenerator(this, this, RECEIPT_WIDTH, 100);
    }

    @Override
    public boolean printReceipt(Merchant merchant, int chargeType, String chargeId, PrintData printData) {
        return printImageFiles(getBitmapProvider(getReceiptGenerator().createPaymentView(merchant, chargeType, chargeId, printData)));
    }

    @Override
    public boolean printPaymentRequest(Merchant merchant, Order order, PaymentRequest paymentRequest, String receiptTitle, String disclaimer, int numCopies) {
        return printImageFiles(getBitmapProvider(getReceiptGenerator().createPaymentView(merchant, order, paymentRequest, receiptTitle, disclaimer, numCopies, null)));
    }

    @Override
    public boolean printGiftReceipt(Merchant merchant, Order order, int numCopies) {
        return printImageFiles(getBitmapProvider(getReceiptGenerator().createGiftView(merchant, order, numCopies)));
    }

    @Override
    public boolean printOrderReceipt(Merchant merchant, Order order, List<String> cidList, int numCopies) {
        return printImageFiles(getBitmapProvider(getReceiptGenerator().createOrderView(merchant, order, cidList, numCopies)));
    }

    @Override
    public boolean printGiftCardReceipt(Merchant merchant, GiftCardResponse giftCardResponse, int numCopies) {
        return printImageFiles(getBitmapProvider(new ReceiptGenerator(this, this, RECEIPT_WIDTH).createGiftCardView(merchant, giftCardResponse, numCopies)));
    }

    @Override
    public boolean printBalanceInquiryReceipt(Merchant merchant, Payment payment, int numCopies) {
        return printImageFiles(getBitmapProvider(new ReceiptGenerator(this, this, RECEIPT_WIDTH).createBalanceInquiryView(merchant, payment, numCopies)));
    }

    @Override
    public boolean printTokenRequestBasedReceipt(Merchant merchant, TokenRequest tokenRequestObj, int numCopies, String filePathBase) {
        return printImageFiles(getBitmapProvider(new ReceiptGenerator(this, this, RECEIPT_WIDTH).createTokenRequestBasedView(merchant, tokenRequestObj, numCopies, filePathBase)));
    }

    @Override
    public boolean printText(List<String> outLines, int numCopies) {
        // An empty or null line list counts as success without contacting the printer.
        if (outLines == null || outLines.size() <= 0)
            return true;
        return printImageFiles(getBitmapProvider(getReceiptGenerator().createTextListView(outLines, numCopies)));
    }

    @Override
    public boolean isOrderPrinter() {
        return false;
    }

    @Override
    protected PrinterBitmapProvider getBitmapProvider(View view) {
        return new SeikoViewBitmapProvider(view, 2048);
    }

    @Override
    public boolean printImageFiles(ArrayList<String> imageFilePaths) {
        // Files are printed in reverse order.
        Collections.reverse(imageFilePaths);
        PrinterBitmapProvider bitmapProvider = new FilesBitmapProvider(imageFilePaths, getBaseContext(), RECEIPT_WIDTH);
        return printImageFiles(bitmapProvider);
    }

    @Override
    public boolean printImageFiles(PrinterBitmapProvider bitmapProvider) {
        // Falls back to printing each bitmap here only when the superclass returns false. The
        // result is reset to true, so a provider with no bitmaps reports success.
        boolean success = super.printImageFiles(bitmapProvider);
        if (success) return success;
        success = true;

        Bitmap bitmap;
        while (bitmapProvider.hasNext()) { // cut paper after last file
            bitmap = bitmapProvider.next();

            // Adjust bitmap size
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Example: a 1170x400 bitmap becomes 585 wide and 400*585/1170 = 200 high. Multiplying
            // before dividing keeps integer precision. Narrower bitmaps are left as they are and
            // never enlarged.
            if (width > RECEIPT_WIDTH) {
                height = height * RECEIPT_WIDTH / width;
                width = RECEIPT_WIDTH;
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            }
            // hasNext is checked after next, so it is false only for the last bitmap, and only
            // that one gets the paper cut. On the first failure the loop stops and the remaining
            // bitmaps are not printed.
            success = print(this, bitmap, !bitmapProvider.hasNext());
            if (!success)
                break;
        }
        return success;
    }

    @Override
    public void openCashDrawer(int pin) {
        // One bundle is reused for both calls; the second putInt overwrites the index with 2. Both
        // calls share one try block, so if the first throws, the second drawer is not opened.
        Bundle requestData = new Bundle();

        try {
            // Open both cash drawer indexes.
            requestData.putInt(EXTRA_CASH_DRAWER_INDEX, 1);
            // A fresh client is built for each call from the context stored by openPrinter.
            UnstableCallClient client = new UnstableCallClient(this.context.getContentResolver(), CONTENT_URI);
            client.call(METHOD_OPEN_CASH_DRAWER, null, requestData, null);

            requestData.putInt(EXTRA_CASH_DRAWER_INDEX, 2);
            client = new UnstableCallClient(this.context.getContentResolver(), CONTENT_URI);
            client.call(METHOD_OPEN_CASH_DRAWER, null, requestData, null);
        } catch (Exception e) {
            ALog.e(this, e, "open cash drawer failed for printer: %s", printer);
        }
    }

    @Override
    public List<PrinterStatus> getStatus(Printer printer) {
        return getStatus(this);
    }

    /**
     * Returns true only when both the vendor ID and the product ID match.
     */
    public static boolean isPrinterUsbSignature(int vid, int pid) {
        return vid == VID_SEIKO && pid == PID_SEIKO;
    }
}
