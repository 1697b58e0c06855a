/*
 * Maps inventory records between Android database rows and SDK model objects. Reader adapters
 * supply a column projection and turn one cursor row into a model object, ending each build with
 * resetChangeLog. Writer adapters turn a model object plus a supplied uuid into ContentValues, and
 * bulk adapters emit one ContentValues row per link in a tag-item, tag-printer or option-item
 * relation. Three readers cache column indexes on their first row, so one instance of those should
 * serve cursors with a single column layout. The item and modifier-group readers can also call the
 * inventory service per row to attach tax rates, modifier groups, tags or modifiers.
 */
package com.calvotro.common2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calvotro.common.contentprovider.BulkContentValuesAdapter;
import com.calvotro.common.contentprovider.ContentValuesAdapter;
import com.calvotro.common.contentprovider.CursorObjectAdapter;
import com.calvotro.common.util.Utils;
import com.calvotro.content.Projection;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.Attribute;
import com.calvotro.sdk.v3.inventory.Category;
import com.calvotro.sdk.v3.inventory.Discount;
import com.calvotro.sdk.v3.inventory.IInventoryService;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.ItemGroup;
import com.calvotro.sdk.v3.inventory.ItemStock;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.ModifierGroup;
import com.calvotro.sdk.v3.inventory.Option;
import com.calvotro.sdk.v3.inventory.OptionItem;
import com.calvotro.sdk.v3.inventory.PriceType;
import com.calvotro.sdk.v3.inventory.Tag;
import com.calvotro.sdk.v3.inventory.TagItem;
import com.calvotro.sdk.v3.inventory.TagPrinter;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.inventory.TaxType;
import com.calvotro.sdk.v3.printer.Printer;
import com.calvotro.sdk.v3.printer.PrinterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static nested adapters and two shared discount constants, so it keeps no per-instance
 * state.
 */
public class InventoryHelper {
  /**
   * Distinguishes an SQL NULL, returned as null, from a stored number, so optional counts such as
   * min_required and max_allowed stay unset instead of becoming a number.
   */
  private static Integer getInteger(Cursor cursor, int idx) {
    return cursor.isNull(idx) ? null : cursor.getInt(idx);
  }

  /**
   * The row's uuid is selected under the name id, alongside the local _id, name, amount and
   * percentage columns.
   */
  public static final Projection DISCOUNT_PROJECTION = Projection.builder()
      .select("_id")
      .select("uuid").as("id")
      .select("name")
      .select("amount")
      .select("percentage")
      .build();

  public static final CloverContentType<Discount> DISCOUNT_CONTENT_TYPE = new CloverContentType<Discount>(Discount.JSON_CREATOR, DISCOUNT_PROJECTION);

  /**
   * Reads a category row whose items column holds a comma-separated list of item ids, the format
   * CategoryContentValuesAdapter writes.
   */
  public static class CategoryAdapter implements CursorObjectAdapter<Category> {
    @Override
    public String[] getProjection() {
      // These names must match the columns read below and the keys written by
      // CategoryContentValuesAdapter.
      return new String[] {"_id", "uuid", "name", "sort_order", "items"};
    }

    @Override
    public Category getObjectFromCursor(Cursor cursor) throws Exception {
      String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      // Boxed from the primitive getInt, so sortOrder is never null here even when the column
      // holds NULL.
      Integer sortOrder = cursor.getInt(cursor.getColumnIndex("sort_order"));
      String itemListRaw = cursor.getString(cursor.getColumnIndex("items"));
      // A null or empty items value leaves the category's item list unset rather than empty; for
      // example "a,b" gives two ids and "" gives none.
      String[] itemIds = TextUtils.isEmpty(itemListRaw) ? null : itemListRaw.split(",");

      Category c = new Category().setId(uuid).setName(name).setSortOrder(sortOrder);
      if (itemIds != null) {
        c.setItems(Utils.stringIdsToRefList(itemIds));
      }
      // Runs after every setter, as in each reader adapter here, so no setter call comes after the
      // change log is reset.
      c.resetChangeLog();
      return c;
    }
  }

  /**
   * Writes a category row, taking the item list from the constructor rather than from the
   * category; the uuid argument, not the category's own id, becomes the row's uuid.
   */
  public static class CategoryContentValuesAdapter implements ContentValuesAdapter<Category> {
    private final List<Reference> items;

    public CategoryContentValuesAdapter(List<Reference> items) {
      this.items = items;
    }

    @Override
    public ContentValues getContentValuesFromObject(String uuid, Category category) {
      ContentValues values = new ContentValues();
      values.put("uuid", uuid);
      values.put("name", category.getName());
      values.put("sort_order", category.getSortOrder());
      // A null list leaves the items key out of the values entirely; an empty list writes "",
      // which CategoryAdapter reads back as no items.
      if (this.items != null) {
        String itemString = "";
        // Joins ids with commas and no trailing separator: ids a, b, c give "a,b,c", and a single
        // id gives just that id.
        for (int i = 0; i < items.size(); i++) {
          itemString += items.get(i).getId();
          if ((i + 1) < items.size()) {
            itemString += ",";
          }
        }
        values.put("items", itemString);
      }

      return values;
    }
  }

  /**
   * Reads an item row while tolerating absent columns: each field is set only when its column
   * exists in the cursor. With the two-argument constructor it also pulls related data from the
   * service and resolves categories from the supplied list.
   */
  public static class ItemAdapter implements CursorObjectAdapter<Item> {
    private List<Category> allCategories;
    private IInventoryService binder;
    /**
     * -1 marks the index cache as unfilled; the other indexes hold meaningful values only after
     * getObjectFromCursor has run once.
     */
    private int mUuidIndex = -1;
    private int mNameIndex;
    private int mAlternateNameIndex;
    private int mCodeIndex;
    private int mUnitNameIndex;
    private int mPriceIndex;
    private int mPriceTypeIndex;
    private int mPriceNoVATIndex;
    private int mDefaultTaxRatesIndex;
    private int mCostIndex;
    private int mSkuIndex;
    private int mItemGroupUuidIndex;
    private int mHiddenIndex;
    private int mIsRevenueIndex;
    /**
     * quantity is not in getProjection, so stock is read only when the caller's cursor includes
     * that column.
     */
    private int mQuantityIndex;

    /**
     * With no service and no categories, rows map to plain items without tax rates, modifier
     * groups, tags or categories.
     */
    public ItemAdapter() {}

    /**
     * Either argument may be null: a null service skips the per-row service calls, and a null or
     * empty list skips category resolution.
     */
    public ItemAdapter(IInventoryService binder, List<Category> items) {
      this.allCategories = items;
      this.binder = binder;
    }

    @Override
    public String[] getProjection() {
      return new String[] {"_id", "uuid", "name", "alternate_name", "code", "unit_name", "price", "price_type", "price_without_vat", "default_tax_rates", "cost", "sku", "item_group_uuid", "hidden", "is_revenue"};
    }


    @Override
    public Item getObjectFromCursor(Cursor cursor) throws Exception {
      // Indexes are looked up on the first row and reused; if uuid itself is missing its index
      // stays -1 and the lookup repeats every row. A cursor with a different column layout needs a
      // fresh adapter.
      if (mUuidIndex == -1) {
        mUuidIndex = cursor.getColumnIndex("uuid");
        mNameIndex = cursor.getColumnIndex("name");
        mAlternateNameIndex = cursor.getColumnIndex("alternate_name");
        mCodeIndex = cursor.getColumnIndex("code");
        mUnitNameIndex = cursor.getColumnIndex("unit_name");
        mPriceIndex = cursor.getColumnIndex("price");
        mPriceTypeIndex = cursor.getColumnIndex("price_type");
        mPriceNoVATIndex = cursor.getColumnIndex("price_without_vat");
        mDefaultTaxRatesIndex = cursor.getColumnIndex("default_tax_rates");
        mCostIndex = cursor.getColumnIndex("cost");
        mSkuIndex = cursor.getColumnIndex("sku");
        mItemGroupUuidIndex = cursor.getColumnIndex("item_group_uuid");
        mHiddenIndex = cursor.getColumnIndex("hidden");
        mIsRevenueIndex = cursor.getColumnIndex("is_revenue");
        mQuantityIndex = cursor.getColumnIndex("quantity");
      }

      Item item = new Item();
      if (mUuidIndex >= 0) {
        item.setId(cursor.getString(mUuidIndex));
      }
      if (mNameIndex >= 0) {
        item.setName(cursor.getString(mNameIndex));
      }
      if (mAlternateNameIndex >= 0) {
        String next = cursor.getString(mAlternateNameIndex);
        // Null strings are skipped so the optional field stays unset instead of being set to null;
        // the same holds for code, unit name and sku.
        if (next != null) item.setAlternateName(next);
      }
      if (mCodeIndex >= 0){
        String next = cursor.getString(mCodeIndex);
        if (next != null) item.setCode(next);
      }
      if (mUnitNameIndex >= 0) {
        String next = cursor.getString(mUnitNameIndex);
        if (next != null) item.setUnitName(next);
      }
      if (mPriceIndex >= 0) {
        item.setPrice(cursor.getLong(mPriceIndex));
      }
      if (mPriceTypeIndex >= 0) {
        // price_type holds the enum ordinal written by ItemContentValuesAdapter, so 0 maps to the
        // first PriceType constant. A value outside the constant range throws
        // ArrayIndexOutOfBoundsException, and reordering the enum changes what stored rows mean.
        item.setPriceType(PriceType.values()[cursor.getInt(mPriceTypeIndex)]);
      }
      if (mPriceNoVATIndex >= 0) {
        item.setPriceWithoutVat(cursor.getLong(mPriceNoVATIndex));
      }
      if (mDefaultTaxRatesIndex >= 0) {
        // Stored as an integer flag: only 1 counts as true, while 0 or any other value gives
        // false; hidden and is_revenue follow the same rule.
        item.setDefaultTaxRates(cursor.getInt(mDefaultTaxRatesIndex) == 1);
      }
      // cost is optional, so a NULL column leaves cost unset instead of reading a number.
      if (mCostIndex >= 0 && !cursor.isNull(mCostIndex)) {
        item.setCost(cursor.getLong(mCostIndex));
      }
      if (mSkuIndex >= 0) {
        String next = cursor.getString(mSkuIndex);
        if (next != null) {
          item.setSku(next);
        }
      }
      if (mItemGroupUuidIndex >= 0) {
        String next = cursor.getString(mItemGroupUuidIndex);
        // Both null and empty strings mean no item group; only a non-empty id creates a Reference.
        if (!TextUtils.isEmpty(next)) {
          item.setItemGroup(new Reference().setId(next));
        }
      }
        if (mHiddenIndex >= 0) {
          item.setHidden(cursor.getInt(mHiddenIndex) == 1);
        }
        if (mIsRevenueIndex >= 0) {
          item.setIsRevenue(cursor.getInt(mIsRevenueIndex) == 1);
        }
      // Stock is attached only when quantity is present and not NULL, read as a double so
      // fractional quantities survive.
      if (mQuantityIndex >= 0 && !cursor.isNull(mQuantityIndex)) {
        item.setItemStock(new ItemStock().setQuantity(cursor.getDouble(mQuantityIndex)));
      }

      // These run after the id is set because each lookup is keyed by item.getId(); loading N rows
      // makes 3N service calls.
      if (binder != null) {
        item.setTaxRates(binder.getTaxRatesForItem(item.getId(), null));
        item.setModifierGroups(binder.getModifierGroupsForItem(item.getId(), null));
        item.setTags(binder.getTagsForItem(item.getId(), null));
      }

      // categories are only resolved when a non-empty category list was supplied
      if (allCategories != null && allCategories.size() > 0) {
        // Scans every category's item references for this item's id: categories A holding [i1, i2]
        // and B holding [i2] give item i2 the list [A, B]. An id listed twice in one category adds
        // that category twice.
        List<Category> categories = new ArrayList<>();
        for (Category ci : allCategories) {
          for (String itemId : Utils.refListToStringIdList(ci.getItems())) {
            if (itemId.equals(item.getId())) {
              categories.add(ci);
            }
          }
        }
        // When categories were supplied but none match, an empty list is set, unlike the unset
        // value left when no list was given.
        item.setCategories(categories);
      }

      item.resetChangeLog();
      return item;
    }

  }

  /**
   * Writes an item row, encoding flags and the price type the same way ItemAdapter decodes them.
   */
  public static class ItemContentValuesAdapter implements ContentValuesAdapter<Item> {
    @Override
    public ContentValues getContentValuesFromObject(String uuid, Item item) {
      ContentValues values = new ContentValues();
      values.put("uuid", uuid);
      values.put("name", item.getName());
      values.put("price", item.getPrice());
      values.put("price_without_vat", item.getPriceWithoutVat());
      values.put("code", item.getCode());
      // A missing price type is stored as FIXED's ordinal, so every written row carries a
      // price_type that ItemAdapter can decode.
      values.put("price_type", (item.isNotNullPriceType()? item.getPriceType() : PriceType.FIXED).ordinal());
      values.put("unit_name", item.getUnitName());
      // A null default_tax_rates is stored as true; only Boolean.FALSE gives false.
      values.put("default_tax_rates", item.getDefaultTaxRates() == Boolean.FALSE ? false : true);
      values.put("alternate_name", item.getAlternateName());
      values.put("cost", item.getCost());
      // sku and item_group_uuid keys are present only when the item carries them; the group column
      // can still be written as null if the reference itself is null.
      if (item.hasSku()) {
        values.put("sku", item.getSku());
      }
      if (item.hasItemGroup()) {
        Reference ref = item.getItemGroup();
        values.put("item_group_uuid", ref == null ? null : ref.getId());
      }
      // Opposite null defaults: a null hidden is stored as false, while a null is_revenue on the
      // next line is stored as true.
      values.put("hidden", item.getHidden() == Boolean.TRUE ? true : false);
      values.put("is_revenue", item.getIsRevenue() == Boolean.FALSE ? false : true);
      values.put("modified_time", item.getModifiedTime());
      return values;
    }
  }

  /**
   * Reads a modifier-group row; when built with includeModifiers and a service, it also fetches
   * that group's modifiers by uuid, one service call per row.
   */
  public static class ModifierGroupAdapter implements CursorObjectAdapter<ModifierGroup> {

    private IInventoryService binder;
    private boolean includeModifiers;

    public ModifierGroupAdapter(IInventoryService binder, boolean includeModifiers) {
      this.includeModifiers = includeModifiers;
      this.binder = binder;
    }
    @Override
    public String[] getProjection() {
      return new String[]{"_id", "uuid", "name", "min_required", "max_allowed", "show_by_default", "sort_order"};
    }

    @Override
    public ModifierGroup getObjectFromCursor(Cursor cursor) throws Exception {
      String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      // Both bounds go through getInteger so a NULL stays null instead of becoming a number.
      Integer min = getInteger(cursor, cursor.getColumnIndex("min_required"));
      Integer max = getInteger(cursor, cursor.getColumnIndex("max_allowed"));
      Integer showByDefaultInt = cursor.getInt(cursor.getColumnIndex("show_by_default"));
      Integer sortOrder = cursor.getInt(cursor.getColumnIndex("sort_order"));
      // Only a stored 1 counts as shown by default.
      Boolean showByDefault = showByDefaultInt == 1;
      // Stays null, not an empty list, when modifiers are not requested or no service was given.
      List<Modifier> modifiers = null;
      if (this.includeModifiers) {
        if (binder != null) {
          modifiers = binder.getModifiers(uuid, null);
        }
      }

      ModifierGroup modifierGroup =
        new ModifierGroup().setId(uuid)
          .setName(name)
          .setModifiers(modifiers)
          .setShowByDefault(showByDefault)
          .setMinRequired(min)
          .setMaxAllowed(max)
          .setSortOrder(sortOrder);
      modifierGroup.resetChangeLog();
      return modifierGroup;
    }
  }

  /**
   * Writes the modifier-group columns that ModifierGroupAdapter reads back; the group's modifiers
   * are not part of this row.
   */
  public static class ModifierGroupContentAdapter implements ContentValuesAdapter<ModifierGroup> {
    @Override
    public ContentValues getContentValuesFromObject(String uuid, ModifierGroup modifierGroup) {
      ContentValues values = new ContentValues();
      values.put("uuid", uuid);
      values.put("name", modifierGroup.getName());
      values.put("min_required", modifierGroup.getMinRequired());
      values.put("max_allowed", modifierGroup.getMaxAllowed());
      values.put("show_by_default", modifierGroup.getShowByDefault());
      values.put("sort_order", modifierGroup.getSortOrder());

      return values;
    }
  }

  /**
   * Writes a modifier row; the owning group id comes from the constructor, and group_id is left
   * out of the values when that id is null.
   */
  public static class ModifierContentValuesAdapter implements ContentValuesAdapter<Modifier> {

    private final String modifierGroupId;

    public ModifierContentValuesAdapter(String modifierGroupId) {
      this.modifierGroupId = modifierGroupId;
    }

    @Override
    public ContentValues getContentValuesFromObject(String uuid, Modifier modifier) {
      ContentValues values = new ContentValues();
      values.put("uuid", uuid);
      values.put("name", modifier.getName());
      values.put("alternate_name", modifier.getAlternateName());
      values.put("price", modifier.getPrice());
      if (this.modifierGroupId != null) {
        values.put("group_id", this.modifierGroupId);
      }
      return values;
    }
  }

  public static class ModifierAdapter implements CursorObjectAdapter<Modifier> {
    @Override
    public String[] getProjection() {
      return new String[]{"_id", "uuid", "name", "alternate_name", "group_id", "price"};
    }

    @Override
    public Modifier getObjectFromCursor(Cursor cursor) throws Exception {
      String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      String alternateName = cursor.getString(cursor.getColumnIndex("alternate_name"));
      String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
      Long price = cursor.getLong(cursor.getColumnIndex("price"));

      // Every modifier gets a group Reference built from group_id, whatever that column holds.
      Modifier ret = new Modifier().setId(uuid).setName(name).setAlternateName(alternateName).setPrice(price).setModifierGroup(new Reference().setId(groupId));
      ret.resetChangeLog();
      return ret;
    }
  }

  public static class TagAdapter implements CursorObjectAdapter<Tag> {
    @Override
    public String[] getProjection() {
      return new String[] {"_id", "uuid", "name", "show_in_reports"};
    }

    @Override
    public Tag getObjectFromCursor(Cursor cursor) throws Exception {
      String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      // Any positive show_in_reports value counts as true, a looser test than the == 1 used for
      // the other flags here.
      boolean showInReports = cursor.getInt(cursor.getColumnIndex("show_in_reports")) > 0;
      Tag tag = new Tag().setId(uuid).setName(name).setShowInReporting(showInReports);
      tag.resetChangeLog();
      return tag;
    }
  }

  public static class TagContentValuesAdapter implements ContentValuesAdapter<Tag> {

    @Override
    public ContentValues getContentValuesFromObject(String uuid, Tag tag) {
      ContentValues values = new ContentValues();
      values.put("uuid", uuid);
      values.put("name", tag.getName());
      values.put("show_in_reports", tag.getShowInReporting());

      return values;
    }
  }

  /**
   * Expands one tag into tag-item link rows, one per referenced item, each pairing that item's id
   * with the tag's id.
   */
  public static class TagToTagItemBulkContentValuesAdapter implements BulkContentValuesAdapter<Tag> {

    @Override
    public ContentValues[] getContentValuesArray(Tag tag) {
      // Returns null when the tag has no item list, whereas an empty list yields an empty array.
      if (tag.getItems() == null) {
        return null;
      }
      ContentValues[] values = new ContentValues[tag.getItems().size()];
      int i = 0;
      for (Reference item : tag.getItems()) {
        values[i] = new ContentValues();
        values[i].put("item_uuid", item.getId());
        values[i].put("tag_uuid", tag.getId());
        i++;
      }
      return values;
    }
  }

  /**
   * Writes one link row per TagItem in list order; an empty list gives an empty array.
   */
  public static class TagItemBulkContentValuesAdapter implements BulkContentValuesAdapter<List<TagItem>> {

    @Override
    public ContentValues[] getContentValuesArray(List<TagItem> item) {
      ContentValues[] values = new ContentValues[item.size()];
      int i = 0;
      for (TagItem tagItem : item) {
        values[i] = new ContentValues();
        values[i].put("item_uuid", tagItem.getItem().getId());
        values[i].put("tag_uuid", tagItem.getTag().getId());
        i++;
      }
      return values;
    }
  }

  /**
   * Used to represent a tag-printer relationship.<br />
   * Adapter returns an array of {@link android.content.ContentValues}, one per tag-printer pair.
   */
  public static class TagPrinterBulkContentValuesAdapter implements BulkContentValuesAdapter<List<TagPrinter>> {
    @Override
    public ContentValues[] getContentValuesArray(List<TagPrinter> objects) {
      ContentValues[] values = new ContentValues[objects.size()];
      int i = 0;
      for (TagPrinter tagPrinter : objects) {
        Printer mPrinter = tagPrinter.getPrinter();
        // A local printer is keyed by the enum name MY_LOCAL, so every local printer shares one
        // printer_uid, while any other type is keyed by its MAC address.
        String mPrinterUid = mPrinter.getType() == PrinterType.MY_LOCAL ? PrinterType.MY_LOCAL.name() : mPrinter.getMac();
        values[i] = new ContentValues();
        values[i].put("printer_uid", mPrinterUid);
        values[i].put("tag_uuid", tagPrinter.getTag().getId());
        i++;
      }
      return values;
    }
  }

  /**
   * Caches column indexes on the first row like ItemAdapter but uses them without checking for -1,
   * so the cursor must contain uuid, name and attribute_uuid.
   */
  public static class OptionAdapter implements CursorObjectAdapter<Option> {
    int uuidColIndex = -1;
    int nameColIndex;
    int attUuidColIndex;

    @Override
    public String[] getProjection() {
      return new String[]{"_id", "uuid", "name",  "attribute_uuid"};
    }

    @Override
    public Option getObjectFromCursor(Cursor cursor) throws Exception {

      if (uuidColIndex == -1) {
        uuidColIndex = cursor.getColumnIndex("uuid");
        nameColIndex = cursor.getColumnIndex("name");
        attUuidColIndex = cursor.getColumnIndex("attribute_uuid");
      }
      Option option = new Option()
        .setId(cursor.getString(uuidColIndex))
        .setName(cursor.getString(nameColIndex))
        .setAttribute(new Reference().setId(cursor.getString(attUuidColIndex)));
      option.resetChangeLog();
      return option;
    }

  }

  /**
   * One link row per option-item pair, pairing the item's id with the option's id, in list order.
   */
  public static class OptionItemBulkContentValuesAdapter implements BulkContentValuesAdapter<List<OptionItem>> {

    public ContentValues[] getContentValuesArray(List<OptionItem> objects) {
      ContentValues[] values = new ContentValues[objects.size()];
      int i = 0;
      for (OptionItem optionItem : objects) {
        values[i] = new ContentValues();
        values[i].put("item_uuid", optionItem.getItem().getId());
        values[i].put("option_uuid", optionItem.getOption().getId());
        i++;
      }
      return values;
    }
  }

  public static class OptionContentValuesAdapter implements ContentValuesAdapter<Option> {

    public ContentValues getContentValuesFromObject(String uuid, Option option) {
      ContentValues values = new ContentValues();
      values.put("uuid", uuid);
      values.put("name", option.getName());
      // The option must carry an attribute reference, whose id fills attribute_uuid.
      values.put("attribute_uuid", option.getAttribute().getId());
      return values;
    }
  }

  /**
   * Uses the same first-row index cache as OptionAdapter, requires uuid, name and item_group_uuid
   * columns, and always attaches an item-group Reference.
   */
  public static class AttributeAdapter implements CursorObjectAdapter<Attribute> {
    int uuidColIndex = -1;
    int nameColIndex;
    int itemGroupUuidColIndex;

    @Override
    public String[] getProjection() {
      return new String[]{"_id", "uuid", "name",  "item_group_uuid"};
    }

    @Override
    public Attribute getObjectFromCursor(Cursor cursor) throws Exception {
      if (uuidColIndex == -1 ) {
        uuidColIndex = cursor.getColumnIndex("uuid");
        nameColIndex = cursor.getColumnIndex("name");
        itemGroupUuidColIndex = cursor.getColumnIndex("item_group_uuid");
      }
      Attribute attribute = new Attribute()
        .setId(cursor.getString(uuidColIndex))
        .setName(cursor.getString(nameColIndex))
        .setItemGroup(new Reference().setId(cursor.getString(itemGroupUuidColIndex)));
      attribute.resetChangeLog();
      return attribute;
    }
  }

  public static class AttributeContentValuesAdapter implements ContentValuesAdapter<Attribute> {

    public ContentValues getContentValuesFromObject(String uuid, Attribute att) {
      ContentValues values = new ContentValues();
      values.put("uuid", uuid);
      values.put("name", att.getName());
      // Requires the attribute to hold an item-group reference.
      values.put("item_group_uuid", att.getItemGroup().getId());
      return values;
    }
  }

  public static class ItemGroupAdapter implements CursorObjectAdapter<ItemGroup> {

    @Override
    public String[] getProjection() {
      return new String[]{"_id", "uuid", "name"};
    }

    @Override
    public ItemGroup getObjectFromCursor(Cursor cursor) throws Exception {
      String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      ItemGroup ig = new ItemGroup().setId(uuid).setName(name);
      ig.resetChangeLog();
      return ig;
    }
  }

  public static class ItemGroupContentValuesAdapter implements ContentValuesAdapter<ItemGroup> {

    public ContentValues getContentValuesFromObject(String uuid, ItemGroup itemGroup) {
      ContentValues values = new ContentValues();
      values.put("uuid", uuid);
      values.put("name", itemGroup.getName());
      return values;
    }
  }

  public static class TaxRateAdapter implements CursorObjectAdapter<TaxRate> {

    @Override
    public String[] getProjection() {
      return new String[]{"_id", "uuid", "name", "tax_type", "rate", "tax_amount", "is_default"};
    }

    @Override
    public TaxRate getObjectFromCursor(Cursor cursor) throws Exception {
      String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      String taxType  = cursor.getString(cursor.getColumnIndex("tax_type"));
      // tax_type is stored as a constant name; NULL gives no type, while a name matching no
      // TaxType constant makes valueOf throw IllegalArgumentException.
      TaxType tt = taxType == null ? null : TaxType.valueOf(taxType);
      // rate and tax_amount are read as primitive longs and boxed, so they are never null here.
      Long rate = cursor.getLong(cursor.getColumnIndex("rate"));
      // Only a stored 1 marks the rate as the default.
      Boolean isDefault = cursor.getInt(cursor.getColumnIndex("is_default")) == 1;
      Long amount = cursor.getLong(cursor.getColumnIndex("tax_amount"));
      TaxRate tr = new TaxRate().setId(uuid).setName(name).setRate(rate).setTaxAmount(amount).setIsDefault(isDefault).setTaxType(tt);
      tr.resetChangeLog();
      return tr;
    }
  }

  public static class TaxRateContentAdapter implements ContentValuesAdapter<TaxRate> {

    public ContentValues getContentValuesFromObject(String uuid, TaxRate taxRate) {
      // The type is written with toString and read back by TaxRateAdapter through valueOf, so the
      // two must produce matching text; a missing type writes NULL.
      String taxType = taxRate.getTaxType() == null ? null : taxRate.getTaxType().toString();
      ContentValues values = new ContentValues();
      values.put("uuid", uuid);
      values.put("name", taxRate.getName());
      values.put("tax_type", taxType);
      values.put("rate", taxRate.getRate());
      values.put("tax_amount", taxRate.getTaxAmount());
      values.put("is_default", taxRate.getIsDefault());
      return values;
    }
  }
}
