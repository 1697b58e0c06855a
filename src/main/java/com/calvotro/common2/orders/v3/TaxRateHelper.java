/*
 * Loads tax rates for the current account from the inventory content provider, turns each row into
 * a TaxRate, and computes sums and tax amounts from them. Each query method builds a provider URI,
 * filters the rows (default rates, rates for one item, the NO_TAX_APPLIED rates, or all other
 * rates), then hands the cursor to a shared loop that converts every row and closes the cursor.
 * Tax for a bare amount is found by wrapping it in a one-item order for OrderUtils.tax. A separate
 * check decides whether tax may be removed from an order.
 */
package com.calvotro.common2.orders.v3;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calvotro.common2.clover.Clover;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.inventory.InventoryContract;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.inventory.TaxType;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import java.util.ArrayList;
import java.util.List;

public class TaxRateHelper {

  /**
   * Reads the current row by column name, so the cursor must already sit on a row that includes
   * the uuid, name, tax_type, rate, is_default and tax_amount columns.
   */
  public static TaxRate taxRateFromCursor(Cursor cursor) {
    String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
    String name = cursor.getString(cursor.getColumnIndex("name"));
    String taxTypeString = cursor.getString(cursor.getColumnIndex("tax_type"));
    Long rate = cursor.getLong(cursor.getColumnIndex("rate"));
    Integer isDefaulInteger = cursor.getInt(cursor.getColumnIndex("is_default"));
    Long taxAmount = cursor.getLong(cursor.getColumnIndex("tax_amount"));
    TaxRate taxRate = new TaxRate();
    taxRate.setId(uuid);
    taxRate.setName(name);
    taxRate.setRate(rate);
    taxRate.setTaxAmount(taxAmount);
    // Only a stored 1 counts as default; 0 or any other integer gives false.
    boolean isDefault = isDefaulInteger.intValue() == 1 ? true : false;
    taxRate.setIsDefault(isDefault);
    // A tax_type that matches no TaxType constant makes valueOf throw, and the rate is then kept
    // with a null tax type instead of dropping the row.
    try {
       TaxType taxType = TaxType.valueOf(taxTypeString);
       taxRate.setTaxType(taxType);
    } catch (Exception e) {
      taxRate.setTaxType(null);
    }
    return taxRate;
  }

  /**
   * A null cursor gives an empty list; otherwise every row is converted in order and the cursor is
   * closed, so callers must not use it afterwards.
   */
  private static List<TaxRate> getTaxRatesFromCursor(Cursor cursor) {

    List<TaxRate> taxRates = new ArrayList<TaxRate>();
    if(cursor == null) {
      return taxRates;
    }
    // An empty cursor skips the loop but still reaches the close below.
    if(cursor.getCount() >0) {
      cursor.moveToFirst();
      while(!cursor.isAfterLast()) {
        TaxRate taxRate = TaxRateHelper.taxRateFromCursor(cursor);
        taxRates.add(taxRate);
        cursor.moveToNext();
      }

    }
    cursor.close();
    return taxRates;
  }

  public static List<TaxRate> getDefaultTaxRates(Context context) {
    Uri uri = InventoryContract.TaxRate.contentUriWithAccount(CloverAccount.getAccount(context));
    // The selection argument "1" matches the integer form that taxRateFromCursor reads back as
    // default.
    Cursor cursor = context.getContentResolver().query(uri, null, "is_default=?", new String[] {"1"}, null);
    return getTaxRatesFromCursor(cursor);
  }

  public static Long getDefaultTaxRate(Context context) {
    List<TaxRate> defaultTaxRates = getDefaultTaxRates(context);
    return sumTaxRates(defaultTaxRates);
  }

  public static List<TaxRate> getTaxRatesForItem(Context context, String itemUuid) {
    // A null item uuid returns an empty list without querying the provider.
    if(itemUuid == null) {
      return new ArrayList<TaxRate>();
    }
    Uri uri = InventoryContract.TaxRate.contentForItemsUriWithAccount(CloverAccount.getAccount(context));
    // The projection names exactly the columns that taxRateFromCursor reads.
    String projection[] = {
        "uuid",
        "name",
        "tax_type",
        "rate",
        "tax_amount",
        "is_default"
    };
    Cursor cursor = context.getContentResolver().query(uri, projection, "item_uuid=?", new String[] {itemUuid}, null);
    return TaxRateHelper.getTaxRatesFromCursor(cursor);
  }

  public static Long getTaxRateForNoTax(Context context) {
    List<TaxRate> noTaxTaxRates = getTaxRatesForNoTax(context);
    return sumTaxRates(noTaxTaxRates);
  }

  public static List<TaxRate> getTaxRatesForNoTax(Context context) {
    Uri uri = InventoryContract.TaxRate.contentUriWithAccount(CloverAccount.getAccount(context));
    Cursor cursor = context.getContentResolver().query(uri, null, "name=?", new String[]{"NO_TAX_APPLIED"}, null);
    return TaxRateHelper.getTaxRatesFromCursor(cursor);
  }
  public static List<TaxRate> getAllTaxRates(Context context) {
    Uri uri = InventoryContract.TaxRate.contentUriWithAccount(CloverAccount.getAccount(context));
    // This is the complement of getTaxRatesForNoTax: every rate except those named NO_TAX_APPLIED.
    Cursor cursor = context.getContentResolver().query(uri, null, "name!=?", new String[]{"NO_TAX_APPLIED"}, null);
    return TaxRateHelper.getTaxRatesFromCursor(cursor);
  }

  /**
   * Returns null only for a null list; an empty list gives 0, and rates with a null rate are
   * skipped, so rates 5, 3 and null sum to 8.
   */
  public static Long sumTaxRates(List<TaxRate> taxRates) {
    if(taxRates == null) {
      return null;
    }
    Long total = 0L;
    for(TaxRate t: taxRates) {
      if(t.getRate() != null) {
        total += t.getRate();
      }
    }
    return total;
  }

  public static long getTaxAmount(long amount, List<TaxRate> taxRates) {
    // A zero amount or an empty rate list returns 0 without building an order.
    if (amount == 0) {
      return 0;
    }
    if(taxRates == null || taxRates.isEmpty()) {
      return 0;
    }
    // A single line item priced at the amount and carrying every rate, so the result is whatever
    // OrderUtils.tax computes for that order.
    LineItem lineItem = new LineItem();
    lineItem.setPrice(amount);
    lineItem.setTaxRates(taxRates);

    List<LineItem> lineItems = new ArrayList<LineItem>();
    lineItems.add(lineItem);
    Order order = new Order();
    order.setLineItems(lineItems);
    long tax = OrderUtils.tax(order);
    return tax;
  }
  /**
   * A flat-tax setup is any rate of zero that carries a positive fixed tax amount: rate 0 with
   * amount 50 gives true, rate 0 with amount 0 does not.
   */
  public static boolean checkIfFlatTaxSetup(List<TaxRate> taxRates) {
    for(TaxRate tr : taxRates) {
      if(tr.getRate() != null && tr.getRate() == 0L) {
        if(tr.hasTaxAmount() && tr.getTaxAmount() > 0) {
          return true;
        }
      }
    }
    return false;
  }
  /**
   * True as soon as one line item has a non-empty tax rate list.
   */
  static boolean checkIfOrderHasTax(Order order) {
    if (order.isNotEmptyLineItems()) {
      for (LineItem li : order.getLineItems()) {
        if (li.isNotEmptyTaxRates()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A null argument yields false, and the && order means checkIfOrderHasTax runs only after the
   * null checks have passed.
   */
  public static boolean canRemoveTax(Clover clover, Order order) {

    // Tax can be removed when removal is enabled, the order already has tax removed,
    // or the order type is not taxable; the order must also carry some tax.
    return ((clover != null && order != null
      && (clover.isRemoveTaxEnabled() || (order.isNotNullTaxRemoved() && order.getTaxRemoved())
      || (order.isNotNullOrderType() && order.getOrderType().isNotNullTaxable() && !order.getOrderType().getTaxable())))
      && checkIfOrderHasTax(order));
  }

}
