/*
 * Serves a merchant's inventory catalog (items, categories, modifiers and modifier groups, tax
 * rates and tax rules, tags, printer tags, item groups, attributes and options) through a content
 * provider backed by one SQLite database per merchant. Each request resolves the merchant from the
 * URI's account or token parameters, fetches or lazily creates that merchant's DatabaseHelper from
 * a shared map, and then dispatches on the UriMatcher code to a per-table transaction. Writes
 * notify observers, including derived join URIs, and request a sync unless the URI is flagged as
 * coming from sync; applyBatch mutes per-operation notifications through a thread-local flag. Each
 * helper attaches the schema-driven sync database as "nsync" when it opens, and corruption in
 * either database closes helpers, clears sync markers and forces a full sync.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.DefaultDatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.content.Provider;
import com.calvotro.content.Schema;
import com.calvotro.content.sync.SyncProvider;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.app.AppPermissions;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.sync.InventoryShim;
import com.calvotro.engine.sync.InventorySync;
import com.calvotro.engine.sync.ItemDbHelper;
import com.calvotro.engine.sync.SyncService;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.Discount;
import com.calvotro.sdk.v3.inventory.InventoryContract;
import com.calvotro.sdk.v3.inventory.ItemStock;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Extends SyncProvider, which receives the sync schema in onCreate and gets every URI the local
 * matcher doesn't recognise: each CRUD method hands a match of -1 (UriMatcher.NO_MATCH) to the
 * superclass. Caller checks differ by operation: insert, update, delete and applyBatch require the
 * engine caller through AccountAuthenticator, while query and call require the inventory read
 * permission.
 */
public class InventoryProvider extends SyncProvider {

    /**
     * Name of a merchant's legacy database; the merchant id fills the placeholder, so id "M1"
     * yields "M1_inventory.db". Helpers are cached under the same id in mDbHelperMap.
     */
    private final static String DATABASE_NAME_FORMAT = "%s_inventory.db";
    /**
     * Schema version given to every DatabaseHelper; onUpgrade refuses any other target and applies
     * each step guarded by an oldVersion below it, so a new step needs this raised and a matching
     * oldVersion guard added.
     */
    private final static int DATABASE_VERSION = 19;

    /**
     * Compared against newVersion in onUpgrade; the modifier wipe for merchants in
     * UPGRADE_MERCHANTS_CLEAR_MODIFIERS runs only when the target version equals this value.
     */
    private final static int UPGRADE_VERSION_CLEAR_MODIFIERS = 10;
    /**
     * Version handed to the Schema builder for the sync database; it is separate from
     * DATABASE_VERSION, which governs the legacy tables.
     */
    private final static int NSYNC_DATABASE_VERSION = 10;
    /**
     * Name of the sync database built in getDatabaseName: the authority with dots turned into
     * underscores, a dash, then the URI-encoded merchant id, so authority "a.b" and merchant "M1"
     * give "a_b-M1.db". DatabaseHelper.onOpen looks for this file next to the legacy database.
     */
    private final static String NSYNC_DATABASE_NAME_FORMAT = "%s-%s.db";


    /**
     * Merchant ids whose modifier table is emptied and resynced by resyncModifiers during the
     * upgrade step tied to UPGRADE_VERSION_CLEAR_MODIFIERS; membership is tested against
     * Merchant.getId().
     */
    private final static HashSet<String> UPGRADE_MERCHANTS_CLEAR_MODIFIERS = new HashSet<>(Arrays.asList("VE9XRSEF7RSQT", "QKNDT5SS28606", "SKHH2JQ7VS95E", "3X1BX9BMYNQQW", "3CFEM5ZXE9H8A", "1K0DEVAVPEX82", "JX7KJ16936460", "8ZF7X16ZVWS2P", "ENXTPNPWCFCHP", "HFANRWHM1RGDY", "4H0JKVTEA1VAY", "2P0X9GH3EFGQR", "GQA2TM536K2Z8", "8Z38G74PTA1YR", "9FCCV5701ZQJJ", "3STV7M3MMKVT8", "ZZ9ZWTZBYHMSC", "CHJYPPFWP96QR", "5QFD7KM7WXSXE", "Y6C5W9JZC3RPA", "21Q2PW33VDF4M", "EH262Y40FCWDR", "F2BFHEM0CYJJM", "DR5RXFKWXTQD6", "VND78Q27RRMFY", "VK046HJCN1WB0", "KWN77RNHABDGY", "CGAW4AQN3AM06", "RNA9E9FQH4A1A", "ENQPXXTM7W376", "32KTQ1S1EDKSA", "PQNT0HX5TXVNT", "S3RTZ33F561HT", "JXQRMXHNYB6TG", "90PG5ZMZ7YEXC", "6BHMTJDSHDQ2Y", "01HFT66JQGCT6", "PXYQQ6FR68KB8", "JSRKT9HTDHNCC", "N3Q5HYZHG824A", "H7XHSVPPQPHAR", "308RJDB29FW0P", "18C31PSR7TJB6", "W4P1R5FZQ7C1P", "NE6YVFMX9Y2Y8", "JJ03M9M6V6VJW", "HVG313JQ0JPGW", "ASNBD4VM5PATP", "3B1GAHT5ZQVGT", "XAX37QERYNFV6", "TCY1Z915JANJ0", "T32MZ3NEXAFQM", "Q48YYM1SB61VA", "M6XATN4TN1WK2", "HZ9H5943KECNE", "HNW1BEXMVFQXE", "EZP8YHA8461N4", "DPFXED7Z7CB5Y", "B362HTR7A6R46", "2SQS4ACAREMD2", "1FAJFJWANWHF6", "0SB9X6WKGSRSP"));

    /**
     * Query parameter read by query() for the item-modifier-group-with-name and group-with-count
     * URIs; only the exact string "true" counts as set.
     */
    public static final String SHOW_ALL_PARAM = "show_all";

    /**
     * One DatabaseHelper per merchant id, filled lazily by getDbHelper and read by onCorruption,
     * both while holding a lock on this map. No code here removes entries, so a helper closed
     * after corruption stays cached and later requests get the same object back.
     */
    private final HashMap<String, DatabaseHelper> mDbHelperMap = new HashMap<String, DatabaseHelper>();

    /**
     * Raw SQL run by call("getCount"); its single row's first column becomes the "count" entry of
     * the returned Bundle.
     */
    public final static String GET_ITEM_COUNT_QUERY = "select count(*) from item";
    /**
     * Run by call("getItemModifiedOrVariantCount"): the inner UNION ALL lists the item id of every
     * item-to-modifier-group link plus the uuid of every item in an item group, and
     * count(distinct) collapses repeats. An item with two modifier groups that also belongs to an
     * item group appears three times in the union but counts once.
     */
    public final static String GET_ITEM_MOD_OR_VAR_COUNT_QUERY = "select count(distinct uuid) from (select item_id as uuid from item_modifier_group union all select uuid from item where item_group_uuid not null)";

    private static final UriMatcher sUriMatcher;
    /**
     * Match codes: each *_ID code is the single-row form of the code before it, selected by a
     * trailing numeric _id. The codes are private, so renumbering affects only this class as long
     * as each stays unique.
     */
    private static final int ITEM = 1;
    private static final int ITEM_ID = 2;
    private static final int CATEGORY = 3;
    private static final int CATEGORY_ID = 4;
    private static final int MODIFIER = 5;
    private static final int MODIFIER_ID = 6;
    private static final int GROUP = 7;
    private static final int GROUP_ID = 8;
    private static final int GROUP_WITH_COUNT = 9;
    private static final int ITEM_MODIFIER_GROUP = 10;
    private static final int ITEM_MODIFIER_GROUP_ID = 11;
    private static final int ITEM_MODIFIER_GROUP_WITH_NAME = 12;
    private static final int TAX_RATE = 13;
    private static final int TAX_RATE_ID = 14;
    private static final int TAX_RATE_FOR_ITEM = 15;
    private static final int TAX_RATE_FOR_ITEM_ID = 16;
    private static final int ITEM_TAX_RATE = 17;
    private static final int ITEM_TAX_RATE_ID = 18;
    private static final int TAG = 19;
    private static final int TAG_ID = 20;
    private static final int TAGS_FOR_ITEM = 21;
    private static final int TAGS_FOR_ITEM_ID = 22;
    private static final int ITEM_TAG = 23;
    private static final int ITEM_TAG_ID = 24;
    private static final int TAGS_FOR_PRINTER = 25;
    private static final int TAGS_FOR_PRINTER_ID = 26;
    private static final int PRINTER_TAG = 27;
    private static final int PRINTER_TAG_ID = 28;
    private static final int ATTRIBUTE = 29;
    private static final int ATTRIBUTE_ID = 30;
    private static final int OPTION = 31;
    private static final int OPTION_ID = 32;
    private static final int OPTIONS_FOR_ITEM = 33;
    private static final int OPTIONS_FOR_ITEM_ID = 34;
    private static final int ITEM_OPTION = 35;
    private static final int ITEM_OPTION_ID = 36;
    private static final int ITEM_GROUP = 37;
    private static final int ITEM_GROUP_ID = 38;
    private static final int ITEM_GROUPS_AND_ITEMS = 39;
    private static final int MODIFIERS_FOR_ITEM_ID = 40;
    private static final int TAX_RULE = 41;
    private static final int TAX_RULE_ID = 42;
    private static final int TAX_RULE_TAX_RATE = 43;
    private static final int TAX_RULE_TAX_RATE_ID = 44;
    private static final int TAX_RULE_ITEM = 45;
    private static final int TAX_RULE_ITEM_ID = 46;
    private static final int EXCLUDED_TAX_RATES = 47;
    private static final int ITEM_GROUPS_AND_SAMPLE_ITEMS = 48;
    /**
     * Projection maps, one per URI shape, translate requested column names into SQL expressions.
     * With a projection map set, SQLiteQueryBuilder rejects a requested column that isn't a key in
     * the map, so a column added to a table must also be added to its map before query() can
     * return it.
     */
    private static final HashMap<String, String> sItemProjectionMap;
    private static final HashMap<String, String> sCategoryProjectionMap;
    private static final HashMap<String, String> sModifierProjectionMap;
    private static final HashMap<String, String> sGroupProjectionMap;
    private static final HashMap<String, String> sItemModifierGroupProjectionMap;
    private static final HashMap<String, String> sItemModifierGroupWithNameProjectionMap;
    private static final HashMap<String, String> sGroupProjectionWithCountMap;
    private static final HashMap<String, String> sTaxRateProjectionMap;
    private static final HashMap<String, String> sTaxRateForItemProjectionMap;
    private static final HashMap<String, String> sItemTaxRateProjectionMap;
    private static final HashMap<String, String> sTagProjectionMap;
    private static final HashMap<String, String> sTagsForItemProjectionMap;
    private static final HashMap<String, String> sItemTagProjectionMap;
    private static final HashMap<String, String> sTagsForPrinterProjectionMap;
    private static final HashMap<String, String> sPrinterTagProjectionMap;
    private static final HashMap<String, String> sAttributeProjectionMap;
    private static final HashMap<String, String> sOptionProjectionMap;
    private static final HashMap<String, String> sOptionsForItemProjectionMap;
    private static final HashMap<String, String> sItemOptionProjectionMap;
    private static final HashMap<String, String> sItemGroupProjectionMap;
    private static final HashMap<String, String> sItemGroupsAndItemsProjectionMap;
    private static final HashMap<String, String> sItemGroupsAndSampleItemsProjectionMap;
    private static final HashMap<String, String> sTaxRuleProjectionMap;
    private static final HashMap<String, String> sTaxRuleTaxRateProjectionMap;
    private static final HashMap<String, String> sTaxRuleItemProjectionMap;

    /**
     * Recomputes the name of every item that belongs to an item group and has at least one option
     * link: the item group's name, a space, then the item's option names joined by spaces in
     * attribute-uuid order, cut to 127 characters by SUBSTR. With group "Shirt" and options "Red"
     * (attribute a1) and "Large" (attribute a2) the name becomes "Shirt Red Large". Items with no
     * options keep their name. updateGeneratedItemNames appends a caller's where clause with AND,
     * so that clause must refer to item columns.
     */
    private static final String UPDATE_GENERATED_ITEM_NAMES_SQL =
            "UPDATE item SET name=SUBSTR((SELECT name FROM item_group AS g " +
            "WHERE g.uuid=item_group_uuid) || ' ' || (SELECT group_concat(option_name, ' ') " +
            "FROM (SELECT o.name AS option_name FROM item_option LEFT JOIN option AS o " +
            "ON o.uuid=option_uuid LEFT JOIN attribute AS a ON a.uuid=attribute_uuid " +
            "WHERE item.uuid=item_uuid ORDER BY a.uuid)),1,127) " +
            "WHERE item_group_uuid IS NOT NULL " +
            "AND (SELECT count(1) FROM item_option " +
            "WHERE item_uuid=uuid)>0";

    /**
     * Sync schema registered in onCreate under the inventory authority: a discount table keyed by
     * uuid and an item_stock table keyed by item_uuid. Each shim converts between JSON documents
     * and ContentValues rows; the item_stock shim is customised because its row key sits inside a
     * nested item reference.
     */
    private static final Schema SCHEMA = new Schema.Builder("com.calvotro.inventory", NSYNC_DATABASE_VERSION)
            .createTable("discount")
                .uuid("uuid")
                .column(1, "name", "TEXT NOT NULL")
                .column(1, "amount", "INTEGER NULL")
                .column(1, "percentage", "INTEGER NULL")
                .shim(new InventoryShim<>(Discount.JSON_CREATOR))
            .endTable()
            .createTable("item_stock")
                .uuid("item_uuid")
                .column(1, "quantity", "NUMERIC NULL")
                .shim(new InventoryShim<ItemStock>(ItemStock.JSON_CREATOR) {
                    // Flattens an ItemStock JSON document into a row: the nested item reference's
                    // id becomes item_uuid and quantity is copied over.
                    @Override
                    public void deserialize(String data, ContentValues values) {
                        ItemStock itemStock = new ItemStock(data);
                        values.put("item_uuid", itemStock.getItem().getId());
                        values.put("quantity", itemStock.getQuantity());
                    }

                    // Inverse of deserialize: rebuilds an ItemStock with an item Reference from
                    // item_uuid and the stored quantity read as a Double, then returns its JSON
                    // text.
                    @Override
                    public String serialize(ContentValues values) {
                        return new ItemStock()
                                .setItem(new Reference().setId(values.getAsString("item_uuid")))
                                .setQuantity(values.getAsDouble("quantity"))
                                .getJSONObject().toString();
                    }
                })
            .endTable()
            .build();

    static {
        // Paths are matched against the URI path only, so query parameters such as token,
        // account_name, limit and is_sync don't change which code a URI gets.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.calvotro.inventory", "item", ITEM);
        sUriMatcher.addURI("com.calvotro.inventory", "item/#", ITEM_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "category", CATEGORY);
        sUriMatcher.addURI("com.calvotro.inventory", "category/#", CATEGORY_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "modifier", MODIFIER);
        sUriMatcher.addURI("com.calvotro.inventory", "modifier/#", MODIFIER_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "modifier_group", GROUP);
        sUriMatcher.addURI("com.calvotro.inventory", "modifier_group/#", GROUP_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "item_modifier_group", ITEM_MODIFIER_GROUP);
        sUriMatcher.addURI("com.calvotro.inventory", "item_modifier_group/#", ITEM_MODIFIER_GROUP_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "item_modifier_group_with_name", ITEM_MODIFIER_GROUP_WITH_NAME);
        sUriMatcher.addURI("com.calvotro.inventory", "modifier_group_with_count", GROUP_WITH_COUNT);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rate", TAX_RATE);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rate/#", TAX_RATE_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rates_for_item", TAX_RATE_FOR_ITEM);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rates_for_item/#", TAX_RATE_FOR_ITEM_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "item_tax_rate", ITEM_TAX_RATE);
        sUriMatcher.addURI("com.calvotro.inventory", "item_tax_rate/#", ITEM_TAX_RATE_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "tag", TAG);
        sUriMatcher.addURI("com.calvotro.inventory", "tag/#", TAG_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "tags_for_item", TAGS_FOR_ITEM);
        sUriMatcher.addURI("com.calvotro.inventory", "tags_for_item/#", TAGS_FOR_ITEM_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "item_tag", ITEM_TAG);
        sUriMatcher.addURI("com.calvotro.inventory", "item_tag/#", ITEM_TAG_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "tags_for_printer", TAGS_FOR_PRINTER);
        sUriMatcher.addURI("com.calvotro.inventory", "tags_for_printer/#", TAGS_FOR_PRINTER_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "printer_tag", PRINTER_TAG);
        sUriMatcher.addURI("com.calvotro.inventory", "printer_tag/#", PRINTER_TAG_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "attribute", ATTRIBUTE);
        sUriMatcher.addURI("com.calvotro.inventory", "attribute/#", ATTRIBUTE_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "option", OPTION);
        sUriMatcher.addURI("com.calvotro.inventory", "option/#", OPTION_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "options_for_item", OPTIONS_FOR_ITEM);
        sUriMatcher.addURI("com.calvotro.inventory", "options_for_item/#", OPTIONS_FOR_ITEM_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "item_option", ITEM_OPTION);
        sUriMatcher.addURI("com.calvotro.inventory", "item_option/#", ITEM_OPTION_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "item_group", ITEM_GROUP);
        sUriMatcher.addURI("com.calvotro.inventory", "item_group/#", ITEM_GROUP_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "item_groups_and_items", ITEM_GROUPS_AND_ITEMS);
        sUriMatcher.addURI("com.calvotro.inventory", "item_groups_and_sample_items", ITEM_GROUPS_AND_SAMPLE_ITEMS);
        // Unlike the other single-row paths this one uses "*", because the segment is an item uuid
        // rather than a numeric _id; query() reads it back with getLastPathSegment.
        sUriMatcher.addURI("com.calvotro.inventory", "modifiers_for_item/*", MODIFIERS_FOR_ITEM_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rule", TAX_RULE);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rule/#", TAX_RULE_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rule_tax_rate", TAX_RULE_TAX_RATE);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rule_tax_rate/#", TAX_RULE_TAX_RATE_ID);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rule_item", TAX_RULE_ITEM);
        sUriMatcher.addURI("com.calvotro.inventory", "tax_rule_item/#", TAX_RULE_ITEM_ID);
        // The tax_exclusion_rule path is served only by query(); insert, update and getType throw
        // IllegalArgumentException for it, and delete has no case for it and returns 0.
        sUriMatcher.addURI("com.calvotro.inventory", "tax_exclusion_rule", EXCLUDED_TAX_RATES);

        // Plain item columns mapped to themselves; sItemGroupsAndItemsProjectionMap starts as a
        // copy of this map, so an entry added here also appears in the item-group union query.
        sItemProjectionMap = new HashMap<String, String>();
        sItemProjectionMap.put("_id", "_id");
        sItemProjectionMap.put("uuid", "uuid");
        sItemProjectionMap.put("name", "name");
        sItemProjectionMap.put("alternate_name", "alternate_name");
        sItemProjectionMap.put("default_tax_rates", "default_tax_rates");
        sItemProjectionMap.put("price", "price");
        sItemProjectionMap.put("taxable", "taxable");
        sItemProjectionMap.put("code", "code");
        sItemProjectionMap.put("price_type", "price_type");
        sItemProjectionMap.put("unit_name", "unit_name");
        sItemProjectionMap.put("count", "count");
        sItemProjectionMap.put("cost", "cost");
        sItemProjectionMap.put("sku", "sku");
        sItemProjectionMap.put("item_group_uuid", "item_group_uuid");
        sItemProjectionMap.put("hidden", "hidden");
        sItemProjectionMap.put("is_revenue", "is_revenue");
        sItemProjectionMap.put("modified_time", "modified_time");
        sItemProjectionMap.put("price_without_vat", "price_without_vat");

        sCategoryProjectionMap = new HashMap<String, String>();
        sCategoryProjectionMap.put("_id", "_id");
        sCategoryProjectionMap.put("name", "name");
        sCategoryProjectionMap.put("uuid", "uuid");
        sCategoryProjectionMap.put("sort_order", "sort_order");
        sCategoryProjectionMap.put("items", "items");

        sModifierProjectionMap = new HashMap<String, String>();
        sModifierProjectionMap.put("_id", "_id");
        sModifierProjectionMap.put("uuid", "uuid");
        sModifierProjectionMap.put("name", "name");
        sModifierProjectionMap.put("alternate_name", "alternate_name");
        sModifierProjectionMap.put("price", "price");
        sModifierProjectionMap.put("group_id", "group_id");

        sGroupProjectionMap = new HashMap<String, String>();
        sGroupProjectionMap.put("_id", "_id");
        sGroupProjectionMap.put("uuid", "uuid");
        sGroupProjectionMap.put("name", "name");
        sGroupProjectionMap.put("show_by_default", "show_by_default");
        sGroupProjectionMap.put("min_required", "min_required");
        sGroupProjectionMap.put("max_allowed", "max_allowed");
        sGroupProjectionMap.put("sort_order", "sort_order");

        sItemModifierGroupProjectionMap = new HashMap<String, String>();
        sItemModifierGroupProjectionMap.put("_id", "_id");
        sItemModifierGroupProjectionMap.put("group_id", "group_id");
        sItemModifierGroupProjectionMap.put("item_id", "item_id");
        // The _id key is table-qualified because the LEFT OUTER JOIN with modifier_group in
        // query() exposes an _id from both tables; callers must request "item_modifier_group._id",
        // not "_id".
        sItemModifierGroupWithNameProjectionMap = new HashMap<String, String>();
        sItemModifierGroupWithNameProjectionMap.put("item_modifier_group._id",
                "item_modifier_group._id");
        sItemModifierGroupWithNameProjectionMap.put("group_id", "group_id");
        sItemModifierGroupWithNameProjectionMap.put("item_id", "item_id");
        sItemModifierGroupWithNameProjectionMap.put("name", "name");
// Column Aliases
        sGroupProjectionWithCountMap = new HashMap<String, String>();
        sGroupProjectionWithCountMap.put("modifier_group._id", "modifier_group._id");
        sGroupProjectionWithCountMap.put("modifier_group.uuid", "modifier_group.uuid");
        sGroupProjectionWithCountMap.put("modifier_group.name", "modifier_group.name");
        sGroupProjectionWithCountMap.put("modifier_group.show_by_default", "modifier_group.show_by_default");
        sGroupProjectionWithCountMap.put("modifier_group.min_required", "min_required.min_required");
        sGroupProjectionWithCountMap.put("modifier_group.max_allowed", "max_allowed.max_allowed");
        sGroupProjectionWithCountMap.put("modifier_group.sort_order", "sort_order.sort_order");
        sGroupProjectionWithCountMap.put("modifier_count", "modifier_count");

        sTaxRateProjectionMap = new HashMap<String, String>();
        sTaxRateProjectionMap.put("_id", "_id");
        sTaxRateProjectionMap.put("uuid", "uuid");
        sTaxRateProjectionMap.put("name", "name");
        sTaxRateProjectionMap.put("rate", "rate");
        sTaxRateProjectionMap.put("is_default", "is_default");
        sTaxRateProjectionMap.put("tax_amount", "tax_amount");
        sTaxRateProjectionMap.put("tax_type", "tax_type");

        sTaxRateForItemProjectionMap = new HashMap<String, String>();
        // Join maps alias _id to the link table's row id, since both joined tables carry an _id;
        // the matching *_FOR_*_ID query cases filter on that same qualified column, so an _id read
        // from a join cursor can be used in those single-row URIs.
        sTaxRateForItemProjectionMap.put("_id", "item_tax_rate._id AS _id");
        sTaxRateForItemProjectionMap.put("item_uuid", "item_uuid");
        sTaxRateForItemProjectionMap.put("tax_rate_uuid", "tax_rate_uuid");
        sTaxRateForItemProjectionMap.put("uuid", "uuid");
        sTaxRateForItemProjectionMap.put("name", "name");
        sTaxRateForItemProjectionMap.put("rate", "rate");
        sTaxRateForItemProjectionMap.put("is_default", "is_default");
        sTaxRateForItemProjectionMap.put("tax_amount", "tax_amount");
        sTaxRateForItemProjectionMap.put("tax_type", "tax_type");

        sItemTaxRateProjectionMap = new HashMap<String, String>();
        sItemTaxRateProjectionMap.put("_id", "_id");
        sItemTaxRateProjectionMap.put("tax_rate_uuid", "tax_rate_uuid");
        sItemTaxRateProjectionMap.put("item_uuid", "item_uuid");

        sTagProjectionMap = new HashMap<String, String>();
        sTagProjectionMap.put("_id", "_id");
        sTagProjectionMap.put("uuid", "uuid");
        sTagProjectionMap.put("name", "name");
        sTagProjectionMap.put("show_in_reports", "show_in_reports");

        sTagsForItemProjectionMap = new HashMap<String, String>();
        sTagsForItemProjectionMap.put("_id", "item_tag._id AS _id");
        sTagsForItemProjectionMap.put("item_uuid", "item_uuid");
        sTagsForItemProjectionMap.put("tag_uuid", "tag_uuid");
        sTagsForItemProjectionMap.put("uuid", "uuid");
        sTagsForItemProjectionMap.put("name", "name");
        sTagsForItemProjectionMap.put("show_in_reports", "show_in_reports");

        sItemTagProjectionMap = new HashMap<String, String>();
        sItemTagProjectionMap.put("_id", "_id");
        sItemTagProjectionMap.put("tag_uuid", "tag_uuid");
        sItemTagProjectionMap.put("item_uuid", "item_uuid");
        // the uids of the printers that share the row's tag, which the order tickets (Fire) go to
        sItemTagProjectionMap.put("printer_uid_list", "(SELECT group_concat(printer_uid,',') FROM printer_tag"
                + " WHERE printer_tag.tag_uuid=item_tag.tag_uuid) AS printer_uid_list");

        sTagsForPrinterProjectionMap = new HashMap<String, String>();
        sTagsForPrinterProjectionMap.put("_id", "printer_tag._id AS _id");
        sTagsForPrinterProjectionMap.put("printer_uid", "printer_uid");
        sTagsForPrinterProjectionMap.put("tag_uuid", "tag_uuid");
        sTagsForPrinterProjectionMap.put("uuid", "uuid");
        sTagsForPrinterProjectionMap.put("name", "name");
        sTagsForPrinterProjectionMap.put("show_in_reports", "show_in_reports");

        sPrinterTagProjectionMap = new HashMap<String, String>();
        sPrinterTagProjectionMap.put("_id", "_id");
        sPrinterTagProjectionMap.put("tag_uuid", "tag_uuid");
        sPrinterTagProjectionMap.put("printer_uid", "printer_uid");

        sAttributeProjectionMap = new HashMap<String, String>();
        sAttributeProjectionMap.put("_id", "_id");
        sAttributeProjectionMap.put("uuid", "uuid");
        sAttributeProjectionMap.put("name", "name");
        sAttributeProjectionMap.put("item_group_uuid", "item_group_uuid");

        sOptionProjectionMap = new HashMap<String, String>();
        sOptionProjectionMap.put("_id", "_id");
        sOptionProjectionMap.put("uuid", "uuid");
        sOptionProjectionMap.put("name", "name");
        sOptionProjectionMap.put("attribute_uuid", "attribute_uuid");

        sOptionsForItemProjectionMap = new HashMap<String, String>();
        sOptionsForItemProjectionMap.put("_id", "item_option._id AS _id");
        sOptionsForItemProjectionMap.put("item_uuid", "item_uuid");
        sOptionsForItemProjectionMap.put("option_uuid", "option_uuid");
        sOptionsForItemProjectionMap.put("uuid", "uuid");
        sOptionsForItemProjectionMap.put("name", "name");
        sOptionsForItemProjectionMap.put("attribute_uuid", "attribute_uuid");

        sItemOptionProjectionMap = new HashMap<String, String>();
        sItemOptionProjectionMap.put("_id", "_id");
        sItemOptionProjectionMap.put("option_uuid", "option_uuid");
        sItemOptionProjectionMap.put("item_uuid", "item_uuid");

        sItemGroupProjectionMap = new HashMap<String, String>();
        sItemGroupProjectionMap.put("_id", "_id");
        sItemGroupProjectionMap.put("uuid", "uuid");
        sItemGroupProjectionMap.put("name", "name");

        // Starts from the item map and replaces the columns that are ambiguous across the
        // item/item_group join. The _id falls back to Long.MAX_VALUE minus the group's _id when
        // the row has no item, keeping group-only rows far from item ids: group _id 3 yields
        // 9223372036854775804.
        sItemGroupsAndItemsProjectionMap = new HashMap<String, String>(sItemProjectionMap);
        sItemGroupsAndItemsProjectionMap.put("_id", "coalesce(item._id,9223372036854775807-item_group._id) AS _id");
        sItemGroupsAndItemsProjectionMap.put("uuid", "item.uuid AS uuid");
        sItemGroupsAndItemsProjectionMap.put("name", "item.name AS name");
        sItemGroupsAndItemsProjectionMap.put("item_group_name", "item_group.name AS item_group_name");
        sItemGroupsAndItemsProjectionMap.put("item_group_uuid", "item_group.uuid AS item_group_uuid");

        // Every column is qualified with item or the item_group derived table because the sample
        // query joins item to itself; item_group_items_count comes from the grouped count subquery
        // inside that join. The map has no _id key, so _id can't be requested from this URI.
        sItemGroupsAndSampleItemsProjectionMap = new HashMap<String, String>();
        sItemGroupsAndSampleItemsProjectionMap.put("uuid", "item.uuid AS uuid");
        sItemGroupsAndSampleItemsProjectionMap.put("name", "item.name AS name");
        sItemGroupsAndSampleItemsProjectionMap.put("price", "item.price AS price");
        sItemGroupsAndSampleItemsProjectionMap.put("code", "item.code AS code");
        sItemGroupsAndSampleItemsProjectionMap.put("price_type", "item.price_type AS price_type");
        sItemGroupsAndSampleItemsProjectionMap.put("unit_name", "item.unit_name AS unit_name");
        sItemGroupsAndSampleItemsProjectionMap.put("default_tax_rates", "item.default_tax_rates AS default_tax_rates");
        sItemGroupsAndSampleItemsProjectionMap.put("alternate_name", "item.alternate_name AS alternate_name");
        sItemGroupsAndSampleItemsProjectionMap.put("sku", "item.sku AS sku");
        sItemGroupsAndSampleItemsProjectionMap.put("hidden", "item.hidden AS hidden");
        sItemGroupsAndSampleItemsProjectionMap.put("item_group_name", "item_group.name AS item_group_name");
        sItemGroupsAndSampleItemsProjectionMap.put("item_group_items_count", "item_group.item_group_items_count AS item_group_items_count");
        sItemGroupsAndSampleItemsProjectionMap.put("item_group_uuid", "item_group.uuid AS item_group_uuid");

        // Tax-rule maps expose only the uuid and link columns; rows of these tables are reachable
        // by _id only through the *_ID update and delete URIs.
        sTaxRuleProjectionMap = new HashMap<String, String>();
        sTaxRuleProjectionMap.put("uuid", "uuid");
        sTaxRuleProjectionMap.put("order_type_uuid", "order_type_uuid");
        sTaxRuleProjectionMap.put("name", "name");

        sTaxRuleTaxRateProjectionMap = new HashMap<String, String>();
        sTaxRuleTaxRateProjectionMap.put("tax_rule_uuid", "tax_rule_uuid");
        sTaxRuleTaxRateProjectionMap.put("tax_rate_uuid", "tax_rate_uuid");

        sTaxRuleItemProjectionMap = new HashMap<String, String>();
        sTaxRuleItemProjectionMap.put("tax_rule_uuid", "tax_rule_uuid");
        sTaxRuleItemProjectionMap.put("item_uuid", "item_uuid");
    }

    /**
     * Registers the sync schema and its sync API factory with SyncProvider; no merchant database
     * is opened here, since the merchant comes from each request's URI. Returning true reports the
     * provider as loaded.
     */
    @Override
    public boolean onCreate() {
        addSchema(SCHEMA);
        addSyncApi(SCHEMA.getAuthority(), InventorySync.FACTORY);
        return true;
    }

    /**
     * Resolves the account for SyncProvider from the URI's account or token parameters; a URI with
     * neither valid account parameters nor a known token raises IllegalArgumentException instead
     * of returning null.
     */
    @Override
    public Account getAccount(Uri uri) {
        Merchant m = getMerchant(uri);
        if (m == null) {
            throw new IllegalArgumentException("unknown merchant account: must provide valid token or account");
        }
        return m.getAccount();
    }

    /**
     * Names the sync database for an account by looking up its merchant and filling
     * NSYNC_DATABASE_NAME_FORMAT; getId is called on the lookup result directly, so the account
     * must map to a merchant.
     */
    @Override
    public String getDatabaseName(String contentAuthority, Account account) {
        Merchant merchant = MerchantFactory.getByAccount(getContext(), account);
        return String.format(Locale.US,
                NSYNC_DATABASE_NAME_FORMAT,
                contentAuthority.replace('.', '_'),
                Uri.encode(merchant.getId()));
    }

    /**
     * Account parameters take precedence over the token: both account_name and account_type must
     * be non-empty to use them, otherwise a non-empty token is tried. A URI carrying only
     * account_name falls to the token branch and yields null if there is no token. A null result
     * is logged with whether a token was present, not its value.
     */
    private Merchant getMerchant(Uri uri) {
        String token = uri.getQueryParameter("token");
        String accountName = uri.getQueryParameter("account_name");
        String accountType = uri.getQueryParameter("account_type");
        Merchant merchant = null;

        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
            merchant = MerchantFactory.getByAccount(getContext(), new Account(accountName, accountType));
        } else if (!TextUtils.isEmpty(token)) {
            merchant = MerchantFactory.getByToken(getContext(), token);
        }
        if (merchant == null) {
            ALog.d(this, "Invalid merchant, account name=%s, type=%s, token present=%s", accountName, accountType,
                    !TextUtils.isEmpty(token));
        }
        return merchant;
    }

    /**
     * Yields null when the URI names no resolvable merchant; every CRUD caller treats that as
     * having no database and returns 0 or null.
     */
    private DatabaseHelper getDbHelper(Uri uri) {
        return getDbHelper(getMerchant(uri));
    }

    /**
     * Lookup and creation happen under the map lock, so two threads asking for the same new
     * merchant share one helper. The sync open helper comes from SyncProvider for the same account
     * and is also handed to the helper's ErrorHandler, so corruption of the legacy database can
     * close it. Returns null for a null merchant.
     */
    private DatabaseHelper getDbHelper(Merchant merchant) {
        if (merchant == null) {
            return null;
        }
        DatabaseHelper dbHelper;
        String merchantId = merchant.getId();
        Account account = merchant.getAccount();
        synchronized (mDbHelperMap) {
            dbHelper = mDbHelperMap.get(merchantId);
            if (dbHelper == null) {
                SQLiteOpenHelper erm = getOpenHelper(SCHEMA, account);
                dbHelper = new DatabaseHelper(getContext(),
                        String.format(Locale.US, DATABASE_NAME_FORMAT, merchantId),
                        account, erm,
                        new ErrorHandler(account, erm));
                mDbHelperMap.put(merchantId, dbHelper);
            }
        }
        return dbHelper;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Wraps the batch in one transaction when the first operation targets the inventory authority,
     * its merchant resolves, and every other operation has the same authority and an equal
     * merchant. Each operation's own beginTransaction then nests inside the outer one, so if any
     * operation throws, setTransactionSuccessful is skipped and everything rolls back together.
     * Otherwise the operations commit one by one through SyncProvider. Per-operation notifications
     * are muted for the batch and replaced by one change on the authority URI.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        AccountAuthenticator.checkCallerEngine(getContext());
        SQLiteDatabase db = null;
        // Run the whole batch in one transaction when every operation targets
        // this authority and the same merchant.
        do {
            // An empty batch opens no transaction and goes to SyncProvider with nothing to apply.
            if (operations.isEmpty())
                break;
            // The first operation's URI fixes the authority and merchant that every other
            // operation must match.
            Uri itemUri = operations.get(0).getUri();
            String inventoryAuthority = itemUri.getAuthority();
            Merchant m = getMerchant(itemUri);
            boolean uniform = inventoryAuthority.equals("com.calvotro.inventory") && m != null;
            for (int i = 1; uniform && i < operations.size(); i++) {
                ContentProviderOperation op = operations.get(i);
                final String uriAuthority = op.getUri().getAuthority();
                // Each later URI is resolved to its own merchant and compared with equals, so a
                // token URI and an account URI still count as uniform when their resolved
                // merchants are equal; the loop stops at the first mismatch.
                uniform = inventoryAuthority.equals(uriAuthority) && m.equals(getMerchant(op.getUri()));
                if (!uniform) {
                    ALog.d(this, "non uniform! %s vs. %s", itemUri, op.getUri());
                }
            }
            if (!uniform) {
                break;
            }
            // The merchant was resolved non-null above, so getDbHelper returns a helper here;
            // SQLiteOpenHelper hands back its cached connection, which is the same one the
            // per-operation code opens, letting the nested transactions share it.
            db = getDbHelper(itemUri).getWritableDatabase();
        } while(false);
        if (db != null) {
            db.beginTransaction();
        }
        // Set before super.applyBatch so the notifyChange calls inside insert, update and delete
        // are dropped on this thread; the finally block clears it even when an operation throws.
        mDisableNotify.set(Boolean.TRUE);
        ContentProviderResult[] ret;
        try {
            ret = super.applyBatch(operations);
            if (db != null) {
                db.setTransactionSuccessful();
            }
        } finally {
            mDisableNotify.set(Boolean.FALSE);
            if (db != null) {
                // endTransaction commits only if setTransactionSuccessful ran, that is, when every
                // operation completed without an exception.
                db.endTransaction();
            }
        }
        // One summary notification replaces the muted ones; the is_sync=true parameter makes
        // notifyChange pass syncToNetwork false. A null or empty result sends nothing.
        if (ret != null && ret.length > 0) {
            notifyChange(InventoryContract.AUTHORITY_URI.buildUpon().appendQueryParameter("is_sync", "true").build());
        }
        return ret;
    }

    /**
     * SyncProvider's corruption hook for an account's sync database: after logging and the
     * superclass handling, it closes the merchant's legacy helper as well, because that helper's
     * connection has the sync database attached, then clears sync markers and requests a sync so
     * the data is fetched again.
     */
    @Override
    protected void onCorruption(SQLiteDatabase db, Account account) {
        logDbCorruption(db.getPath());
        super.onCorruption(db, account);
        // Requires the account to map to a merchant, since getId is called on the lookup result
        // directly.
        String merchantId = MerchantFactory.getByAccount(getContext(), account).getId();
        // The helper is closed but stays in mDbHelperMap, so the next request for this merchant
        // gets the same helper, and opening it again runs onOpen, which attaches the sync database
        // anew.
        synchronized (mDbHelperMap) {
            DatabaseHelper dbHelper = mDbHelperMap.get(merchantId);
            if (dbHelper != null) {
                closeSafely(dbHelper);
            }
        }
        forceSync(account);
    }

    /**
     * Shared by both corruption paths, the sync database's onCorruption and ErrorHandler for the
     * legacy database; both increment the same counter key.
     */
    private void logDbCorruption(String path) {
        ALog.w(this, "DB corruption detected in inventory '%s' db. Requesting sync.", path);
        // count corruption events in Counters
        Counters.instance(getContext()).increment("db.corruption." + InventoryProvider.class.getSimpleName());
    }

    /**
     * Deletes through the per-table cases below, each in its own transaction, nested inside
     * applyBatch's when batched. Matched codes without a case, such as the join, count and sample
     * URIs, leave the switch with count 0 and return 0 without touching the database. A positive
     * count notifies the URI's observers and requests a sync for token URIs.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        AccountAuthenticator.checkCallerEngine(getContext());
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        long rowId = 0;
        switch (sUriMatcher.match(uri)) {
            case ITEM:
                db.beginTransaction();
                try {
                    // A null selection is replaced by "1", which matches every row and lets SQLite
                    // report how many rows were deleted.
                    count = db.delete("item", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    // Item deletions also notify the item-group/item union URI, suffixed with this
                    // URI's path, because that joined view lists items.
                    if (count > 0) {
                        notifyItemGroupsAndItemsListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ITEM_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    // Combines the row id with any caller selection: deleting .../item/5 with
                    // where "hidden=?" runs "_id=5 AND (hidden=?)", so the caller's arguments
                    // still bind to its own placeholders.
                    String finalWhere = "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                    count = db.delete("item", finalWhere == null ? "1" : finalWhere, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyItemGroupsAndItemsListeners(uri.getEncodedPath());
                    }
                }
                break;
            case CATEGORY:
                db.beginTransaction();
                try {
                    count = db.delete("category", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case CATEGORY_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    String finalWhere = "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                    count = db.delete("category", finalWhere == null ? "1" : finalWhere, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case MODIFIER:
                db.beginTransaction();
                try {
                    count = db.delete("modifier", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case MODIFIER_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    String finalWhere = "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                    count = db.delete("modifier", finalWhere == null ? "1" : finalWhere, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case GROUP:
                db.beginTransaction();
                try {
                    // Deleting modifier groups cascades by hand: each matching group's uuid
                    // removes the item links and modifiers whose group_id holds that uuid, and
                    // then the groups themselves go. All deletes share the transaction, so an
                    // exception part way rolls back the whole cascade. A null where selects every
                    // group, because query treats null as no filter.
                    Cursor cursor = db.query("modifier_group",
                            new String[]{"_id", "uuid"}, where, whereArgs, null, null, null);
                    if (null != cursor) {
                        // One argument array reused for every group; it holds the group's uuid,
                        // not its _id, since links and modifiers store group uuids in group_id.
                        String[] selArgs = new String[1];
                        try {
                            final int indexUuid = cursor.getColumnIndex("uuid");
                            while (cursor.moveToNext()) {
                                selArgs[0] = cursor.getString(indexUuid);
                                db.delete("item_modifier_group", "group_id=?", selArgs);
                                db.delete("modifier", "group_id=?", selArgs);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    count = db.delete("modifier_group", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case GROUP_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    String finalWhere = "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                    // Same cascade as the GROUP case, restricted to the row id combined with any
                    // caller selection.
                    Cursor cursor = db.query("modifier_group",
                            new String[]{"_id", "uuid"}, finalWhere, whereArgs, null, null, null);
                    if (null != cursor) {
                        String[] selArgs = new String[1];
                        try {
                            if (cursor.moveToFirst()) {
                                do {
                                    selArgs[0] = cursor.getString(cursor.getColumnIndex("uuid"));
                                    db.delete("item_modifier_group", "group_id=?", selArgs);
                                    db.delete("modifier", "group_id=?", selArgs);
                                } while (cursor.moveToNext());
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    count = db.delete("modifier_group", finalWhere == null ? "1" : finalWhere, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ITEM_MODIFIER_GROUP:
                db.beginTransaction();
                try {
                    count = db.delete("item_modifier_group", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ITEM_MODIFIER_GROUP_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    String finalWhere = "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                    count = db.delete("item_modifier_group", finalWhere == null ? "1" : finalWhere, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            // The single-row tax rate case rewrites the selection to include the row id, then
            // falls through into TAX_RATE so both share one delete body; the other *_ID cases
            // below follow the same pattern.
            case TAX_RATE_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case TAX_RATE:
                db.beginTransaction();
                try {
                    count = db.delete("tax_rate", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();

                    if (count > 0) {
                        // Tax rate deletions also notify the tax-rates-for-item join URI, since
                        // that view joins tax_rate with item_tax_rate.
                        notifyTaxRatesByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ITEM_TAX_RATE_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case ITEM_TAX_RATE:
                db.beginTransaction();
                try {
                    // Here a null selection goes straight to SQLiteDatabase.delete, which then
                    // builds no WHERE clause and removes every link row.
                    count = db.delete("item_tax_rate", where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyTaxRatesByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case TAG_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case TAG:
                db.beginTransaction();
                try {
                    count = db.delete("tag", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();

                    if (count > 0) {
                        notifyTagsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ITEM_TAG_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case ITEM_TAG:
                db.beginTransaction();
                try {
                    count = db.delete("item_tag", where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyTagsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case PRINTER_TAG_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case PRINTER_TAG:
                db.beginTransaction();
                try {
                    count = db.delete("printer_tag", where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        // Printer tag links feed the tags-for-printer join URI, so that view is
                        // notified rather than the tags-for-item one.
                        notifyTagsByPrinterJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ATTRIBUTE_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case ATTRIBUTE:
                db.beginTransaction();
                try {
                    count = db.delete("attribute", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case OPTION_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case OPTION:
                db.beginTransaction();
                try {
                    count = db.delete("option", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ITEM_OPTION_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case ITEM_OPTION:
                db.beginTransaction();
                try {
                    count = db.delete("item_option", where, whereArgs);
                    // Removing option links changes which options make up a variant's generated
                    // name, so names are recomputed for all grouped items in the same transaction.
                    // An item left with no option link keeps its previous name, because the update
                    // SQL skips items without options. Skipped for sync URIs.
                    updateGeneratedItemNames(uri, db, null, null, null, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ITEM_GROUP_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
            case ITEM_GROUP:
                db.beginTransaction();
                try {
                    count = db.delete("item_group", where == null ? "1" : where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyItemGroupsAndItemsListeners(uri.getEncodedPath());
                    }
                }
                break;
            case TAX_RULE:
                db.beginTransaction();
                try {
                    count = db.delete("tax_rule", where, whereArgs);
                    // An empty selection deletes every rule and clears both child tables.
                    // Otherwise each selection argument is treated as a rule uuid and that rule's
                    // rate and item links are removed, so callers select rules by uuid with one
                    // argument per uuid: where "uuid IN (?,?)" with args [r1, r2] removes the
                    // children of r1 and r2. whereArgs must be non-null whenever where is
                    // non-empty.
                    if (TextUtils.isEmpty(where)) {
                        db.delete("tax_rule_tax_rate", null, null);
                        db.delete("tax_rule_item", null, null);
                    } else {
                        int argCount = whereArgs.length;
                        for (int i = 0; i < argCount; i++) {
                            String[] selectionArgs = new String[] { whereArgs[i] };
                            db.delete("tax_rule_tax_rate", "tax_rule_uuid=?", selectionArgs);                            db.delete("tax_rule_item", "tax_rule_uuid=?", selectionArgs);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        // All tax-rule delete cases notify the options-for-item join URI when rows
                        // were removed.
                        notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case TAX_RULE_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

                db.beginTransaction();
                try {
                    // Reads the uuid of the first row the id selection matches before deleting,
                    // because children are keyed by rule uuid and the row is gone afterwards. If
                    // nothing matched, uuid stays null, only the tax_rule delete runs and count is
                    // 0.
                    Cursor c = db.query("tax_rule", new String[] { "uuid" }, where, whereArgs, null, null, null);
                    String uuid = null;
                    if (c.moveToFirst()) {
                        uuid = c.getString(c.getColumnIndex("uuid"));
                    }
                    c.close();

                    count = db.delete("tax_rule", where, whereArgs);
                    if (uuid != null) {
                        String[] delArgs = new String[] { uuid };
                        db.delete("tax_rule", "uuid=?", delArgs);
                        db.delete("tax_rule_tax_rate", "tax_rule_uuid=?", delArgs);
                        db.delete("tax_rule_item", "tax_rule_uuid=?", delArgs);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case TAX_RULE_TAX_RATE_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

            case TAX_RULE_TAX_RATE:
                db.beginTransaction();
                try {
                    count = db.delete("tax_rule_tax_rate", where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case TAX_RULE_ITEM_ID:
                rowId = ContentUris.parseId(uri);
                where = "_id=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

            case TAX_RULE_ITEM:
                db.beginTransaction();
                try {
                    count = db.delete("tax_rule_item", where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            // Paths not registered in sUriMatcher, including those of the sync schema's tables,
            // are left to SyncProvider.
            case -1:
                return super.delete(uri, where, whereArgs);
        }
        // Shared tail for every case that broke out of the switch: observers of the exact URI are
        // told, and a sync is requested unless the URI is a sync write.
        if (count > 0) {
            notifyChange(uri);
            sync(uri);
        }
        return count;
    }

    /**
     * Collection URIs, including the item-group union and sample views, report a
     * vnd.android.cursor.dir type and single-row URIs a vnd.android.cursor.item type. Codes
     * missing from this switch, such as GROUP_WITH_COUNT, ITEM_MODIFIER_GROUP_WITH_NAME, the
     * tax-rule codes and EXCLUDED_TAX_RATES, throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case -1:
                return super.getType(uri);
            case ITEM:
            case ITEM_GROUPS_AND_ITEMS:
            case ITEM_GROUPS_AND_SAMPLE_ITEMS:
                return "vnd.android.cursor.dir/item";
            case ITEM_ID:
                return "vnd.android.cursor.item/item";
            case CATEGORY:
                return "vnd.android.cursor.dir/category";
            case CATEGORY_ID:
                return "vnd.android.cursor.item/category";
            case MODIFIER:
            case MODIFIERS_FOR_ITEM_ID:
                return "vnd.android.cursor.dir/modifier";
            case MODIFIER_ID:
                return "vnd.android.cursor.item/modifier";
            case GROUP:
                return "vnd.android.cursor.dir/modifiergroup";
            case GROUP_ID:
                return "vnd.android.cursor.item/modifiergroup";
            case ITEM_MODIFIER_GROUP:
                return "vnd.android.cursor.dir/itemmodifiergroup";
            case ITEM_MODIFIER_GROUP_ID:
                return "vnd.android.cursor.item/itemmodifiergroup";
            case TAX_RATE:
                return "vnd.android.cursor.dir/taxrate";
            case TAX_RATE_ID:
                return "vnd.android.cursor.item/taxrate";
            case TAX_RATE_FOR_ITEM:
                return "vnd.android.cursor.dir/tax_rates_for_item";
            case TAX_RATE_FOR_ITEM_ID:
                return "vnd.android.cursor.item/tax_rates_for_item";
            case ITEM_TAX_RATE:
                return "vnd.android.cursor.dir/itemtaxrate";
            case ITEM_TAX_RATE_ID:
                return "vnd.android.cursor.item/itemtaxrate";
            case TAG:
                return "vnd.android.cursor.dir/tag";
            case TAG_ID:
                return "vnd.android.cursor.item/tag";
            case TAGS_FOR_ITEM:
                return "vnd.android.cursor.dir/tags_for_item";
            case TAGS_FOR_ITEM_ID:
                return "vnd.android.cursor.item/tags_for_item";
            case ITEM_TAG:
                return "vnd.android.cursor.dir/itemtag";
            case ITEM_TAG_ID:
                return "vnd.android.cursor.item/itemtag";
            case TAGS_FOR_PRINTER:
                return "vnd.android.cursor.dir/tags_for_printer";
            case TAGS_FOR_PRINTER_ID:
                return "vnd.android.cursor.item/tags_for_printer";
            case PRINTER_TAG:
                return "vnd.android.cursor.dir/printertag";
            case PRINTER_TAG_ID:
                return "vnd.android.cursor.item/printertag";
            case ATTRIBUTE:
                return "vnd.android.cursor.dir/attribute";
            case ATTRIBUTE_ID:
                return "vnd.android.cursor.item/attribute";
            case OPTION:
                return "vnd.android.cursor.dir/option";
            case OPTION_ID:
                return "vnd.android.cursor.item/option";
            case OPTIONS_FOR_ITEM:
                return "vnd.android.cursor.dir/options_for_item";
            case OPTIONS_FOR_ITEM_ID:
                return "vnd.android.cursor.item/options_for_item";
            case ITEM_OPTION:
                return "vnd.android.cursor.dir/itemoption";
            case ITEM_OPTION_ID:
                return "vnd.android.cursor.item/itemoption";
            case ITEM_GROUP:
                return "vnd.android.cursor.dir/item_group";
            case ITEM_GROUP_ID:
                return "vnd.android.cursor.item/item_group";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row per call into the table chosen by the matcher. Single-row, join and union
     * URIs are rejected; each table case commits on its own, then returns a content URI built from
     * the contract's CONTENT_URI and the new row id, notifies observers and requests a sync. A row
     * id of 0 or less leads to the SQLException at the end.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        AccountAuthenticator.checkCallerEngine(getContext());
        Uri contentUri;
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = 0;
        switch (sUriMatcher.match(uri)) {
            case -1:
                return super.insert(uri, values);
            case ITEM:
                // For a local (non-sync) insert of an item whose item_group_uuid is set, the
                // supplied name is replaced with "" and regenerated in the same transaction from
                // the group and option names. If the new item has no option links yet, its name
                // stays "" until an item_option insert regenerates it, since the SQL renames only
                // items that have options.
                boolean notifyItemModDataChange = false;
                if (!isSync(uri)) {
                    notifyItemModDataChange = isItemInGroup(values);
                }
                if (notifyItemModDataChange) {
                    values.put("name", "");
                }
                db.beginTransaction();
                try {
                    // item.uuid is UNIQUE ON CONFLICT REPLACE, so inserting an existing uuid
                    // deletes the old row and returns a new row id; other constraint failures
                    // throw from insertOrThrow, the transaction isn't marked successful, and
                    // nothing is written.
                    rowId = db.insertOrThrow("item", null, values);
                    if (notifyItemModDataChange) {
                        // Regeneration is narrowed to the new row by its uuid, bound as the only
                        // argument.
                        String[] whereArgs = new String[]{values.getAsString("uuid")};
                        updateGeneratedItemNames(uri, db, "uuid=?", whereArgs, null, null);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    // The returned URI uses the item contract URI with the new _id; the union view
                    // is notified too because it lists items.
                    contentUri = ContentUris.withAppendedId(InventoryContract.Item.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    notifyItemGroupsAndItemsListeners(uri.getEncodedPath());
                    sync(uri);
                    return contentUri;
                }
                break;
            // Single-row, join and union URIs have no table to insert into and are rejected; codes
            // not listed at all, such as GROUP_WITH_COUNT, reach the default case and are rejected
            // the same way.
            case ITEM_ID:
            case CATEGORY_ID:
            case MODIFIER_ID:
            case GROUP_ID:
            case ITEM_MODIFIER_GROUP_ID:
            case TAX_RATE_ID:
            case TAX_RATE_FOR_ITEM:
            case TAX_RATE_FOR_ITEM_ID:
            case ITEM_TAX_RATE_ID:
            case TAG_ID:
            case TAGS_FOR_ITEM:
            case TAGS_FOR_ITEM_ID:
            case ITEM_TAG_ID:
            case TAGS_FOR_PRINTER:
            case TAGS_FOR_PRINTER_ID:
            case PRINTER_TAG_ID:
            case ATTRIBUTE_ID:
            case OPTION_ID:
            case OPTIONS_FOR_ITEM:
            case OPTIONS_FOR_ITEM_ID:
            case ITEM_OPTION_ID:
            case ITEM_GROUP_ID:
            case ITEM_GROUPS_AND_ITEMS:
            case ITEM_GROUPS_AND_SAMPLE_ITEMS:
                throw new IllegalArgumentException("Invalid Uri for insert: " + uri);
            // Plain table inserts: each commits in its own transaction, returns the contract URI
            // for the new row, notifies it and requests a sync; tables that feed a join view also
            // notify that view.
            case CATEGORY:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("category", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.Category.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    sync(uri);
                    return contentUri;
                }
                break;
            case MODIFIER:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("modifier", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.Modifier.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    sync(uri);
                    return contentUri;
                }
                break;
            case GROUP:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("modifier_group", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.Group.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    sync(uri);
                    return contentUri;
                }
                break;
            case ITEM_MODIFIER_GROUP:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("item_modifier_group", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.ItemModifierGroup.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    sync(uri);
                    return contentUri;
                }
                break;
            case TAX_RATE:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("tax_rate", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.TaxRate.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    notifyTaxRatesByItemJoinListeners(uri.getEncodedPath());
                    sync(uri);
                    return contentUri;
                }
                break;
            case ITEM_TAX_RATE:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("item_tax_rate", null, values);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.ItemTaxRate.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    notifyTaxRatesByItemJoinListeners(uri.getEncodedPath());
                    sync(uri);
                    return contentUri;
                }
                break;
            case TAG:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("tag", null, values);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.Tag.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    notifyTagsByItemJoinListeners(uri.getEncodedPath());
                    sync(uri);
                    return contentUri;
                }
                break;
            case ITEM_TAG:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("item_tag", null, values);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.ItemTag.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    notifyTagsByItemJoinListeners(uri.getEncodedPath());
                    sync(uri);
                    return contentUri;
                }
                break;
            case PRINTER_TAG:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("printer_tag", null, values);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.PrinterTag.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    notifyTagsByPrinterJoinListeners(uri.getEncodedPath());
                    sync(uri);
                    return contentUri;
                }
                break;
            case ATTRIBUTE:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("attribute", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.Attribute.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    sync(uri);
                    return contentUri;
                }
                break;
            case OPTION:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("option", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.Option.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    sync(uri);
                    return contentUri;
                }
                break;
            case ITEM_OPTION:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("item_option", null, values);
                    // A new option link can change a variant's option set, so every grouped item's
                    // generated name is recomputed in the same transaction unless the URI is a
                    // sync write.
                    updateGeneratedItemNames(uri, db, null, null, null, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.ItemOption.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    sync(uri);
                    return contentUri;
                }
                break;
            case ITEM_GROUP:
                db.beginTransaction();
                try {
                    rowId = db.insertOrThrow("item_group", null, values);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                if (rowId > 0) {
                    contentUri = ContentUris.withAppendedId(InventoryContract.ItemGroup.CONTENT_URI, rowId);
                    notifyChange(contentUri);
                    notifyItemGroupsAndItemsListeners(uri.getEncodedPath());
                    sync(uri);
                    return contentUri;
                }
                break;
            case TAX_RULE:
                // Tax-rule tables go through insertTaxRule, which returns null instead of throwing
                // when no positive row id results.
                return insertTaxRule(db, "tax_rule", uri, values);
            case TAX_RULE_TAX_RATE:
                return insertTaxRule(db, "tax_rule_tax_rate", uri, values);
            case TAX_RULE_ITEM:
                return insertTaxRule(db, "tax_rule_item", uri, values);
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
        // Reached only by cases that broke out after an insert reported no positive row id.
        throw new SQLException("Failed to insert row into " + uri);
    }


    /**
     * Shared insert for the three tax-rule tables; the returned URI uses the tax rule contract URI
     * with the new row id, whichever table received the row, and the options-for-item join URI is
     * notified alongside it.
     */
    private Uri insertTaxRule(SQLiteDatabase db, String tableName, Uri uri, ContentValues values) {
        long rowId;
        db.beginTransaction();
        try {
            rowId = db.insertOrThrow(tableName, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (rowId > 0) {
            Uri contentUri = ContentUris.withAppendedId(InventoryContract.TaxRule.CONTENT_URI, rowId);
            notifyChange(contentUri);
            notifyOptionsByItemJoinListeners(uri.getEncodedPath());
            sync(uri);
            return contentUri;
        }
        return null;
    }

    /**
     * Provider method calls for item counts. The merchant is the active one from MerchantFactory,
     * not one named by a URI, and null is returned when none is active. The inventory read
     * permission is checked after that lookup; unknown method names go to SyncProvider.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        EngineMerchantImpl merchant = MerchantFactory.getActive(getContext());
        if (merchant == null) {
            return null;
        }
        AppPermissions.instance(getContext()).checkAllowed(Permission.INVENTORY_R);

        String query = null;
        switch (method) {
            case "getCount":
                query = GET_ITEM_COUNT_QUERY;
                break;
            case "getItemModifiedOrVariantCount":
                query = GET_ITEM_MOD_OR_VAR_COUNT_QUERY;
                break;
            default:
                return super.call(method, arg, extras);
        }
        return getItemCountBundleFromQuery(merchant, query);
    }

    /**
     * Runs a count query and wraps the first column of the first row as the int "count". No rows,
     * or any exception, leaves the result null, so callers must accept a null Bundle; the
     * exception is printed, not rethrown, and the cursor is closed in every case.
     */
    private Bundle getItemCountBundleFromQuery(EngineMerchantImpl merchant, String query) {
        DatabaseHelper dbHelper = getDbHelper(merchant);
        if (dbHelper == null) {
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        Bundle retval = null;
        try {
            c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                int count = c.getInt(0);
                retval = new Bundle();
                retval.putInt("count", count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return retval;
    }

    /**
     * Builds most reads with one SQLiteQueryBuilder: each case sets the table or join and its
     * projection map, single-row codes add an _id condition, and the shared tail runs the query
     * with the caller's selection, sort order and optional "limit" parameter, registering the
     * request URI for change notifications. Cases needing unions, grouping or hand-written SQL run
     * their own query and return early.
     */
    @Override
    public Cursor query(Uri uri, String[] projection,
            String where, String[] whereArgs, String sortOrder) {
        AppPermissions.instance(getContext()).checkAllowed(Permission.INVENTORY_R);
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return null;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Strict mode has SQLiteQueryBuilder check that the caller's selection is a valid
        // expression by itself before it is ANDed with conditions added through appendWhere.
        qb.setStrict(true);
        Cursor c;
        String showAll = uri.getQueryParameter(SHOW_ALL_PARAM);
        // The limit parameter is passed through as the SQL LIMIT text, for example ?limit=10; it
        // applies to the shared tail, the item-modifier-group-with-name case and the union case,
        // but not to the other early-return cases.
        String limit = uri.getQueryParameter("limit");
        switch (sUriMatcher.match(uri)) {
            case ITEM:
                qb.setTables("item");
                qb.setProjectionMap(sItemProjectionMap);
                break;
            case ITEM_ID:
                qb.setTables("item");
                qb.setProjectionMap(sItemProjectionMap);
                long itemId = ContentUris.parseId(uri);
                // The "/#" match guarantees a numeric segment; the appended clause is ANDed with
                // any caller selection by the builder.
                if (itemId >= 0) {
                    qb.appendWhere("_id=" + itemId);
                }
                break;
            case CATEGORY:
                qb.setTables("category");
                qb.setProjectionMap(sCategoryProjectionMap);
                break;
            case CATEGORY_ID:
                qb.setTables("category");
                qb.setProjectionMap(sCategoryProjectionMap);
                long categoryId = ContentUris.parseId(uri);
                if (categoryId >= 0) {
                    qb.appendWhere("_id=" + categoryId);
                }
                break;
            case MODIFIER:
                qb.setTables("modifier");
                qb.setProjectionMap(sModifierProjectionMap);
                break;
            case MODIFIER_ID:
                qb.setTables("modifier");
                qb.setProjectionMap(sModifierProjectionMap);
                long modifierId = ContentUris.parseId(uri);
                if (modifierId >= 0) {
                    qb.appendWhere("_id=" + modifierId);
                }
                break;
            case GROUP:
                qb.setTables("modifier_group");
                qb.setProjectionMap(sGroupProjectionMap);
                break;
            case GROUP_ID:
                qb.setTables("modifier_group");
                qb.setProjectionMap(sGroupProjectionMap);
                long groupId = ContentUris.parseId(uri);
                if (groupId >= 0) {
                    qb.appendWhere("_id=" + groupId);
                }
                break;
            case ITEM_MODIFIER_GROUP:
                qb.setTables("item_modifier_group");
                qb.setProjectionMap(sItemModifierGroupProjectionMap);
                break;
            case ITEM_MODIFIER_GROUP_WITH_NAME:
                if (!"true".equals(showAll) && TextUtils.isEmpty(where)) {
                    where = null;
                }
                // Left join, so a link whose group row is missing still appears with a null name;
                // one row per link, no grouping.
                qb.setTables("item_modifier_group"
                        + " LEFT OUTER JOIN " + "modifier_group"
                        + " ON (" + "item_modifier_group.group_id"
                        + " = " + "modifier_group.uuid"
                        + ")");
                qb.setProjectionMap(sItemModifierGroupWithNameProjectionMap);
                c = qb.query(dbHelper.getReadableDatabase(), projection, where,
                        whereArgs, null, null, sortOrder, limit);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            case ITEM_MODIFIER_GROUP_ID:
                qb.setTables("item_modifier_group");
                qb.setProjectionMap(sItemModifierGroupProjectionMap);
                long itemModifierGroupId = ContentUris.parseId(uri);
                if (itemModifierGroupId >= 0) {
                    qb.appendWhere("_id=" + itemModifierGroupId);
                }
                break;
            case GROUP_WITH_COUNT:
                if (!"true".equals(showAll) && TextUtils.isEmpty(where)) {
                    where = null;
                }
                // Counts modifiers per modifier group: groups are left-joined to their modifiers
                // and grouped by group uuid, and count(modifier._id) skips the null from the join,
                // so a group with no modifiers reports 0. The caller's projection is ignored in
                // favour of a fixed column list, with five group columns packed into one entry,
                // and observers are registered on the group content URI instead of the request
                // URI.
                qb.setProjectionMap(sGroupProjectionWithCountMap);
                StringBuilder sb = new StringBuilder();
                sb.append("modifier_group").append(".").append("name");
                sb.append(", ");
                sb.append("modifier_group").append(".").append("show_by_default");
                sb.append(", ");
                sb.append("modifier_group").append(".").append("min_required");
                sb.append(", ");
                sb.append("modifier_group").append(".").append("max_allowed");
                sb.append(", ");
                sb.append("modifier_group").append(".").append("sort_order");

                SQLiteQueryBuilder groupQb = new SQLiteQueryBuilder();
                groupQb.setTables("modifier_group LEFT OUTER JOIN modifier ON modifier.group_id = modifier_group.uuid");
                groupQb.setStrict(true);
                String[] groupColumns = new String[]{
                        "modifier_group._id",
                        "modifier_group.uuid",
                        sb.toString(),
                        "count(modifier._id) as modifier_count"};
                // Built only for the debug log; the cursor below comes from a separate query call
                // with the same inputs.
                String sql = groupQb.buildQuery(groupColumns, where, "modifier_group.uuid", null, null, null);
                ALog.d(this, "%s", sql);
                // The caller's selection arguments bind into the grouped query; no sort order or
                // limit is applied.
                Cursor cursor = groupQb.query(dbHelper.getWritableDatabase(), groupColumns, where,
                        whereArgs, "modifier_group.uuid", null, null);
                cursor.setNotificationUri(getContext().getContentResolver(),
                        InventoryContract.Group.CONTENT_URI);
                return cursor;
            case TAX_RATE:
                qb.setTables("tax_rate");
                qb.setProjectionMap(sTaxRateProjectionMap);
                break;
            case TAX_RATE_ID:
                qb.setTables("tax_rate");
                qb.setProjectionMap(sTaxRateProjectionMap);
                long taxRateId = ContentUris.parseId(uri);
                if (taxRateId >= 0) {
                    qb.appendWhere("_id=" + taxRateId);
                }
                break;
            case TAX_RATE_FOR_ITEM:
                // Inner join keeps only tax rates with at least one item link, one row per link;
                // the unqualified uuid and tax_rate_uuid resolve because each exists in only one
                // of the two tables.
                qb.setTables("tax_rate INNER JOIN item_tax_rate ON uuid=tax_rate_uuid");
                qb.setProjectionMap(sTaxRateForItemProjectionMap);
                break;
            case TAX_RATE_FOR_ITEM_ID:
                qb.setTables("tax_rate INNER JOIN item_tax_rate ON uuid=tax_rate_uuid");
                qb.setProjectionMap(sTaxRateForItemProjectionMap);

                long itemTaxRateId = ContentUris.parseId(uri);
                if (itemTaxRateId >= 0) {
                    qb.appendWhere("item_tax_rate._id" + "=" + itemTaxRateId);
                }
                break;
            case ITEM_TAX_RATE:
                qb.setTables("item_tax_rate");
                qb.setProjectionMap(sItemTaxRateProjectionMap);
                break;
            case ITEM_TAX_RATE_ID:
                qb.setTables("item_tax_rate");
                qb.setProjectionMap(sItemTaxRateProjectionMap);

                long taxRateForItemId = ContentUris.parseId(uri);
                if (taxRateForItemId >= 0) {
                    qb.appendWhere("_id=" + taxRateForItemId);
                }
                break;
            case TAG:
                qb.setTables("tag");
                qb.setProjectionMap(sTagProjectionMap);
                break;
            case TAG_ID:
                qb.setTables("tag");
                qb.setProjectionMap(sTagProjectionMap);
                long tagId = ContentUris.parseId(uri);
                if (tagId >= 0) {
                    qb.appendWhere("_id=" + tagId);
                }
                break;
            case TAGS_FOR_ITEM:
                // Left outer join keeps tags with no item links, with null item_tag columns,
                // alongside one row per link.
                qb.setTables("tag LEFT OUTER JOIN item_tag ON uuid=tag_uuid");
                qb.setProjectionMap(sTagsForItemProjectionMap);
                break;
            case TAGS_FOR_ITEM_ID:
                qb.setTables("tag LEFT OUTER JOIN item_tag ON uuid=tag_uuid");
                qb.setProjectionMap(sTagsForItemProjectionMap);

                long tagsForItemId = ContentUris.parseId(uri);
                if (tagsForItemId >= 0) {
                    qb.appendWhere("item_tag._id=" + tagsForItemId);
                }
                break;
            case ITEM_TAG:
                qb.setTables("item_tag");
                qb.setProjectionMap(sItemTagProjectionMap);
                break;
            case ITEM_TAG_ID:
                qb.setTables("item_tag");
                qb.setProjectionMap(sItemTagProjectionMap);

                long itemTagId = ContentUris.parseId(uri);
                if (itemTagId >= 0) {
                    qb.appendWhere("_id=" + itemTagId);
                }
                break;
            case TAGS_FOR_PRINTER:
                qb.setTables("tag LEFT OUTER JOIN printer_tag ON uuid=tag_uuid");
                qb.setProjectionMap(sTagsForPrinterProjectionMap);
                break;
            case TAGS_FOR_PRINTER_ID:
                qb.setTables("tag LEFT OUTER JOIN printer_tag ON uuid=tag_uuid");
                qb.setProjectionMap(sTagsForPrinterProjectionMap);

                long tagsForPrinterId = ContentUris.parseId(uri);
                if (tagsForPrinterId >= 0) {
                    qb.appendWhere("printer_tag._id=" + tagsForPrinterId);
                }
                break;
            case PRINTER_TAG:
                qb.setTables("printer_tag");
                qb.setProjectionMap(sPrinterTagProjectionMap);
                break;
            case PRINTER_TAG_ID:
                qb.setTables("printer_tag");
                qb.setProjectionMap(sPrinterTagProjectionMap);

                long printerTagId = ContentUris.parseId(uri);
                if (printerTagId >= 0) {
                    qb.appendWhere("_id=" + printerTagId);
                }
                break;
            case ATTRIBUTE:
                qb.setTables("attribute");
                qb.setProjectionMap(sAttributeProjectionMap);
                break;
            case ATTRIBUTE_ID:
                qb.setTables("attribute");
                qb.setProjectionMap(sAttributeProjectionMap);
                long attributeId = ContentUris.parseId(uri);
                if (attributeId >= 0) {
                    qb.appendWhere("_id=" + attributeId);
                }
                break;
            case OPTION:
                qb.setTables("option");
                qb.setProjectionMap(sOptionProjectionMap);
                break;
            case OPTION_ID:
                qb.setTables("option");
                qb.setProjectionMap(sOptionProjectionMap);
                long optionId = ContentUris.parseId(uri);
                if (optionId >= 0) {
                    qb.appendWhere("_id=" + optionId);
                }
                break;
            case OPTIONS_FOR_ITEM:
                qb.setTables("option LEFT OUTER JOIN item_option ON uuid=option_uuid");
                qb.setProjectionMap(sOptionsForItemProjectionMap);
                break;
            case OPTIONS_FOR_ITEM_ID:
                qb.setTables("option LEFT OUTER JOIN item_option ON uuid=option_uuid");
                qb.setProjectionMap(sOptionsForItemProjectionMap);

                long optionsForItemId = ContentUris.parseId(uri);
                if (optionsForItemId >= 0) {
                    qb.appendWhere("item_option._id=" + optionsForItemId);
                }
                break;
            case ITEM_OPTION:
                qb.setTables("item_option");
                qb.setProjectionMap(sItemOptionProjectionMap);
                break;
            case ITEM_OPTION_ID:
                qb.setTables("item_option");
                qb.setProjectionMap(sItemOptionProjectionMap);
                long itemOptionId = ContentUris.parseId(uri);
                if (itemOptionId >= 0) {
                    qb.appendWhere("_id=" + itemOptionId);
                }
                break;
            case ITEM_GROUP:
                qb.setTables("item_group");
                qb.setProjectionMap(sItemGroupProjectionMap);
                break;
            case ITEM_GROUP_ID:
                qb.setTables("item_group");
                qb.setProjectionMap(sItemGroupProjectionMap);
                long itemGroupId = ContentUris.parseId(uri);
                if (itemGroupId >= 0) {
                    qb.appendWhere("_id=" + itemGroupId);
                }
                break;
            case ITEM_GROUPS_AND_ITEMS:
            {
                // Builds a UNION ALL of two queries sharing one projection map: every item, with
                // its group's name and uuid when it has one, plus every item group that has no
                // items, whose item columns come back null. The caller's selection is applied to
                // both halves, so it must be valid against both joins, and the sort order and
                // limit apply to the union as a whole.
                SQLiteQueryBuilder qb1 = new SQLiteQueryBuilder();
                qb1.setTables("item LEFT JOIN item_group"
                        + " ON item_group.uuid=item.item_group_uuid");
                qb1.setProjectionMap(sItemGroupsAndItemsProjectionMap);

                SQLiteQueryBuilder qb2 = new SQLiteQueryBuilder();
                qb2.setTables("item_group LEFT JOIN item"
                        + " ON item_group.uuid=item.item_group_uuid");
                qb2.appendWhere("item_group_uuid IS NULL");
                qb2.setProjectionMap(sItemGroupsAndItemsProjectionMap);

                String s1 = qb1.buildQuery(projection, where, null, null, null, null);
                String s2 = qb2.buildQuery(projection, where, null, null, null, null);
                String[] subQueries = new String[]{s1, s2};
                // With distinct off, buildUnionQuery joins the halves with UNION ALL, so rows
                // aren't deduplicated; the halves can't share a row, since the second keeps only
                // groups with no items.
                qb.setDistinct(false);
                String table = qb.buildUnionQuery(subQueries, sortOrder, limit);
                // The caller's selection appears once in each half, so its arguments are doubled
                // in order: ["x"] becomes ["x", "x"], the first copy binding in the item half and
                // the second in the group half.
                if (whereArgs != null && whereArgs.length > 0) {
                    String[] tmpArgs = new String[2 * whereArgs.length];
                    System.arraycopy(whereArgs, 0, tmpArgs, 0, whereArgs.length);
                    int length = whereArgs.length;
                    System.arraycopy(whereArgs, 0, tmpArgs, length, length);
                    whereArgs = tmpArgs;
                }
                // The union SQL is already complete, so it runs directly; a null factory gives the
                // default cursor.
                Cursor cur = dbHelper.getReadableDatabase().rawQueryWithFactory(null, table, whereArgs, null);
                cur.setNotificationUri(getContext().getContentResolver(), uri);
                return cur;
            }

            // Returns one sample item per item group plus every ungrouped item. item is
            // self-joined to item2 within the same group on a larger uuid, and keeping rows where
            // item2 is null leaves, per group, the item with the greatest uuid: for group G with
            // items u1, u2 and u3 only u3 survives, carrying item_group_items_count 3 from the
            // grouped subquery. Ungrouped items have a null group uuid, which never compares
            // equal, so each of them is kept.
            case ITEM_GROUPS_AND_SAMPLE_ITEMS:
                qb.setTables("item "
                        + "LEFT JOIN item AS item2 "
                        + "ON item.item_group_uuid = item2.item_group_uuid "
                        + "AND item.uuid < item2.uuid "
                        + "LEFT JOIN (item_group JOIN "
                            + "(SELECT item_group_uuid, COUNT(*) AS item_group_items_count FROM item GROUP BY item_group_uuid) AS group_count "
                            + "ON group_count.item_group_uuid"
                            + "=item_group.uuid"
                        + ") AS item_group "
                        + "ON item_group.uuid"
                        + "=item.item_group_uuid"
                );
                qb.appendWhere("item2.uuid IS NULL");
                qb.setProjectionMap(sItemGroupsAndSampleItemsProjectionMap);
                break;

            // Lists the modifiers available to one item, named by the item uuid in the last path
            // segment: item links join their modifier groups and those groups' modifiers, one row
            // per modifier. When show_by_default is "true" in any case, only groups shown by
            // default or with a positive minimum are kept. Groups without a sort_order sort after
            // all others via 2147483647, then by localized name, then modifiers by their own sort
            // order. An empty segment yields null.
            case MODIFIERS_FOR_ITEM_ID:
                SQLiteDatabase dbc = dbHelper.getReadableDatabase();
                String itemUuid = uri.getLastPathSegment();
                String hideShownByDefault = uri.getQueryParameter("show_by_default");
                if (!TextUtils.isEmpty(itemUuid)) {
                    c = dbc.rawQuery(
                            "SELECT modifier_group.uuid AS modifier_group_uuid"
                                    + ", modifier_group.name AS modifier_group_name"
                                    + ", modifier_group.min_required AS modifier_group_min_required"
                                    + ", modifier_group.max_allowed AS modifier_group_max_allowed"
                                    + ", modifier.uuid AS modifier_uuid"
                                    + ", modifier.name AS modifier_name"
                                    + ", modifier.alternate_name AS modifier_alternate_name"
                                    + ", modifier.price AS modifier_price"
                                    + " FROM item_modifier_group"
                                    + " JOIN modifier_group"
                                    + " ON modifier_group.uuid=item_modifier_group.group_id"
                                    + " JOIN modifier"
                                    + " ON modifier.group_id=item_modifier_group.group_id"
                                    + " WHERE item_id=?"
                                    + (Boolean.valueOf(hideShownByDefault) ?
                                    " AND (show_by_default=1"
                                            + " OR (min_required NOT NULL AND min_required > 0))"
                                    : "")
                                    + " ORDER BY COALESCE(modifier_group.sort_order,"
                                    + "2147483647), modifier_group.name COLLATE LOCALIZED ASC,"
                                    + "modifier.sort_order",
                            new String[] { itemUuid }
                    );
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                    return c;

                } else {
                    return null;
                }

            case TAX_RULE:
                qb.setTables("tax_rule");
                qb.setProjectionMap(sTaxRuleProjectionMap);
                break;
            case TAX_RULE_TAX_RATE:
                qb.setTables("tax_rule_tax_rate");
                qb.setProjectionMap(sTaxRuleTaxRateProjectionMap);
                break;
            case TAX_RULE_ITEM:
                qb.setTables("tax_rule_item");
                qb.setProjectionMap(sTaxRuleItemProjectionMap);
                break;
            // Returns the full tax_rate rows attached to tax rules whose order type matches the
            // order_type_uuid parameter and whose item links include the item_uuid parameter; both
            // are bound as arguments and both must be present. A matching rule with no rate links
            // adds one row of nulls because of the left join.
            case EXCLUDED_TAX_RATES:
                dbc = dbHelper.getReadableDatabase();
                String query = "SELECT tax_rate.* FROM tax_rule"
                        + " LEFT JOIN tax_rule_item items"
                        + " ON tax_rule.uuid"
                                + "=items.tax_rule_uuid"
                        + " LEFT JOIN tax_rule_tax_rate"
                        + " ON tax_rule.uuid"
                                + "=tax_rule_tax_rate.tax_rule_uuid"
                        + " LEFT JOIN tax_rate"
                        + " ON tax_rule_tax_rate.tax_rate_uuid"
                                + "=tax_rate.uuid"
                        + " WHERE tax_rule.order_type_uuid=?"
                                + " AND items.item_uuid=?";
                c = dbc.rawQuery(query,
                        new String[] { uri.getQueryParameter("order_type_uuid"),
                            uri.getQueryParameter("item_uuid") });
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            case -1:
                return super.query(uri, projection, where, whereArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }


        // Shared tail: the caller's selection is ANDed with any appendWhere condition, no grouping
        // is used, and the optional limit applies.
        c = qb.query(dbHelper.getReadableDatabase(), projection, where,
                whereArgs, null, null, sortOrder, limit);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Same shape as delete: one transaction per case, 0 when the URI names no merchant, and a
     * notify-and-sync tail for positive counts. Updates that can change generated variant names,
     * meaning item, item group and option updates, call updateGeneratedItemNames inside the same
     * transaction so recomputed names commit with the edit.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        AccountAuthenticator.checkCallerEngine(getContext());
        DatabaseHelper dbHelper = getDbHelper(uri);
        if (dbHelper == null) {
            return 0;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        long rowId = 0;
        switch (sUriMatcher.match(uri)) {
            case -1:
                return super.update(uri, values, where, whereArgs);
            case ITEM:
                db.beginTransaction();
                try {
                    count = db.update("item", values, where, whereArgs);
                    // Runs only when the new values include name, and with the same selection, so
                    // renaming a grouped item that has options is replaced by its generated name
                    // before commit; items without options keep the supplied name.
                    updateGeneratedItemNames(uri, db, where, whereArgs, values, "name");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyItemGroupsAndItemsListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ITEM_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    where = (!TextUtils.isEmpty(where) ? "(" + where + ") AND " : "") +
                            "_id" + "=?";
                    whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[]{String.valueOf(rowId)});
                    count = db.update("item", values, where, whereArgs);
                    updateGeneratedItemNames(uri, db, where, whereArgs, values, "name");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyItemGroupsAndItemsListeners(uri.getEncodedPath());
                    }
                }
                break;
            case CATEGORY:
                db.beginTransaction();
                try {
                    count = db.update("category", values, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case CATEGORY_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    // The row id is inlined into the SQL and ANDed with any caller selection,
                    // whose own arguments bind unchanged.
                    count = db.update("category", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case MODIFIER:
                db.beginTransaction();
                try {
                    count = db.update("modifier", values, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case MODIFIER_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("modifier", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case GROUP:
                db.beginTransaction();
                try {
                    count = db.update("modifier_group", values, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case GROUP_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("modifier_group", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ITEM_MODIFIER_GROUP:
                db.beginTransaction();
                try {
                    count = db.update("item_modifier_group", values, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ITEM_MODIFIER_GROUP_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("item_modifier_group", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case TAX_RATE:
                db.beginTransaction();
                try {
                    count = db.update("tax_rate", values, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyTaxRatesByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case TAX_RATE_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("tax_rate", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyTaxRatesByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ITEM_TAX_RATE:
                db.beginTransaction();
                try {
                    count = db.update("item_tax_rate", values, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ITEM_TAX_RATE_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("item_tax_rate", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case TAG:
                db.beginTransaction();
                try {
                    count = db.update("tag", values, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyTagsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case TAG_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("tag", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyTagsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ATTRIBUTE:
                db.beginTransaction();
                try {
                    count = db.update("attribute", values, where, whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case ATTRIBUTE_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("attribute", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case OPTION:
                db.beginTransaction();
                try {
                    count = db.update("option", values, where, whereArgs);
                    // Regenerates every grouped item's name, not only items using this option,
                    // since no selection is passed; it runs only when the values include name.
                    updateGeneratedItemNames(uri, db, null, null, values, "name");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case OPTION_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("option", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    updateGeneratedItemNames(uri, db, null, null, values, "name");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyOptionsByItemJoinListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ITEM_GROUP:
                db.beginTransaction();
                try {
                    count = db.update("item_group", values, where, whereArgs);
                    // A new item group name flows into each variant's generated name; again only
                    // when the values include name.
                    updateGeneratedItemNames(uri, db, null, null, values, "name");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyItemGroupsAndItemsListeners(uri.getEncodedPath());
                    }
                }
                break;
            case ITEM_GROUP_ID:
                rowId = ContentUris.parseId(uri);
                db.beginTransaction();
                try {
                    count = db.update("item_group", values, "_id=" + rowId
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    updateGeneratedItemNames(uri, db, null, null, values, "name");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                    if (count > 0) {
                        notifyItemGroupsAndItemsListeners(uri.getEncodedPath());
                    }
                }
                break;
            case TAX_RULE:
                // Tax-rule tables go through updateTaxRule, which commits in its own transaction
                // and notifies the tax-rates-for-item join URI; the shared tail then notifies the
                // request URI and requests a sync.
                count = updateTaxRule(db, "tax_rule", uri, values, where, whereArgs);
                break;
            case TAX_RULE_ID:
                rowId = ContentUris.parseId(uri);
                count = updateTaxRule(db, "tax_rule", uri, values,
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case TAX_RULE_TAX_RATE:
                count = updateTaxRule(db, "tax_rule_tax_rate", uri, values, where, whereArgs);
                break;
            case TAX_RULE_TAX_RATE_ID:
                rowId = ContentUris.parseId(uri);
                count = updateTaxRule(db, "tax_rule_tax_rate", uri, values,
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            case TAX_RULE_ITEM:
                count = updateTaxRule(db, "tax_rule_item", uri, values, where, whereArgs);
                break;
            case TAX_RULE_ITEM_ID:
                rowId = ContentUris.parseId(uri);
                count = updateTaxRule(db, "tax_rule_item", uri, values,
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            // Matched codes with no case here, such as the join and union URIs, throw instead of
            // returning 0.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
            sync(uri);
        }
        return count;
    }

    /**
     * Single-table update in its own transaction; the join notification goes out after
     * endTransaction and only for a positive count.
     */
    private int updateTaxRule(SQLiteDatabase db, String tableName, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        db.beginTransaction();
        try {
            count = db.update(tableName, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (count > 0) {
                notifyTaxRatesByItemJoinListeners(uri.getEncodedPath());
            }
        }
        return count;
    }

    /**
     * True when item_group_uuid is present and non-empty; getAsString returns null for a missing
     * key, which counts as empty.
     */
    private boolean isItemInGroup(ContentValues values) {
        return !TextUtils.isEmpty(values.getAsString("item_group_uuid"));
    }

    /**
     * Closes each cached helper after SyncProvider's shutdown; the helpers stay in the map.
     */
    @SuppressLint("NewApi")
    @Override
    public void shutdown() {
        super.shutdown();
        ALog.d(this, "shutdown dbHelperMap count=%s", mDbHelperMap.size());
        for (Map.Entry<String, DatabaseHelper> helperEntry : mDbHelperMap.entrySet()) {
            DatabaseHelper helper = helperEntry.getValue();
            if (helper != null) {
                helper.close();
            }
        }
    }

    /**
     * Open helper for a merchant's legacy inventory database. It holds the sync database's open
     * helper so it can attach that file as nsync on every open, and its getters open the sync
     * database first. Creation and upgrade share one code path in onUpgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final Context context;
        private final Account account;
        private final SQLiteOpenHelper nsyncOpenHelper;

        /**
         * The error handler passed to the superclass is what SQLiteOpenHelper calls when this
         * legacy database is found corrupt.
         */
        DatabaseHelper(Context context, String name, Account account, SQLiteOpenHelper nsync, DatabaseErrorHandler errorHandler) {
            super(context, name, null, InventoryProvider.DATABASE_VERSION, errorHandler);
            this.context = context;
            this.account = account;
            this.nsyncOpenHelper = nsync;
        }

        /**
         * Builds a new database by running the whole upgrade from version 0, then clears the
         * account's sync markers so the next sync fetches everything into the empty tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            ALog.i(this, "Creating database version (will call onUpgrade)");
            onUpgrade(db, 0, DATABASE_VERSION);

            ItemDbHelper.clearSyncMarkers(context, account);
        }

        /**
         * Built to be rerun: tables and indexes use IF NOT EXISTS and are issued at their place in
         * the sequence, while column additions are gated by oldVersion and go through upgradeDb,
         * which catches failures. Order matters, because an ALTER must follow the CREATE of its
         * table. For a new database (oldVersion 0) every gated step runs, so an ALTER for a column
         * the CREATE already has, like price_without_vat, fails, is logged and is skipped.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only upgrades to DATABASE_VERSION are accepted; any other target throws.
            if (newVersion != DATABASE_VERSION) {
                throw new IllegalArgumentException("Can't upgrade to "+newVersion);
            }

            ALog.i(this, "Upgrading database from version %s to %s", oldVersion, newVersion);
            // uuid columns use UNIQUE ON CONFLICT REPLACE: writing a row whose uuid already exists
            // deletes the old row and inserts the new one with a fresh _id, so inserting an
            // existing record acts as an upsert.
            db.execSQL("CREATE TABLE IF NOT EXISTS item (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT UNIQUE ON CONFLICT REPLACE," +
                    "name TEXT NOT NULL," +
                    "alternate_name TEXT NULL," +
                    "price LONG NOT NULL," +
                    "price_without_vat LONG," +
                    "taxable INTEGER DEFAULT 0," +
                    "code TEXT NULL," +
                    "price_type INTEGER DEFAULT 0," +
                    "unit_name TEXT NULL," +
                    "default_tax_rates INTEGER NOT NULL DEFAULT 1" +
                    ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS item_idx on item (code)");

            db.execSQL("CREATE TABLE IF NOT EXISTS category (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT UNIQUE ON CONFLICT REPLACE," +
                    "name TEXT NOT NULL," +
                    "sort_order INTEGER DEFAULT NULL," +
                    "items TEXT NOT NULL" +
                    ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS modifier (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid VARCHAR(255) UNIQUE ON CONFLICT REPLACE," +
                    "name VARCHAR(255)," +
                    "price INT," +
                    "group_id VARCHAR(255)," +
                    "sort_order INTEGER DEFAULT NULL," +
                    "alternate_name VARCHAR(255) NULL" +
                    ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS modifier_group (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid VARCHAR(255) UNIQUE ON CONFLICT REPLACE," +
                    "name VARCHAR(255)" +
                    ")");
            // Link tables use a composite UNIQUE ... ON CONFLICT REPLACE, so inserting the same
            // group and item pair twice leaves a single row, the newer one.
            db.execSQL("CREATE TABLE IF NOT EXISTS item_modifier_group (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "group_id VARCHAR(255) NOT NULL," +
                    "item_id VARCHAR(255) NOT NULL," +
                    "UNIQUE (group_id,item_id) ON CONFLICT REPLACE" +
                    ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS tax_rate (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT UNIQUE ON CONFLICT REPLACE," +
                    "name TEXT NOT NULL," +
                    "rate LONG NOT NULL," +
                    "is_default INTEGER NOT NULL" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS item_tax_rate (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "tax_rate_uuid TEXT NOT NULL," +
                    "item_uuid TEXT NOT NULL" +
                    ")");

            // Each gated step adds what a database at an older version lacks; a database at
            // version 1 receives every step from here on, in order.
            if (oldVersion < 2) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE modifier_group ADD COLUMN " +
                        "show_by_default INTEGER DEFAULT 1");
            }

            if (oldVersion < 3) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE item ADD COLUMN " +
                        "count LONG NULL");
            }

            db.execSQL("CREATE TABLE IF NOT EXISTS tag (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT UNIQUE ON CONFLICT REPLACE," +
                    "name TEXT NOT NULL)");

            db.execSQL("CREATE TABLE IF NOT EXISTS item_tag (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "item_uuid TEXT NOT NULL," +
                    "tag_uuid TEXT NOT NULL," +
                    "UNIQUE (item_uuid,tag_uuid) ON CONFLICT REPLACE" +
                    ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS item_tag_item_idx on item_tag (item_uuid)");

            db.execSQL("CREATE INDEX IF NOT EXISTS item_tag_tag_idx on item_tag (tag_uuid)");

            if (oldVersion < 6) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE item ADD COLUMN " +
                        "sku TEXT NULL");
            }

            if (oldVersion < 8) {
                // add two columns to modifier group table for min/max modifiers required
                upgradeDb(db, oldVersion, newVersion,
                        "ALTER TABLE modifier_group ADD COLUMN min_required INTEGER DEFAULT NULL",
                        "ALTER TABLE modifier_group ADD COLUMN max_allowed INTEGER DEFAULT NULL");
            }

            // Runs before the CREATE below, so a printer_tag table from before version 9 is
            // dropped with its rows and replaced by the current layout with its composite unique
            // key.
            if (oldVersion < 9) {
                // drop the old printer_tag table and its indexes; they are recreated below
                upgradeDb(db, oldVersion, newVersion, "DROP INDEX IF EXISTS printer_tag_printer_idx",
                        "DROP INDEX IF EXISTS printer_tag_tag_idx",
                        "DROP TABLE IF EXISTS printer_tag");
            }

            db.execSQL("CREATE TABLE IF NOT EXISTS printer_tag (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "printer_uid TEXT NOT NULL," +
                    "tag_uuid TEXT NOT NULL," +
                    "UNIQUE (printer_uid,tag_uuid) ON CONFLICT REPLACE" +
                    ")");

            db.execSQL("CREATE INDEX IF NOT EXISTS printer_tag_printer_idx on printer_tag (printer_uid)");

            db.execSQL("CREATE INDEX IF NOT EXISTS printer_tag_tag_idx on printer_tag (tag_uuid)");

            // resync just the modifiers table for the listed merchants
            if (newVersion == UPGRADE_VERSION_CLEAR_MODIFIERS) {
                Merchant merchant = MerchantFactory.getByAccount(context, account);
                if (merchant != null && UPGRADE_MERCHANTS_CLEAR_MODIFIERS.contains(merchant.getId())) {
                    resyncModifiers(context, account, db);
                }
            }

            // The three column additions and three indexes run in one upgradeDb call, which stops
            // at its first failing statement, so if item_group_uuid already exists the later
            // columns and indexes in this call are not created.
            if (oldVersion < 11) {
                upgradeDb(db, oldVersion, newVersion,
                        "ALTER TABLE item ADD COLUMN item_group_uuid TEXT NULL",
                        "ALTER TABLE item ADD COLUMN hidden INTEGER DEFAULT 0",
                        "ALTER TABLE item ADD COLUMN is_revenue INTEGER DEFAULT 1",
                        "CREATE INDEX IF NOT EXISTS item_group_idx ON item (item_group_uuid)",
                        "CREATE INDEX IF NOT EXISTS item_modifier_group_item_id_idx ON item_modifier_group (item_id)",
                        "CREATE INDEX IF NOT EXISTS item_sku_idx ON item (sku)");

            }

            // Tables behind generated item names: attributes belong to an item group, options to
            // an attribute, and item_option links items to options;
            // UPDATE_GENERATED_ITEM_NAMES_SQL reads all of them.
            db.execSQL("CREATE TABLE IF NOT EXISTS item_group (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT UNIQUE ON CONFLICT REPLACE," +
                    "name TEXT NOT NULL" +
                    ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS attribute (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT UNIQUE ON CONFLICT REPLACE," +
                    "name TEXT NOT NULL," +
                    "item_group_uuid TEXT NOT NULL" +
                    ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS option (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT UNIQUE ON CONFLICT REPLACE," +
                    "name TEXT NOT NULL," +
                    "attribute_uuid TEXT NOT NULL" +
                    ")");
            db.execSQL("CREATE TABLE IF NOT EXISTS item_option (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "item_uuid TEXT NOT NULL," +
                    "option_uuid TEXT NOT NULL," +
                    "UNIQUE (item_uuid,option_uuid) ON CONFLICT REPLACE" +
                    ")");

            if (oldVersion < 12) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE item ADD COLUMN " +
                        "cost INTEGER DEFAULT NULL");
            }

            if (oldVersion < 13) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE item ADD COLUMN " +
                        "modified_time LONG DEFAULT NULL");
            }

            if (oldVersion < 14) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE modifier_group ADD COLUMN " +
                    "sort_order INTEGER DEFAULT NULL");
            }

            if (oldVersion < 15) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE tag ADD COLUMN " +
                        "show_in_reports INTEGER DEFAULT 0");
            }

            if (oldVersion < 16) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE tax_rate ADD COLUMN " +
                    "tax_amount LONG DEFAULT 0");
            }

            if (oldVersion < 18) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE tax_rate ADD COLUMN " +
                        "tax_type TEXT NULL ");
            }
            // Tax rules are keyed by uuid and their link tables refer to tax_rule_uuid, which is
            // why the tax-rule delete cases remove children by uuid rather than by _id.
            db.execSQL("CREATE TABLE IF NOT EXISTS tax_rule (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT NOT NULL UNIQUE ON CONFLICT REPLACE," +
                    "name TEXT NOT NULL," +
                    "order_type_uuid TEXT NOT NULL," +
                    "created_time INTEGER," +
                    "modified_time INTEGER" +
                    ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS tax_rule_tax_rate (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "tax_rule_uuid TEXT NOT NULL," +
                    "tax_rate_uuid TEXT NOT NULL," +
                    "  UNIQUE (tax_rule_uuid,tax_rate_uuid) ON CONFLICT REPLACE" +
                    " )");

            db.execSQL("CREATE TABLE IF NOT EXISTS tax_rule_item (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "tax_rule_uuid TEXT NOT NULL," +
                    "item_uuid TEXT NOT NULL," +
                    "  UNIQUE (tax_rule_uuid,item_uuid) ON CONFLICT REPLACE" +
                    " )");

            if (oldVersion < 19) {
                upgradeDb(db, oldVersion, newVersion, "ALTER TABLE item ADD COLUMN " +
                        "price_without_vat LONG DEFAULT 0");
            }
        }

        /**
         * Runs the statements in order inside one try, so the first SQLiteException skips the rest
         * of that call's statements and is logged as a warning; the upgrade then carries on with
         * later steps.
         */
        private void upgradeDb(SQLiteDatabase db, int oldVersion, int newVersion, String... sql) {
            try {
                ALog.d(this, "Upgrading to version %s", newVersion);
                for(String statement : sql) {
                    db.execSQL(statement);
                }
            } catch (SQLiteException e) {
                ALog.w(this, e, "Upgrades failed from %s to %s, continuing...", oldVersion, newVersion);
            }
        }

        /**
         * Overriding replaces SQLiteOpenHelper's default, which throws on a downgrade, so a file
         * at a higher version opens with whatever tables it already has.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // downgrades are only logged, the database is left as it is
            ALog.e(this, new RuntimeException().fillInStackTrace(),
                    "Downgrade not supported (from %d to %d), but pretending it is to avoid crash here, this shouldn't really happen",
                    oldVersion, newVersion);
        }

        /**
         * Each time a connection opens, the sync database file, found in this database's directory
         * under its helper's name, is attached as nsync so SQL on this connection can reach its
         * tables as nsync.<table>; the path is bound as an argument.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);

            // attach nsync database
            File nsync = new File(new File(db.getPath()).getParent(),
                    nsyncOpenHelper.getDatabaseName());

            ALog.i(this, "Attaching nsync database: %s", nsync);
            db.execSQL("ATTACH DATABASE ? AS nsync",
                    new String[] { nsync.getAbsolutePath() });
        }

        /**
         * we override these two so we ensure the nsync database is open
         */

        @Override
        public SQLiteDatabase getWritableDatabase() {
            nsyncOpenHelper.getWritableDatabase();
            return super.getWritableDatabase();
        }

        @Override
        public SQLiteDatabase getReadableDatabase() {
            nsyncOpenHelper.getReadableDatabase();
            return super.getReadableDatabase();
        }
    }

    /**
     * Sync service registered for the inventory authority; it adds nothing to SyncService.
     */
    public static class InventorySyncService extends SyncService {

    }

    /**
     * Boolean.parseBoolean accepts "true" in any case; a missing or different value, "1" included,
     * means the write didn't come from sync.
     */
    private boolean isSync(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter("is_sync"));
    }

    /**
     * Requests an expedited manual sync of the inventory authority for a merchant named by a token
     * parameter. URIs that name the merchant only through account parameters don't trigger a sync
     * here, and neither do writes flagged is_sync.
     */
    private void sync(Uri uri) {
        // If it already is a sync URI, then don't go out and sync
        if (isSync(uri)) {
            return;
        }
        String token = uri.getQueryParameter("token");
        if (!TextUtils.isEmpty(token)) {
            EngineMerchantImpl m = MerchantFactory.getByToken(getContext(), token);
            if (m != null) {
                // The account is rebuilt from the merchant's account name and the provider's fixed
                // account type.
                Account account = new Account(m.getAccountName(), "com.calvotro.account");
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                ContentResolver.requestSync(account, "com.calvotro.inventory", extras);
            }
        }
    }

    /**
     * Used after corruption: counts the event, clears the account's sync markers so the next sync
     * fetches everything, and asks SyncProvider for a sync of the inventory authority.
     */
    private void forceSync(Account account) {
        Counters.instance(getContext()).increment("forced.sync."
                + InventoryProvider.class.getSimpleName() + ".com.calvotro.inventory");
        ItemDbHelper.clearSyncMarkers(getContext(), account);
        requestSync("com.calvotro.inventory", account, false);
    }

    /**
     * Applies UPDATE_GENERATED_ITEM_NAMES_SQL in the caller's transaction and then notifies item
     * and union observers. Skipped for sync URIs; when values are given it runs only if they
     * contain checkedColumn, while null values always run it. A where clause narrows the update
     * with AND, and its arguments are bound through execSQL.
     */
    private void updateGeneratedItemNames(Uri uri, SQLiteDatabase db, String where, Object[] whereArgs, ContentValues values, String checkedColumn) {
        if (isSync(uri)) return;
        if (values != null && !values.containsKey(checkedColumn)) return;
        String sql = UPDATE_GENERATED_ITEM_NAMES_SQL + (where != null ? " AND (" + where + ")" : "");
        if (whereArgs != null) {
            db.execSQL(sql, whereArgs);
        } else {
            db.execSQL(sql);
        }
        // Muted during applyBatch like every other notification sent through notifyChange.
        notifyChange(InventoryContract.Item.CONTENT_URI);
        notifyItemGroupsAndItemsListeners(null);
    }

    /**
     * Per-thread flag, so applyBatch on one thread mutes only that thread's notifications while
     * other threads writing at the same time still notify; starts as false.
     */
    private ThreadLocal<Boolean> mDisableNotify = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Every notification in this class passes through here; syncToNetwork is false for URIs
     * flagged is_sync, so changes that came from sync aren't marked for upload.
     */
    private void notifyChange(Uri uri) {
        if (!mDisableNotify.get()) getContext().getContentResolver().notifyChange(uri, null, !isSync(uri));
    }

    /**
     * Join and union views are notified on their own base URI with the originating path appended,
     * so a write to path "/item" notifies CONTENT_URI_AND_ITEMS + "/item"; a null path notifies
     * the base URI alone.
     */
    private void notifyItemGroupsAndItemsListeners(String encodedPath) {
        if (encodedPath == null) encodedPath = "";
        notifyChange(Uri.parse(InventoryContract.ItemGroup.CONTENT_URI_AND_ITEMS + encodedPath));
    }

    private void notifyTaxRatesByItemJoinListeners(String encodedPath) {
        if (encodedPath == null) encodedPath = "";
        notifyChange(Uri.parse(InventoryContract.TaxRate.CONTENT_FOR_ITEMS_URI + encodedPath));
    }

    private void notifyTagsByItemJoinListeners(String encodedPath) {
        if (encodedPath == null) encodedPath = "";
        notifyChange(Uri.parse(InventoryContract.Tag.CONTENT_FOR_ITEMS_URI + encodedPath));
    }

    private void notifyTagsByPrinterJoinListeners(String encodedPath) {
        if (encodedPath == null) encodedPath = "";
        notifyChange(Uri.parse(InventoryContract.Tag.CONTENT_FOR_PRINTERS_URI + encodedPath));
    }

    private void notifyOptionsByItemJoinListeners(String encodedPath) {
        if (encodedPath == null) encodedPath = "";
        notifyChange(Uri.parse(InventoryContract.Option.CONTENT_FOR_ITEMS_URI + encodedPath));
    }

    /**
     * Empties the modifier table, clears the modifier sync marker kept in the account's user data
     * so the next sync starts over for modifiers, and requests an expedited manual sync. It runs
     * on the upgrading connection, inside SQLiteOpenHelper's upgrade transaction.
     */
    private static void resyncModifiers(Context context, Account account, SQLiteDatabase db) {
        db.delete("modifier", null, null);
        AccountManager manager = AccountManager.get(context);
        manager.setUserData(account, "lastSyncModifierMarker", null);

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account,
                "com.calvotro.inventory", extras);
    }

    /**
     * Corruption handler for the legacy database: logs, lets DefaultDatabaseErrorHandler deal with
     * the file, closes the sync helper for the same account, and forces a full sync.
     */
    private class ErrorHandler implements DatabaseErrorHandler {
        private final SQLiteOpenHelper nsyncHelper;
        private final DatabaseErrorHandler delegateHandler = new DefaultDatabaseErrorHandler();
        private final Account account;

        ErrorHandler(Account account, SQLiteOpenHelper nsyncOpenHelper) {
            this.account = account;
            this.nsyncHelper = nsyncOpenHelper;
        }

        @Override
        public void onCorruption(SQLiteDatabase db) {
            logDbCorruption(db.getPath());

            // DefaultDatabaseErrorHandler deletes the corrupt database files, so the tables are
            // recreated on the next open and refilled by the forced sync.
            delegateHandler.onCorruption(db);

            // close the nsync helper
            Provider.closeSafely(nsyncHelper);
            forceSync(account);
        }
    }
}
