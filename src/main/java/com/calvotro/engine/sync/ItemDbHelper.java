/*
 * Pulls inventory changes from the server and writes them into the local inventory content
 * provider for one account. A round starts at syncInventory or sync. postSyncItemsRequest sends
 * one request that carries a stored marker for each record type. executeUpdates then turns each
 * list in the reply into a batch of content provider deletes, inserts or updates. Each type's
 * marker is kept as AccountManager user data on the account and moves forward only when that
 * type's batch applies without a caught exception, so a failed type is requested again from its
 * old marker on the next round.
 */
package com.calvotro.engine.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.Attribute;
import com.calvotro.common.base.ClientItem;
import com.calvotro.common.base.ItemGroup;
import com.calvotro.common.base.ItemLayout;
import com.calvotro.common.base.ItemModifierGroup;
import com.calvotro.common.base.Modifier;
import com.calvotro.common.base.ModifierGroup;
import com.calvotro.common.base.Option;
import com.calvotro.common.base.OptionItem;
import com.calvotro.common.base.Tag;
import com.calvotro.common.base.TagItem;
import com.calvotro.common.base.TagPrinter;
import com.calvotro.common.message.ItemSyncRequest;
import com.calvotro.common.message.ItemSyncResponse;
import com.calvotro.common.util.TaxRateHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.core.ItemTaxRate;
import com.calvotro.core.api.taxrates.TaxRate;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.TaskIntentService;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.inventory.InventoryContract;
import com.calvotro.sdk.v3.printer.PrinterType;
import com.calvotro.sdk.v3.sync.SyncTaxRule;
import com.calvotro.sdk.v3.sync.SyncTaxRuleItem;
import com.calvotro.sdk.v3.sync.SyncTaxRuleTaxRate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Each instance is bound to one account, the auth token read for it and the merchant looked up by
 * that token, all fixed at construction. Progress between rounds is held only in the account's
 * user data, not in the helper, so a new helper per round sees the latest markers.
 */
public class ItemDbHelper {
  public static final String TAG = "ItemDbHelper";

  /**
   * Flags in the shared-preferences file named by TAG. Each guards a one-time marker reset in
   * onInit, so the reset runs on the first construction and is skipped once its flag is true.
   */
  private static final String PREFS_KEY_CLOVER_8577 = "CLOVER-8577";
  private static final String PREFS_KEY_CLOVER_9542 = "CLOVER-9542";

  /**
   * Sent as responseLimit, the largest number of records per reply the request asks the server
   * for.
   */
  private static final Integer DEFAULT_LIMIT = 500;
  private static final Integer BATCH_SIZE = DEFAULT_LIMIT;

  /**
   * AccountManager user-data keys, one per record type, seventeen in all. getSyncMarker reads
   * them, executeUpdates writes the values the server returns, and clearSyncMarkers and onInit set
   * them to null.
   */
  private static final String LAST_SYNC_MARKER = "lastSyncMarker";
  private static final String LAST_LAYOUT_SYNC_MARKER = "lastLayoutSyncMarker";
  private static final String LAST_TAX_RATE_SYNC_MARKER = "lastSyncTaxRatesMarker";
  private static final String LAST_ITEM_TAX_RATE_SYNC_MARKER = "lastSyncItemTaxRatesMarker";
  private static final String LAST_TAX_RULES_SYNC_MARKER = "lastSyncTaxRulesMarker";
  private static final String LAST_TAX_RULE_TAX_RATES_SYNC_MARKER = "lastSyncTaxRuleTaxRatesMarker";
  private static final String LAST_TAX_RULE_ITEMS_SYNC_MARKER = "lastSyncTaxRuleItemsMarker";
  private static final String LAST_MODIFIER_SYNC_MARKER = "lastSyncModifierMarker";
  private static final String LAST_MODIFIER_GROUP_SYNC_MARKER = "lastSyncModifierGroupMarker";
  private static final String LAST_ITEM_MODIFIER_GROUP_SYNC_MARKER = "lastSyncItemModifierGroupMarker";
  private static final String LAST_TAG_SYNC_MARKER = "lastSyncTagsMarker";
  private static final String LAST_TAG_ITEM_SYNC_MARKER = "lastSyncItemTagsMarker";
  private static final String LAST_TAG_PRINTER_SYNC_MARKER = "lastSyncPrinterTagsMarker";
  private static final String LAST_ATTRIBUTE_SYNC_MARKER = "lastSyncAttributeMarker";
  private static final String LAST_OPTION_SYNC_MARKER = "lastSyncOptionMarker";
  private static final String LAST_OPTION_ITEM_SYNC_MARKER = "lastSyncItemOptionsMarker";
  private static final String LAST_ITEM_GROUP_SYNC_MARKER = "lastSyncItemGroupsMarker";

  private final Context context;
  /**
   * Used both for the single-row lookup in getItemTaxRateClientIdForIds and for every applyBatch
   * call.
   */
  private final ContentResolver resolver;
  /**
   * Read once in the constructor. It is appended as the token query parameter, passed to
   * contentUriWithToken and used to fetch outstanding local keys, so a changed token needs a new
   * helper.
   */
  private final String authToken;
  /**
   * Its syncing flag brackets each round, its token signs the HTTP post, and it is passed to
   * Utils.updateBaseRequest and asked for a follow-up sync.
   */
  private final EngineMerchantImpl merchant;
  private final Account account;
  private final AccountManager accountManager;

  /**
   * Order matters: account and accountManager are assigned before onInit, which writes user data
   * through both, and the token is fetched before the merchant lookup that needs it.
   */
  public ItemDbHelper(Context context, Account inventoryAccount) {
    this.context = context;
    this.account = inventoryAccount;
    this.accountManager = AccountManager.get(context);

    resolver = context.getContentResolver();
    authToken = AccountAuthenticator.getAuthToken(context, account);
    merchant = MerchantFactory.getByToken(context, authToken);
    onInit();
  }

  /**
   * Each block clears one marker and then sets its flag. With the marker null, getSyncMarker sends
   * "0" for that type on the next request. commit writes synchronously, so the flag is stored
   * before the constructor returns and a second helper in the same process skips the reset.
   */
  private void onInit() {
    SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    if (!sharedPreferences.getBoolean(PREFS_KEY_CLOVER_8577, false)) {
      // Only the option marker is cleared by this flag; option rows already stored in the provider
      // are left as they are.
      accountManager.setUserData(account, LAST_OPTION_SYNC_MARKER, null);
      sharedPreferences.edit().putBoolean(PREFS_KEY_CLOVER_8577, true).commit();
    }

    if (!sharedPreferences.getBoolean(PREFS_KEY_CLOVER_9542, false)) {
      // Clears the item marker, so the next request sends "0" for items.
      accountManager.setUserData(account, LAST_SYNC_MARKER, null);
      sharedPreferences.edit().putBoolean(PREFS_KEY_CLOVER_9542, true).commit();
    }
  }


  /**
   * A missing key yields "0". For example, a fresh account with no tag marker stored sends
   * lastSyncTagsMarker = "0", and the same happens for every type after clearSyncMarkers. Each
   * read is logged with its key and value.
   */
  private String getSyncMarker(String key) {
    String marker = accountManager.getUserData(account, key);
    if (marker == null) {
      marker = "0";
    }
    ALog.d(this, "got sync marker %s = %s", key, marker);
    return marker;
  }
  /**
   * Builds one request carrying all seventeen markers and posts it to the /v2/sync_items device
   * URL with the merchant's token. Any exception thrown while building the URL client or posting
   * is caught, printed and turned into null, which sync treats as nothing to apply, so no marker
   * moves.
   */
  private ItemSyncResponse postSyncItemsRequest() {
    String itemsEndpointUrl = DeviceService.getDeviceService(context).buildUrl("/v2/sync_items");
    ItemSyncRequest itemSyncRequest = new ItemSyncRequest();

    itemSyncRequest.lastSyncMarker = getSyncMarker(LAST_SYNC_MARKER);
    itemSyncRequest.lastLayoutSyncMarker = getSyncMarker(LAST_LAYOUT_SYNC_MARKER);
    itemSyncRequest.lastSyncTaxRatesMarker = getSyncMarker(LAST_TAX_RATE_SYNC_MARKER);
    itemSyncRequest.lastSyncItemTaxRatesMarker = getSyncMarker(LAST_ITEM_TAX_RATE_SYNC_MARKER);
    itemSyncRequest.lastSyncModifierMarker = getSyncMarker(LAST_MODIFIER_SYNC_MARKER);
    itemSyncRequest.lastSyncModifierGroupMarker = getSyncMarker(LAST_MODIFIER_GROUP_SYNC_MARKER);
    itemSyncRequest.lastSyncItemModifierGroupMarker = getSyncMarker(LAST_ITEM_MODIFIER_GROUP_SYNC_MARKER);
    itemSyncRequest.lastSyncTagsMarker = getSyncMarker(LAST_TAG_SYNC_MARKER);
    itemSyncRequest.lastSyncItemTagsMarker = getSyncMarker(LAST_TAG_ITEM_SYNC_MARKER);
    itemSyncRequest.lastSyncPrinterTagsMarker = getSyncMarker(LAST_TAG_PRINTER_SYNC_MARKER);
    itemSyncRequest.lastSyncAttributesMarker = getSyncMarker(LAST_ATTRIBUTE_SYNC_MARKER);
    itemSyncRequest.lastSyncOptionsMarker = getSyncMarker(LAST_OPTION_SYNC_MARKER);
    itemSyncRequest.lastSyncItemOptionsMarker = getSyncMarker(LAST_OPTION_ITEM_SYNC_MARKER);
    itemSyncRequest.lastSyncItemGroupsMarker = getSyncMarker(LAST_ITEM_GROUP_SYNC_MARKER);
    itemSyncRequest.lastSyncTaxRulesMarker = getSyncMarker(LAST_TAX_RULES_SYNC_MARKER);
    itemSyncRequest.lastSyncTaxRuleTaxRatesMarker = getSyncMarker(LAST_TAX_RULE_TAX_RATES_SYNC_MARKER);
    itemSyncRequest.lastSyncTaxRuleItemsMarker = getSyncMarker(LAST_TAX_RULE_ITEMS_SYNC_MARKER);
    // Caps each reply. When the server marks the reply as limited, sync asks for another round
    // instead of looping here.
    itemSyncRequest.responseLimit = DEFAULT_LIMIT;

    // The request goes through Utils.updateBaseRequest with the merchant before the post, so
    // whatever that sets on the base request is sent along with the markers.
    Utils.updateBaseRequest(itemSyncRequest, merchant);

    try {
      return CloverOkHttpClient.instance(context).post(itemsEndpointUrl, itemSyncRequest, ItemSyncResponse.class, merchant.getToken());
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Runs one request-and-apply round. The merchant's syncing flag is set for the whole round and
   * cleared in finally, so it is reset on the null-response return and also when applying throws,
   * for example a runtime exception that executeOperations does not catch.
   */
  public void sync() {
    merchant.setSyncing(true);
    try {
      ItemSyncResponse syncResponse = postSyncItemsRequest();
      // The request failed; nothing to apply
      if (syncResponse == null) {
        return;
      }
      executeUpdates(syncResponse);
      // Boolean.TRUE.equals treats a null flag as false. When the flag is true, the merchant is
      // asked for a further sync of the inventory authority, and that round starts from the
      // markers just stored above.
      if (Boolean.TRUE.equals(syncResponse.responseIsLimited)) {
        merchant.sync("com.calvotro.inventory", true);
      }
    } finally {
      merchant.setSyncing(false);
    }
  }

  /**
   * Applies each record type as its own batch in the order below. After each batch it stores that
   * type's new marker only if the batch returned non-null. Batches are independent: a failed tag
   * batch leaves the tag marker unchanged while the types after it still advance. An empty list
   * still runs an empty batch, which returns a non-null list, so the marker is set to whatever
   * value the reply carries for that type.
   */
  private void executeUpdates(ItemSyncResponse syncResponse) {
    // Must run first. It swaps every null list for an empty one, so the size() call in the log and
    // the loop in each execute method cannot hit null.
    sanitize(syncResponse);
    ALog.d(this, "got sync result %s with %s items", syncResponse.lastSyncMarker, syncResponse.items.size());

    if (executeItemUpdates(syncResponse.items)) {
      accountManager.setUserData(account, LAST_SYNC_MARKER, syncResponse.lastSyncMarker);
    }
    if (executeItemLayoutUpdates(syncResponse.itemLayouts)) {
      accountManager.setUserData(account, LAST_LAYOUT_SYNC_MARKER, syncResponse.itemLayoutsSyncMarker);
    }
    if (executeTaxRatesUpdates(syncResponse.taxRates)) {
      accountManager.setUserData(account, LAST_TAX_RATE_SYNC_MARKER, syncResponse.taxRatesSyncMarker);
    }
    if (executeItemTaxRatesUpdates(syncResponse.itemTaxRates)) {
      accountManager.setUserData(account, LAST_ITEM_TAX_RATE_SYNC_MARKER, syncResponse.itemTaxRatesSyncMarker);
    }
    // The tax-rule-to-rate and tax-rule-to-item batches are applied before the tax rule batch
    // itself.
    if (executeTaxRuleTaxRateUpdates(syncResponse.taxRuleTaxRates)) {
      accountManager.setUserData(account, LAST_TAX_RULE_TAX_RATES_SYNC_MARKER, syncResponse.taxRuleTaxRatesSyncMarker);
    }
    if (executeTaxRuleItemUpdates(syncResponse.taxRuleItems)) {
      accountManager.setUserData(account, LAST_TAX_RULE_ITEMS_SYNC_MARKER, syncResponse.taxRuleItemsSyncMarker);
    }
    if (executeTaxRuleUpdates(syncResponse.taxRules)) {
      accountManager.setUserData(account, LAST_TAX_RULES_SYNC_MARKER, syncResponse.taxRulesSyncMarker);
    }
    if (executeModifierUpdates(syncResponse.modifiers)) {
      accountManager.setUserData(account, LAST_MODIFIER_SYNC_MARKER, syncResponse.modifierSyncMarker);
    }
    if (executeModifierGroupUpdates(syncResponse.modifierGroups)) {
      accountManager.setUserData(account, LAST_MODIFIER_GROUP_SYNC_MARKER, syncResponse.modifierGroupSyncMarker);
    }
    if (executeItemModifierGroupUpdates(syncResponse.itemModifierGroups)) {
      accountManager.setUserData(account, LAST_ITEM_MODIFIER_GROUP_SYNC_MARKER, syncResponse.itemModifierGroupSyncMarker);
    }
    if (executeTagUpdates(syncResponse.tags)) {
      accountManager.setUserData(account, LAST_TAG_SYNC_MARKER, syncResponse.tagSyncMarker);
    }
    if (executeTagItemUpdates(syncResponse.tagItems)) {
      accountManager.setUserData(account, LAST_TAG_ITEM_SYNC_MARKER, syncResponse.tagItemSyncMarker);
    }
    if (executeTagPrinterUpdates(syncResponse.tagPrinters)) {
      accountManager.setUserData(account, LAST_TAG_PRINTER_SYNC_MARKER, syncResponse.tagPrinterSyncMarker);
    }
    if (executeItemGroupUpdates(syncResponse.itemGroups)) {
      accountManager.setUserData(account, LAST_ITEM_GROUP_SYNC_MARKER, syncResponse.itemGroupsSyncMarker);
    }
    if (executeAttributeUpdates(syncResponse.attributes)) {
      accountManager.setUserData(account, LAST_ATTRIBUTE_SYNC_MARKER, syncResponse.attributesSyncMarker);
    }
    if (executeOptionUpdates(syncResponse.options)) {
      accountManager.setUserData(account, LAST_OPTION_SYNC_MARKER, syncResponse.optionsSyncMarker);
    }
    if (executeOptionItemUpdates(syncResponse.optionItems)) {
      accountManager.setUserData(account, LAST_OPTION_ITEM_SYNC_MARKER, syncResponse.optionItemsSyncMarker);
    }
  }

  /**
   * Entry point for one full round. static synchronized locks on the class object, so two calls in
   * the same process run one after the other and their batches and marker writes cannot
   * interleave. A new helper per call reads the token, the merchant and the markers afresh.
   */
  public synchronized static void syncInventory(Context context, Account inventoryAccount) {
    ALog.d(ItemDbHelper.class, "Start sync for %s", "com.calvotro.inventory");
    ItemDbHelper itemDb = new ItemDbHelper(context, inventoryAccount);
    itemDb.sync();
    ALog.d(ItemDbHelper.class, "Done syncing %s", "com.calvotro.inventory");
  }

  /**
   * Nulls all seventeen markers for the account without touching stored rows. The next request
   * then sends "0" for every type. This method needs no helper instance and does not take the
   * class lock used by syncInventory.
   */
  public static void clearSyncMarkers(Context context, Account inventoryAccount) {
    AccountManager am = AccountManager.get(context);
    am.setUserData(inventoryAccount, LAST_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_LAYOUT_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_TAX_RATE_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_ITEM_TAX_RATE_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_MODIFIER_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_MODIFIER_GROUP_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_ITEM_MODIFIER_GROUP_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_TAG_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_TAG_ITEM_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_TAG_PRINTER_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_ATTRIBUTE_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_OPTION_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_OPTION_ITEM_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_ITEM_GROUP_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_TAX_RULES_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_TAX_RULE_TAX_RATES_SYNC_MARKER, null);
    am.setUserData(inventoryAccount, LAST_TAX_RULE_ITEMS_SYNC_MARKER, null);
  }

  /**
   * Builds one batch for the item list. An entry flagged deleted becomes a delete by uuid, and any
   * other entry becomes an insert built from the item's own content values. Items whose id is
   * among the outstanding keys add no operation, so a queued local change is not overwritten by
   * the server copy. Returns true when the batch applied, including when it was empty.
   */
  public boolean executeItemUpdates(List<ClientItem> items) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(items.size());
    // Keys of records with queued local tasks for this token. Each execute method that checks for
    // pending changes passes its own number here and compares the returned keys with its records'
    // ids.
    Set<String> outstandingItems = TaskIntentService.getKeys(context, authToken, 2);
    for (ClientItem clientItem : items) {
      // Skip objects that still have outstanding local modifications
      if (outstandingItems.contains(clientItem.id)) {
        continue;
      }
      boolean isDeleted = clientItem.isDeleted;
      // The same on every pass: the item URI for this token with is_sync=true.
      Uri uri = makeSyncUri(InventoryContract.Item.contentUriWithToken(authToken));
      if (isDeleted) {
        // withYieldAllowed lets the provider end and reopen its transaction between operations, so
        // a long batch of up to the response limit does not hold the database for its whole
        // length.
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("uuid=?", new String[] { clientItem.id })
            .withYieldAllowed(true)
            .build());
      } else {
        ContentValues itemCV = clientItem.toContentValues();
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(itemCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    // Update items
    List<Uri> itemUris = executeOperations(operations, "items");
    return (itemUris != null) ? true : false;
  }

  /**
   * Finds the local _id of the row linking the two uuids. Returns null when either uuid is null,
   * when the query returns no cursor, or when no row matches. If several rows match, the first row
   * of the cursor is used.
   */
  private Long getItemTaxRateClientIdForIds(String itemId, String taxRateId) {
    if (itemId == null || taxRateId == null) {
      return null;
    }

    Cursor cursor = resolver.query(
        appendAuthParam(InventoryContract.ItemTaxRate.CONTENT_URI),
        new String[] { "_id" },
        "item_uuid=? AND tax_rate_uuid=?",
        new String[] { itemId, taxRateId },
        null);

    return getLongFromFirst(cursor);

  }

  /**
   * Reads column 0 of the first row as a long. The finally block closes the cursor on both the
   * found and the not-found path, and a null cursor gives null without any close.
   */
  private static Long getLongFromFirst(Cursor cursor) {
    if (cursor == null) {
      return null;
    }

    try {
      if (cursor.moveToFirst()) {
        return cursor.getLong(0);
      }
    } finally {
      cursor.close();
    }

    return null;
  }

  /**
   * Adds the token query parameter to a provider URI. Here it is used for the modifier, group,
   * item-modifier-group and category writes and for the item-tax-rate lookup.
   */
  public Uri appendAuthParam(Uri uri) {
    return uri.buildUpon().appendQueryParameter("token", authToken).build();
  }

  /**
   * Follows the same steps as the item batch, with show_all=true added to the URI. A modifier with
   * a null id adds no operation at all, whether or not it is flagged deleted.
   */
  private boolean executeModifierUpdates(List<Modifier> modifiers) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(modifiers.size());
    Uri uri = makeSyncUri(appendAuthParam(InventoryContract.Modifier.CONTENT_URI)
        .buildUpon()
        .appendQueryParameter("show_all", "true")
        .build());

    Uri deleteUri = makeSyncUri(uri.buildUpon().build());
    Set<String> outstandingModifiers = TaskIntentService.getKeys(context, authToken, 4);
    for (Modifier modifier : modifiers) {
      // Skip objects that still have outstanding local modifications
      if (outstandingModifiers.contains(modifier.id)) {
        continue;
      }
      if (modifier.id != null) {
        if (modifier.isDeleted) {
          operations.add(ContentProviderOperation.newDelete(deleteUri)
              .withSelection("uuid=?", new String[] { modifier.id })
              .withYieldAllowed(true)
              .build());
        } else {

          ContentValues modCV = toModifierContentValues(modifier);
          operations.add(ContentProviderOperation.newInsert(uri)
              .withValues(modCV)
              .withYieldAllowed(true)
              .build());
        }
      }
    }
    List<Uri> modifierUris = executeOperations(operations, "modifiers");
    return (modifierUris != null) ? true : false;
  }

  /**
   * There is no null-id check here, so every group that is not outstanding becomes either a delete
   * by uuid or an insert of its content values.
   */
  private boolean executeModifierGroupUpdates(List<ModifierGroup> modifierGroups) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(modifierGroups.size());
    Uri uri = makeSyncUri(appendAuthParam(InventoryContract.Group.CONTENT_URI)
        .buildUpon()
        .appendQueryParameter("show_all", "true")
        .build());

    Uri deleteUri = makeSyncUri(uri.buildUpon().build());
    Set<String> outstandingModifiers = TaskIntentService.getKeys(context, authToken, 5);
    for (ModifierGroup modifierGroup : modifierGroups) {
      // Skip objects that still have outstanding local modifications
      if (outstandingModifiers.contains(modifierGroup.id)) {
        continue;
      }
      if (modifierGroup.isDeleted) {
        operations.add(ContentProviderOperation.newDelete(deleteUri)
            .withSelection("uuid=?", new String[] { modifierGroup.id })
            .withYieldAllowed(true)
            .build());
      } else {

        ContentValues modCV = toModifierGroupContentValues(modifierGroup);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(modCV)
            .withYieldAllowed(true)
            .build());
      }
    }
    List<Uri> modifierGroupUris = executeOperations(operations, "modifier groups");
    return (modifierGroupUris != null) ? true : false;
  }

  /**
   * A link row has no uuid of its own, so both the outstanding check and the delete use the item
   * id and the group id together.
   */
  private boolean executeItemModifierGroupUpdates(List<ItemModifierGroup> itemModifierGroups) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(itemModifierGroups.size());
    Uri uri = makeSyncUri(appendAuthParam(InventoryContract.ItemModifierGroup.CONTENT_URI)
        .buildUpon()
        .appendQueryParameter("show_all", "true")
        .build());

    Uri deleteUri = makeSyncUri(uri.buildUpon().build());
    Set<String> outstandingModifiers = TaskIntentService.getKeys(context, authToken, 6);
    for (ItemModifierGroup img : itemModifierGroups) {
      // Skip objects that still have outstanding local modifications
      String modifierIdItemId = img.itemId + "_" + img.modifierGroupId;
      if (outstandingModifiers.contains(modifierIdItemId)) {
        continue;
      }
      if (img.isDeleted) {
        // Selection arguments follow the placeholder order: group id first, then item id.
        operations.add(ContentProviderOperation.newDelete(deleteUri)
            .withSelection("group_id=? AND item_id=?",
                new String[] { img.modifierGroupId, img.itemId })
            .withYieldAllowed(true)
            .build());
      }
      else {

        ContentValues itemModCV = toItemModifierGroupContentValues(img);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(itemModCV)
            .withYieldAllowed(true)
            .build());
      }
    }
    List<Uri> itemModifierGroupUris = executeOperations(operations, "item modifer groups");
    return (itemModifierGroupUris != null) ? true : false;
  }

  /**
   * Layouts are written through the category URI. Each layout becomes one row whose items column
   * holds the layout's toItemList value.
   */
  private boolean executeItemLayoutUpdates(List<ItemLayout> itemLayouts) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(itemLayouts.size());
    Uri uri = makeSyncUri(appendAuthParam(InventoryContract.Category.CONTENT_URI));
    Set<String> outstandingItemLayouts = TaskIntentService.getKeys(context, authToken, 3);
    for (ItemLayout itemLayout : itemLayouts) {
      // Skip objects that still have outstanding local modifications
      if (outstandingItemLayouts.contains(itemLayout.id)) {
        continue;
      }
      if (itemLayout.isDeleted) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("uuid=?", new String[] { itemLayout.id })
            .withYieldAllowed(true)
            .build());
      } else {
        ContentValues itemCV = toItemLayoutContentValues(itemLayout);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(itemCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    // Update item layouts
    List<Uri> itemLayoutUris = executeOperations(operations, "item layouts");
    return (itemLayoutUris != null) ? true : false;
  }

  /**
   * Clears the merchant's waitingOnTaxSync local property before the batch is built, so it is
   * cleared even when the batch later fails or the list is empty. The local merchant variable
   * hides the field of the same name; it is looked up again by the same token and may be null, in
   * which case the property is left alone. Tax rates have no outstanding-change check, so every
   * entry becomes an operation.
   */
  private boolean executeTaxRatesUpdates(List<TaxRate> taxRates) {
    Merchant merchant = MerchantFactory.getByToken(context, authToken);
    if (merchant != null) {
      merchant.setBooleanLocalProperty("waitingOnTaxSync", false);
    }
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(taxRates.size());
    Uri uri = makeSyncUri(InventoryContract.TaxRate.contentUriWithToken(authToken));

    for (TaxRate taxRate : taxRates) {
      if (taxRate.deleted) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("uuid=?", new String[] { taxRate.id })
            .withYieldAllowed(true)
            .build());
      } else {
        // Row values come from TaxRateHelper, not from the tax rate object.
        ContentValues taxRateCV = TaxRateHelper.toContentValues(taxRate);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(taxRateCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    // Update tax rates
    List<Uri> taxRateUris = executeOperations(operations, "tax rates");
    return (taxRateUris != null) ? true : false;
  }

  /**
   * Unlike the other types, this method decides for each entry by first querying for an existing
   * local row, so it issues one query per entry before the batch runs. For example, if item I1
   * with rate R1 is stored as _id 42 and the entry is not deleted, the result is an update on the
   * URI ending in /42.
   */
  private boolean executeItemTaxRatesUpdates(List<ItemTaxRate> itemTaxRates) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(itemTaxRates.size());
    Uri uri = makeSyncUri(InventoryContract.ItemTaxRate.contentUriWithToken(authToken));
    for (ItemTaxRate itemTaxRate : itemTaxRates) {
      Long id = getItemTaxRateClientIdForIds(itemTaxRate.itemId, itemTaxRate.taxRateId);

      // No local row and a deletion means there is nothing to remove, so the entry adds no
      // operation.
      if (id == null && itemTaxRate.deleted) {
        continue;
      }

      // No local row, so the link is inserted.
      if (id == null) {
        ContentValues itemTaxRateCV = TaxRateHelper.toContentValues(itemTaxRate);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withYieldAllowed(true)
            .withValues(itemTaxRateCV)
            .build());
      }
      else if (itemTaxRate.deleted) {
        // Deletes and updates address the row by its local _id rather than by a selection.
        operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(uri, id))
            .withYieldAllowed(true)
            .build());
      }
      else {
        ContentValues itemTaxRateCV = TaxRateHelper.toContentValues(itemTaxRate);
        operations.add(ContentProviderOperation
            .newUpdate(ContentUris.withAppendedId(uri, id))
            .withYieldAllowed(true)
            .withValues(itemTaxRateCV)
            .build());
      }
    }
    return executeOperations(operations, "item tax rates") != null;
  }

  /**
   * A rule counts as deleted when isNotNullDeletedTime is true, and its deletion matches by the
   * rule's uuid. Tax rule URIs here are keyed by account rather than by token, and no outstanding
   * check is made.
   */
  private boolean executeTaxRuleUpdates(List<SyncTaxRule> taxRules) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(taxRules.size());
    Uri uri = makeSyncUri(InventoryContract.TaxRule.contentUriWithAccount(account));
    for (SyncTaxRule taxRule : taxRules) {
      ContentValues taxRuleCV = TaxRateHelper.toContentValues(taxRule);
      if (taxRule.isNotNullDeletedTime()) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("uuid=?", new String[] { taxRule.getId() })
            .withYieldAllowed(true)
            .build());
      }
      else {
        operations.add(ContentProviderOperation.newInsert(uri)
            .withYieldAllowed(true)
            .withValues(taxRuleCV)
            .build());
      }
    }
    return executeOperations(operations, "tax rules") != null;
  }

  private boolean executeTaxRuleTaxRateUpdates(List<SyncTaxRuleTaxRate> taxRuleTaxRates) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(taxRuleTaxRates.size());
    Uri uri = makeSyncUri(InventoryContract.TaxRuleTaxRate.contentUriWithAccount(account));
    for (SyncTaxRuleTaxRate syncTaxRuleTaxRate : taxRuleTaxRates) {
      ContentValues taxRuleCV = TaxRateHelper.toContentValues(syncTaxRuleTaxRate);
      if (syncTaxRuleTaxRate.getIsDeleted()) {
        // A deletion removes every row on this account's URI whose tax_rate_uuid matches, across
        // all rules.
        operations.add(ContentProviderOperation.newDelete(uri)
            .withYieldAllowed(true)
            .withSelection("tax_rate_uuid=?",
                new String[] { syncTaxRuleTaxRate.getTaxRateId().getId() })
            .build());
      }
      else {
        operations.add(ContentProviderOperation.newInsert(uri)
            .withYieldAllowed(true)
            .withValues(taxRuleCV)
            .build());
      }
    }
    return executeOperations(operations, "tax rule - tax rates") != null;
  }

  private boolean executeTaxRuleItemUpdates(List<SyncTaxRuleItem> taxRuleItems) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(taxRuleItems.size());
    Uri uri = makeSyncUri(InventoryContract.TaxRuleItem.contentUriWithAccount(account));
    for (SyncTaxRuleItem syncTaxRuleItem : taxRuleItems) {
      ContentValues taxRuleCV = TaxRateHelper.toContentValues(syncTaxRuleItem);
      if (syncTaxRuleItem.getIsDeleted()) {
        // A deletion removes every row on this account's URI whose item_uuid matches, across all
        // rules.
        operations.add(ContentProviderOperation.newDelete(uri)
            .withYieldAllowed(true)
            .withSelection("item_uuid=?",
                new String[] { syncTaxRuleItem.getItemId().getId() })
            .build());
      }
      else {
        operations.add(ContentProviderOperation.newInsert(uri)
            .withYieldAllowed(true)
            .withValues(taxRuleCV)
            .build());
      }
    }
    return executeOperations(operations, "tax rule - items") != null;
  }

  /**
   * Tags are keyed by uuid and use the boolean deleted flag. Tags with queued local changes add no
   * operation.
   */
  private boolean executeTagUpdates(List<Tag> tags) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(tags.size());
    Uri uri = makeSyncUri(InventoryContract.Tag.contentUriWithToken(authToken));
    Set<String> outstandingTags = TaskIntentService.getKeys(context, authToken, 10);
    for (Tag tag : tags) {
      // Skip objects that still have outstanding local modifications
      if (outstandingTags.contains(tag.uuid)) {
        continue;
      }

      if (tag.deleted) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("uuid=?", new String[] { tag.uuid })
            .withYieldAllowed(true)
            .build());
      } else {
        ContentValues tagCV = toTagContentValues(tag);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(tagCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    List<Uri> tagUris = executeOperations(operations, "tags");
    return (tagUris != null) ? true : false;
  }

  /**
   * Item-to-tag links are applied without an outstanding check. A deletion matches on the item
   * uuid and the tag uuid together.
   */
  private boolean executeTagItemUpdates(List<TagItem> tagItems) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(tagItems.size());
    Uri uri = makeSyncUri(InventoryContract.ItemTag.contentUriWithToken(authToken));
    for (TagItem tagItem : tagItems) {
      if (tagItem.deleted) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("item_uuid=? AND tag_uuid=?",
                new String[] { tagItem.itemUuid, tagItem.tagUuid })
            .withYieldAllowed(true)
            .build());
      } else {
        ContentValues itemCV = toItemTagContentValues(tagItem);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(itemCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    List<Uri> itemTagUris = executeOperations(operations, "tag items");
    return (itemTagUris != null) ? true : false;
  }

  /**
   * Printer-to-tag links are applied without an outstanding check. A deletion matches on
   * printer_uid and tag_uuid together, using printerUuid for the printer.
   */
  private boolean executeTagPrinterUpdates(List<TagPrinter> tagPrinters) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(tagPrinters.size());
    Uri uri = makeSyncUri(InventoryContract.PrinterTag.contentUriWithToken(authToken));
    for (TagPrinter tagPrinter : tagPrinters) {
      if (tagPrinter.deleted) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("printer_uid=? AND tag_uuid=?",
                new String[] { tagPrinter.printerUuid, tagPrinter.tagUuid })
            .withYieldAllowed(true)
            .build());
      } else {
        // The printer_uid column is filled through getPrinterUid.
        ContentValues printerCV = toPrinterTagContentValues(tagPrinter);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(printerCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    List<Uri> printerTagUris = executeOperations(operations, "tag printers");
    return (printerTagUris != null) ? true : false;
  }

  /**
   * Deletion is signalled by a non-null deletedTime rather than a boolean flag. Attributes,
   * options and option items follow the same rule.
   */
  private boolean executeItemGroupUpdates(List<ItemGroup> groups) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(groups.size());
    Uri uri = makeSyncUri(InventoryContract.ItemGroup.contentUriWithToken(authToken));
    Set<String> outstandingItemGroups = TaskIntentService.getKeys(context, authToken, 13);
    for (ItemGroup group : groups) {
      // Skip objects that still have outstanding local modifications
      if (outstandingItemGroups.contains(group.uuid)) {
        continue;
      }

      if (group.deletedTime != null) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("uuid=?", new String[] { group.uuid })
            .withYieldAllowed(true)
            .build());
      } else {
        ContentValues groupCV = toItemGroupContentValues(group);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(groupCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    List<Uri> groupUris = executeOperations(operations, "item groups");
    return (groupUris != null) ? true : false;
  }

  /**
   * Attributes are keyed by uuid, and those with queued local changes add no operation.
   */
  private boolean executeAttributeUpdates(List<Attribute> attributes) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(attributes.size());
    Uri uri = makeSyncUri(InventoryContract.Attribute.contentUriWithToken(authToken));
    Set<String> outstandingAttributes = TaskIntentService.getKeys(context, authToken, 11);
    for (Attribute attribute : attributes) {
        // Skip objects that still have outstanding local modifications
        if (outstandingAttributes.contains(attribute.uuid)) {
          continue;
        }
      if (attribute.deletedTime != null) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("uuid=?", new String[] { attribute.uuid })
            .withYieldAllowed(true)
            .build());
      } else {
        ContentValues itemCV = toAttributeContentValues(attribute);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(itemCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    List<Uri> attributesUris = executeOperations(operations, "attributes");
    return (attributesUris != null) ? true : false;
  }

  /**
   * Options are keyed by uuid, and those with queued local changes add no operation.
   */
  private boolean executeOptionUpdates(List<Option> options) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(options.size());
    Uri uri = makeSyncUri(InventoryContract.Option.contentUriWithToken(authToken));
    Set<String> outstandingOptions = TaskIntentService.getKeys(context, authToken, 12);
    for (Option option : options) {
      // Skip objects that still have outstanding local modifications
      if (outstandingOptions.contains(option.uuid)) {
        continue;
      }
      if (option.deletedTime != null) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("uuid=?", new String[] { option.uuid })
            .withYieldAllowed(true)
            .build());
      } else {
        ContentValues itemCV = toOptionContentValues(option);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(itemCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    List<Uri> optionsUris = executeOperations(operations, "options");
    return (optionsUris != null) ? true : false;
  }

  /**
   * Item-to-option links are applied without an outstanding check. A deletion matches on the item
   * uuid and the option uuid together.
   */
  private boolean executeOptionItemUpdates(List<OptionItem> options) {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(options.size());
    Uri uri = makeSyncUri(InventoryContract.ItemOption.contentUriWithToken(authToken));
    for (OptionItem option : options) {
      if (option.deletedTime != null) {
        operations.add(ContentProviderOperation.newDelete(uri)
            .withSelection("item_uuid=? AND option_uuid=?",
                new String[] { option.itemUuid, option.optionUuid })
            .withYieldAllowed(true)
            .build());
      } else {
        ContentValues itemCV = toOptionItemContentValues(option);
        operations.add(ContentProviderOperation.newInsert(uri)
            .withValues(itemCV)
            .withYieldAllowed(true)
            .build());
      }
    }

    List<Uri> optionItemUris = executeOperations(operations, "option items");
    return (optionItemUris != null) ? true : false;
  }

  /**
   * Applies the whole list as one applyBatch call on the inventory authority and returns the
   * result URIs in operation order. It returns null only when applyBatch throws RemoteException or
   * OperationApplicationException, which callers read as failure. Other exceptions are not caught
   * and pass up to sync. Delete and update results carry no URI, so those entries can be null;
   * callers here only test whether the list itself is null.
   */
  public List<Uri> executeOperations(ArrayList<ContentProviderOperation> operations, String attemptedMessage) {
    List<Uri> uris = Collections.emptyList();
    try {
      ContentProviderResult[] results = resolver.applyBatch("com.calvotro.inventory", operations);
      // A null or empty result array leaves uris as the immutable empty list, which is still
      // non-null and so still counts as success.
      if (results != null && results.length > 0) {
        uris = new ArrayList<Uri>(results.length);
        for (int i = 0; i < results.length; i++) {
          uris.add(results[i].uri);
        }
      }
    } catch (RemoteException e) {
      ALog.w(this, e, "Storing %s failed", attemptedMessage);
      return null;
    } catch (OperationApplicationException e) {
      ALog.w(this, e, "Storing %s failed", attemptedMessage);
      return null;
    }
    ALog.d(this, "Done syncing %s ... operations done %s", attemptedMessage, operations.size());
    return uris;
  }

  /**
   * Maps a layout to category columns. Values go in by column name, so a renamed column in the
   * provider schema must be changed here as well.
   */
  private static ContentValues toItemLayoutContentValues(ItemLayout itemLayout) {
    ContentValues cv = new ContentValues();
    cv.put("name", itemLayout.name);
    cv.put("sort_order", itemLayout.sortOrder);
    cv.put("items", itemLayout.toItemList());
    cv.put("uuid", itemLayout.id);
    return cv;
  }

  /**
   * Stores the reporting flag as show_in_reports.
   */
  private static ContentValues toTagContentValues(Tag tag) {
    ContentValues cv = new ContentValues();
    cv.put("uuid", tag.uuid);
    cv.put("name", tag.name);
    cv.put("show_in_reports", tag.showInReporting);
    return cv;
  }

  private static ContentValues toItemTagContentValues(TagItem tagItem) {
    ContentValues cv = new ContentValues();
    cv.put("tag_uuid", tagItem.tagUuid);
    cv.put("item_uuid", tagItem.itemUuid);
    return cv;
  }

  /**
   * Builds a link row with the tag uuid and the printer uid chosen by getPrinterUid.
   */
  private static ContentValues toPrinterTagContentValues(TagPrinter tagPrinter) {
    ContentValues cv = new ContentValues();
    cv.put("tag_uuid", tagPrinter.tagUuid);
    cv.put("printer_uid", getPrinterUid(tagPrinter));
    return cv;
  }

  /**
   * A printer whose printerType equals the MY_LOCAL name is stored under that name. Any other
   * printer type, or a null type, is stored under printerMac.
   */
  private static String getPrinterUid(TagPrinter tagPrinter) {
    return PrinterType.MY_LOCAL.name().equals(tagPrinter.printerType) ? 
        PrinterType.MY_LOCAL.name() : tagPrinter.printerMac;
  }

  /**
   * Stores only uuid and name for a group.
   */
  private static ContentValues toItemGroupContentValues(ItemGroup tag) {
    ContentValues cv = new ContentValues();
    cv.put("uuid", tag.uuid);
    cv.put("name", tag.name);
    return cv;
  }

  /**
   * Links the attribute to its group through item_group_uuid.
   */
  private static ContentValues toAttributeContentValues(Attribute attribute) {
    ContentValues cv = new ContentValues();
    cv.put("uuid", attribute.uuid);
    cv.put("name", attribute.name);
    cv.put("item_group_uuid", attribute.itemGroupUuid);
    return cv;
  }

  /**
   * Links the option to its attribute through attribute_uuid.
   */
  private static ContentValues toOptionContentValues(Option option) {
    ContentValues cv = new ContentValues();
    cv.put("uuid", option.uuid);
    cv.put("name", option.name);
    cv.put("attribute_uuid", option.attributeUuid);
    return cv;
  }

  private static ContentValues toOptionItemContentValues(OptionItem optionItem) {
    ContentValues cv = new ContentValues();
    cv.put("item_uuid", optionItem.itemUuid);
    cv.put("option_uuid", optionItem.optionUuid);
    return cv;
  }

  /**
   * The model's order field goes into sort_order, and its group id into group_id.
   */
  private static ContentValues toModifierContentValues(Modifier modifier) {
    ContentValues cv = new ContentValues();
    cv.put("uuid", modifier.id);
    cv.put("name", modifier.name);
    cv.put("price", modifier.price);
    cv.put("sort_order", modifier.order);
    cv.put("alternate_name", modifier.alternateName);
    cv.put("group_id", modifier.modifierGroupId);
    return cv;
  }

  /**
   * Stores the group's min and max counts, its default visibility and its sort order next to its
   * uuid and name.
   */
  private static ContentValues toModifierGroupContentValues(ModifierGroup modifierGroup) {
    ContentValues cv = new ContentValues();
    cv.put("uuid", modifierGroup.id);
    cv.put("name", modifierGroup.name);
    cv.put("min_required", modifierGroup.minRequired);
    cv.put("max_allowed", modifierGroup.maxAllowed);
    cv.put("show_by_default", modifierGroup.showByDefault);
    cv.put("sort_order", modifierGroup.sortOrder);
    return cv;
  }

  /**
   * The stored link has only the two id columns, the same ones the delete selection matches on.
   */
  private static ContentValues toItemModifierGroupContentValues(ItemModifierGroup itemModifierGroup) {
    ContentValues cv = new ContentValues();
    cv.put("group_id", itemModifierGroup.modifierGroupId);
    cv.put("item_id", itemModifierGroup.itemId);
    return cv;
  }

  /**
   * Adds is_sync=true to a provider URI. Every write URI built in this class passes through here.
   */
  private static Uri makeSyncUri(Uri uri) {
    return uri.buildUpon()
        .appendQueryParameter("is_sync", Boolean.TRUE.toString())
        .build();
  }

  /**
   * Turns null into the shared immutable empty list, so callers may iterate it and call size() but
   * must not add to it.
   */
  private static final <T> List<T> sanitize(List<T> list) {
    return (list == null ? Collections.<T>emptyList() : list);
  }

  /**
   * Replaces each null list in the reply, one field at a time, with an empty list. It changes the
   * response object itself, so every later reader of these fields sees the empty lists instead of
   * null.
   */
  private static void sanitize(ItemSyncResponse response) {
    response.items = sanitize(response.items);
    response.itemLayouts = sanitize(response.itemLayouts);
    response.taxRates = sanitize(response.taxRates);
    response.itemTaxRates = sanitize(response.itemTaxRates);
    response.modifiers = sanitize(response.modifiers);
    response.modifierGroups = sanitize(response.modifierGroups);
    response.itemModifierGroups = sanitize(response.itemModifierGroups);
    response.tags = sanitize(response.tags);
    response.tagItems = sanitize(response.tagItems);
    response.tagPrinters = sanitize(response.tagPrinters);
    response.attributes = sanitize(response.attributes);
    response.options = sanitize(response.options);
    response.optionItems = sanitize(response.optionItems);
    response.itemGroups = sanitize(response.itemGroups);
    response.taxRules = sanitize(response.taxRules);
    response.taxRuleTaxRates = sanitize(response.taxRuleTaxRates);
    response.taxRuleItems = sanitize(response.taxRuleItems);
  }
}
