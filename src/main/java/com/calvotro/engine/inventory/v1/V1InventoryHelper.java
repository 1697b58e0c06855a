/*
 * Maps inventory SDK objects to and from Android database rows, using ContentValues for writes and
 * Cursor rows for reads. Three adapter interfaces split the work: single-row writers keyed by an
 * id, bulk writers that emit one row per link in a join table, and cursor readers that declare a
 * projection and build an object from the current row. A category's item ids are stored as one
 * comma-separated string. CategoryContentValuesAdapter writes that string, CategoryAdapter splits
 * it back, and ItemAdapter scans the resulting lists to attach categories to each item.
 * ItemAdapter and SmartTagItemAdapter cache column indexes on their first row, and ItemAdapter and
 * ModifierGroupAdapter call the inventory service once per row to fill in related lists.
 */
package com.calvotro.engine.inventory.v1;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calvotro.sdk.v1.base.Reference;
import com.calvotro.sdk.v1.inventory.CategoryDescription;
import com.calvotro.sdk.v1.inventory.IInventoryService;
import com.calvotro.sdk.v1.inventory.Item;
import com.calvotro.sdk.v1.inventory.Modifier;
import com.calvotro.sdk.v1.inventory.ModifierGroup;
import com.calvotro.sdk.v1.inventory.PriceType;
import com.calvotro.sdk.v1.inventory.Tag;
import com.calvotro.sdk.v1.inventory.TagItem;
import com.calvotro.sdk.v1.inventory.TaxRate;
import com.calvotro.sdk.v3.inventory.TagPrinter;
import com.calvotro.sdk.v3.printer.Printer;
import com.calvotro.sdk.v3.printer.PrinterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class V1InventoryHelper {
  /**
   * Only holds nested types and a static helper, so it is never instantiated.
   */
  private V1InventoryHelper() {}

  /**
   * Builds one row for an object, with the given id stored in the uuid column.
   */
  public static interface ContentValuesAdapter<T> {
    public ContentValues getContentValuesFromObject(String id, T obj);
  }

  /**
   * Builds several rows from one source, one row per link.
   */
  public static interface BulkContentValuesAdapter<T> {
    public ContentValues[] getContentValuesArray(T obj);
  }

  /**
   * getProjection names the columns a reader expects. The implementations here read only the
   * current row and never move the cursor.
   */
  public static interface CursorObjectAdapter<T> {
    public String[] getProjection();
    public T getObjectFromCursor(Cursor cur) throws Exception;
  }



  public static class ItemContentValuesAdapter implements ContentValuesAdapter<Item> {

    @Override
    public ContentValues getContentValuesFromObject(String id,
        Item item) {
      ContentValues cv = new ContentValues();
      cv.put("uuid", id);
      cv.put("name", item.getName());
      cv.put("price", item.getPrice());
      cv.put("taxable", item.getTaxable());
      cv.put("code", item.getCode());
      // The price type is stored as its enum ordinal and ItemAdapter maps it back through
      // PriceType.values(), so reordering that enum changes the meaning of rows already stored.
      cv.put("price_type", item.getPriceType().ordinal());
      cv.put("unit_name", item.getUnitName());
      cv.put("default_tax_rates", item.getDefaultTaxRates());
      cv.put("alternate_name", item.getAlternateName());
      // The sku column is put only when the item has one. On an update, a missing sku therefore
      // leaves the stored value unchanged.
      if (item.hasSku()) {
        cv.put("sku", item.getSku());
      }
      return cv;
    }

  }

  public static class CategoryContentValuesAdapter implements ContentValuesAdapter<CategoryDescription> {

    /**
     * Item ids of the category. When this is null, the items column is left out of the values
     * entirely.
     */
    private final List<String> items;

    public CategoryContentValuesAdapter(List<String> items) {
      this.items = items;
    }
    @Override
    public ContentValues getContentValuesFromObject(String id,
        CategoryDescription category) {
      ContentValues cv = new ContentValues();
      cv.put("uuid", id);
      cv.put("name", category.getName());
      cv.put("sort_order", category.getSortOrder());
      if(items != null) {

        // item ids are stored as a comma-separated list
        String itemString = "";
        // For example, ["a","b","c"] becomes "a,b,c", while an empty list gives an empty string.
        for(int i = 0; i < items.size(); i++) {
          itemString += items.get(i);
          if(i+1 < items.size()) {
            itemString += ",";
          }
        }
        cv.put("items", itemString);
      }


      return cv;
    }

  }

  public static class ModifierContentValuesAdapter implements ContentValuesAdapter<Modifier> {

    private final String modifierGroupId;
    public ModifierContentValuesAdapter(final String modifierGroupId) {
      this.modifierGroupId = modifierGroupId;
    }
    @Override
    public ContentValues getContentValuesFromObject(String id,
        Modifier modifier) {
      ContentValues cv = new ContentValues();
      cv.put("uuid", id);
      cv.put("name", modifier.getName());
      cv.put("alternate_name", modifier.getAlternateName());
      cv.put("price", modifier.getPrice());
      // With a null group id the group_id column is left out, so no group link is written.
      if(modifierGroupId != null) {
        cv.put("group_id", modifierGroupId);
      }
      return cv;
    }

  }

  public static class ModifierGroupContentAdapter implements ContentValuesAdapter<ModifierGroup> {

    @Override
    public ContentValues getContentValuesFromObject(String id,
        ModifierGroup modifierGroup) {
      ContentValues cv = new ContentValues();
      cv.put("uuid", id);
      cv.put("name", modifierGroup.getName());
      cv.put("min_required", modifierGroup.getMinRequired());
      cv.put("max_allowed", modifierGroup.getMaxAllowed());
      cv.put("show_by_default", modifierGroup.getShowByDefault());
      return cv;
    }
  }



  public static class TaxRateContentAdapter implements ContentValuesAdapter<TaxRate> {

    @Override
    public ContentValues getContentValuesFromObject(String id,
        TaxRate taxRate) {
      ContentValues cv = new ContentValues();
      cv.put("uuid", id);
      cv.put("name", taxRate.getName());
      cv.put("rate", taxRate.getRate());
      cv.put("is_default", taxRate.getIsDefault());
      cv.put("tax_type", taxRate.getTaxType());
      cv.put("tax_amount", taxRate.getTaxAmount());
      return cv;
    }

  }

  public static class TaxRateAdapter implements CursorObjectAdapter<TaxRate> {

    @Override
    public String[] getProjection() {
      return new String[] {
          "uuid", "name", "rate",
          "is_default", "tax_type", "tax_amount"
      };
    }

    @Override
    public TaxRate getObjectFromCursor(Cursor cur) throws Exception {
      // Each value is looked up by column name on every call, so the columns must be present in
      // the cursor's projection.
      String uuid = cur.getString(cur.getColumnIndex("uuid"));
      String name = cur.getString(cur.getColumnIndex("name"));
      Long rate = cur.getLong(cur.getColumnIndex("rate"));
      String taxType = cur.getString(cur.getColumnIndex("tax_type"));
      Long taxAmount = cur.getLong(cur.getColumnIndex("tax_amount"));
      // Booleans are stored as integers, and only 1 reads as true.
      Boolean isDefault = Integer.valueOf(cur.getInt(cur.getColumnIndex("is_default"))).intValue() == 1;

      return new TaxRate(uuid, name, rate, isDefault,false, taxType, taxAmount);
    }

  }

  public static class CategoryAdapter implements CursorObjectAdapter<CategoryDescription> {

    @Override
    public String[] getProjection() {
      return new String[] {
          "uuid", "name", "sort_order",
          "items"
      };
    }

    @Override
    public CategoryDescription getObjectFromCursor(Cursor cur) throws Exception {
      String uuid = cur.getString(cur.getColumnIndex("uuid"));
      String name = cur.getString(cur.getColumnIndex("name"));
      Integer sortOrder = cur.getInt(cur.getColumnIndex("sort_order"));
      String itemString = cur.getString(cur.getColumnIndex("items"));
      // A null or empty column yields an empty, modifiable list. Otherwise Arrays.asList yields a
      // fixed-size list, for example "a,b" becomes ["a","b"].
      List<String> items = new ArrayList<String>();

      if(!TextUtils.isEmpty(itemString)) {
        items = Arrays.asList(itemString.split(","));
      }

      return new CategoryDescription(uuid, name, sortOrder, items);
    }

  }

  public static class ModifierAdapter implements CursorObjectAdapter<Modifier> {

    @Override
    public String[] getProjection() {
      return new String[] {
          "uuid", "name", "alternate_name",
          "price"
      };
    }

    @Override
    public Modifier getObjectFromCursor(Cursor cur) throws Exception {
      String uuid = cur.getString(cur.getColumnIndex("uuid"));
      String name = cur.getString(cur.getColumnIndex("name"));
      String alternateName = cur.getString(cur.getColumnIndex("alternate_name"));
      Long price = cur.getLong(cur.getColumnIndex("price"));
      return new Modifier(uuid, name, alternateName, price);
    }

  }


  public static class ItemAdapter implements CursorObjectAdapter<Item> {

    /**
     * A value of -1 means the indexes are not yet resolved. The first getObjectFromCursor call
     * fills all of them.
     */
    private int mUuidIndex = -1;
    private int mNameIndex;
    private int mAlternateNameIndex;
    private int mCodeIndex;
    private int mPriceIndex;
    private int mPriceTypeIndex;
    private int mTaxableIndex;
    private int mDefaultTaxRatesIndex;
    private int mUnitNameIndex;
    private int mCountIndex;
    private int mSkuIndex;
    /**
     * Categories searched for the item's id. When null or empty, the item's category list stays
     * null.
     */
    private List<CategoryDescription> allCategories;
    /**
     * Service used for per-row lookups. When null, tax rates and modifier groups are left null.
     */
    private IInventoryService binder;

    public ItemAdapter(IInventoryService binder, final List<CategoryDescription> allCategories) {
      this.allCategories = allCategories;
      this.binder = binder;
    }


    /**
     * Without a service or categories, only the columns of the row itself are read.
     */
    public ItemAdapter() {

    }
    @Override
    public String[] getProjection() {
      return new String[] {
          "uuid", "name", "alternate_name",
          "code", "unit_name", "price",
          "price_type", "taxable", "default_tax_rates",
          "count", "sku"
      };
    }

    /**
     * The indexes are cached per instance, so one instance must only be used with cursors that
     * share the same column layout.
     */
    @Override
    public Item getObjectFromCursor(Cursor cursor) throws Exception {
      // column indexes are resolved once, on the first row
      if (mUuidIndex == -1) {
        mUuidIndex = cursor.getColumnIndex("uuid");
        mNameIndex = cursor.getColumnIndex("name");
        mAlternateNameIndex = cursor.getColumnIndex("alternate_name");
        mCodeIndex = cursor.getColumnIndex("code");
        mUnitNameIndex = cursor.getColumnIndex("unit_name");
        mPriceIndex = cursor.getColumnIndex("price");
        mPriceTypeIndex = cursor.getColumnIndex("price_type");
        mTaxableIndex = cursor.getColumnIndex("taxable");
        mDefaultTaxRatesIndex = cursor.getColumnIndex("default_tax_rates");
        mCountIndex = cursor.getColumnIndex("count");
        mSkuIndex = cursor.getColumnIndex("sku");
      }

      // getColumnIndex returns -1 for a column not in the cursor, and that field then becomes
      // null. A narrower projection therefore yields a partly filled Item.
      String uuid = mUuidIndex >= 0 ? cursor.getString(mUuidIndex) : null;
      String name = mNameIndex >= 0 ? cursor.getString(mNameIndex) : null;
      String alternateName = mAlternateNameIndex >= 0 ? cursor.getString(mAlternateNameIndex) : null;
      String code = mCodeIndex >= 0 ? cursor.getString(mCodeIndex) : null;
      String unitName = mUnitNameIndex >= 0 ? cursor.getString(mUnitNameIndex) : null;
      Long price = mPriceIndex >= 0 ? cursor.getLong(mPriceIndex) : null;

      PriceType priceType;
      if (mPriceTypeIndex >= 0) {
        Integer i = cursor.getInt(mPriceTypeIndex);
        // The stored ordinal picks the constant, so 0 gives the first PriceType. An ordinal at or
        // past values().length throws ArrayIndexOutOfBoundsException.
        priceType = PriceType.values()[i.intValue()];
      } else {
        priceType = null;
      }

      Boolean taxable;
      if (mTaxableIndex >= 0) {
        Integer i = cursor.getInt(mTaxableIndex);
        // A stored 1 gives true and any other number gives false.
        taxable = (i != null && i.intValue() == 1);
      } else {
        taxable = null;
      }

      Boolean defaultTaxRates;
      if (mDefaultTaxRatesIndex >= 0) {
        Integer i = cursor.getInt(mDefaultTaxRatesIndex);
        defaultTaxRates = (i != null && i.intValue() == 1);
      } else {
        defaultTaxRates = null;
      }

      Long itemCount = null;
      if(mCountIndex >= 0) {
        // A SQL NULL count stays null, so setCount is only called when a real value is stored.
        if (!cursor.isNull(mCountIndex)) {
          itemCount = cursor.getLong(mCountIndex);
        }
      }

      String sku = mSkuIndex >= 0 ? cursor.getString(mSkuIndex) : null;
      List<TaxRate> taxRates = null;
      List<ModifierGroup> modifierGroups = null;

      // These are two service calls for every row read, each passing null as its second argument.
      if(binder != null) {
        taxRates = binder.getTaxRatesForItem(uuid, null);
        modifierGroups = binder.getModifierGroupsForItem(uuid,null);
      }
      List<CategoryDescription> categoryList = null;

      // Every category's item list is scanned for each row. A category that lists the same id
      // twice is added twice.
      if(allCategories != null && allCategories.size() > 0) {
        categoryList = new ArrayList<CategoryDescription>();
        for(CategoryDescription category :allCategories) {
          for(String itemId : category.getItems()) {
            if(itemId.equals(uuid)) {
              categoryList.add(category);
            }
          }
        }
      }
      Item item =new Item(uuid, name, alternateName, code, price, priceType, taxable, defaultTaxRates, unitName, null, taxRates,
          modifierGroups, categoryList);

      // Count and sku are applied only when present, leaving the Item's own defaults otherwise.
      if(itemCount != null) {
        item.setCount(itemCount);
      }
      if(sku != null) {
        item.setSku(sku);
      }
      return item;
    }


  }

  public static class ModifierGroupAdapter implements CursorObjectAdapter<ModifierGroup> {

    private IInventoryService binder;
    /**
     * When true and a service is given, each row triggers a getModifiers call for the group id.
     */
    private boolean includeModifiers;
    public ModifierGroupAdapter(final IInventoryService service, boolean includeModifiers) {
        this.includeModifiers = includeModifiers;
        this.binder = service;
    }

    @Override
    public String[] getProjection() {
      return new String[] {
          "uuid", "name", "min_required",
          "max_allowed","show_by_default"
      };
    }

    @Override
    public ModifierGroup getObjectFromCursor(Cursor cur) throws Exception {
      String id = cur.getString(cur.getColumnIndex("uuid"));
      String name = cur.getString(cur.getColumnIndex("name"));
      // getInteger keeps a SQL NULL as null, so min and max can stay unset, while show_by_default
      // is read straight with getInt.
      Integer min = getInteger(cur, cur.getColumnIndex("min_required"));
      Integer max = getInteger(cur, cur.getColumnIndex("max_allowed"));
      Integer showByDefault = cur.getInt(cur.getColumnIndex("show_by_default"));
      List<Modifier> modifierList = null;
      if(includeModifiers && binder != null) {
        modifierList = binder.getModifiers(id, null);
      }
      // Only a stored 1 makes the group shown by default.
      ModifierGroup modifierGroup = new ModifierGroup(id, name, showByDefault.intValue() == 1, modifierList);
      modifierGroup.setMinRequired(min);
      modifierGroup.setMaxAllowed(max);
      return modifierGroup;
    }

  }

  public static class TagAdapter implements CursorObjectAdapter<Tag> {

    @Override
    public String[] getProjection() {
      return new String[] { "uuid", "name" };
    }

    @Override
    public Tag getObjectFromCursor(Cursor cur) throws Exception {
      String uuid = cur.getString(cur.getColumnIndex("uuid"));
      String name = cur.getString(cur.getColumnIndex("name"));
      return new Tag().setId(uuid).setName(name);
    }

  }

  public static class SmartTagItemAdapter implements CursorObjectAdapter<TagItem> {

    /**
     * This uses the same caching as ItemAdapter: -1 until the first row resolves both indexes.
     */
    int colIndexItemUuid = -1;
    int colIndexTagUuid;

    @Override
    public String[] getProjection() {
      return new String[] { "item_uuid", "tag_uuid" };
    }

    @Override
    public TagItem getObjectFromCursor(Cursor cur) throws Exception {
      if(colIndexItemUuid == -1)
      {
        colIndexItemUuid = cur.getColumnIndex("item_uuid");
        colIndexTagUuid = cur.getColumnIndex("tag_uuid");
      }

      String itemUuid = cur.getString(colIndexItemUuid);
      String tagUuid = cur.getString(colIndexTagUuid);

      // The result carries only ids. The Item and Tag hold nothing but their uuid.
      Item item = new Item(null);
      item.setId(itemUuid);
      Tag tag = new Tag();
      tag.setId(tagUuid);

      return new TagItem().setItem(item).setTag(tag);
    }
  }

  public static class TagItemBulkContentValuesAdapter implements BulkContentValuesAdapter<List<TagItem>> {

    @Override
    public ContentValues[] getContentValuesArray(List<TagItem> list) {
      // The array is sized to the list, giving one row per TagItem in list order.
      ContentValues[] valuesArray = new ContentValues[list.size()];
      int i = 0;

      for (TagItem ti : list) {
        ContentValues cv = new ContentValues();
        cv.put("item_uuid", ti.getItem().getId());
        cv.put("tag_uuid", ti.getTag().getId());
        valuesArray[i] = cv;
        i++;
      }

      return valuesArray;
    }
  }

  public static class TagToTagItemBulkContentValuesAdapter implements BulkContentValuesAdapter<Tag> {

    @Override
    public ContentValues[] getContentValuesArray(Tag source) {
      // Null items yield null rather than an empty array, while an empty list yields an empty
      // array.
      if (source.getItems() == null) {
        return null;
      }

      ContentValues[] valuesArray = new ContentValues[source.getItems().size()];
      int i = 0;
      // For example, tag T with items A and B gives the rows (A,T) and (B,T).
      for (Reference item : source.getItems()) {
        ContentValues cv = new ContentValues();
        cv.put("item_uuid", item.getId());
        cv.put("tag_uuid", source.getId());
        valuesArray[i] = cv;
        i++;
      }

      return valuesArray;
    }
  }

  public static class TagContentValuesAdapter implements ContentValuesAdapter<Tag> {

    @Override
    public ContentValues getContentValuesFromObject(String id, Tag source) {
      ContentValues cv = new ContentValues();

      cv.put("uuid", id);
      cv.put("name", source.getName());

      return cv;
    }
  }

  public static class TagPrinterBulkContentValuesAdapter implements BulkContentValuesAdapter<List<TagPrinter>> {
    @Override
    public ContentValues[] getContentValuesArray(List<TagPrinter> list) {
      ContentValues[] cvs = new ContentValues[list.size()];
      int i=0;
      for (TagPrinter tp : list) {
        Printer printer = tp.getPrinter();
        // local printers are keyed by their type name instead of a MAC address
        String printerMac = printer.getType() == PrinterType.MY_LOCAL
                                ? PrinterType.MY_LOCAL.name()
                                : printer.getMac();

        ContentValues cv = new ContentValues();
        // The stored printer id is either the MAC address or, for local printers, the type name.
        cv.put("printer_uid", printerMac);
        cv.put("tag_uuid", tp.getTag().getId());
        cvs[i++] = cv;
      }
      return cvs;
    }
  }

  /**
   * Returns null for a SQL NULL rather than the value getInt would give.
   */
  private static Integer getInteger(Cursor cur, int columnIndex) {
    if (cur.isNull(columnIndex)) {
      return null;
    }
    return cur.getInt(columnIndex);
  }
}
