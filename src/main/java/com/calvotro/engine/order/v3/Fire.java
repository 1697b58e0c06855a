/*
 * Decides which unprinted line items of one order can go to order printers, and sends them as
 * print jobs. process rebuilds the shared state. It reads the item-to-printer mapping from the
 * inventory item tag provider, counts unprinted line items, and records the printer uids for each
 * unprinted line item whose item is mapped. checkAndMaybePrint and getLineItemsToPrint both call
 * it first, then filter against the ORDER-category printers from the printer binder. printItems
 * inverts the map so each printer gets one job.
 */
package com.calvotro.engine.order.v3;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.engine.R;
import com.calvotro.engine.printer.v1.V1PrinterBinder;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v3.inventory.InventoryContract;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Fire {
    private static final String COLUMN_NAME_PRINTER_UID_LIST = "printer_uid_list";

    private static int LOADER_ID = 1811;

    private V1PrinterBinder mPrinterBinder;
    private Account mAccount;
    private Context mContext;
    private Order mOrder;
    /**
     * Keyed by line item id, not item id; each value is the set of printer uids mapped to that
     * line item's item.
     */
    private Map<String, Set<String>> mItemsToPrint = null;
    /**
     * -1 means there was no mapping or the order had no line items; otherwise it counts every
     * unprinted line item, mapped or not.
     */
    private int mUnprintedLineItemsCount = -1;
    private boolean mRequireAllItems = false;

    // Used to post messages on the UI thread.
    static Handler mUiHandler = new Handler(Looper.getMainLooper());

    public Fire(Context context, Account account, V1PrinterBinder printerBinder, Order order, boolean requireAllItems) {
        mAccount = account;
        mContext = context;
        mPrinterBinder = printerBinder;
        mOrder = order;
        mRequireAllItems = requireAllItems;
    }

    public Fire(Context context, Account account, V1PrinterBinder printerBinder, Order order) {
        this(context, account, printerBinder, order, false /*need only one to print*/);
    }

    /**
     * @return true if a print call was made or nothing needed printing, false if there was no
     * printer mapping or if mRequireAllItems was true and not all items could be printed.
     */
    public boolean checkAndMaybePrint() {
        // process returns false only when no item has any printer mapping at all.
        if (!process()) {
            return false;
        }

        if (mItemsToPrint == null || mItemsToPrint.size() == 0) {
            // Print was a success if nothing needed printing or if not all items had
            // to be cleared for printing.
            return !mRequireAllItems || mUnprintedLineItemsCount == 0 /*all printed*/;
        }
        // If mRequireAllItems is set then only print when all line items can
        // be printed.
        if (mRequireAllItems && mUnprintedLineItemsCount != mItemsToPrint.size()) {
            return false;
        }
        // The result is false only when requireAllItems is on and some mapped line item has no
        // ORDER printer.
        return printItems(mItemsToPrint);
    }

    public List<String> getLineItemsToPrint() {
        // The return value is ignored; a false result leaves mItemsToPrint null, which the next
        // check handles.
        process();
        if (mItemsToPrint == null || mItemsToPrint.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, Printer> orderPrinters = getOrderPrinters();
        // The result holds line item ids with at least one mapped printer present in the ORDER
        // category.
        return getItemsToPrint(mItemsToPrint, orderPrinters);
    }

    private boolean process() {
        Map<String, Set<String>> itemsToPrinters = getItemsToPrinters();
        if ((itemsToPrinters == null || itemsToPrinters.size() == 0)) {
            mItemsToPrint = null;
            mUnprintedLineItemsCount = -1;
            return false;
        }

        // Both fields are reset before the loop, so state from an earlier call never carries over.
        mUnprintedLineItemsCount = -1;
        mItemsToPrint = new HashMap<String, Set<String>>();
        if (mOrder != null && mOrder.isNotEmptyLineItems()) {
            mUnprintedLineItemsCount = 0;
            for (LineItem lineItem : mOrder.getLineItems()) {
                if (!lineItem.getPrinted()) {
                    mUnprintedLineItemsCount++;
                }
                // Printed line items and those without an item are skipped. The lookup uses the
                // item id, but the stored key is the line item id.
                if ((!lineItem.getPrinted()) && lineItem.getItem() != null && itemsToPrinters.containsKey(lineItem.getItem().getId())) {
                    mItemsToPrint.put(lineItem.getId(), itemsToPrinters.get(lineItem.getItem().getId()));
                }
            }
        }
        return true;
    }

    /**
     * Each provider row adds its printer uids to its item's set. Returns null if the query gives
     * no cursor, and an empty map if there are no rows.
     */
    private Map<String, Set<String>> getItemsToPrinters() {
        final Map<String, Set<String>> itemToPrinters = new HashMap<String, Set<String>>();
        final Uri uri = InventoryContract.ItemTag.contentUriWithAccount(mAccount);

        // The provider's printer_uid_list column joins, by a correlated subquery, the uids of the
        // printers sharing this row's tag. An item with several tags gives several rows, merged
        // below.
        final String[] racProjection = new String[]{
                "_id",
                "item_uuid",
                COLUMN_NAME_PRINTER_UID_LIST};

        // No selection, arguments or sort order, so every item tag row for the account is read.
        final String order = null;
        final String selection = null;
        final String[] selectionArgs = null;
        Cursor cursor = mContext.getContentResolver().query(uri, racProjection, selection, selectionArgs, order);
        itemToPrinters.clear();
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                int itemUuidIndex = cursor.getColumnIndex("item_uuid");
                int printerUidListIndex = cursor.getColumnIndex(COLUMN_NAME_PRINTER_UID_LIST);

                do {
                    String itemUuid = cursor.getString(itemUuidIndex);
                    String printerUids = cursor.getString(printerUidListIndex);
                    ArrayList<String> printerUidArray = new ArrayList<String>();
                    // A null or empty uid list still creates an empty set for the item, so that
                    // item counts as mapped but has no printers.
                    if (!TextUtils.isEmpty(printerUids)) {
                        Collections.addAll(printerUidArray, printerUids.split(","));
                    }

                    Set<String> printerSet = itemToPrinters.get(itemUuid);
                    if (printerSet == null) {
                        printerSet = new HashSet<String>();
                        itemToPrinters.put(itemUuid, printerSet);
                    }
                    printerSet.addAll(printerUidArray);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return itemToPrinters;
    }

    /**
     * Walks the order's line items in order and keeps each one that is a key in itemToPrinters and
     * has at least one printer uid that is a key of orderPrinters.
     */
    private List<String> getItemsToPrint(Map<String, Set<String>> itemToPrinters, Map<String, Printer> orderPrinters) {
        List<String> itemsToPrint = new ArrayList<String>();
        // if none of the printers are in the order category, don't print anything
        if (orderPrinters == null || orderPrinters.size() <= 0) {
            return itemsToPrint;
        }

        for (LineItem item : mOrder.getLineItems()) {
            String itemId = item.getId();
            if (!itemToPrinters.containsKey(itemId)) {
                continue;
            }

            boolean noSuchPrinters = true;
            Set<String> thisItemPrinters = itemToPrinters.get(itemId);
            for (String printerId : thisItemPrinters) {
                if (!orderPrinters.containsKey(printerId)) {
                    continue;
                }
                // all good; let's show some love and print for this item
                noSuchPrinters = false;
                break;
            }

            if (!noSuchPrinters) {
                itemsToPrint.add(itemId);
            }
        }
        return itemsToPrint;
    }

    private boolean printItems(Map<String, Set<String>> itemToPrinters) {
        Map<String, Printer> orderPrinters = getOrderPrinters();

        List<String> itemsToPrint = getItemsToPrint(itemToPrinters, orderPrinters);
        // Inverted so each printer uid maps to the line items it should print, for example
        // {L1:{p1,p2}, L2:{p1}} becomes {p1:{L1,L2}, p2:{L1}}.
        Map<String, Set<String>> printerToItems = reverseMapSet(itemToPrinters);

        // A size difference means some mapped line items have no ORDER printer; with
        // requireAllItems nothing is printed.
        if (itemToPrinters.size() != itemsToPrint.size()) {
            if (mRequireAllItems) {
                return false;
            }

            final String toastStr = itemsToPrint.size() == 1 ?
                    mContext.getString(com.calvotro.engine.R.string.not_all_items_printed_singular,
                        itemsToPrint.size(),
                        // If we have 4 items, and 2 items printed, we didn't print 4-2 = 2 items
                        itemToPrinters.size() - itemsToPrint.size())
                    : mContext.getString(com.calvotro.engine.R.string.not_all_items_printed_plural,
                        itemsToPrint.size(),
                        itemToPrinters.size() - itemsToPrint.size());

            // mContext is captured, and the application context is taken when the toast runs.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext.getApplicationContext(),
                            toastStr, Toast.LENGTH_LONG).show();
                }
            });
            // don't return. will continue to try to print
        }
        // Computed once from the filtered list and passed to every job as flag 1 or 0.
        boolean allItemsPrinted = OrderUtils.isAllItemsPrinted(mOrder, itemsToPrint);
        for (Map.Entry<String, Set<String>> printer : printerToItems.entrySet()) {
            List<String> printItems = new ArrayList<String>(printer.getValue());
            StaticOrderPrintJob orderPrintJob;
            // Printer uids not in the ORDER set are skipped, so a line item mapped only to such
            // printers is not sent anywhere.
            if (orderPrinters != null && orderPrinters.containsKey(printer.getKey())) {
                orderPrintJob = new StaticOrderPrintJob.Builder()
                        .itemIds(printItems)
                        .markPrinted(true)
                        .order(mOrder)
                        .flag(allItemsPrinted ? 1 : 0)
                        .build();
                orderPrintJob.print(mContext, mAccount, orderPrinters.get(printer.getKey()));

            }
        }
        // Returns true even when some line items were skipped or a job was not created.
        return true;
    }

    /**
     * Returns null if the binder returns null or throws RemoteException; otherwise it maps unique
     * id to printer, keeping only entries whose category is ORDER.
     */
    private Map<String, Printer> getOrderPrinters() {
        Map<String, Printer> temp = new HashMap<String, Printer>();
        try {
            List<Printer> printers = mPrinterBinder.getPrintersByCategory(Category.ORDER, new ResultStatus());
            if (printers == null) {
                return null;
            }
            for (Printer printer : printers) {
                if (printer.category == Category.ORDER) {
                    temp.put(printer.getUniqueId(), printer);
                }
            }
        } catch (RemoteException e) {
            return null;
        }
        return temp;
    }

    /**
     * Turns each key-to-values entry into value-to-keys entries, merging keys that share a value;
     * empty value sets add nothing.
     */
    private static <T, U> Map<U, Set<T>> reverseMapSet(Map<T, Set<U>> in) {
        Map<U, Set<T>> out = new HashMap<U, Set<T>>();
        for (Map.Entry<T, Set<U>> entry : in.entrySet()) {
            for (U value : entry.getValue()) {
                Set<T> keys = out.get(value);
                if (keys == null) {
                    keys = new HashSet<T>();
                    out.put(value, keys);
                }
                keys.add(entry.getKey());
            }
        }
        return out;
    }
}
