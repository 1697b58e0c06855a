/*
 * Builds item records for the client side and converts them to and from Android database rows. A
 * Cursor row or a ContentValues map goes through the string-based constructors, which parse the
 * price and flag text and then call update to set the core fields; optional columns are applied
 * afterwards, with defaults. toContentValues writes the inverse map, and its boolean and long
 * values read back as text in the forms the parsing constructors accept. The remaining methods
 * derive display strings and a tax amount from the price.
 */
package com.calvotro.common.base;

import android.content.ContentValues;
import android.database.Cursor;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.core.Item;
import com.calvotro.core.PriceType;
import com.calvotro.sdk.Ids;

import java.util.Currency;

@Deprecated
public class ClientItem extends Item {
  public static final String LAYOUT_ID_PARAM = "layout_id";

  public String photoUrl;
  public boolean isDirty;
  public boolean isDeleted;
  public boolean isNew;

  public ClientItem() {}

  /**
   * Normal ctor, requiring mandatory fields for a new item.
   */
  public ClientItem(String name, long price, boolean taxable) {
    // New items get a base-32 id encoded from Ids.uuid64 and default to a fixed price type.
    this.name = name;
    this.price = price;
    this.taxable = taxable;
    this.id = Ids.encodeBase32(Ids.uuid64());
    this.priceType = PriceType.FIXED;
  }

  /**
   * Normal ctor, requiring mandatory fields for a new item, including a code.
   */
  public ClientItem(String name, long price, boolean taxable, String sku) {
    this.name = name;
    this.price = price;
    this.taxable = taxable;
    this.code = sku;
    this.id = Ids.encodeBase32(Ids.uuid64());
    this.priceType = PriceType.FIXED;
  }

  /**
   * Creates a client item from string values.
   */
  public ClientItem(String itemId, String name, String price, String taxable,
                    String clientId, String code, PriceType priceType) {
    // Passing null for the unit name, alternate name and default-tax-rates text selects the string
    // overload, where a null default-tax-rates value becomes true.
    this(itemId, name, price, taxable, clientId, code, priceType, null, null, null);
  }


  public ClientItem(String itemId, String name, Long price, boolean taxable,
                    String clientId, String code, PriceType priceType, String unitName,
                    String alternateName, boolean defaultTaxRates) {
    this();
    update(itemId, name, price, taxable, clientId, code, priceType, unitName, alternateName,
        defaultTaxRates);
  }

  public ClientItem(String itemId, String name, String price, String taxable,
                    String clientId, String code, PriceType priceType, String unitName,
                    String alternateName, String defaultTaxRates) {
    this();
    // Long.valueOf throws NumberFormatException for a null or non-numeric price, so callers must
    // supply digits such as "1999".
    Long longPrice = Long.valueOf(price);
    // Defaults used when a flag string is null: not taxable, but default tax rates on.
    boolean taxableBool = false;
    boolean defaultTaxRatesBool = true;
    if (taxable != null) {
      // Accepts "true" or "false", as produced when a Boolean is read back as a string, and
      // otherwise parses an integer as stored in a database column, where only 1 is true: "0" and
      // "2" both give false, and non-numeric text throws.
      if (taxable.equals("true")) {
        taxableBool = true;
      } else if (taxable.equals("false")) {
        taxableBool = false;
      } else {
        taxableBool = Integer.valueOf(taxable).intValue() == 1;
      }
    }
    if (defaultTaxRates != null) {
      if (defaultTaxRates.equals("true")) {
        defaultTaxRatesBool = true;
      } else if (defaultTaxRates.equals("false")) {
        defaultTaxRatesBool = false;
      } else {
        defaultTaxRatesBool = Integer.valueOf(defaultTaxRates).intValue() == 1;
      }
    }

    update(itemId, name, longPrice, taxableBool, clientId, code, priceType, unitName, alternateName,
        defaultTaxRatesBool);
  }

  /**
   * Creates a client item from string values, with a stock count.
   */
  public ClientItem(String itemId, String name, String price, String taxable,
                    String clientId, String code, PriceType priceType, String unitName,
                    String alternateName, String defaultTaxRates, long count) {
    this(itemId, name, price, taxable, clientId, code, priceType, unitName, alternateName, defaultTaxRates);
    // update leaves count untouched, so count is set only after delegation.
    this.count = count;
  }

  /**
   * Update a ClientItem.
   */
  public void update(String itemId, String name, Long price, boolean taxable,
                     String clientId, String code, PriceType priceType, String unitName,
                     String alternateName, boolean defaultTaxRates) {
    // Overwrites the id and the other core fields; count, cost, sku, group, hidden, revenue and
    // VAT fields are not touched.
    this.id = itemId;
    this.name = name;
    this.price = price;
    this.taxable = taxable;
    this.clientId = clientId;
    this.code = code;
    this.priceType = priceType;
    this.unitName = unitName;
    this.alternateName = alternateName;
    this.defaultTaxRates = defaultTaxRates;
  }

  public static ClientItem newItem(Cursor c) {
    // The row's _ID column becomes clientId, while the uuid column becomes the item id.
    String clientId = c.getString(c.getColumnIndex(android.provider.BaseColumns._ID));
    String id = c.getString(c.getColumnIndex("uuid"));
    String name = c.getString(c.getColumnIndex("name"));
    // Price and the flag columns are read as text so they go through the string constructor's
    // parsing; an integer taxable value of 1 read as text gives "1", which becomes true.
    String price = c.getString(c.getColumnIndex("price"));
    String taxable = c.getString(c.getColumnIndex("taxable"));
    String code = c.getString(c.getColumnIndex("code"));
    int priceTypeInt = c.getInt(c.getColumnIndex("price_type"));
    String unitName = c.getString(c.getColumnIndex("unit_name"));
    String defaultTaxRates = c.getString(c.getColumnIndex("default_tax_rates"));
    PriceType priceType = PriceType.fromInteger(priceTypeInt);
    String alternateName = c.getString(c.getColumnIndex("alternate_name"));

    // These columns may be absent from the projection; getColumnIndex then returns -1 and the
    // defaults below apply: count, cost and price without VAT 0, sku and group null, hidden false,
    // revenue true.
    int countIndex = c.getColumnIndex("count");
    int costIndex = c.getColumnIndex("cost");
    int skuIndex = c.getColumnIndex("sku");
    int itemGroupUuidIndex = c.getColumnIndex("item_group_uuid");
    int hiddenIndex = c.getColumnIndex("hidden");
    int isRevenueIndex = c.getColumnIndex("is_revenue");
    int priceWithoutVatIndex = c.getColumnIndex("price_without_vat");

    long count = countIndex >= 0 ? c.getLong(countIndex) : 0L;
    long cost = costIndex >= 0 ? c.getLong(costIndex) : 0L;
    String sku = skuIndex >= 0 ? c.getString(skuIndex) : null;
    String itemGroupId = itemGroupUuidIndex >= 0 ? c.getString(itemGroupUuidIndex) : null;
    Boolean hidden = hiddenIndex >= 0 ? c.getInt(hiddenIndex) == 1 : false;
    Boolean isRevenue = isRevenueIndex >= 0 ? c.getInt(isRevenueIndex) == 1 : true;
    Long priceWithoutVat = priceWithoutVatIndex >= 0 ? c.getLong(priceWithoutVatIndex) : 0L;

    ClientItem item = new ClientItem(id, name, price, taxable, clientId,
        code, priceType, unitName, alternateName, defaultTaxRates, count);
    item.cost = cost;
    item.sku = sku;
    item.itemGroupId = itemGroupId;
    item.hidden = hidden;
    item.isRevenue = isRevenue;
    item.priceWithoutVat = priceWithoutVat;

    return item;

  }

  /**
   * Shortcut function for creating a ClientItem from ContentValues.
   */
  public static ClientItem fromContentValues(ContentValues cv) {
    // clientId is not taken from the map and stays null.
    ClientItem item = new ClientItem(
        cv.getAsString("uuid"),
        cv.getAsString("name"),
        cv.getAsString("price"),
        cv.getAsString("taxable"),
        null,
        cv.getAsString("code"),
        PriceType.fromInteger(cv.getAsInteger("price_type")),
        cv.getAsString("unit_name"),
        cv.getAsString("alternate_name"),
        cv.getAsString("default_tax_rates"));

    // Optional keys only overwrite the item when present, so absent keys keep whatever the
    // constructors left.
    if (cv.containsKey("count")) {
      item.count = cv.getAsLong("count");
    }

    if (cv.containsKey("cost")) {
      item.cost = cv.getAsLong("cost");
    }

    if (cv.containsKey("sku")) {
      item.sku = cv.getAsString("sku");
    }

    if (cv.containsKey("hidden")) {
      item.hidden = cv.getAsBoolean("hidden");
    }

    if (cv.containsKey("is_revenue")) {
      item.isRevenue = cv.getAsBoolean("is_revenue");
    }

    if (cv.containsKey("item_group_uuid")) {
      item.itemGroupId = cv.getAsString("item_group_uuid");
    }

    // Read unconditionally: getAsLong returns null for a missing or unconvertible key, so
    // priceWithoutVat becomes null here rather than the 0 that newItem uses.
    item.priceWithoutVat = cv.getAsLong("price_without_vat");

    return item;
  }

  /**
   * Convenience function for creating a ContentValues from an existing ClientItem.
   */
  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();
    cv.put("name", this.name);
    cv.put("price", this.price);
    cv.put("taxable", this.taxable);
    cv.put("uuid", this.id);
    cv.put("code", this.code);
    // A null price type is replaced with FIXED on this object itself, not only in the map, and is
    // stored by its ordinal.
    if (priceType == null) {
      priceType = PriceType.FIXED;
    }
    cv.put("price_type", Integer.valueOf(priceType.ordinal()));
    cv.put("unit_name", this.unitName);
    cv.put("alternate_name", this.alternateName);
    cv.put("default_tax_rates", this.defaultTaxRates);

    // cost and price without VAT are always written, while count, sku, group, hidden, the revenue
    // flag and modified time are written only when non-null, so those null values are left out of
    // the map instead of being stored as nulls.
    cv.put("cost", this.cost);

    if (this.count != null) {
      cv.put("count", this.count);
    }

    if (this.sku != null) {
      cv.put("sku", this.sku);
    }

    if (this.itemGroupId != null) {
      cv.put("item_group_uuid", this.itemGroupId);
    }

    if (this.hidden != null) {
      cv.put("hidden", this.hidden);
    }

    if (this.isRevenue != null) {
      cv.put("is_revenue", this.isRevenue);
    }

    if (this.modifiedTime != null) {
      cv.put("modified_time", this.modifiedTime);
    }

    cv.put("price_without_vat", this.priceWithoutVat);

    return cv;
  }

  public String toString() {
    return "[ClientItem: " + this.name + " taxable: " + this.taxable + "]";
  }

  public long price() {
    return this.price;
  }

  public String priceString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, this.price());
  }


  public long taxAmount(double taxRate) {
    if (this.taxable) {
      // Tax rate is scaled by 10^7
      double pctTax = taxRate / (double) 10000000;
      return (long) ((double) this.price() * pctTax);
    } else {
      return 0;
    }
  }

  public boolean useDefaultTaxRates() {
      // An unset flag counts as using the default tax rates, matching the true default of the
      // string constructor.
      return this.defaultTaxRates == null ? true : this.defaultTaxRates.booleanValue();
  }
}
