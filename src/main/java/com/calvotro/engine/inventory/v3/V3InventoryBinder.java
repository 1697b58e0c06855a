/*
 * Exposes one account's inventory to other processes over Binder: each remote call checks a read
 * or write permission, clears the calling identity, and then reads from or writes to the inventory
 * content provider. Reads run through getResult and getResultList, which turn cursor rows into SDK
 * objects with adapters and set 200, or 203 while the merchant is disconnected. Writes change the
 * local rows first, and only after that succeeds do they queue a server task through TaskQueue or
 * TaskQueueHelper, reporting 202 ACCEPTED. The only state kept is the context and account fixed at
 * construction, and every call may pass a null status, which is replaced by a local one.
 */
package com.calvotro.engine.inventory.v3;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.ClientItem;
import com.calvotro.common.contentprovider.BulkContentValuesAdapter;
import com.calvotro.common.contentprovider.ContentValuesAdapter;
import com.calvotro.common.contentprovider.CursorObjectAdapter;
import com.calvotro.common.engine.Task;
import com.calvotro.common.engine.TaskQueue;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.message.CreateItemRequest;
import com.calvotro.common.message.UpdateItemRequest;
import com.calvotro.common.util.TaxRateHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.InventoryHelper;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.ItemTaxRate;
import com.calvotro.core.api.CategoryDescription;
import com.calvotro.core.api.modifiergroup.ModifierGroup;
import com.calvotro.core.api.taxrates.requests.CreateTaxRequest;
import com.calvotro.core.api.taxrates.requests.UpdateTaxRequest;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.app.AppPermissions;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.inventory.BaseBinder;
import com.calvotro.engine.inventory.InventoryBinder;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.Attribute;
import com.calvotro.sdk.v3.inventory.Category;
import com.calvotro.sdk.v3.inventory.Discount;
import com.calvotro.sdk.v3.inventory.IInventoryService;
import com.calvotro.sdk.v3.inventory.InventoryContract;
import com.calvotro.sdk.v3.inventory.Item;
import com.calvotro.sdk.v3.inventory.ItemGroup;
import com.calvotro.sdk.v3.inventory.ItemStock;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.ModifierGroupArray;
import com.calvotro.sdk.v3.inventory.Option;
import com.calvotro.sdk.v3.inventory.OptionItem;
import com.calvotro.sdk.v3.inventory.Tag;
import com.calvotro.sdk.v3.inventory.TagItem;
import com.calvotro.sdk.v3.inventory.TagPrinter;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.printer.Printer;
import com.calvotro.sdk.v3.printer.PrinterType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Implements the generated service stub, so each public override is a remote entry point that
 * reaches this object on a Binder thread. The InventoryBinder and BaseBinder interfaces add the
 * destroy hook.
 */
public class V3InventoryBinder extends IInventoryService.Stub implements BaseBinder, InventoryBinder {

  /**
   * Shared by the discount read, create and update paths. It serves both as the cursor adapter
   * that builds Discount objects from rows and as the content values adapter that writes them.
   */
  public static final GenericAdapter<Discount> DISCOUNT_ADAPTER = new GenericAdapter<Discount>(Discount.JSON_CREATOR);
  /**
   * Maps ItemStock objects to and from the item stock table. The extra constructor argument names
   * the item_uuid column, which the stock update and removal calls select on.
   */
  public static final GenericAdapter<ItemStock> ITEM_STOCK_ADAPTER = new GenericAdapter<ItemStock>(ItemStock.JSON_CREATOR, "item_uuid")
  {
    @Override
    public void getContentValuesFromObject(ItemStock jsonifiable, ContentValues values) {
      // The base mapping runs first, and item_uuid is then filled from the nested item reference,
      // so the row always carries the id of the item it belongs to.
      super.getContentValuesFromObject(jsonifiable, values);
      values.put("item_uuid", jsonifiable.getItem().getId());
    }
  };
  /**
   * This cap applies to the item, tag, attribute and option list calls. One row past it makes
   * getResultList refuse the whole list with status 421 rather than return a truncated one.
   */
  private static final int MAXIMUM_ITEMS_TO_RETURN = 500;

  /**
   * Used for the content resolver, the permission checks and the merchant lookups on every call.
   */
  private final Context context;
  /**
   * Scopes every content URI through contentUriWithAccount and chooses the merchant whose id goes
   * into each server request path.
   */
  private final Account account;

  public V3InventoryBinder(Context context, Account account) {
    this.context = context;
    this.account = account;
  }

  /**
   * There is nothing to release here, because each call closes its cursors and restores the caller
   * identity before it returns.
   */
  @Override
  public void destroy() {
  }

  /**
   * Get a list of items from the local DB, without categories.
   */
  @Override
  public List<Item> getItems(ResultStatus status) throws RemoteException {
    // Callers may pass null. A fresh status lets the checks below record errors, although the
    // remote caller then never sees them. Every public method starts with this same step.
    if (status == null) {
      status = new ResultStatus();
    }

    // The permission check runs while Binder still reports the remote caller. Only after it passes
    // is the identity cleared for the provider calls.
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    // Clearing the identity makes the content provider calls below run as this process instead of
    // the remote app. The returned token must be restored in the finally block, or later calls on
    // this thread would keep this process's identity.
    long token = Binder.clearCallingIdentity();
    try {
      // Delegates to the private getItems with categories left out, which keeps the 500-item cap
      // in force.
      return getItems(false, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * Get a list of items from the local DB, with categories.
   */
  @Override
  public List<Item> getItemsWithCategories(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      return getItems(true, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<String> getItemIds(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // Only the uuid column is read, ordered by name. No limit is passed here, so unlike getItems
      // this list is never refused for its size.
      return getResultList(InventoryContract.Item.contentUriWithAccount(account), null, null, "name", status,
          new CursorObjectAdapter<String>() {
            @Override
            public String[] getProjection() {
              return new String[]{"uuid"};
            }

            @Override
            public String getObjectFromCursor(Cursor cursor) throws Exception {
              int columnIndex = cursor.getColumnIndex("uuid");
              return cursor.getString(columnIndex);
            }
          });
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * @return The item with the specified id from the local DB. Should NOT include categories.
   */
  @Override
  public Item getItem(String itemId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // The private overload checks for an empty id and builds the item without loading
      // categories.
      return getItem(itemId, false, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * @return The item with the specified id from the local DB. Should include categories.
   */
  @Override
  public Item getItemWithCategories(String itemId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // Passing true makes the private getItem load every category first, so that the item adapter
      // can attach the ones that hold this item.
      return getItem(itemId, true, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * Creates the item in the local DB and queues the create request for the server. On success the
   * status is 202 : ACCEPTED and the locally stored item is returned.
   */
  @Override
  public Item createItem(Item item, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    // A null item is rejected before validation, which would otherwise throw on the null
    // reference.
    if (item == null) {
      status.setStatus(400, "Item must not be null");
      return null;
    }

    try {
      // Validation comes before any write, so invalid input leaves both the local rows and the
      // task queue untouched.
      item.validate();
    } catch (Exception e) {
      status.setStatus(400, "Invalid item: " + e.getMessage());
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // The id is generated on the device. It becomes both the row's uuid and the task's object
      // key, so the queued request can be tied back to the stored row.
      String itemId = Ids.nextBase32Id();

      EngineMerchantImpl merchant = getMerchant();
      Uri uri = InventoryContract.Item.contentUriWithAccount(account);
      ContentValues values = new InventoryHelper.ItemContentValuesAdapter().getContentValuesFromObject(itemId, item);

      // The local insert comes first. If it fails, no server request is queued, and the caller
      // gets 500 with nothing stored.
      if (context.getContentResolver().insert(uri, values) == null) {
        status.setStatus(500, "Failed to insert into local DB");
        return null;
      }

      // The server request is built from the same content values that were stored, so the queued
      // request matches the row as written.
      ClientItem clientItem = ClientItem.fromContentValues(values);
      CreateItemRequest request = CreateItemRequest.newInstance(clientItem);
      String createItemUri = String.format(Locale.US, "/v2/merchant/%s/inventory/items", merchant.getId());
      // The task is a POST of the create request, with object type 2 and the new item id as its
      // key.
      Task task = new Task.Builder().method(Task.Method.POST).uri(createItemUri)
        .coreBaseRequest(request).objectType(2).objectKey(itemId).build();
      if (TaskQueue.getInstance().insert(context, task)) {
        status.setStatusCode(202); //ACCEPTED
        // The stored row is read back through the public getItem, which repeats the permission
        // check, so the caller gets the item exactly as the adapters rebuild it.
        return getItem(itemId, status);
      } else {
        // When queuing fails, the local row inserted above stays in place, and the method falls
        // through to return null.
        status.setStatus(500, "Failed to insert request to server");
      }
    } finally {
      Binder.restoreCallingIdentity(token);
    }
    return null;
  }

  @Override
  public void updateItem(Item item, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    // The id is required because the update selects the row by uuid. Without it there would be no
    // row to match.
    if (item == null || TextUtils.isEmpty(item.getId())) {
      status.setStatus(400, "Invalid item");
      return;
    }
    try {
      item.validate();
    } catch (Exception e) {
      status.setStatus(400, "Invalid item: " + e.getMessage());
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      String itemId = item.getId();
      Uri uri = InventoryContract.Item.contentUriWithAccount(account);
      String selection = "uuid = ?";
      String[] selectionArgs = new String[]{itemId};

      // The content values are built with the caller's own id, so the row keeps its uuid while its
      // other columns are overwritten.
      ContentValues values = new InventoryHelper.ItemContentValuesAdapter().getContentValuesFromObject(itemId, item);
      int updated = context.getContentResolver().update(uri, values, selection, selectionArgs);
      // Zero matched rows means no such item, so the result is 404 and no server request is
      // queued.
      if (updated <= 0) {
        status.setStatus(404, "Failed to update item in local DB");
        return;
      }

      //Create request
      EngineMerchantImpl merchant = getMerchant();
      String updateItemUri = String.format(Locale.US, "/v2/merchant/%s/inventory/items/%s", merchant.getId(), itemId);
      ClientItem clientItem = ClientItem.fromContentValues(values);

      UpdateItemRequest request = UpdateItemRequest.newInstance(clientItem);
      // The update is queued under the same object type 2 and item key that createItem uses.
      TaskQueueHelper.addPostBlocking(context, request, updateItemUri, 2, itemId);

      status.setStatusCode(202); //ACCEPTED
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void deleteItem(String itemId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    if (TextUtils.isEmpty(itemId)) {
      status.setStatus(400, "Invalid itemId");
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // The cleanup runs before the item row is deleted, because it reads the item with its
      // categories to find the category links to remove.
      cleanupDeletedItem(itemId);

      Uri uri = InventoryContract.Item.contentUriWithAccount(account);
      String selection = "uuid = ?";
      String[] selectionArgs = new String[]{itemId};

      // The delete selects by uuid, and 0 deleted rows gives 404 without queuing any request.
      int deleted = context.getContentResolver().delete(uri, selection, selectionArgs);
      if (deleted <= 0) {
        status.setStatus(404, "Failed to delete item from local DB");
        return;
      }

      //Create request
      EngineMerchantImpl merchant = getMerchant();
      // Unlike the create and update paths, deletion uses the v3 items path and a DELETE task
      // rather than a POST.
      String deleteItemUri = String.format(Locale.US, "/v3/merchants/%s/items/%s", merchant.getId(), itemId);

      TaskQueueHelper.addDeleteBlocking(context, deleteItemUri, 2, itemId);

      status.setStatusCode(202); //ACCEPTED
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * Removes the item from each of its categories, which queues a server removal for each one, and
   * then deletes its option, tag, modifier group and tax rate link rows. Any exception is logged
   * and swallowed, so a failure here never stops the item delete itself.
   */
  private void cleanupDeletedItem(String itemId) {
    try {
      Item item = getItemWithCategories(itemId, null);
      List<Category> categories = item.getCategories();
      if (categories != null) {
        for (Category category : categories) {
          // Passing a null status means each per-category removal keeps its result to itself and
          // does not affect the delete's status.
          removeItemFromCategory(itemId, category.getId(), null);
        }
      }

      context.getContentResolver().delete(InventoryContract.ItemOption.contentUriWithAccount(account),
          "item_uuid = ?", new String[]{itemId});
      context.getContentResolver().delete(InventoryContract.ItemTag.contentUriWithAccount(account),
          "item_uuid = ?", new String[]{itemId});
      // The modifier group link table keys items by item_id, while the other link tables use
      // item_uuid.
      context.getContentResolver().delete(InventoryContract.ItemModifierGroup.contentUriWithAccount(account),
          "item_id = ?", new String[]{itemId});
      context.getContentResolver().delete(InventoryContract.ItemTaxRate.contentUriWithAccount(account),
        "item_uuid = ?", new String[]{itemId});
    } catch (Exception e) {
      ALog.w(this, e, "%s", e);
    }
  }

  @Override
  public void updateItemStock(String id, long quantity, ResultStatus status) throws RemoteException
  {
    // The whole quantity is widened to a double and handled by the fractional overload.
    updateItemStockQuantity(id, quantity, status);
  }

  @Override
  public void updateItemStockQuantity(String id, double quantity, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // Only the item reference and the quantity are set. The stock row is identified through the
      // item id rather than an id of its own.
      ItemStock itemStock = new ItemStock().setItem(new Reference().setId(id)).setQuantity(
              quantity);
      Uri uri = InventoryContract.ItemStock.contentUriWithAccount(account);
      // The stock is changed only in the local table, and no server task is queued. The first call
      // for an item updates 0 rows and inserts one, and later calls update that row.
      updateOrInsertObject(id, itemStock, "item stock",
              ITEM_STOCK_ADAPTER, uri, "item_uuid=?",
              new String[]{id}, status);
    } finally
    {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void removeItemStock(String id, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.ItemStock.contentUriWithAccount(account);
      // A null request URI makes deleteObject remove only the local row, so the queue type 0
      // passed here is never used.
      deleteObject(id, "item stock", null, uri, "item_uuid=?",
              new String[]{id}, 0, status);
    } finally
    {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public TaxRate getTaxRate(String taxRateId, ResultStatus status) {
    if (status == null)
    {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
     // An unknown id gives status 404 and null from getResult, and a duplicate match gives 500 but
     // still returns the first row.
     return getResult(InventoryContract.TaxRate.contentUriWithAccount(account), "uuid = ?",
          new String[]{taxRateId}, status,
          new InventoryHelper.TaxRateAdapter());
    } finally
    {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<TaxRate> getTaxRates(ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // All tax rates come back ordered by name, with no size limit.
      return getResultList(InventoryContract.TaxRate.contentUriWithAccount(account),
          null, null, "name", status,
          new InventoryHelper.TaxRateAdapter());
    } finally
    {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<TaxRate> getTaxRatesForItem(String itemId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    if (TextUtils.isEmpty(itemId)) {
      status.setStatus(400, "Invalid itemId");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // Reads the item's link rows and turns each linked tax rate id into a full TaxRate through
      // getTaxRate.
      return getResultList(InventoryContract.ItemTaxRate.contentUriWithAccount(account),
          "item_uuid = ?", new String[]{itemId},
          null, status, new CursorObjectAdapter<TaxRate>() {
        @Override
        public String[] getProjection() {
          return new String[]{"tax_rate_uuid"};
        }

        @Override
        public TaxRate getObjectFromCursor(Cursor cursor) throws Exception {
          String taxRateId = cursor.getString(cursor.getColumnIndex("tax_rate_uuid"));
          // Each row makes a nested getTaxRate call with its own permission check and identity
          // handling. Its null status keeps per-row errors out of this result, and a rate that
          // cannot be found comes back null, which getResultList skips.
          return V3InventoryBinder.this.getTaxRate(taxRateId, null);
        }
      });
    } finally
    {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void assignTaxRatesToItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    // Item ids must be exactly 13 characters long here. Shorter or longer ids are rejected with
    // 400 before anything is written.
    if (itemId == null || itemId.length() != 13) {
      status.setStatus(400, "Invalid itemId");
      return;
    }
    if (taxRateIds == null || taxRateIds.size() <= 0) {
      status.setStatus(400, "Invalid tax rate IDs");
      return;
    }
    // Every tax rate id is checked before the first insert, so one malformed id, even the last
    // one, leaves no links stored.
    for (String taxRateId : taxRateIds) {
      if (taxRateId.length() != 13) {
        status.setStatus(400, "Invalid tax rate IDs");
        return;
      }
    }

    long token = Binder.clearCallingIdentity();
    try {
      // The merchant is looked up once, before the loop. If none exists, getMerchant throws before
      // any link is inserted.
      EngineMerchantImpl merchant = getMerchant();

      Uri uri = InventoryContract.ItemTaxRate.contentUriWithAccount(account);
      ItemTaxRate itemTaxRate;
      for (String taxRateId : taxRateIds) {
        itemTaxRate = new ItemTaxRate(itemId, taxRateId, false);
        ContentValues values = TaxRateHelper.toContentValues(itemTaxRate);

        // Only links whose insert succeeded get a server request. A failed insert is skipped
        // silently, and the status is still 202 at the end.
        if (context.getContentResolver().insert(uri, values) != null) {
          String uriPath = "/v2/merchant/" + merchant.getId() + "/inventory/items/" + itemId
              + "/tax_rates/" + taxRateId;
          // Each link is queued as its own POST with an empty request body, queue type 0 and no
          // object key.
          TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath,
              0, null);
        }
      }

      status.setStatusCode(202); //ACCEPTED
    } finally
    {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void removeTaxRatesFromItem(String itemId, List<String> taxRateIds, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    if (itemId == null || itemId.length() != 13) {
      status.setStatus(400, "Invalid itemId");
      return;
    }
    if (taxRateIds == null || taxRateIds.size() <= 0) {
      status.setStatus(400, "Invalid tax rate IDs");
      return;
    }
    for (String taxRateId : taxRateIds) {
      if (taxRateId.length() != 13) {
        status.setStatus(400, "Invalid tax rate IDs");
        return;
      }
    }

    long token = Binder.clearCallingIdentity();
    try {
      EngineMerchantImpl merchant = getMerchant();

      Uri uri = InventoryContract.ItemTaxRate.contentUriWithAccount(account);
      for (String taxRateId : taxRateIds) {
        String selection = "item_uuid = ? AND tax_rate_uuid = ?";
        String[] selectionArgs = {itemId, taxRateId};
        // Each item and tax rate pair is deleted on its own. Pairs that match no row queue
        // nothing, and the status still ends as 202.
        int deleted = context.getContentResolver().delete(uri, selection, selectionArgs);

        if (deleted > 0) {
          // The removal is sent as a POST to the link path with /delete appended, not as an HTTP
          // DELETE.
          String uriPath = "/v2/merchant/" + merchant.getId() + "/inventory/items/" + itemId
              + "/tax_rates/" + taxRateId + "/delete";
          TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath,
              0, null);
        }
      }

      status.setStatusCode(202); //ACCEPTED
    } finally
    {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<TaxRate> getTaxRatesExcludedForItem(String orderTypeId, String itemId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    if (TextUtils.isEmpty(orderTypeId)) {
      status.setStatus(400, "Invalid orderType");
      return null;
    }
    if (TextUtils.isEmpty(itemId)) {
      status.setStatus(400, "Invalid itemId");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.AUTHORITY_URI.buildUpon().appendPath("tax_exclusion_rule").
          appendQueryParameter("order_type_uuid", orderTypeId).appendQueryParameter("item_uuid", itemId).
          appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type).build();
      // The result is mapped by the ordinary tax rate adapter, so each row that comes back is read
      // as a full tax rate.
      return getResultList(uri, null, null,
          null, status, new InventoryHelper.TaxRateAdapter());
    } finally
    {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<Modifier> getModifiers(String modifierGroupId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    if (TextUtils.isEmpty(modifierGroupId)) {
      status.setStatus(400, "Invalid modifierGroupId");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // Only modifiers of the given group are returned, ordered by their stored sort_order.
      return getResultList(InventoryContract.Modifier.contentUriWithAccount(account), "group_id = ?",
          new String[]{modifierGroupId}, "sort_order", status,
          new InventoryHelper.ModifierAdapter());
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Modifier createModifier(String modifierGroupId, Modifier modifier, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Modifier.contentUriWithAccount(account);
      // The group id is encoded into the request path now, and createObject later fills the single
      // remaining %s with the merchant id. The create task is queued under type 4 with the new
      // modifier id as its key.
      String modifierId = createObject(modifier, "modifier",
          new InventoryHelper.ModifierContentValuesAdapter(modifierGroupId), modifierRequestAdapter,
          "/v2/merchant/%s/inventory/modifiers/groups/" + Uri.encode(modifierGroupId) + "/modifiers", uri, 4,
          status);
      if (modifierId == null) {
        return null;
      }
      status.setStatusCode(202); //ACCEPTED
      // The read back uses a null status, so the 202 set just before is what the caller sees.
      return getModifier(modifierId, null);
    } finally {
      Binder.restoreCallingIdentity(token);
    }

  }

  @Override
  public void updateModifier(Modifier modifier, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    if (modifier == null || TextUtils.isEmpty(modifier.getId())) {
      status.setStatus(400, "Invalid " + "modifier");
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      String id = modifier.getId();
      // The format string takes the merchant id and then the modifier id. The content values
      // adapter gets a null group id because an update does not move a modifier to another group.
      updateObject(id, modifier, "modifier", new InventoryHelper.ModifierContentValuesAdapter(null), modifierRequestAdapter, "/v2/merchant/%s/inventory/modifiers/%s", InventoryContract.Modifier.contentUriWithAccount(account),
          "uuid = ?", new String[]{id}, 4, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void deleteModifier(String modifierId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Modifier.contentUriWithAccount(account);
      // Deletion queues a POST to the /delete path for the modifier, and only when a local row was
      // actually removed.
      deleteObject(modifierId, "modifier", "/v2/merchant/%s/inventory/modifiers/%s/delete", uri,
          "uuid = ?",
          new String[]{modifierId}, 4, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateModifierSortOrder(String modifierGroupId, List<String> modifierIds,
                                      ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    // The batch is built before the identity is cleared. That is enough because building
    // operations does not touch the provider.
    ArrayList<ContentProviderOperation> ops;
    Uri uri = InventoryContract.Modifier.contentUriWithAccount(account);
    // The list position becomes the sort order. For the ids [a, b, c], the modifiers get 0, 1 and
    // 2.
    ops = new ArrayList<ContentProviderOperation>(modifierIds.size());
    int i = 0;
    for (String modifierId : modifierIds) {
      ContentProviderOperation op = ContentProviderOperation.newUpdate(uri)
          .withValue("sort_order", i)
          .withSelection("group_id=? AND uuid=?", new String[]{modifierGroupId, modifierId}).build();
      ops.add(op);
      i++;
    }

    long token = Binder.clearCallingIdentity();
    try {
      try {
        // All the updates go to the provider in one batch. If the batch throws, the result is 500
        // and no layout request is queued.
        context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
      } catch (Exception e) {
        ALog.w(this, e, "Update DB failed");
        status.setStatus(500, "Update DB failed: " + e.getMessage());
        return;
      }

      EngineMerchantImpl merchant = getMerchant();
      // The server gets the full ordered id list as a single layout request, queued under type 5
      // and keyed by the group id.
      ModifierGroup.LayoutRequest request = ModifierGroup.LayoutRequest.newInstance(modifierIds);
      String createItemUri = String.format(Locale.US, "/v2/merchant/%s/inventory/modifiers/groups/%s/layout",
          merchant.getId(), modifierGroupId);
      TaskQueueHelper.addPostBlocking(context, request, createItemUri, 5, modifierGroupId);

      status.setStatusCode(202); //ACCEPTED
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<Category> getCategories(ResultStatus status) {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // Every category comes back ordered by name, with no limit. The item getters call this with
      // a null status to attach categories.
      return getResultList(InventoryContract.Category.contentUriWithAccount(account), null, null, "name", status,
          new InventoryHelper.CategoryAdapter());
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Category createCategory(Category category, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }
    if (category == null) {
      status.setStatus(400, "category" + " must not be null");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // The item references are read once and used both for the stored row and for the item list
      // request sent below.
      List<Reference> items = category.getItems();
      String categoryId = createObject(category, "category", new InventoryHelper.CategoryContentValuesAdapter(items), categoryRequestAdapter,
          "/v2/merchant/%s/inventory/categories", InventoryContract.Category.contentUriWithAccount(account),
          3, status);
      if (categoryId == null) {
        return null;
      }

      // A second request sets the category's items. It is queued after the create request, under
      // the same type and key, and is skipped when the conversion gives null.
      List<String> itemIds = Utils.refListToStringIdList(items);
      if (itemIds != null) {
        EngineMerchantImpl merchant = getMerchant();
        CategoryDescription.UpdateItemsRequest request = CategoryDescription.UpdateItemsRequest.newInstance(itemIds);
        String updateUri = String.format(Locale.US, "/v2/merchant/%s/inventory/categories/%s/items",
            merchant.getId(), categoryId);
        TaskQueueHelper.addPostBlocking(context, request, updateUri, 3, categoryId);
      }
      // Reading back with a null status keeps the 202 from createObject as the caller's status.
      return getCategory(categoryId, null);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateCategory(Category category, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    if (category == null || TextUtils.isEmpty(category.getId())) {
      status.setStatus(400, "Invalid " + "category");
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      String id = category.getId();
      // The content values adapter gets the category's current item references, so the stored
      // items column is replaced by the list in this object.
      updateObject(id, category, "category", new InventoryHelper.CategoryContentValuesAdapter(category.getItems()),
          categoryRequestAdapter,  "/v2/merchant/%s/inventory/categories/%s", InventoryContract.Category.contentUriWithAccount(account),
          "uuid = ?", new String[]{id}, 4, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void deleteCategory(String categoryId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Category.contentUriWithAccount(account);
      // A successful local delete queues a POST to the category's /delete path.
      deleteObject(categoryId, "category", "/v2/merchant/%s/inventory/categories/%s/delete", uri,
          "uuid = ?", new String[]{categoryId}, 4, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }

  }

  @Override
  public List<com.calvotro.sdk.v3.inventory.ModifierGroup> getModifierGroups(ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // The adapter gets this binder and false, and getModifierGroupsForItem asks for true
      // instead.
      InventoryHelper.ModifierGroupAdapter modifierGroupAdapter = new InventoryHelper.ModifierGroupAdapter(this, false);
      Uri uri = InventoryContract.Group.contentUriWithAccount(account);
      // COALESCE turns a missing sort order into 2147483647, which places unsorted groups after
      // every numbered one. Groups with equal sort orders are ordered by their localized name.
      return getResultList(uri, null, null,
          "COALESCE(modifier_group.sort_order,2147483647), modifier_group.name COLLATE LOCALIZED ASC",
          status, modifierGroupAdapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public com.calvotro.sdk.v3.inventory.ModifierGroup createModifierGroup(com.calvotro.sdk.v3.inventory.ModifierGroup modifierGroup, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Group.contentUriWithAccount(account);
      // The group is stored under a new id, and a PUT to its v3 path is queued with type 5.
      String modifierGroupId = createObjectV3(modifierGroup, "modifier group", new InventoryHelper.ModifierGroupContentAdapter(), "/v3/merchants/%s/modifier_groups/%s", uri, 5, status);
      // When creation failed the id is null, so getModifierGroup sets status 400 and returns null.
      // Otherwise the stored group is read back without its items.
      return getModifierGroup(modifierGroupId, false, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateModifierGroup(com.calvotro.sdk.v3.inventory.ModifierGroup modifierGroup, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    // An id is needed because the row is matched by uuid and the request path ends with it.
    if (modifierGroup == null || TextUtils.isEmpty(modifierGroup.getId())) {
      status.setStatus(400, "Invalid "+ "modifier group");
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Group.contentUriWithAccount(account);
      String id = modifierGroup.getId();
      updateObjectV3(id, modifierGroup, "modifier group", new InventoryHelper.ModifierGroupContentAdapter(),
          "/v3/merchants/%s/modifier_groups/%s", uri, "uuid=?", new String[]{id},
          5, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateModifierGroupSortOrders(List<com.calvotro.sdk.v3.inventory.ModifierGroup> modifierGroups, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    // An empty list is refused up front, so no empty batch and no empty server request are ever
    // produced.
    if (modifierGroups == null || modifierGroups.size() == 0) {
      status.setStatus(400, "modifier groups must not be null or empty");
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Group.contentUriWithAccount(account);
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(modifierGroups.size());
      for (com.calvotro.sdk.v3.inventory.ModifierGroup modifierGroup : modifierGroups) {
        // Each group keeps the sort order it carries, unlike the modifier path, which numbers
        // entries by their list position.
        ContentProviderOperation op = ContentProviderOperation.newUpdate(uri)
            .withValue("sort_order", modifierGroup.getSortOrder())
            .withSelection("uuid=?", new String[]{modifierGroup.getId()})
            .build();
        ops.add(op);
      }

      try {
        context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
      } catch (Exception e) {
        ALog.w(this, e, "Update modifier group failed");
        status.setStatus(500, "Update modifier group failed: " + e.getMessage());
        return;
      }

      EngineMerchantImpl merchant = getMerchant();
      // All the groups go to the server in one POST with queue type 14 and no object key.
      String updateModifierGroupsSortOrderUri = String.format(Locale.US, "/v3/merchants/%s/modifier_group_sort_orders", merchant.getId());
      ModifierGroupArray modifierGroupArray = new ModifierGroupArray().setModifierGroups(modifierGroups);
      TaskQueueHelper.addPostBlocking(context, modifierGroupArray, updateModifierGroupsSortOrderUri, 14, null);
      status.setStatusCode(202); //ACCEPTED
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void deleteModifierGroup(String modifierGroupId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Group.contentUriWithAccount(account);
      // The group row is deleted locally, and a DELETE task for its v3 path is queued only if a
      // row was removed.
      deleteObjectV3(modifierGroupId, "modifier group", "/v3/merchants/%s/modifier_groups/%s", uri, "uuid=?", new String[]{modifierGroupId},
          5, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void addItemToCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Category.contentUriWithAccount(account);
      String selection = "uuid = ?";
      String[] selectionArgs = new String[]{categoryId};

      // The category's items column is read as a comma-separated list of item ids. getResult sets
      // 404 when the category is missing.
      String itemsForCategory = getResult(uri, selection, selectionArgs, status, new CursorObjectAdapter<String>() {
        @Override
        public String[] getProjection() {
          return new String[]{"items"};
        }

        @Override
        public String getObjectFromCursor(Cursor cursor) throws Exception {
          int columnIndex = cursor.getColumnIndex("items");
          return cursor.getString(columnIndex);
        }
      });

      //category not found, or item is already in category
      if (itemsForCategory == null || itemsForCategory.contains(itemId)) {
        // On this return the status holds what getResult set: 404 when the category is missing, or
        // 200 or 203 when the item was already listed.
        return;
      }

      // The new id goes at the end of the list. For example, "A,B" becomes "A,B,C" and an empty
      // list becomes "C".
      if (!TextUtils.isEmpty(itemsForCategory)) {
        itemsForCategory += ("," + itemId);
      } else {
        itemsForCategory = itemId;
      }

      ContentResolver resolver = context.getContentResolver();
      ContentValues values = new ContentValues();
      values.put("items", itemsForCategory);
      // The whole items column is rewritten. Zero updated rows gives 404, and no request is
      // queued.
      int updated = resolver.update(uri, values, selection, selectionArgs);
      if (updated <= 0) {
        status.setStatus(404, "Failed to remove item from category in local DB");
        return;
      }

      //Create request
      EngineMerchantImpl merchant = getMerchant();
      String updateUri = String.format(Locale.US, "/v2/merchant/%s/inventory/categories/%s/items/%s",
          merchant.getId(), categoryId, itemId);
      // An empty POST to the category's item path is queued under type 3 and keyed by the category
      // id.
      TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), updateUri, 3, categoryId);

      status.setStatusCode(202); //ACCEPTED
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void removeItemFromCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }


    long token = Binder.clearCallingIdentity();
    Cursor cursor = null;
    try {
      ContentResolver resolver = context.getContentResolver();
      Uri uri = InventoryContract.Category.contentUriWithAccount(account);
      String selection = "uuid = ?";
      String[] selectionArgs = new String[]{categoryId};

      // A null projection reads every column of the category row, and only items is used below.
      cursor = resolver.query(uri, null, selection, selectionArgs, null);

      if (cursor != null && cursor.moveToFirst()) {
        String itemsForCategory = cursor.getString(cursor.getColumnIndex("items"));
        if (!TextUtils.isEmpty(itemsForCategory)) {
          // The list is rebuilt without the removed id, and the first flag avoids a leading comma.
          // Removing B from "A,B,C" gives "A,C", and removing A gives "B,C".
          String[] itemIds = itemsForCategory.split(",");
          boolean itemFound = false;
          boolean first = true;
          StringBuilder newItemsForCategory = new StringBuilder();

          for (String id : itemIds) {
            if (itemId.equals(id)) {
              itemFound = true;
            } else if (first) {
              newItemsForCategory.append(id);
              first = false;
            } else {
              newItemsForCategory.append(",");
              newItemsForCategory.append(id);
            }
          }

          // Only an id that actually appears in the list is removed. Otherwise the result is 404
          // and nothing is written or queued.
          if (!itemFound) {
            status.setStatus(404, "Failed to remove item from category in local DB");
            return;
          }

          ContentValues values = new ContentValues();
          values.put("items", newItemsForCategory.toString());
          resolver.update(uri, values, selection, selectionArgs);

          //Create request
          EngineMerchantImpl merchant = getMerchant();
          String updateUri = String.format(Locale.US, "/v2/merchant/%s/inventory/categories/%s/items/%s/delete",
              merchant.getId(), categoryId, itemId);
          // The server removal is a POST to the item's /delete path under the category, with type
          // 3 and the category id as key.
          TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), updateUri, 3, categoryId);
        }
      }

      // This is also reached when the category row is missing or its item list is empty, and in
      // those cases nothing was written or queued.
      status.setStatusCode(202); //ACCEPTED
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void moveItemInCategoryLayout(String itemId, String categoryId, int offset, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    Cursor cursor = null;
    try {
      Uri uri = InventoryContract.Category.contentUriWithAccount(account);
      String selection = "uuid = ?";
      String[] selectionArgs = new String[]{categoryId};
      ContentResolver resolver = context.getContentResolver();

      cursor = resolver.query(uri, null, selection, selectionArgs, null);

      if (cursor != null && cursor.moveToFirst()) {
        String itemsForCategory = cursor.getString(cursor.getColumnIndex("items"));
        // The comma-separated column is copied into an ArrayList so that its order can be changed
        // in place.
        List<String> itemIds = new ArrayList(Arrays.asList(itemsForCategory.split(",")));

        int destinationIndex = 0;
        int itemIndex = 0;
        // The loop finds the item's position, and the destination is that position plus offset. A
        // negative offset moves the item toward the front.
        for (String id : itemIds) {
          if (id.equals(itemId)) {
            destinationIndex = itemIndex + offset;
            break;
          }
          itemIndex++;
        }
        // item not in category: swap index 0 with itself
        if (itemIndex >= itemIds.size()) {
          itemIndex = 0;
        }

        // A destination outside the list ends the call with 200 and no change. For four items,
        // offset 5 from index 1 gives 6, which is out of range.
        if (destinationIndex >= itemIds.size() || destinationIndex < 0) {
          status.setStatusCode(200);
          return;
        }

        // Only the two entries trade places; the list is not shifted. For A,B,C,D with item B and
        // offset 2, the result is A,D,C,B.
        Collections.swap(itemIds, itemIndex, destinationIndex);
        // List.toString gives "[A, D, C, B]", and stripping the brackets and spaces turns it back
        // into the stored "A,D,C,B" form.
        String newItemsForCategory = itemIds.toString().replace("[", "").
            replace("]", "").replace(" ", "");

        ContentValues values = new ContentValues();
        values.put("items", newItemsForCategory);

        int updated = resolver.update(uri, values, selection, selectionArgs);
        if (updated > 0) {
          // The server receives the whole reordered list, and only after the local row was
          // updated.
          CategoryDescription.UpdateItemsRequest request = CategoryDescription.UpdateItemsRequest.newInstance(itemIds);
          EngineMerchantImpl merchant = getMerchant();
          String updateUri = String.format(Locale.US, "/v2/merchant/%s/inventory/categories/%s/items",
              merchant.getId(), categoryId);
          TaskQueueHelper.addPostBlocking(context, request, updateUri, 3, categoryId);
        }
      }
      status.setStatusCode(202); //ACCEPTED
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * Associates this modifier group with an item.
   */
  @Override
  public void assignModifierGroupToItem(String modifierGroupId, String itemId, ResultStatus status)
      throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      EngineMerchantImpl merchant = getMerchant();

      Uri uri = InventoryContract.ItemModifierGroup.contentUriWithAccount(account);
      ContentValues values = new ContentValues();
      // The link row stores the group and the item. The insert must return a URI for the link to
      // count as created.
      values.put("group_id", modifierGroupId);
      values.put("item_id", itemId);

      if (context.getContentResolver().insert(uri, values) != null) {
        String createItemUri = String.format(Locale.US, "/v2/merchant/%s/inventory/items/%s/modifier_groups/%s",
            merchant.getId(), itemId, modifierGroupId);
        // The task key joins the item and group ids, such as I1_G1, which is the same key the
        // removal path uses.
        TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), createItemUri, 5, itemId + "_" + modifierGroupId);
      } else {
        status.setStatus(500, "Failed to insert into local DB");
        return;
      }

      status.setStatusCode(202); //ACCEPTED

    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void removeModifierGroupFromItem(String modifierGroupId, String itemId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    long token = Binder.clearCallingIdentity();
    try {
      EngineMerchantImpl merchant = getMerchant();

      Uri uri = InventoryContract.ItemModifierGroup.contentUriWithAccount(account);
      // The key is built the same way as in assignModifierGroupToItem, so both tasks for one link
      // share a key.
      String taskUuid = itemId + "_" + modifierGroupId;
      String selection = "group_id = ? AND item_id = ?";
      // Deleting no row gives 500, and no removal request is queued.
      int deleted = context.getContentResolver().delete(uri, selection, new String[]{modifierGroupId, itemId});
      if (deleted > 0) {
        String deleteUri = String.format(Locale.US, "/v2/merchant/%s/inventory/items/%s/modifier_groups/%s/delete",
            merchant.getId(), itemId, modifierGroupId);
        TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), deleteUri, 5, taskUuid);
      } else {
        status.setStatus(500, "Failed to insert into local DB");
        return;
      }

      status.setStatusCode(202); //ACCEPTED

    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public TaxRate createTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.TaxRate.contentUriWithAccount(account);
      // The tax rate is stored under a new id, and a PUT to its v3 path is queued with type 0.
      String taxRateId = createObjectV3(taxRate, "tax rate", new InventoryHelper.TaxRateContentAdapter(), "/v3/merchants/%s/tax_rates/%s", uri, 0, status);
      if (taxRateId == null) {
        return null;
      }

      // The read back has a fresh status, so the caller keeps the status that createObjectV3 set.
      return getTaxRate(taxRateId, null);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    if (taxRate == null) {
      status.setStatus(400, "Invalid tax rate");
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // A null id makes updateObjectV3 answer 400 before any write.
      String id = taxRate.getId();

      Uri uri = InventoryContract.TaxRate.contentUriWithAccount(account);
      updateObjectV3(id, taxRate, "tax rate", new InventoryHelper.TaxRateContentAdapter(), "/v3/merchants/%s/tax_rates/%s", uri, "uuid = ?", new String[]{id}, 0, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void deleteTaxRate(String taxRateId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.TaxRate.contentUriWithAccount(account);
      // The local delete comes first, and the DELETE task is queued only when a row was removed.
      deleteObjectV3(taxRateId, "tax rate", "/v3/merchants/%s/tax_rates/%s", uri, "uuid = ?", new String[]{taxRateId}, 0, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<Discount> getDiscounts(ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
      // All discounts come back ordered by name, with no limit.
      return getResultList(uri, null, null, "name", status, DISCOUNT_ADAPTER);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Discount getDiscount(String discountId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
      return getResult(uri, "uuid = ?", new String[]{discountId}, status, DISCOUNT_ADAPTER);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Discount createDiscount(Discount discount, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
      // With no request adapter and no request URI, createObject only inserts the local row and
      // never queues a server task.
      String discountId = createObject(discount, "discount", DISCOUNT_ADAPTER, null, null, uri, 0, status);
      if (discountId == null) {
        return null;
      }
      return getDiscount(discountId, null);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateDiscount(Discount discount, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    if (discount == null) {
      status.setStatus(400, "Invalid discount");
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      String id = discount.getId();
      Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
      // This update likewise changes only the local row, with nothing queued.
      updateObject(id, discount, "discount", DISCOUNT_ADAPTER, null, null, uri,
          "uuid=?", new String[]{id}, 0, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void deleteDiscount(String discountId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
      // A discount deletion stays local: the null request URI means no server task.
      deleteObject(discountId, "discount", null, uri, "uuid=?",
          new String[]{discountId}, 0, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<Tag> getTags(ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.TagAdapter tagAdapter = new InventoryHelper.TagAdapter();
      Uri uri = InventoryContract.Tag.contentUriWithAccount(account);
      // The list is capped at MAXIMUM_ITEMS_TO_RETURN, so more tags than that give 421 and null.
      return getResultList(uri, null, null,
          "name", MAXIMUM_ITEMS_TO_RETURN, status, tagAdapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Tag getTag(String tagId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    if (TextUtils.isEmpty(tagId)) {
      status.setStatus(400, "Invalid tagId");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.TagAdapter tagAdapter = new InventoryHelper.TagAdapter();
      Uri uri = InventoryContract.Tag.contentUriWithAccount(account);
      return getResult(uri, "uuid=?", new String[]{tagId},
          status, tagAdapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Tag createTag(Tag tag, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.TagContentValuesAdapter tagAdapter = new InventoryHelper.TagContentValuesAdapter();
      Uri uri = InventoryContract.Tag.contentUriWithAccount(account);
      // The tag row is written, and a PUT to its v3 path is queued with type 10.
      String tagId = createObjectV3(tag, "tag", tagAdapter, "/v3/merchants/%s/tags/%s", uri, 10, status);
      // The status is checked instead of the id, because createObjectV3 can return an id together
      // with a 500 status when the row was stored but the task could not be queued.
      if (!status.isSuccess()) {
        return null;
      }

      // Item links carried by the tag are stored locally in a bulk insert, with no separate server
      // request.
      ContentValues[] contentValuesArray = new InventoryHelper.TagToTagItemBulkContentValuesAdapter().getContentValuesArray(tag);
      if (contentValuesArray != null) {
        context.getContentResolver().bulkInsert(InventoryContract.ItemTag.contentUriWithAccount(account), contentValuesArray);
      }

      // The caller's own object is returned, with the new id set and its change log reset, instead
      // of being read back from the provider.
      tag.setId(tagId);
      tag.resetChangeLog();

      return tag;
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateTag(Tag tag, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.TagContentValuesAdapter tagAdapter = new InventoryHelper.TagContentValuesAdapter();
      Uri uri = InventoryContract.Tag.contentUriWithAccount(account);

      String id = tag.getId();
      // The format string takes the merchant id and the tag id, and the full tag is posted with
      // type 10.
      updateObjectV3(id, tag, "tag", tagAdapter, "/v3/merchants/%s/tags/%s", uri, "uuid=?", new String[]{id}, 10, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void deleteTag(String tagId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Tag.contentUriWithAccount(account);
      // The item and printer link rows are removed only when the tag row itself was deleted.
      boolean deleted = deleteObjectV3(tagId, "tag", "/v3/merchants/%s/tags/%s", uri, "uuid=?", new String[]{tagId}, 10, status);
      if (deleted) {
        context.getContentResolver().delete(InventoryContract.ItemTag.contentUriWithAccount(account),
            "tag_uuid=?", new String[]{tagId});
        context.getContentResolver().delete(InventoryContract.PrinterTag.contentUriWithAccount(account),
            "tag_uuid=?", new String[]{tagId});
      }
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<Tag> getTagsForItem(String itemId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.TagAdapter tagAdapter = new InventoryHelper.TagAdapter();
      // The item-join URI lets tags be filtered by item_uuid.
      Uri uri = InventoryContract.Tag.contentForItemsUriWithAccount(account);
      return getResultList(uri, "item_uuid=?", new String[]{itemId}, "name", status, tagAdapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void assignTagsToItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.TagItemBulkContentValuesAdapter adapter = new InventoryHelper.TagItemBulkContentValuesAdapter();
      Uri uri = InventoryContract.ItemTag.contentUriWithAccount(account);
      // One TagItem is built per tag, all for the same item, and they are inserted in bulk and
      // posted together.
      createObjectsV3(buildTagItemList(tagIds, Collections.singletonList(itemId)), "tag", adapter, "/v3/merchants/%s/tag_items", uri, 10, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void removeTagsFromItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.ItemTag.contentUriWithAccount(account);

      // One delete per tag, matched on both the item and the tag, so that the links are removed in
      // a single batch.
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(tagIds.size());
      for (String uuid : tagIds) {
        ContentProviderOperation op = ContentProviderOperation.newDelete(uri)
            .withSelection("item_uuid=? AND tag_uuid=?", new String[]{itemId, uuid}).build();
        ops.add(op);
      }

      try {
        context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
      } catch (Exception e) {
        ALog.w(this, e, "Delete from DB failed");
        status.setStatus(500, "Delete from DB failed: " + e.getMessage());
        return;
      }

      // The server receives the same pairs posted to tag_items with delete=true. This runs only
      // after the local batch succeeded.
      deleteObjectsV3(buildTagItemList(tagIds, Collections.singletonList(itemId)), "tag", "/v3/merchants/%s/tag_items",
          10, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void assignItemsToTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.TagItemBulkContentValuesAdapter adapter = new InventoryHelper.TagItemBulkContentValuesAdapter();
      Uri uri = InventoryContract.ItemTag.contentUriWithAccount(account);
      // With a single tag, the list holds one TagItem for each given item.
      createObjectsV3(buildTagItemList(Collections.singletonList(tagId), itemIds), "tag", adapter, "/v3/merchants/%s/tag_items", uri,
          10, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void removeItemsFromTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    Uri uri = InventoryContract.ItemTag.contentUriWithAccount(account);

    // The operations are built before the identity is cleared, because building them does not
    // reach the provider.
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(itemIds.size());
    for (String itemId : itemIds) {
      ops.add(ContentProviderOperation.newDelete(uri).withSelection("item_uuid=? AND tag_uuid=?", new String[]{itemId, tagId}).build());
    }

    long token = Binder.clearCallingIdentity();
    try {
      try {
        context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
      } catch (Exception e) {
        ALog.w(this, e, "Delete from DB failed");
        status.setStatus(500, "Delete from DB failed: " + e.getMessage());
        return;
      }

      // The pairs are rebuilt for the server, again with the tag on one side and each item on the
      // other.
      deleteObjectsV3(buildTagItemList(Collections.singletonList(tagId), itemIds), "tag",
          "/v3/merchants/%s/tag_items", 10, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<Tag> getTagsForPrinter(String printerUid, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.TagAdapter tagAdapter = new InventoryHelper.TagAdapter();
      // The printer-join URI lets tags be filtered by printer_uid.
      Uri uri = InventoryContract.Tag.contentForPrintersUriWithAccount(account);
      return getResultList(uri, "printer_uid=?", new String[]{printerUid}, "name", status, tagAdapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void assignTagsToPrinter(String printerUid, List<String> tagIds, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.TagPrinterBulkContentValuesAdapter adapter = new InventoryHelper.TagPrinterBulkContentValuesAdapter();
      Uri uri = InventoryContract.PrinterTag.contentUriWithAccount(account);
      // One TagPrinter is built per tag, all for the same printer, and they are stored and posted
      // as one batch.
      createObjectsV3(buildTagPrinterList(tagIds, printerUid), "tag",
          adapter, "/v3/merchants/%s/tag_printers", uri, 10, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void removeTagsFromPrinter(String printerUid, List<String> tagIds, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.PrinterTag.contentUriWithAccount(account);
      String where = "printer_uid=? AND tag_uuid=?";

      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(tagIds.size());
      for (String uuid : tagIds) {
        // Each delete matches both the printer uid and the tag id, so the printer's other tags
        // stay in place.
        ops.add(ContentProviderOperation.newDelete(uri).withSelection(where, new String[]{printerUid, uuid}).build());
      }

      try {
        context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
      } catch (Exception e) {
        ALog.w(this, e, "Delete from DB failed");
        status.setStatus(500, "Delete from DB failed: " + e.getMessage());
        return;
      }

      // The server request is posted only after all the local deletes in the batch succeeded.
      deleteObjectsV3(buildTagPrinterList(tagIds, printerUid), "tag",
          "/v3/merchants/%s/tag_printers", 10, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public ItemGroup getItemGroup(String id, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    if (TextUtils.isEmpty(id)) {
      status.setStatus(400, "Invalid itemGroupId");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.ItemGroupAdapter itemGroupAdapter = new InventoryHelper.ItemGroupAdapter();
      // A missing group gives status 404 and null.
      return getResult(InventoryContract.ItemGroup.contentUriWithAccount(account), "uuid=?", new String[]{id},
          status, itemGroupAdapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public ItemGroup createItemGroup(ItemGroup itemGroup, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.ItemGroupContentValuesAdapter adapter = new InventoryHelper.ItemGroupContentValuesAdapter();
      Uri uri = InventoryContract.ItemGroup.contentUriWithAccount(account);
      // The group is stored, and a PUT to its v3 path is queued with type 13.
      String id = createObjectV3(itemGroup, "item_group", adapter, "/v3/merchants/%s/item_groups/%s", uri, 13, status);
      // As with tags, the status decides, since an id can come back even when queuing the task
      // failed.
      if (!status.isSuccess())
      {
        return null;
      }
      itemGroup.setId(id);
      itemGroup.resetChangeLog();
      return itemGroup;
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateItemGroup(ItemGroup itemGroup, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.ItemGroupContentValuesAdapter adapter = new InventoryHelper.ItemGroupContentValuesAdapter();
      Uri uri = InventoryContract.ItemGroup.contentUriWithAccount(account);

      String id = itemGroup.getId();
      // The whole group is posted to its v3 path after the local row is updated.
      updateObjectV3(id, itemGroup, "item_group", adapter, "/v3/merchants/%s/item_groups/%s", uri, "uuid=?", new String[]{id}, 13, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void deleteItemGroup(String id, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.ItemGroup.contentUriWithAccount(account);
      // This queues a DELETE for the group only if its local row was removed.
      deleteObjectV3(id, "item_group", "/v3/merchants/%s/item_groups/%s", uri,
          "uuid=?", new String[]{id},
          13, status);

      // Items that point at this group get item_group_uuid set to null. This runs whether or not
      // the group row was deleted.
      ContentValues values = new ContentValues();
      values.put("item_group_uuid", (String) null);
      Uri itemUri = InventoryContract.Item.contentUriWithAccount(account);
      context.getContentResolver().update(itemUri, values,
          "item_group_uuid=?", new String[]{id});
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<Attribute> getAttributes(ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.AttributeAdapter adapter = new InventoryHelper.AttributeAdapter();
      Uri uri = InventoryContract.Attribute.contentUriWithAccount(account);
      // The list is capped at MAXIMUM_ITEMS_TO_RETURN, so more attributes give 421 and null.
      return getResultList(uri, null, null, "name", MAXIMUM_ITEMS_TO_RETURN, status, adapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Attribute getAttribute(String attributeId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    if (TextUtils.isEmpty(attributeId)) {
      status.setStatus(400, "Invalid attributeId");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.AttributeAdapter adapter = new InventoryHelper.AttributeAdapter();
      Uri uri = InventoryContract.Attribute.contentUriWithAccount(account);
      return getResult(uri, "uuid=?", new String[]{attributeId}, status, adapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Attribute createAttribute(Attribute attribute, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.AttributeContentValuesAdapter adapter = new InventoryHelper.AttributeContentValuesAdapter();
      Uri uri = InventoryContract.Attribute.contentUriWithAccount(account);
      // The attribute is stored, and a PUT to its v3 path is queued with type 11. The status
      // decides success, as with tags.
      String id = createObjectV3(attribute, "attribute", adapter, "/v3/merchants/%s/attributes/%s", uri, 11, status);
      if (!status.isSuccess())
      {
        return null;
      }
      attribute.setId(id);
      attribute.resetChangeLog();
      return attribute;
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateAttribute(Attribute attribute, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.AttributeContentValuesAdapter adapter = new InventoryHelper.AttributeContentValuesAdapter();
      Uri uri = InventoryContract.Attribute.contentUriWithAccount(account);
      String id = attribute.getId();
      // The local row is updated, and the full attribute is posted under type 11.
      updateObjectV3(id, attribute, "attribute", adapter, "/v3/merchants/%s/attributes/%s", uri, "uuid=?", new String[]{id}, 11, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void deleteAttribute(String attributeId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Attribute.contentUriWithAccount(account);
      // This queues a DELETE for the attribute's v3 path only if its local row was removed.
      deleteObjectV3(attributeId, "attribute", "/v3/merchants/%s/attributes/%s", uri, "uuid=?", new String[]{attributeId},
          11, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<Option> getOptions(ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Option.contentUriWithAccount(account);
      InventoryHelper.OptionAdapter adapter = new InventoryHelper.OptionAdapter();
      // The list is capped at MAXIMUM_ITEMS_TO_RETURN, so more options give 421 and null.
      return getResultList(uri, null, null, "name", MAXIMUM_ITEMS_TO_RETURN, status, adapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Option getOption(String optionId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }


    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    if (TextUtils.isEmpty(optionId)) {
      status.setStatus(400, "Invalid option id: " + optionId);
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.OptionAdapter adapter = new InventoryHelper.OptionAdapter();
      Uri uri = InventoryContract.Option.contentUriWithAccount(account);
      return getResult(uri, "uuid=?", new String[]{optionId}, status, adapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public Option createOption(Option option, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }
    // The option's server path lies under its attribute, so an option without an attribute id is
    // refused before any write.
    String attrId = getAttrIdFromOption(option);
    if (TextUtils.isEmpty(attrId)) {
      status.setStatus(400, "Attribute ref missing or malformed");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.OptionContentValuesAdapter adapter = new InventoryHelper.OptionContentValuesAdapter();
      Uri uri = InventoryContract.Option.contentUriWithAccount(account);
      // The attribute id is fixed into the path now. For attribute A1 the path becomes
      // /v3/merchants/%s/attributes/A1/options/%s, and createObjectV3 fills in the merchant id and
      // the new option id.
      String id = createObjectV3(option, "option", adapter, "/v3/merchants/%s/attributes/" + attrId + "/options/%s", uri, 12, status);
      if (!status.isSuccess())
      {
        return null;
      }
      option.setId(id);
      option.resetChangeLog();
      return option;
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void updateOption(Option option, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    String attrId = getAttrIdFromOption(option);
    if (TextUtils.isEmpty(attrId)) {
      status.setStatus(400, "Attribute ref missing or malformed");
      return;
    }
    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.OptionContentValuesAdapter adapter = new InventoryHelper.OptionContentValuesAdapter();
      Uri uri = InventoryContract.Option.contentUriWithAccount(account);
      String id = option.getId();
      // The update uses the same nested path, built from the attribute that this option carries.
      updateObjectV3(id, option, "options", adapter, "/v3/merchants/%s/attributes/" + attrId + "/options/%s", uri, "uuid=?", new String[]{id}, 12, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * Returns null when the option has no attribute reference, which callers treat the same as an
   * empty id.
   */
  private String getAttrIdFromOption(Option option) {
    Reference attr = option.getAttribute();
    return attr == null ? null : attr.getId();
  }

  @Override
  public void deleteOption(String optionId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    // The option is read first because the delete path needs its attribute id. Any lookup failure,
    // including a 404, is reported as 400 Unknown option.
    Option option = getOption(optionId, status);
    if (option == null || !status.isSuccess()) {
      status.setStatus(400, "Unknown option");
      return;
    }
    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Option.contentUriWithAccount(account);
      // The attribute id comes from the stored option, not from the caller.
      boolean deleted = deleteObjectV3(optionId, "option", "/v3/merchants/%s/attributes/" + getAttrIdFromOption(option) + "/options/%s", uri, "uuid=?", new String[]{optionId},
          12, status);
      if (deleted) {
        // The option's item links are removed only when the option row itself was deleted.
        context.getContentResolver().delete(InventoryContract.ItemOption.contentUriWithAccount(account), "option_uuid=?", new String[]{optionId});
      }
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public List<Option> getOptionsForItem(String itemId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    if (TextUtils.isEmpty(itemId)) {
      status.setStatus(400, "Item id missing");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.OptionAdapter adapter = new InventoryHelper.OptionAdapter();
      Uri uri = InventoryContract.Option.contentForItemsUriWithAccount(account);
      // The item-join URI lets options be filtered by item_uuid.
      return getResultList(uri, "item_uuid=?", new String[]{itemId}, "name", status, adapter);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void assignOptionsToItem(String itemId, List<String> optionIds, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    long token = Binder.clearCallingIdentity();
    try {
      InventoryHelper.OptionItemBulkContentValuesAdapter adapter = new InventoryHelper.OptionItemBulkContentValuesAdapter();
      Uri uri = InventoryContract.ItemOption.contentUriWithAccount(account);
      // One OptionItem is built per option, all for the given item, and they are stored and posted
      // together with type 12.
      createObjectsV3(buildOptionItemList(optionIds, Collections.singletonList(itemId)), "option", adapter, "/v3/merchants/%s/option_items", uri,
          12, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  @Override
  public void removeOptionsFromItem(String itemId, List<String> optionIds, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    long token = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.ItemOption.contentUriWithAccount(account);
      // One delete per option, each matched on both the item and the option.
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(optionIds.size());
      for (String uuid : optionIds) {
        ops.add(ContentProviderOperation.newDelete(uri).withSelection("item_uuid=? AND option_uuid=?",
            new String[]{itemId, uuid}).build());
      }

      try {
        context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
      } catch (Exception e) {
        // If the local batch fails, the call returns before the server removal is queued.
        status.setStatus(500, "Delete from DB failed: " + e.getMessage());
        return;
      }
      // The server gets the same pairs posted to option_items with delete=true.
      deleteObjectsV3(buildOptionItemList(optionIds, Collections.singletonList(itemId)), "option", "/v3/merchants/%s/option_items",
          12, status);
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * There is no permission check or identity clearing here, because the callers have already done
   * both.
   */
  private Category getCategory(String categoryId, ResultStatus status) throws RemoteException {
    return getResult(InventoryContract.Category.contentUriWithAccount(account), "uuid = ?",
        new String[]{categoryId}, status,
        new InventoryHelper.CategoryAdapter());
  }

  /**
   * This is used only after createModifier has cleared the identity, to read back the new row.
   */
  private Modifier getModifier(String modifierId, ResultStatus status) throws RemoteException {
    return getResult(InventoryContract.Modifier.contentUriWithAccount(account), "uuid = ?",
        new String[]{modifierId}, status,
        new InventoryHelper.ModifierAdapter());
  }

  /**
   * Categories are loaded once for the whole list and passed to the item adapter with this binder.
   * The public getCategories repeats the permission check.
   */
  private List<Item> getItems(boolean withCategories, ResultStatus status) throws RemoteException {
    List<Category> categories = withCategories ? getCategories(null) : null;

    InventoryHelper.ItemAdapter adapter = new InventoryHelper.ItemAdapter(this, categories);
    // The 500-item cap applies, so an account with more items gets 421 and null from both public
    // list calls.
    return getResultList(InventoryContract.Item.contentUriWithAccount(account),
        null, null, "name",
        MAXIMUM_ITEMS_TO_RETURN, status,
        adapter);
  }

  private Item getItem(String itemId, boolean withCategories, ResultStatus status) throws RemoteException {
    // The status must not be null here, because both public callers replace a null one before
    // calling.
    if (TextUtils.isEmpty(itemId)) {
      status.setStatus(400, "Invalid itemId");
      return null;
    }

    List<Category> categories = withCategories ? getCategories(null) : null;
    InventoryHelper.ItemAdapter adapter = new InventoryHelper.ItemAdapter(this, categories);
    return getResult(InventoryContract.Item.contentUriWithAccount(account), "uuid = ?",
        new String[]{itemId}, status,
        adapter);
  }

  @Override
  public List<com.calvotro.sdk.v3.inventory.ModifierGroup> getModifierGroupsForItem(String itemId, ResultStatus status) throws RemoteException {
    if (status == null)
    {
      status = new ResultStatus();
    }

    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    if (TextUtils.isEmpty(itemId)) {
      status.setStatus(400, "Invalid itemId");
      return null;
    }

    long token = Binder.clearCallingIdentity();
    try {
      // Each link row yields its group id, which is then loaded in full, so the list follows the
      // link table's own order.
      return getResultList(InventoryContract.ItemModifierGroup.contentUriWithAccount(account),
          "item_id = ?", new String[]{itemId}, null, status,
          new CursorObjectAdapter<com.calvotro.sdk.v3.inventory.ModifierGroup>() {
            @Override
            public String[] getProjection() {
              return new String[]{"group_id"};
            }

            @Override
            public com.calvotro.sdk.v3.inventory.ModifierGroup getObjectFromCursor(Cursor cursor) throws Exception {
              String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
              // Each group is loaded with its items. The null status keeps per-row errors out of
              // this result, and groups that are not found come back null and are skipped.
              return V3InventoryBinder.this.getModifierGroup(groupId, true, null);
            }
          });
    } finally {
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * With includeItems false the stored group is returned without its items, as the list and create
   * paths want.
   */
  private com.calvotro.sdk.v3.inventory.ModifierGroup getModifierGroup(String groupId, boolean includeItems, ResultStatus status) {
    if (TextUtils.isEmpty(groupId)) {
      status.setStatus(400, "Invalid " + "modifierGroupId");
      return null;
    }

    InventoryHelper.ModifierGroupAdapter modifierGroupAdapter = new InventoryHelper.ModifierGroupAdapter(this, includeItems);
    return getResult(InventoryContract.Group.contentUriWithAccount(account),
        "uuid = ?", new String[]{groupId}, status, modifierGroupAdapter);
  }

  /**
   * Gets the result of a given query and the adapter to handle the result.
   *
   * @param uri          uri of the given query
   * @param selection    SQL selection
   * @param selectionArgs arguments for the selection
   * @param status       Status of the request
   * @param adapter      adapts the cursor result to an object
   * @param <T>          Object type that the cursor is adapting to
   * @return the result that the query retrieved or null if could not get the result
   */
  private <T> T getResult(Uri uri, String selection, String[] selectionArgs, ResultStatus status, CursorObjectAdapter<T> adapter) {
    // A local status lets the internal callers that pass null still go through the same error
    // paths.
    if (status == null) {
      status = new ResultStatus();
    }

    T result = null;
    Cursor cursor = null;
    try {
      // The projection comes from the adapter and no sort order is given, because at most one row
      // is expected.
      cursor = context.getContentResolver().query(uri, adapter.getProjection(), selection, selectionArgs, null);
      if (cursor == null) {
        ALog.e(this, "Error retrieving from local DB");
        status.setStatus(500, "Error retrieving from local DB");
        return null;
      } else {
        if (cursor.moveToFirst()) {
          // Only the first row is turned into an object, and no rows at all gives 404.
          result = adapter.getObjectFromCursor(cursor);
        } else {
          status.setStatus(404, "Object not found in local DB");
          return null;
        }

        // A second row sets 500 but still returns the first row's object, so callers that ignore
        // the status get a value.
        if (cursor.moveToNext()) {
          status.setStatus(500, "More than one result found");
          return result;
        }
      }
    } catch (Exception e) {
      ALog.e(this, e, "Error retrieving result");
      status.setStatus(500, "Error retrieving result: " + e.getMessage());
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // Only the single-row case reaches this point, where the status becomes 200 or 203 depending
    // on the merchant's connection.
    setResultStatusOK(status);
    return result;
  }

  /**
   * Gets the result of a given query and the adapter to handle the result.
   *
   * @param uri          uri of the given query
   * @param selection    SQL selection
   * @param selectionArgs arguments for the selection
   * @param sortOrder    how to sort the result
   * @param status       Status of the request
   * @param adapter      adapts the cursor result to an object
   * @param <T>          Object type that the cursor is adapting to
   * @return list of the result, the list will be populated appropriately or empty if no results are found
   */
  private <T> List<T> getResultList(Uri uri, String selection, String[] selectionArgs, String sortOrder, ResultStatus status, CursorObjectAdapter<T> adapter) {
    // A limit of -1 means no cap, so these lists are never refused for their size.
    return getResultList(uri, selection, selectionArgs, sortOrder, -1, status, adapter);
  }

  /**
   * Gets the result of a given query and the adapter to handle the result.
   *
   * @param uri          uri of the given query
   * @param selection    SQL selection
   * @param selectionArgs arguments for the selection
   * @param sortOrder    how to sort the result
   * @param status       Status of the request
   * @param adapter      adapts the cursor result to an object
   * @param <T>          Object type that the cursor is adapting to
   * @return list of the result, the list will be populated appropriately or empty if no results are found
   */
  private <T> List<T> getResultList(Uri uri, String selection, String[] selectionArgs, String sortOrder, int limit, ResultStatus status, CursorObjectAdapter<T> adapter) {
    if (status == null) {
      status = new ResultStatus();
    }
    // The list starts empty, so a query with no rows returns an empty list rather than null.
    List<T> results = new ArrayList();
    Cursor cursor = null;

    try {
      cursor = context.getContentResolver().query(uri, adapter.getProjection(), selection, selectionArgs, sortOrder);
      if (cursor == null) {
        status.setStatus(500, "Error retrieving from local DB");
      } else if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          T object = adapter.getObjectFromCursor(cursor);
          // The cap is checked after the adapter runs, against the objects already kept. With a
          // limit of 500, exactly 500 rows pass, and the 501st is refused with 421 and null.
          if (limit != -1 && results.size() >= limit) {
            status.setStatus(421, "Response can not exceed " + limit + " items");
            return null;
          }

          // Rows the adapter maps to null are dropped and do not count toward the limit.
          if (object != null) {
            results.add(object);
          }

          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      ALog.e(this, e, "Error getting results");
      status.setStatus(500, "Error getting results: " + e.getMessage());
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // Every path that does not return early ends here, where the status is set to 200 or 203 when
    // a merchant exists for the account.
    setResultStatusOK(status);
    return results;
  }

  /**
   * Inserts the object locally under a newly generated ID, which is passed to the content values adapter,
   * and queues the create request when a request URI is given.
   * @return the object id, null if not created
   */
  private <T> String createObject(T object, String objectType, ContentValuesAdapter<T> adapter, ObjectRequestAdapter<T> objectRequestAdapter, String requestUri, Uri contentUri, int objectQueueType,  ResultStatus status) throws RemoteException {
    // Creates a row under a fresh id using the content values adapter. Only when a request URI is
    // given does it queue a POST built by the request adapter. The status must not be null.
    if (object == null) {
      status.setStatus(400, objectType + " must not be null");
      return null;
    }
      if (validateFailed(object, objectType, status)) {
        return null;
      }

      // The id is made here, before the content values, because the adapter writes it into the
      // row.
      String objectId = Ids.nextBase32Id();
      ContentValues values = adapter.getContentValuesFromObject(objectId, object);
      // The server request is queued only after the row exists locally. A failed insert gives 500
      // and queues nothing.
      if (context.getContentResolver().insert(contentUri, values) != null) {
        if (requestUri != null) {
          EngineMerchantImpl merchant = getMerchant();
          CoreBaseRequest request = objectRequestAdapter.getCreateRequestFromObject(objectId, object);
          // Only the merchant id is filled in, so the URI template must hold exactly one %s. For
          // example, /v2/merchant/%s/inventory/categories becomes
          // /v2/merchant/M/inventory/categories.
          String uri = String.format(Locale.US, requestUri, merchant.getId());
          TaskQueueHelper.addPostBlocking(context, request, uri, objectQueueType, objectId);
        }
        status.setStatusCode(202); //ACCEPTED
        return objectId;
      } else {
        status.setStatus(500, "Failed to insert into local DB");
        return null;
      }
  }

  /**
   * Inserts the object locally under a newly generated ID and queues a PUT request for it.
   * @param <T> object is a jsonifable
   * @return the object id, null if not inserted into the local DB
   * @throws RemoteException
   */
  private <T extends JSONifiable> String createObjectV3(T object, String objectType, ContentValuesAdapter<T> adapter,
      String requestUri, Uri contentUri, int objectQueueType, ResultStatus status) throws RemoteException {
    // This is the v3 creation path: it validates, stores the row under a new id, and queues a PUT
    // of the object itself.
    if (object == null) {
      status.setStatus(400, objectType + " must not be null");
      return null;
    }

    if (validateFailed(object, objectType, status)) {
      return null;
    }

    String objectId = Ids.nextBase32Id();
    ContentValues values = adapter.getContentValuesFromObject(objectId, object);
    if (context.getContentResolver().insert(contentUri, values) != null) {
      EngineMerchantImpl merchant = getMerchant();
      // Both the merchant id and the new id are filled in, so /v3/merchants/%s/tags/%s becomes
      // /v3/merchants/M/tags/N.
      String uri = String.format(Locale.US, requestUri, merchant.getId(), objectId);

      // The object itself is serialized as the JSON body, so the server gets the same fields as
      // the caller, with the id carried in the path.
      Task task = new Task.Builder().method(Task.Method.PUT).uri(uri).jsonifiable(object)
          .objectType(objectQueueType).objectKey(objectId).build();
      // If queuing fails, the status becomes 500 while the row stays and its id is still returned.
      // Callers that check the status catch this case.
      if (TaskQueue.getInstance().insert(context, task)) {
        status.setStatusCode(202); //ACCEPTED
      } else {
        status.setStatus(500, "Failed to insert request to server");
      }
    } else {
      status.setStatus(500, "Failed to insert into local DB");
      return null;
    }

    return objectId;
  }

  /**
   * Validates the whole list before writing any of it. The rows are bulk-inserted, and the list is
   * then posted as one request.
   */
  private <T extends JSONifiable> boolean createObjectsV3(List<T> objects, String objectType, BulkContentValuesAdapter<List<T>> adapter,
      String requestUri, Uri contentUri, int objectQueueType, ResultStatus status) throws RemoteException {
    if (objects == null || objects.size() == 0) {
      status.setStatus(400, objectType + " must not be null or empty");
      return false;
    }

    for (T object : objects) {
      // The first invalid object stops the call before anything is stored.
      if (validateFailed(object, objectType, status)) {
        return false;
      }
    }

    ContentValues[] contentValuesList = adapter.getContentValuesArray(objects);
    // The request is queued only when bulkInsert reports at least one row. With 0 rows nothing is
    // queued, yet the status below is still 202.
    if (context.getContentResolver().bulkInsert(contentUri, contentValuesList) > 0) {
      if (requestUri != null) {
        EngineMerchantImpl merchant = getMerchant();
        String uri = String.format(Locale.US, requestUri, merchant.getId());
        // The whole list is one POST with no object key, so all the links travel in a single task.
        TaskQueueHelper.addPostBlocking(context, objects, uri, objectQueueType, null);
      }
    }
    status.setStatusCode(202); //ACCEPTED
    return true;
  }

  /**
   * Updates the matching rows. When a request URI is given, it queues each update request from the
   * request adapter to the same path.
   */
  private <T> boolean updateObject(String objectId, T object, String objectType, ContentValuesAdapter<T> adapter, ObjectRequestAdapter<T> objectRequestAdapter,
      String requestUri, Uri contentUri, String where, String[] whereArgs, int objectQueueType, ResultStatus status) throws RemoteException {
    // An empty id is refused because it fills both the where arguments and the request path.
    if (object == null || TextUtils.isEmpty(objectId)) {
      status.setStatus(400, "Invalid " + objectType);
      return false;
    }
      if (validateFailed(object, objectType, status)) {
        return false;
      }

      ContentValues values = adapter.getContentValuesFromObject(objectId, object);

      int updated = context.getContentResolver().update(contentUri, values, where, whereArgs);
      if (updated > 0) {
        if (requestUri != null) {
          EngineMerchantImpl merchant = getMerchant();
          String uri = String.format(Locale.US, requestUri, merchant.getId(), objectId);
          // One POST is queued for each request in the adapter's array, all to the same URI and
          // under the same key.
          for (CoreBaseRequest request : objectRequestAdapter.getUpdateRequestsFromObject(objectId, object)) {
            TaskQueueHelper.addPostBlocking(context, request, uri, objectQueueType, objectId);
          }
        }
        status.setStatusCode(202); //ACCEPTED
      } else {
        // When nothing was updated, the result is 404 and no request is queued.
        status.setStatus(404, "Failed to update " + objectType + " in local DB");
      }
      return updated > 0;
  }

  /**
   * Updates the matching rows, or inserts the object when no row was updated. Only the local DB is changed.
   */
  private <T> boolean updateOrInsertObject(String objectId, T object, String objectType, ContentValuesAdapter<T> adapter,
      Uri contentUri, String where, String[] whereArgs, ResultStatus status) throws RemoteException {
    // This is the upsert path used for stock. It only touches the local table and never queues a
    // server request.
    if (object == null || TextUtils.isEmpty(objectId)) {
      status.setStatus(400, "Invalid " + objectType);
      return false;
    }

    if (validateFailed(object, objectType, status)) {
      return false;
    }

    ContentValues values = adapter.getContentValuesFromObject(objectId, object);

    int updated = context.getContentResolver().update(contentUri, values, where, whereArgs);
    // An insert is tried only when the update matched no row. If that insert also fails, the
    // result is 404.
    if (updated == 0) {
      if (context.getContentResolver().insert(contentUri, values) == null) {
        status.setStatus(404, "Failed to update " + objectType + " in local DB");
        return false;
      }
    }
    status.setStatusCode(202); //ACCEPTED
    return true;
  }

  /**
   * This is the v3 update path: a local update, then a POST of the whole object to the object's
   * own path.
   */
  private <T extends JSONifiable> boolean updateObjectV3(String objectId, T object, String objectType, ContentValuesAdapter<T> adapter,
      String requestUri, Uri contentUri, String where, String[] whereArgs, int objectQueueType, ResultStatus status) throws RemoteException {
    if (object == null || TextUtils.isEmpty(objectId)) {
      status.setStatus(400, "Invalid " + objectType);
      return false;
    }

    if (validateFailed(object, objectType, status)) {
      return false;
    }

    ContentValues values = adapter.getContentValuesFromObject(objectId, object);

    int updated = context.getContentResolver().update(contentUri, values, where, whereArgs);
    if (updated > 0) {
      EngineMerchantImpl merchant = getMerchant();
      String uri = String.format(Locale.US, requestUri, merchant.getId(), objectId);
      // The full object is the request body, keyed by its id, and it is queued only after at least
      // one row was updated.
      TaskQueueHelper.addPostBlocking(context, object, uri, objectQueueType, objectId);
      status.setStatusCode(202); //ACCEPTED
    } else {
      status.setStatus(404, "Failed to update " + objectType + " in local DB");
    }
    return updated > 0;
  }

  /**
   * Deletes the local rows. When a request URI is given, it queues an empty POST to that path,
   * formatted with the merchant id and the object id.
   */
  private boolean deleteObject(String objectId, String objectType, String requestUri, Uri contentUri, String where,
      String[] whereArgs, int objectQueueType, ResultStatus status) throws RemoteException {
    if (TextUtils.isEmpty(objectId)) {
      status.setStatus(400, "Invalid ID for " + objectType);
      return false;
    }

    // The server request is queued only when the local delete removed a row. Otherwise the result
    // is 404.
    if (context.getContentResolver().delete(contentUri, where, whereArgs) > 0) {
      if (requestUri != null) {
        EngineMerchantImpl merchant = getMerchant();
        String url = String.format(Locale.US, requestUri, merchant.getId(), objectId);

        TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), url, objectQueueType, objectId);
      }
      status.setStatusCode(202); //ACCEPTED
    } else {
      status.setStatus(404, "Failed to delete " + objectType + " from local DB");
      return false;
    }
    return true;
  }

  private <T extends JSONifiable> boolean deleteObjectV3(String objectId, String objectType, String requestUri, Uri contentUri, String where, String[] whereArgs, int objectQueueType,
      ResultStatus status) throws RemoteException {
    // This is the v3 delete path: a local delete, then an HTTP DELETE task for the object's path.
    if (TextUtils.isEmpty(objectId)) {
      status.setStatus(400, "Invalid " + objectType);
      return false;
    }

    int deleted = context.getContentResolver().delete(contentUri, where, whereArgs);
    if (deleted > 0) {
      EngineMerchantImpl merchant = getMerchant();
      String uri = String.format(Locale.US, requestUri, merchant.getId(), objectId);
      // The DELETE task has no body and is keyed by the object id.
      TaskQueueHelper.addDeleteBlocking(context, uri, objectQueueType, objectId);
      status.setStatusCode(202); //ACCEPTED
    } else {
      status.setStatus(404, "Failed to update " + objectType + " in local DB");
    }
    return deleted > 0;
  }

  /**
   * Sends link removals to the server only. The callers delete the local rows themselves before
   * calling this.
   */
  private <T extends JSONifiable> boolean deleteObjectsV3(List<T> objectIds, String objectType, String requestUri, int objectQueueType, ResultStatus status) throws RemoteException {
    if (objectIds == null || objectIds.size() == 0) {
      status.setStatus(400, objectType + " must not be null or empty");
      return false;
    }

    for (T object : objectIds) {
      if (validateFailed(object, objectType, status)) {
        return false;
      }
    }

    EngineMerchantImpl merchant = getMerchant();
    // The query flag marks the POST as a removal. For example, /v3/merchants/%s/tag_items becomes
    // /v3/merchants/M/tag_items?delete=true.
    Uri uri = Uri.parse(String.format(Locale.US, requestUri, merchant.getId()));
    uri = uri.buildUpon().appendQueryParameter("delete", "true").build();

    // The whole list is one POST with no key, the same shape as in createObjectsV3.
    TaskQueueHelper.addPostBlocking(context, objectIds, uri.toString(), objectQueueType, null);

    status.setStatusCode(202); //ACCEPTED
    return true;
  }

  /**
   * Validates a request object.
   *
   * @param object     The object to validate
   * @param objectType Object type, used to construct the error text
   * @param status     ResultStatus to put any error messages in
   * @return true if validation failed, else false
   */
  private static <T> boolean validateFailed(T object, String objectType, ResultStatus status) {
    // Only objects that implement Validator are checked, and any other object passes. Any
    // exception thrown from validate becomes 400 with its message.
    try {
      if (object instanceof Validator) {
        ((Validator) object).validate();
      }
    } catch (Exception e) {
      status.setStatus(400, "Invalid " + objectType + ": " + e.getMessage());
      return true;
    }
    return false;
  }

  private void setResultStatusOK(ResultStatus status) {
    if (status != null) {
      // Nothing changes when the status is null or no merchant exists for the account. Otherwise
      // the code is 203 while disconnected and 200 in any other connection state.
      Merchant merchant = MerchantFactory.getByAccount(context, account);
      if (merchant != null) {
        if (merchant.getConnectionStatus() == Merchant.ConnectionState.DISCONNECTED) {
          status.setStatusCode(203);
        } else {
          status.setStatusCode(200);
        }
      }
    }
  }

  /**
   * Only a SecurityException from checkAllowed becomes 403 with a false result. The exception for
   * a null permission is not caught and reaches the caller.
   */
  private boolean hasPermission(Permission permission, ResultStatus status) {
    try {
      if (permission == null) {
        throw new IllegalArgumentException("hasPermission(): permission must not be null");
      }

      AppPermissions perm = AppPermissions.instance(context);
      perm.checkAllowed(permission);
      return true;
    } catch (SecurityException e) {
      ALog.i(this, e, "Calling process doesn't have appropriate permission");
      status.setStatus(403, "App doesn't have required permission: " + e.getMessage());
      return false;
    }
  }

  /**
   * Throws IllegalStateException when the account has no merchant. No caller catches it, so it
   * ends the remote call, after any local write that came before it.
   */
  private EngineMerchantImpl getMerchant() {
    EngineMerchantImpl merchant = MerchantFactory.getByAccount(context, account);
    if(merchant == null) {
      throw new IllegalStateException("Merchant not defined");
    }
    return merchant;
  }

  /**
   * Build a list of TagItems from a list of tag IDs and a list of item IDs
   */
  private static List<TagItem> buildTagItemList(List<String> tagIds, List<String> itemIds) {
    // Builds every item and tag pair, looping over items first. Items i1 and i2 with tags t1 and
    // t2 give (i1,t1), (i1,t2), (i2,t1) and (i2,t2).
    List<TagItem> tagItems = new ArrayList<TagItem>(itemIds.size() * tagIds.size());
    for (String itemId : itemIds) {
      for (String tagId : tagIds) {
        Item item = new Item().setId(itemId);
        Tag tag = new Tag().setId(tagId);
        tagItems.add(new TagItem().setItem(item).setTag(tag));
      }
    }
    return tagItems;
  }

  /**
   * Build a list of TagPrinters from a list of tag IDs and a printer UID
   */
  private static List<TagPrinter> buildTagPrinterList(List<String> tagIds, String printerUid) {
    List<TagPrinter> tagPrinters = new ArrayList<TagPrinter>(tagIds.size());

    Printer printer = new Printer();
    // A uid equal to the MY_LOCAL type name marks the local printer type. Any other uid is stored
    // as the printer's MAC.
    if (printerUid.equals(PrinterType.MY_LOCAL.name())) {
      printer.setType(PrinterType.MY_LOCAL);
    } else {
      printer.setMac(printerUid);
    }

    // One Printer instance is shared by every TagPrinter in the list, one entry per tag id.
    for (String tagId : tagIds) {
      Tag tag = new Tag().setId(tagId);
      tagPrinters.add(new TagPrinter().setPrinter(printer).setTag(tag));
    }
    return tagPrinters;
  }

  /**
   * Build a list of OptionItems from a list of option IDs and a list of item IDs
   */
  private static List<OptionItem> buildOptionItemList(List<String> optionIds, List<String> itemIds) {
    // Pairs are built items first, then options, so the list size is the product of the two list
    // sizes.
    List<OptionItem> optionItems = new ArrayList<OptionItem>(optionIds.size() * itemIds.size());
    for (String itemId : itemIds) {
      for (String optionId : optionIds) {
        Reference item = new Reference().setId(itemId);
        Reference option = new Reference().setId(optionId);
        optionItems.add(new OptionItem().setItem(item).setOption(option));
      }
    }
    return optionItems;
  }

  /**
   * Turns an SDK object into the older request types. Create returns a single request, while
   * update may return several, which updateObject queues one by one.
   */
  interface ObjectRequestAdapter<T> {
    CoreBaseRequest getCreateRequestFromObject(String id, T object);

    CoreBaseRequest[] getUpdateRequestsFromObject(String id, T object);
  }

  private final ObjectRequestAdapter<TaxRate> taxRateRequestAdapter = new ObjectRequestAdapter<TaxRate>() {
    @Override
    public CoreBaseRequest getCreateRequestFromObject(String id, TaxRate object) {
      String taxType = object.getTaxType() == null ? null : object.getTaxType().toString();
      com.calvotro.core.api.taxrates.TaxRate coreTaxRate = new com.calvotro.core.api.taxrates.TaxRate(
          id, object.getName(), object.getRate(), object.getTaxAmount(), taxType, object.getIsDefault(), false, null);
      return CreateTaxRequest.createInstance(coreTaxRate);
    }

    @Override
    public CoreBaseRequest[] getUpdateRequestsFromObject(String id, TaxRate object) {
      String taxType = object.getTaxType() == null ? null : object.getTaxType().toString();
      com.calvotro.core.api.taxrates.TaxRate coreTaxRate = new com.calvotro.core.api.taxrates.TaxRate(
          id, object.getName(), object.getRate(), object.getTaxAmount(), taxType, object.getIsDefault(), false, null);
      return new CoreBaseRequest[]{UpdateTaxRequest.createInstance(coreTaxRate)};
    }
  };

  /**
   * Used for both creating and updating modifiers on the v2 paths.
   */
  private final ObjectRequestAdapter<Modifier> modifierRequestAdapter = new ObjectRequestAdapter<Modifier>() {
    @Override
    public CoreBaseRequest getCreateRequestFromObject(String id, Modifier object) {
      // The create request carries the new local id, so the server object shares the id already
      // stored on the device.
      return com.calvotro.core.api.Modifier.CreateRequest.newInstance(id, object.getName(), object.getPrice(), object.getAlternateName());
    }

    @Override
    public CoreBaseRequest[] getUpdateRequestsFromObject(String id, Modifier object) {
      // The update request leaves out the id, because updateObject puts it in the request path.
      return new CoreBaseRequest[]{com.calvotro.core.api.Modifier.UpdateRequest.newInstance(object.getName(), object.getPrice(), object.getAlternateName())};
    }
  };

  /**
   * Used for both creating and updating categories on the v2 paths.
   */
  private final ObjectRequestAdapter<Category> categoryRequestAdapter = new ObjectRequestAdapter<Category>() {
    @Override
    public CoreBaseRequest getCreateRequestFromObject(String id, Category object) {

      String categDescrId = id;
      // The description carries the new id, the name, the sort order and the item ids taken from
      // the item references.
      CategoryDescription categoryDescription = new CategoryDescription(categDescrId, object.getName(),
          object.getSortOrder(), Utils.refListToStringIdList(object.getItems()));
      return CategoryDescription.CreateRequest.newInstance(categoryDescription);
    }

    @Override
    public CoreBaseRequest[] getUpdateRequestsFromObject(String id, Category object) {
      // A single update request carries the id, name, sort order and the full item id list.
      return new CoreBaseRequest[]{
          CategoryDescription.UpdateRequest.newInstance(id, object.getName(),
              object.getSortOrder(), Utils.refListToStringIdList(object.getItems()))};
    }
  };
}
