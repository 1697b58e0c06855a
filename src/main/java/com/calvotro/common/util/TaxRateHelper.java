/*
 * Maps tax rates and tax-rule links between database rows and Java objects, and queries tax rates
 * through the inventory content provider. taxRateFromCursor and the TaxRate toContentValues use
 * the same six column names. The three query methods each choose a URI, a column and a value and
 * share getTaxRates, which reads every row with taxRateFromCursor. sumTaxRates adds up the rate
 * fields of a list.
 */
package com.calvotro.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calvotro.core.ItemTaxRate;
import com.calvotro.core.api.taxrates.TaxRate;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.inventory.InventoryContract;
import com.calvotro.sdk.v3.sync.SyncTaxRule;
import com.calvotro.sdk.v3.sync.SyncTaxRuleItem;
import com.calvotro.sdk.v3.sync.SyncTaxRuleTaxRate;

import java.util.ArrayList;
import java.util.List;

public class TaxRateHelper {

  /**
   * Columns are looked up by name, so the cursor must include uuid, name, tax_type, rate,
   * is_default and tax_amount.
   */
  public static TaxRate taxRateFromCursor(Cursor cursor) {
    String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
    String name = cursor.getString(cursor.getColumnIndex("name"));
    String taxType = cursor.getString(cursor.getColumnIndex("tax_type"));
    Long rate = cursor.getLong(cursor.getColumnIndex("rate"));
    Integer isDefault = cursor.getInt(cursor.getColumnIndex("is_default"));
    Long taxAmount = cursor.getLong(cursor.getColumnIndex("tax_amount"));
    // is_default becomes true only for the value 1; 0 or any other number gives false.
    TaxRate taxRate = new TaxRate(uuid, name, rate, taxAmount, taxType, isDefault == 1 ? true : false, false, null);
    return taxRate;
  }

  /**
   * These keys match the columns taxRateFromCursor reads, so a stored rate can be read back the
   * same way.
   */
  public static ContentValues toContentValues(TaxRate taxRate) {
    ContentValues cv = new ContentValues();
    cv.put("uuid", taxRate.id);
    cv.put("name", taxRate.name);
    cv.put("tax_type", taxRate.taxType);
    cv.put("rate", taxRate.rate);
    cv.put("tax_amount", taxRate.taxAmount);
    cv.put("is_default", taxRate.isDefault);
    return cv;
  }

  /**
   * Stores one item-to-tax-rate link as a pair of uuids.
   */
  public static ContentValues toContentValues(ItemTaxRate itemTaxRate) {
    ContentValues cv = new ContentValues();
    cv.put("item_uuid", itemTaxRate.itemId);
    cv.put("tax_rate_uuid", itemTaxRate.taxRateId);
    return cv;
  }

  public static List<TaxRate> getDefaultTaxRates(Context context) {
    // A null projection asks for all columns, which includes the six that taxRateFromCursor reads.
    return getTaxRates(context, InventoryContract.TaxRate.contentUriWithAccount(CloverAccount.getAccount(context)), null, "is_default", "1");
  }

  public static List<TaxRate> getTaxRatesForItem(Context context, String id) {
    List<TaxRate> TaxRate = new ArrayList<TaxRate>();
    // A null id returns an empty list without querying.
    if (id == null) return  TaxRate;

    // The projection names exactly the columns taxRateFromCursor reads from each row.
    return getTaxRates(context,InventoryContract.TaxRate.contentForItemsUriWithAccount(CloverAccount.getAccount(context)),new String[]{"uuid", "name", "tax_type", "rate", "tax_amount", "is_default"}, "item_uuid", id);
  }

  public static List<TaxRate> getTaxRatesFoNoTax(Context context) {
    // Matches on the name column, not a flag: rows named NO_TAX_APPLIED.
    return getTaxRates(context, InventoryContract.TaxRate.contentUriWithAccount(CloverAccount.getAccount(context)), null, "name", "NO_TAX_APPLIED");
  }

  /**
   * Builds the selection "column=?" and binds value as its only argument. It returns an empty list
   * when the cursor is null or has no rows, and closes the cursor in the finally block.
   */
  private static List<TaxRate> getTaxRates(Context context, Uri contentUri, String projection[], String column, String value) {
    List<TaxRate> taxRates = new ArrayList<TaxRate>();

    Cursor c = null;
    try {
      // The column name is concatenated into the selection; every caller here passes a fixed
      // column name.
      c = context.getContentResolver().query(contentUri, projection, column + "=?", new String[]{value}, null);

      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        while (!c.isAfterLast()) {
          taxRates.add(TaxRateHelper.taxRateFromCursor(c));
          c.moveToNext();
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return taxRates;
  }

  /**
   * A null list gives null, and an empty list gives 0. Rates are added as they are: for example,
   * rates 100000 and 250000 give 350000.
   */
  public static Long sumTaxRates(List<TaxRate> taxRates) {
    if (taxRates == null) {
      return null;
    }
    Long total = 0l;
    for (TaxRate taxRate : taxRates) {
      total += taxRate.rate;
    }
    return total;
  }

  public static ContentValues toContentValues(SyncTaxRule syncTaxRule) {
    ContentValues cv = new ContentValues();
    cv.put("uuid", syncTaxRule.getId());
    cv.put("name", syncTaxRule.getName());
    cv.put("order_type_uuid", syncTaxRule.getOrderType().getId());
    // The times are stored as their toString text. getOrderType() above must be non-null to read
    // its id.
    cv.put("created_time", syncTaxRule.getCreatedTime().toString());
    cv.put("modified_time", syncTaxRule.getModifiedTime().toString());
    return cv;
  }

  public static ContentValues toContentValues(SyncTaxRuleTaxRate syncTaxRuleTaxRate) {
    ContentValues cv = new ContentValues();
    // Each id comes from a reference object via getId(), so the rule and rate references must be
    // set.
    cv.put("tax_rule_uuid", syncTaxRuleTaxRate.getTaxRuleId().getId());
    cv.put("tax_rate_uuid", syncTaxRuleTaxRate.getTaxRateId().getId());
    return cv;
  }

  /**
   * Stores a tax-rule-to-item link as a pair of uuids.
   */
  public static ContentValues toContentValues(SyncTaxRuleItem syncTaxRuleItem) {
    ContentValues cv = new ContentValues();
    cv.put("tax_rule_uuid", syncTaxRuleItem.getTaxRuleId().getId());
    cv.put("item_uuid", syncTaxRuleItem.getItemId().getId());
    return cv;
  }
}
