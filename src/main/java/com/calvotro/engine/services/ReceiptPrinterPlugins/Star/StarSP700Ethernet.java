/*
 * Drives a Star printer over TCP as a kitchen order printer by building order tickets as styled
 * text lines, not bitmaps. openPrinter stores the context and builds the "TCP:" port name that the
 * ticket, test page, cash drawer and status paths depend on. printOrderReceipt gathers every
 * section of the ticket into a list of PrintLine entries and sends the whole list in one
 * PrintTextLines call using the shared static PORT_SETTINGS. The other receipt kinds return fixed
 * results without printing, and status checks go through StarPrinter.getPrinterStatus.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.Star;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.orders.v3.DateTimeUtils;
import com.calvotro.common2.orders.v3.LineItemEntry;
import com.calvotro.common2.orders.v3.LineItemEntry.LineItemBinEntry;
import com.calvotro.common2.orders.v3.LineItemEntry.LineItemGroupEntry;
import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.R;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.engine.services.PrinterIntentService;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGeneratorUtils;
import com.calvotro.engine.services.ReceiptPrinterPlugins.Star.PrinterFunctions.PrintLine;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.GiftCardResponse;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TokenRequest;
import com.starmicronics.stario.StarIOPortException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * IntentService which handles Star SP700 printers over Ethernet.
 * <p/>
 */
public abstract class StarSP700Ethernet extends PrinterIntentService {
    private static final String TAG = "StarSP700Ethernet";

    private static final String GB_CHARSET = "gb18030";

    private static final String NEWLINE = "\n";

    /**
     * Static and not final, so any change made through a subclass applies to every instance. Every
     * text print and drawer call in this class passes it.
     */
    protected static String PORT_SETTINGS = "an";

    public static boolean offered = true;

    Context context;
    protected Printer printer = null;
    String portName;

    @Override
    public boolean openPrinter(Context context, EngineMerchantImpl engineMerchant, Printer printer) {
        this.context = context;
        this.printer = printer;
        // Every later call that reaches the printer reads this port name, so openPrinter must come
        // first.
        this.portName = "TCP:" + printer.getIp();
        return true;
    }

    @Override
    public void closePrinter() {
        this.printer = null;
    }

    public boolean largeFont(Merchant merchant) {
        ReceiptProperties rp = merchant.getReceiptProperties();
        // A merchant without receipt properties gets the large font by default.
        return rp == null ? true: rp.largeFontKitchenPrinter();
    }

    /**
     * @see PrinterIntentService#printOrderReceipt(Merchant, Order, List, int)
     */
    @Override
    public boolean printOrderReceipt(Merchant engineMerchant, Order order, List<String> lineItemIds, int flags) {
        StringBuilder ticket = new StringBuilder();
        List<PrintLine> list = new ArrayList<PrintLine>();
        ReceiptProperties rp = engineMerchant.getReceiptProperties();

        // Turned into 1 or 0 and passed as the same value in two arguments of every PrintLine. A
        // value of 0 also switches on the separator lines printed below.
        int largeFont = largeFont(engineMerchant) ? 1 : 0;
        boolean printed = false;

        int extraWhitespace = ReceiptGeneratorUtils.extraWhitespace(engineMerchant);
        // The merchant's extra-whitespace count becomes that many leading newlines. When the count
        // is 0, the first line added is empty.
        for (int i = 0; i < extraWhitespace; ++i) {
            ticket.append(NEWLINE);
        }

        byte[] printBytes = ticket.toString().getBytes();
        list.add(new PrinterFunctions.PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytes));
        // The builder is cleared after each section so that each PrintLine holds only its own text
        // and formatting.
        ticket.setLength(0);

        if (order.getTitle() != null) {
            ticket.append(getResources().getString(R.string.receipt_order_title_label, order.getTitle()));
            ticket.append(NEWLINE);
            ticket.append(NEWLINE);
            printBytes = ticket.toString().getBytes();
            // The title is centred and uses the same flag pattern as bin headers, which differs
            // from the ordinary lines.
            list.add(new PrintLine(false, false, false, true, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Center, printBytes));
            ticket.setLength(0);
        }

        if (order.isNotNullOrderType()) {
            ticket.append(order.getOrderType().getLabel());
            ticket.append(NEWLINE);
            printBytes = ticket.toString().getBytes();
            list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Center, printBytes));
            ticket.setLength(0);
        }

        if (order.isNotNullEmployee()) {
            // The server name is looked up through the merchant by the order employee's id. If no
            // employee matches, the whole server line is left out.
            Employee employee = engineMerchant.getEmployee(order.getEmployee().getId());
            if (employee != null) {
                ticket.append(getString(R.string.receipt_order_server_label));
                ticket.append(": ");
                ticket.append(employee.getDisplayName());
                ticket.append(NEWLINE);
                printBytes = ticket.toString().getBytes();
                list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytes));
                ticket.setLength(0);
            }
        }

        ticket.append(OrderUtils.printerDateString(order));
        ticket.append(NEWLINE);
        printBytes = ticket.toString().getBytes();
        list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytes));
        ticket.setLength(0);

        // print date/time the ticket was printed
        String date = DateTimeUtils.formatPrinterDateTime(context, new Date());
        ticket.append(getString(R.string.receipt_printed, date));
        ticket.append(NEWLINE);
        printBytes = ticket.toString().getBytes();
        list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytes));
        ticket.setLength(0);

        // The order note needs receipt properties, the include-note setting and a non-empty note.
        // It is preceded by a blank line.
        if (rp != null && rp.isIncludeOrderNoteOnOrderReceipt() && !TextUtils.isEmpty(order.getNote())) {
            ticket.append(NEWLINE);
            ticket.append(order.getNote());
            ticket.append(NEWLINE);
            printBytes = ticket.toString().getBytes();
            list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytes));
            ticket.setLength(0);
        }

        ticket.append(NEWLINE);
        ticket.append(NEWLINE);
        // With the large font, the separator is left out and only the two blank lines remain.
        if (largeFont == 0) {
            ticket.append(context.getString(R.string.receipt_line_items_separator)).append(NEWLINE);
        }
        printBytes = ticket.toString().getBytes();
        list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Center, printBytes));
        ticket.setLength(0);

        List<LineItem> lineItems = new ArrayList<LineItem>();
        if (order.isNotNullLineItems()) {
            lineItems.addAll(order.getLineItems());
        }

        // A null or empty id list keeps every line item. Otherwise only items whose id is in the
        // list remain; for example, ids [A] against items A, B and C keeps only A, in the order's
        // original order.
        if ((lineItemIds != null) && (lineItemIds.size() != 0)) {
            List<LineItem> matchedLineItems = new ArrayList<LineItem>();
            for (LineItem item : lineItems) {
                if (lineItemIds.contains(item.getId())) {
                    matchedLineItems.add(item);
                }
            }
            lineItems = matchedLineItems;
        }

        // Items are grouped according to the merchant's grouping setting and then flattened into a
        // sequence of bin-header entries and group entries.
        List<LineItemEntry> items = LineItemEntry.convertLineItemGroups(
                LineItemUtils.getGroupedLineItems(engineMerchant.isGroupLineItems(), lineItems)
        );

        boolean allowsAlternateInventoryNames = engineMerchant.isAllowsAlternateInventoryNames();
        Charset charset = null;
        // star printers use this character set for non-english characters
        charset = Charset.forName(GB_CHARSET);

        for (LineItemEntry entry : items) {
            if (entry instanceof LineItemBinEntry) {
                LineItemBinEntry binEntry = (LineItemBinEntry) entry;
                // Default bins get no header. Any other bin name is printed on its own line, set
                // apart by a blank line before it.
                if (!binEntry.isDefault()) {
                    ticket.append(NEWLINE);
                    ticket.append(binEntry.getBinName());
                    ticket.append(NEWLINE);
                    printBytes = ticket.toString().getBytes();
                    list.add(new PrintLine(false, false, false, true, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytes));
                    ticket.setLength(0);
                }
            }
            if (entry instanceof LineItemGroupEntry) {
                LineItemGroup lig = ((LineItemGroupEntry) entry).getLineItemGroup();

                if (lig.isRefunded()) {
                    // Refunded groups are left out entirely, so they produce no reprint prefix,
                    // separator or modifier lines.
                    continue;
                }

                // A group whose representative item is already marked printed gets the reprint
                // prefix before its name.
                if (lig.aLineItem().getPrinted()) {// This will be marked isRePrint
                    ticket.append(getString(R.string.receipt_order_reprint_prefix));
                    ticket.append(" ");
                }

                // if group line items is set, then only print the print '(qty) itemName'
                int repeats = 1;
                // With the order-receipt grouping setting, the quantity string is printed once
                // before the name. Without it, the whole item block is repeated once per unit; for
                // example, a quantity of 3 prints three name, modifier, note and separator blocks.
                // The reprint prefix and the quantity string come before the loop, so only the
                // first block carries them.
                if (rp != null && rp.isOrderReceiptGroupItems()) {
                    ticket.append(lig.qtyString()).append("  ");
                } else {
                    repeats = lig.qty();
                }

                for (int qtyMultiplier = 0; qtyMultiplier < repeats; qtyMultiplier++) {
                    // When the group has a unit string, the name is followed by the unit text
                    // without the price. Otherwise only the kitchen name is printed.
                    if (lig.formattedUnitString(engineMerchant.getJavaCurrency()) != null) {
                        ticket.append(ReceiptGeneratorUtils.kitchenNameString(lig.aLineItem(), allowsAlternateInventoryNames));
                        ticket.append(" - ");
                        ticket.append(LineItemUtils.formattedUnitNoPriceString(lig.aLineItem()));
                        ticket.append(NEWLINE);
                    } else {
                        ticket.append(ReceiptGeneratorUtils.kitchenNameString(lig.aLineItem(), allowsAlternateInventoryNames));
                        ticket.append(NEWLINE);
                    }
                    byte[] printBytesItem;
                    if (allowsAlternateInventoryNames) {
                        printBytesItem = ticket.toString().getBytes(charset);
                    } else {
                        printBytesItem = ticket.toString().getBytes();
                    }
                    list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytesItem));
                    ticket.setLength(0);
                    if (lig.aLineItem().isNotNullModifications()) {
                        // The modifier line is added on every pass, even with no modifications, in
                        // which case it holds empty bytes. It is right-aligned with a third flag
                        // that the item line does not set.
                        ticket.append(ReceiptGeneratorUtils.getModifiersStringForLineItem(context, engineMerchant, lig));
                    }
                    byte[] modifiersBytes;
                    if (allowsAlternateInventoryNames) {
                        modifiersBytes = ticket.toString().getBytes(charset);
                    } else {
                        modifiersBytes = ticket.toString().getBytes();
                    }
                    list.add(new PrintLine(false, false, true, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Right, modifiersBytes));
                    ticket.setLength(0);

                    if (lig.aLineItem().isNotNullNote()) {
                        ticket.append(lig.aLineItem().getNote());
                        ticket.append(NEWLINE);
                    }

                    // The note line is added whether or not the item has a note, and it is always
                    // encoded with the platform default charset.
                    byte[] printBytesLineItem = ticket.toString().getBytes();
                    list.add(new PrintLine(false, false, true, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Right, printBytesLineItem));
                    ticket.setLength(0);
                    if (largeFont == 0) {
                        ticket.append(context.getString(R.string.receipt_line_items_separator)).append(NEWLINE);
                    }
                    // The separator line is added after each repeat, but it only has text when the
                    // large font is off.
                    PrintLine line = new PrinterFunctions.PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Center, ticket.toString().getBytes());
                    list.add(line);
                    ticket.setLength(0);
                }
            }
        }

        String text = getResources().getString(R.string.receipt_order_id_label);
        ticket.append(NEWLINE);
        ticket.append(text);
        ticket.append(": ");
        // The order id closes the item section, preceded by a blank line.
        ticket.append(order.getId());
        ticket.append(NEWLINE);
        printBytes = ticket.toString().getBytes();
        list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytes));
        ticket.setLength(0);

        // print customer info
        if ((order.isNotEmptyCustomers()) && rp != null && rp.isIncludeCustomerInfoOnOrder()) {

            // Customer details need a customer on the order, receipt properties with the customer
            // setting on, and the receipt generator's permission for personal data. Only the
            // customer returned by OrderUtils.getCustomer is printed.
            if (getReceiptGenerator().mReceiptGenerationProvider.isAllowPersonalDataOnReceipt(null)) {
                text = getResources().getString(R.string.receipt_customer_info);
                Customer customer = OrderUtils.getCustomer(order);
                ticket.append(NEWLINE);
                ticket.append(text);
                ticket.append(NEWLINE);
                ticket.append(ReceiptGeneratorUtils.getCustomerInfoString(context, customer));
                printBytes = ticket.toString().getBytes();
                list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytes));
                ticket.setLength(0);
            }
        }

        // print test transaction message
        if (Boolean.TRUE.equals(order.getTestMode())) {
            text = getResources().getString(R.string.receipt_test_transaction);
            ticket.append(text);
            ticket.append(NEWLINE);
            printBytes = ticket.toString().getBytes();
            list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Center, printBytes));
            ticket.setLength(0);
        }

        // if the receipt is a print from a rePrint, print "REPRINT"
        if ((flags & 1) == 1) {
            text = getResources().getString(R.string.receipt_reprint);
            ticket.append(NEWLINE);
            ticket.append(text);
            ticket.append(NEWLINE);
            printBytes = ticket.toString().getBytes();
            list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Center, printBytes));
            ticket.setLength(0);
        }

        // The tail is three newlines when extra whitespace is configured and one newline
        // otherwise.
        if (extraWhitespace > 0) {
            ticket.append(NEWLINE);
            ticket.append(NEWLINE);
            ticket.append(NEWLINE);
        } else {
            ticket.append(NEWLINE);
        }

        printBytes = ticket.toString().getBytes();
        list.add(new PrintLine(false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, printBytes));
        ticket.setLength(0);

        try {
            // All sections go to the printer in a single call. Any exception leaves printed false,
            // and the stack trace is the only record of the failure.
            PrinterFunctions.PrintTextLines(context, portName, PORT_SETTINGS, list);
            printed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return printed;
    }

    /**
     * @see PrinterIntentService#printTestPage(Merchant)
     */
    @Override
    public boolean printTestPage(Merchant engineMerchant) {
        boolean printed = false;

        try {
            StringBuffer sb = new StringBuffer();
            // A null merchant name is printed as empty text. The name, a blank line and the test
            // string go out as one left-aligned block.
            String merchantName = (engineMerchant.getName() != null) ? engineMerchant.getName() : "";
            sb.append(merchantName);
            sb.append("\n\n");
            sb.append(getResources().getString(R.string.test_print));

            int largeFont = largeFont(engineMerchant) ? 1 : 0;
            // Uses the same large-font choice as order tickets, so the test page shows the size
            // that kitchen tickets will use.
            PrinterFunctions.PrintText(context, portName, PORT_SETTINGS, false, false, false, false, false, false, largeFont, largeFont, (byte) 0, PrinterFunctions.Alignment.Left, sb.toString().getBytes());
            printed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return printed;
    }

    @Override
    public boolean printImageFiles(final ArrayList<String> bitmapFiles) {
        // Both image overloads return exactly the superclass result and never reach the printer
        // directly.
        if (super.printImageFiles(bitmapFiles)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean printImageFiles(PrinterBitmapProvider bitmapProvider) {
        if (super.printImageFiles(bitmapProvider)) {
            return true;
        }

        return false;
    }

    /**
     * @see PrinterIntentService#printReceipt(Merchant, int, String, PrintData)
     */
    @Override
    public boolean printReceipt(Merchant engineMerchant, int flags, String note, PrintData pd) {
        // not implemented
        return false;
    }

    /**
     * @see PrinterIntentService#printPaymentRequest(Merchant, Order, PaymentRequest, String, String, int)
     */
    @Override
    public boolean printPaymentRequest(Merchant engineMerchant, Order order, PaymentRequest payReq, String note, String taxesTotal, int flags) {
        return false; // not implemented
    }

    /**
     * @see PrinterIntentService#printGiftReceipt(Merchant, Order, int)
     */
    @Override
    public boolean printGiftReceipt(Merchant engineMerchant, Order order, int flags) {
        return true; // not implemented
    }

    /**
     * @see PrinterIntentService#printText(List, int)
     */
    @Override
    public boolean printText(List<String> strings, int flags) {
        return true; // not implemented
    }

    @Override
    public boolean printGiftCardReceipt(Merchant merchant, GiftCardResponse giftResponse, int flags) {
        return false;
    }

    @Override
    public boolean printBalanceInquiryReceipt(Merchant merchant, Payment payment, int flags) {
        return false;
    }

    @Override
    public boolean printTokenRequestBasedReceipt(Merchant engineMerchant, TokenRequest extras, int flags, String receiptTitle) {
        return false;
    }

    @Override
    public void openCashDrawer(final int drawerNumber) {
        // The drawer command runs on a background task, so this method returns before the drawer
        // opens and the caller learns nothing of the outcome. The drawerNumber argument is not
        // used.
        AsyncTask<Void, Void, Void> openDrawerTask = new AsyncTask<Void, Void, Void>() {
            /**
             * Override this method to perform a computation on a background thread. The
             * specified parameters are the parameters passed to {@link #execute}
             * by the caller of this task.
             * <p/>
             * This method can call {@link #publishProgress} to publish updates
             * on the UI thread.
             *
             * @param voids The parameters of the task.
             * @return A result, defined by the subclass of this task.
             * @see #onPreExecute()
             * @see #onPostExecute
             * @see #publishProgress
             */
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    PrinterFunctions.OpenCashDrawer(context, portName, PORT_SETTINGS);
                } catch (StarIOPortException e) {
                    // A port failure is only logged, with the printer stored by openPrinter.
                    ALog.e(this, e, "open cash drawer failed for printer: %s", printer);
                }
                return null;
            }

            /**
             * <p>Runs on the UI thread after {@link #doInBackground}. The
             * specified result is the value returned by {@link #doInBackground}.</p>
             * <p/>
             * <p>This method won't be invoked if the task was cancelled.</p>
             *
             * @param v The result of the operation computed by {@link #doInBackground}.
             * @see #onPreExecute
             * @see #doInBackground
             * @see #onCancelled(Object)
             */
            @Override
            protected void onPostExecute(Void v) {
            }
        };
        openDrawerTask.execute();
    }

    public static void AddRange(ArrayList<Byte> list, Byte[] bytes) {
        // Appends each element in order. A null array throws NullPointerException when its length
        // is read.
        for (int i = 0; i < bytes.length; i++) {
            list.add(bytes[i]);
        }
    }

    @Override
    public boolean isOrderPrinter() {
        return false;
    }

    public String getConfiguredName(Merchant merchant) {
        String configedIp = loadIp(merchant);
        // Gives "Star x" for a stored IP x and null when no IP has been saved, so a null result
        // means the printer is not configured.
        if (configedIp != null) {
            // build the configured name with the ip
            return "Star" + " " + configedIp;
        } else {
            return null;
        }
    }

    public String loadIp(Merchant merchant) {
        // Reads a per-device merchant property and returns null when it is missing.
        return merchant.getStringLocalProperty("StarSP700EthernetIp", null);
    }

    @Override
    public List<PrinterStatus> getStatus(Printer printer) {
        // Shares StarPrinter's status mapping. It uses the port name from openPrinter and ignores
        // the printer argument.
        return StarPrinter.getPrinterStatus(this, portName);
    }
}
