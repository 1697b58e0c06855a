/*
 * Serves the inventory service's remote calls for one account. It reads and writes items, tax
 * rates, modifiers, modifier groups, categories, discounts and tags in a local content provider,
 * then queues matching server requests. Most public methods first replace a null ResultStatus with
 * a local one and check read or write permission through hasPermission, reporting outcomes through
 * the status rather than by throwing. Reads go through getResult or getResultList, which query the
 * provider, map rows with a CursorObjectAdapter and finish with setResultStatusOK. Most writes
 * change the provider first and queue a request only after that change succeeds. Provider and
 * queue work runs with the Binder calling identity cleared, and the identity is restored
 * afterwards.
 */
package com.calvotro.engine.inventory.v1;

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
import com.calvotro.common.engine.Task;
import com.calvotro.common.engine.TaskQueue;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.message.CreateItemRequest;
import com.calvotro.common.message.UpdateItemRequest;
import com.calvotro.common.util.TaxRateHelper;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.ItemTaxRate;
import com.calvotro.core.api.modifiergroup.requests.UpdateModifierGroupRequest;
import com.calvotro.core.api.taxrates.requests.CreateTaxRequest;
import com.calvotro.core.api.taxrates.requests.UpdateTaxRequest;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.app.AppPermissions;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.inventory.BaseBinder;
import com.calvotro.engine.inventory.InventoryBinder;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.Validator;
import com.calvotro.sdk.v1.inventory.CategoryDescription;
import com.calvotro.sdk.v1.inventory.Discount;
import com.calvotro.sdk.v1.inventory.IInventoryService;
import com.calvotro.sdk.v1.inventory.Item;
import com.calvotro.sdk.v1.inventory.Modifier;
import com.calvotro.sdk.v1.inventory.ModifierGroup;
import com.calvotro.sdk.v1.inventory.Tag;
import com.calvotro.sdk.v1.inventory.TagItem;
import com.calvotro.sdk.v1.inventory.TaxRate;
import com.calvotro.sdk.v3.inventory.InventoryContract;
import com.calvotro.sdk.v3.inventory.TagPrinter;
import com.calvotro.sdk.v3.printer.Printer;
import com.calvotro.sdk.v3.printer.PrinterType;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class V1InventoryBinder extends IInventoryService.Stub implements BaseBinder, InventoryBinder {

  /**
   * Shared static adapter built from the Discount parcel creator. It is used both as the cursor
   * adapter for discount reads and as the content-values adapter for discount creates and updates,
   * so one instance serves every binder.
   */
  public static final GenericAdapter<Discount> DISCOUNT_ADAPTER = new GenericAdapter<Discount>(Discount.CREATOR);

  /**
   * Row cap passed to getResultList for items and tags. The check runs before each mapped object
   * is added, so exactly 500 rows succeed. At row 501 the list already holds 500, and the call
   * returns null with status 421.
   */
  private static final int MAXIMUM_ITEMS_TO_RETURN = 500;

  /**
   * Used for every content resolver call, for the task queue helpers and for AppPermissions and
   * MerchantFactory lookups.
   */
  private final Context context;
  /**
   * Scopes every content URI through contentUriWithAccount and picks the merchant whose id is
   * formatted into queued request paths.
   */
  private final Account account;

  /**
   * Converts an SDK TaxRate into the core tax-rate model. Create and update build the same object
   * from name, rate and default flag, with false as the fifth argument. Update wraps the single
   * request in an array because updateObject queues every element it is given.
   */
  private ObjectRequestAdapter<TaxRate> taxRateRequestAdapter = new ObjectRequestAdapter<TaxRate>() {
    @Override
    public CoreBaseRequest getCreateRequestFromObject(String id, TaxRate object) {
      com.calvotro.core.api.taxrates.TaxRate tr = new com.calvotro.core.api.taxrates.TaxRate(
              id,
              object.getName(),
              object.getRate(),
              object.getIsDefault(),
              false
      );
      return CreateTaxRequest.createInstance(tr);
    }

    @Override
    public CoreBaseRequest[] getUpdateRequestsFromObject(String id, TaxRate object) {
      com.calvotro.core.api.taxrates.TaxRate tr = new com.calvotro.core.api.taxrates.TaxRate(
              id,
              object.getName(),
              object.getRate(),
              object.getIsDefault(),
              false
      );
      return new CoreBaseRequest[]{UpdateTaxRequest.createInstance(tr)};
    }
  };

  /**
   * Turns an SDK ModifierGroup into core requests. Create sends only id, name and show-by-default,
   * while update also sends min required and max allowed. getShowByDefault must be non-null here,
   * because booleanValue is called on it directly.
   */
  private ObjectRequestAdapter<ModifierGroup> modifierGroupRequestAdapter = new ObjectRequestAdapter<ModifierGroup>() {

    @Override
    public CoreBaseRequest getCreateRequestFromObject(String id, ModifierGroup object) {
      return com.calvotro.core.api.modifiergroup.ModifierGroup.CreateRequest.newInstance(
              id, object.getName(), object.getShowByDefault().booleanValue());
    }

    @Override
    public CoreBaseRequest[] getUpdateRequestsFromObject(String id, ModifierGroup object) {
      com.calvotro.core.api.modifiergroup.ModifierGroup mg =
              new com.calvotro.core.api.modifiergroup.ModifierGroup(
                      id,
                      object.getName(),
                      object.getShowByDefault().booleanValue(),
                      object.getMinRequired(),
                      object.getMaxAllowed()
              );
      return new CoreBaseRequest[] {UpdateModifierGroupRequest.createInstance(mg)};
    }
  };

  /**
   * Builds modifier requests from name, price and alternate name. The update request carries no
   * id. The modifier is identified only by the uuid that updateObject formats into the request
   * path.
   */
  private ObjectRequestAdapter<Modifier> modifierRequestAdapter = new ObjectRequestAdapter<Modifier>() {

    @Override
    public CoreBaseRequest getCreateRequestFromObject(String id, Modifier object) {
      return com.calvotro.core.api.Modifier.CreateRequest.newInstance(id,
          object.getName(), object.getPrice(), object.getAlternateName());
    }

    @Override
    public CoreBaseRequest[] getUpdateRequestsFromObject(String id, Modifier object) {
      return new CoreBaseRequest[] {
          com.calvotro.core.api.Modifier.UpdateRequest.newInstance(
          object.getName(), object.getPrice(), object.getAlternateName())};
    }
  };

  /**
   * Maps a CategoryDescription, including its item id list and sort order, into core create and
   * update requests. createCategory queues the item list again separately after a successful
   * create.
   */
  private ObjectRequestAdapter<CategoryDescription> categoryRequestAdapter = new ObjectRequestAdapter<CategoryDescription>() {

    @Override
    public CoreBaseRequest getCreateRequestFromObject(String id, CategoryDescription object) {
      com.calvotro.core.api.CategoryDescription category =
          new com.calvotro.core.api.CategoryDescription(
              id, object.getName(), object.getSortOrder(), object.getItems());
      return com.calvotro.core.api.CategoryDescription.CreateRequest.newInstance(category);
    }

    @Override
    public CoreBaseRequest[] getUpdateRequestsFromObject(String id, CategoryDescription object) {
      return new CoreBaseRequest[] {
          com.calvotro.core.api.CategoryDescription.UpdateRequest.newInstance(
          id, object.getName(), object.getSortOrder(), object.getItems())};
    }
  };

  /**
   * Stores the context and account only. No provider or merchant lookup happens until a service
   * method runs.
   */
  public V1InventoryBinder(Context context, Account account) {
    this.context = context;
    this.account = account;
  }

  /**
   * The binder holds no resources of its own, so there is nothing to release.
   */
  @Override
  public void destroy() {
  }

  /**
   * Returns null with a 403 status when read permission is missing. Otherwise it lists items
   * sorted by name, up to MAXIMUM_ITEMS_TO_RETURN, without category data.
   */
  @Override
  public List<Item> getItems(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    return getItems(false, status);
  }

  /**
   * Same as getItems, except that every category is loaded first and handed to the item adapter,
   * so each returned item can carry its categories.
   */
  @Override
  public List<Item> getItemsWithCategories(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    return getItems(true, status);
  }

  /**
   * Lists only item uuids sorted by name, with no row cap, unlike getItems.
   */
  @Override
  public List<String> getItemIds(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    // The inline adapter asks the provider for just the uuid column and returns that string for
    // each row.
    return getResultList(InventoryContract.Item.contentUriWithAccount(account),
            null, null, "name", status, new V1InventoryHelper.CursorObjectAdapter<String>() {

              @Override
              public String[] getProjection() {
                return new String[] {"uuid"};
              }

              @Override
              public String getObjectFromCursor(Cursor c) throws Exception {
                return c.getString(c.getColumnIndex("uuid"));
              }

            });
  }

  /**
   * Delegates to the private getItem, which returns 400 for an empty id and 404 when no row
   * matches.
   */
  @Override
  public Item getItem(String id, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    return getItem(id, false, status);
  }

  /**
   * Like getItem, but it first loads all categories so the adapter can attach them to the item.
   */
  @Override
  public Item getItemWithCategories(String id, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    return getItem(id, true, status);
  }

  /**
   * Validates the item, inserts it locally under a new id, queues a create request and returns the
   * stored row read back. A null or invalid item yields 400 and null before anything is written.
   */
  @Override
  public Item createItem(Item item, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }
    if (item == null) {
      status.setStatus(400, "Item must not be null");
      return null;
    }
    try {
      item.validate();
    } catch (Exception e) {
      status.setStatus(400, "Invalid item: " + e.getMessage());
      return null;
    }

    // The provider and task queue are reached as this process rather than as the remote caller.
    // The finally block restores the caller's identity on every exit, including when an exception
    // is thrown.
    final long ident = Binder.clearCallingIdentity();
    try {
      // The id is generated before the insert, so the local row, the queued request's object key
      // and the returned item all share it.
      String uuid = Ids.nextBase32Id();
      Merchant merchant = getMerchant();
      Uri contentUri = InventoryContract.Item.contentUriWithAccount(account);
      V1InventoryHelper.ItemContentValuesAdapter adapter = new V1InventoryHelper.ItemContentValuesAdapter();
      ContentValues cv = adapter.getContentValuesFromObject(uuid, item);
      Uri uri = context.getContentResolver().insert(contentUri, cv);
      if (uri != null) {
        // The request is rebuilt from the same ContentValues that were inserted, so the server
        // receives exactly what was stored locally.
        ClientItem clientItem = ClientItem.fromContentValues(cv);
        CreateItemRequest request = CreateItemRequest.newInstance(clientItem);
        String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/items", merchant.getId());
        TaskQueueHelper.addPostBlocking(context, request, uriPath, 2, uuid);
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        // The 202 just set is overwritten on success. The public getItem re-reads the row and
        // setResultStatusOK sets 200, or 203 when the merchant is disconnected.
        return getItem(uuid, status);
      } else {
        status.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to insert into local DB");
        return null;
      }
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Needs a non-empty id and a valid item. It rewrites the matching row, and only when at least
   * one row changed does it queue an update to the item's path; otherwise the status is 404.
   */
  @Override
  public void updateItem(Item item, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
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

    final long ident = Binder.clearCallingIdentity();
    try {
      String uuid = item.getId();
      Uri contentUri = InventoryContract.Item.contentUriWithAccount(account);
      String[] selectionArgs = new String[] {uuid};
      V1InventoryHelper.ItemContentValuesAdapter adapter = new V1InventoryHelper.ItemContentValuesAdapter();
      ContentValues cv = adapter.getContentValuesFromObject(uuid, item);
      // The row is matched by uuid. The content values are rebuilt from the whole item, so every
      // mapped column is replaced, not just the changed ones.
      int rows = context.getContentResolver().update(contentUri, cv, "uuid = ?", selectionArgs);
      if (rows > 0) {
        Merchant merchant = getMerchant();
        String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/items/%s", merchant.getId(), uuid);
        UpdateItemRequest request = UpdateItemRequest.newInstance(ClientItem.fromContentValues(cv));
        TaskQueueHelper.addPostBlocking(context, request, uriPath, 2, uuid);
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
      } else {
        status.setStatus(HttpURLConnection.HTTP_NOT_FOUND, "Failed to update item in local DB");
      }
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Deletes by uuid. On success it queues an empty POST to the item's delete path with the item id
   * as object key; when no row matched, nothing is queued and the status is 404.
   */
  @Override
  public void deleteItem(String id, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    if (TextUtils.isEmpty(id)) {
      status.setStatus(400, "Invalid itemId");
      return;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      Uri contentUri = InventoryContract.Item.contentUriWithAccount(account);
      String[] selectionArgs = new String[] {id};
      int rows = context.getContentResolver().delete(contentUri, "uuid = ?",
              selectionArgs);
      if (rows > 0) {
        Merchant merchant = getMerchant();
        String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/items/%s/delete", merchant.getId(), id);
        TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath, 2, id);
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
      } else {
        status.setStatus(HttpURLConnection.HTTP_NOT_FOUND, "Failed to delete item from local DB");
      }
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Has no empty-id check of its own. getTaxRatesForItem calls it with a null status, in which
   * case a local status absorbs the result.
   */
  @Override
  public TaxRate getTaxRate(String id, ResultStatus status) {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    // An explicit projection of the six tax-rate columns that TaxRateAdapter reads.
    String[] projection = new String[] {
        "uuid",
        "name",
        "rate",
        "is_default",
        "tax_type",
        "tax_amount"
    };
    String selection = "uuid = ?";
    String[] selectionArgs = {id};

    return getResult(InventoryContract.TaxRate.contentUriWithAccount(account),
        projection, selection, selectionArgs, status,
        new V1InventoryHelper.TaxRateAdapter());
  }

  /**
   * Lists every tax rate sorted by name, with no row cap.
   */
  @Override
  public List<TaxRate> getTaxRates(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    return getResultList(InventoryContract.TaxRate.contentUriWithAccount(account), null, null,
        "name", status, new V1InventoryHelper.TaxRateAdapter());
  }

  /**
   * Works in two steps. It reads the item-to-tax-rate link rows, then looks up each linked rate
   * with getTaxRate. A link whose rate is missing maps to null, and getResultList skips nulls, so
   * such links drop out of the list.
   */
  @Override
  public List<TaxRate> getTaxRatesForItem(String itemId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    if (TextUtils.isEmpty(itemId)) {
      status.setStatus(400, "Invalid itemId");
      return null;
    }

    return getResultList(InventoryContract.ItemTaxRate.contentUriWithAccount(account),
        "item_uuid = ?", new String[] {itemId}, null, status,
        new V1InventoryHelper.CursorObjectAdapter<TaxRate>() {

          @Override
          public String[] getProjection() {
            return new String[] {"tax_rate_uuid"};
          }

          @Override
          public TaxRate getObjectFromCursor(Cursor c) throws Exception {
            String taxRateUuid = c.getString(c.getColumnIndex("tax_rate_uuid"));
            // The null status keeps per-row 404s from touching the caller's status. Only the outer
            // list's final status reaches the caller.
            return getTaxRate(taxRateUuid, null);
          }
        });
  }

  /**
   * Links the given tax rates to an item, one provider insert and one queued request per rate id.
   * Each insert that returns null is skipped without queuing, and the status still ends as 202.
   */
  @Override
  public void assignTaxRatesToItem(String itemId, List<String> ids, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    // Ids are accepted only at exactly 13 characters. For example, a 12-character item id gets 400
    // "Invalid itemId", and a null or empty ids list gets 400 "Invalid tax rate IDs".
    if (itemId == null || itemId.length() != 13) {
      status.setStatus(400, "Invalid itemId");
      return;
    } else if( ids != null && ids.size() > 0) {
      for (String id : ids) {
        if (id.length() != 13) {
          status.setStatus(400, "Invalid tax rate IDs");
          return;
        }
      }
    } else {
      status.setStatus(400, "Invalid tax rate IDs");
      return;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      Merchant merchant = getMerchant();
      Uri contentUri = InventoryContract.ItemTaxRate.contentUriWithAccount(account);
      for (String tid : ids) {
        // Each link is built as an ItemTaxRate with false as its third argument and turned into
        // content values by TaxRateHelper.
        ItemTaxRate itr = new ItemTaxRate(
                itemId,
                tid,
                false
        );
        ContentValues cv = TaxRateHelper.toContentValues(itr);
        Uri uri = context.getContentResolver().insert(contentUri, cv);
        if (uri != null) {
          String uriPath = "/v2/merchant/" + merchant.getId() + "/inventory/items/" + itemId + "/tax_rates/" + tid;
          TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath, 0, null);
        }
      }
      status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * The reverse of assignTaxRatesToItem, with the same 13-character checks. Each pair is deleted
   * separately, and a request is queued only for pairs that actually removed a row.
   */
  @Override
  public void removeTaxRatesFromItem(String itemId, List<String> ids, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    if (itemId == null || itemId.length() != 13) {
      status.setStatus(400, "Invalid itemId");
      return;
    } else if( ids != null && ids.size() > 0) {
      for (String id : ids) {
        if (id.length() != 13) {
          status.setStatus(400, "Invalid tax rate IDs");
          return;
        }
      }
    } else {
      status.setStatus(400, "Invalid tax rate IDs");
      return;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      Merchant merchant = getMerchant();
      Uri contentUri = InventoryContract.ItemTaxRate.contentUriWithAccount(account);
      for (String tid : ids) {
        String selection = "item_uuid = ? AND tax_rate_uuid = ?";
        String[] selectionArgs = new String[] {itemId, tid};
        // The selection matches both ids, so other tax rates linked to the same item are left
        // alone.
        int rows = context.getContentResolver().delete(contentUri, selection, selectionArgs);
        if (rows > 0) {
          String uriPath = "/v2/merchant/" + merchant.getId() + "/inventory/items/" + itemId + "/tax_rates/" + tid;
          TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath, 0, null);
        }
      }
      status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Returns 400 for an empty group id. Otherwise it lists the group's modifiers in sort_order,
   * which updateModifierSortOrder maintains.
   */
  @Override
  public List<Modifier> getModifiers(String modifierGroupId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    if (TextUtils.isEmpty(modifierGroupId)) {
      status.setStatus(400, "Invalid modifierGroupId");
      return null;
    }
    return getResultList(InventoryContract.Modifier.contentUriWithAccount(account),
        "group_id = ?", new String[]{modifierGroupId},
        "sort_order", status, new V1InventoryHelper.ModifierAdapter());
  }

  /**
   * Creates a modifier inside a group. Because createObject formats the suffix with only the
   * merchant id, the group id is encoded and concatenated into the suffix beforehand.
   */
  @Override
  public Modifier createModifier(String modifierGroupId, Modifier modifier, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    // The adapter is given the group id so the inserted row is tied to that group.
    V1InventoryHelper.ModifierContentValuesAdapter adapter = new V1InventoryHelper.ModifierContentValuesAdapter(modifierGroupId);
    String uuid = createObject(modifier, "modifier",
        adapter, modifierRequestAdapter,
        "/v2/merchant/%s/inventory/modifiers/groups/" + Uri.encode(modifierGroupId) + "/modifiers",
        InventoryContract.Modifier.contentUriWithAccount(account), 4, status);
    // The re-read uses a fresh status, so the caller's status keeps what createObject set, such as
    // 202 on success.
    return getModifier(uuid, null);
  }

  /**
   * Needs a non-null modifier with an id. The content-values adapter gets a null group id, and the
   * update request omits the id, which travels only in the formatted path.
   */
  @Override
  public void updateModifier(Modifier modifier, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    if (modifier == null || TextUtils.isEmpty(modifier.getId())) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid " + "modifier");
      return;
    }
    String uuid = modifier.getId();
    updateObject(uuid, modifier, "modifier", new V1InventoryHelper.ModifierContentValuesAdapter(null),
            modifierRequestAdapter, "/v2/merchant/%s/inventory/modifiers/%s",
            InventoryContract.Modifier.contentUriWithAccount(account),
            "uuid = ?", new String[] {uuid}, 4, status);
  }

  /**
   * Permission is checked here because deleteObject does none. deleteObject rejects an empty id
   * with 400.
   */
  @Override
  public void deleteModifier(String modifierId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    deleteObject(modifierId, "modifier", "/v2/merchant/%s/inventory/modifiers/%s/delete",
            InventoryContract.Modifier.contentUriWithAccount(account),
            "uuid = ?", new String[] {modifierId}, 4, status);
  }

  /**
   * Rewrites sort_order for a group's modifiers in list order, then queues the whole order as one
   * layout request. For ids [a, b, c], rows get a=0, b=1, c=2.
   */
  @Override
  public void updateModifierSortOrder(String modifierGroupId, List<String> modifierIds, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    Uri uri = InventoryContract.Modifier.contentUriWithAccount(account);
    // Each operation updates one row by group and uuid, so an id that does not belong to this
    // group matches no row and changes nothing.
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(modifierIds.size());
    int i = 0;
    for (String modifierId : modifierIds) {
      ops.add(
          ContentProviderOperation.newUpdate(uri)
              .withValue("sort_order", i++)
              .withSelection("group_id=? AND uuid=?",
                  new String[] {modifierGroupId, modifierId})
              .build()
      );
    }
    final long ident = Binder.clearCallingIdentity();
    try {
      // The batch goes through applyBatch on the inventory provider authority. On any exception
      // the identity is restored by hand and the call ends with 500 before anything is queued.
      context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
    } catch (Exception e) {
      ALog.w(this, e, "Update DB failed");
      status.setStatus(500, "Update DB failed: " + e.getMessage());
      Binder.restoreCallingIdentity(ident);
      return;
    }
    Merchant merchant = getMerchant();
    com.calvotro.core.api.modifiergroup.ModifierGroup.LayoutRequest request =
            com.calvotro.core.api.modifiergroup.ModifierGroup.LayoutRequest.newInstance(modifierIds);
    String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/modifiers/groups/%s/layout", merchant.getId(), modifierGroupId);
    TaskQueueHelper.addPostBlocking(context, request, uriPath, 5, modifierGroupId);
    Binder.restoreCallingIdentity(ident);
    status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
  }

  /**
   * Lists categories sorted by name with no cap. The private getItems and getItem call it with a
   * null status so its result does not leak into the caller's status.
   */
  @Override
  public List<CategoryDescription> getCategories(ResultStatus status) {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    return getResultList(InventoryContract.Category.contentUriWithAccount(account), null, null,
            "name", status, new V1InventoryHelper.CategoryAdapter());
  }

  /**
   * Creates the category row and its base request, then queues a separate request that sets the
   * category's item list. That second request is queued only when items were given and the create
   * returned an id.
   */
  @Override
  public CategoryDescription createCategory(CategoryDescription category, ResultStatus status)
          throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }
    if (category == null) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "category" + " must not be null");
      return null;
    }
    // The identity is cleared around the whole sequence. createObject clears and restores again
    // inside it, and its restore returns to this already-cleared identity.
    final long ident = Binder.clearCallingIdentity();
    try {
      List<String> cItems = category.getItems();
      // uuid is null if there was an error
      String uuid = createObject(category, "category",
              new V1InventoryHelper.CategoryContentValuesAdapter(cItems), categoryRequestAdapter,
              "/v2/merchant/%s/inventory/categories",
              InventoryContract.Category.contentUriWithAccount(account), 3, status);
      if (cItems != null && uuid != null) {
        Merchant merchant = getMerchant();
        com.calvotro.core.api.CategoryDescription.UpdateItemsRequest request =
                com.calvotro.core.api.CategoryDescription.UpdateItemsRequest.newInstance(cItems);
        // The item-list path targets the new category's id, and the request shares that id as its
        // object key with the create request.
        String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/categories/%s/items",
                merchant.getId(), uuid);
        TaskQueueHelper.addPostBlocking(context, request, uriPath,
                3, uuid);
      }
      // getCategory gets a fresh status, so the caller's status keeps the create outcome.
      return getCategory(uuid, null);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Needs a non-null description with an id. The item list is handed to both the content-values
   * adapter and the update request, so the stored list is replaced as a whole.
   */
  @Override
  public void updateCategory(CategoryDescription description, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    if (description == null || TextUtils.isEmpty(description.getId())) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid " + "category");
      return;
    }
    String uuid = description.getId();
    updateObject(uuid, description, "category",
            new V1InventoryHelper.CategoryContentValuesAdapter(description.getItems()), categoryRequestAdapter,
            "/v2/merchant/%s/inventory/categories/%s",
            InventoryContract.Category.contentUriWithAccount(account),
            "uuid = ?", new String[] {uuid}, 4, status);
  }

  /**
   * Permission is checked here because deleteObject does none. The queued request goes to the
   * category's delete path.
   */
  @Override
  public void deleteCategory(String categoryId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    deleteObject(categoryId, "category", "/v2/merchant/%s/inventory/categories/%s/delete",
            InventoryContract.Category.contentUriWithAccount(account),
            "uuid = ?", new String[] {categoryId}, 4, status);
  }

  /**
   * Uses the non-shallow adapter mode (fetchShallow false), unlike getModifierGroupsForItem, which
   * asks for shallow groups.
   */
  @Override
  public List<ModifierGroup> getModifierGroups(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    V1InventoryHelper.ModifierGroupAdapter adapter = new V1InventoryHelper.ModifierGroupAdapter(this, false);
    return getResultList(InventoryContract.Group.contentUriWithAccount(account), null, null, "name", status, adapter);
  }

  /**
   * Creates a group through createObject and returns it re-read with the caller's status. On
   * success that replaces the 202 with 200, or 203 when disconnected.
   */
  @Override
  public ModifierGroup createModifierGroup(ModifierGroup modifierGroup, ResultStatus status)
          throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    String uuid = createObject(modifierGroup, "modifier group",
        new V1InventoryHelper.ModifierGroupContentAdapter(), modifierGroupRequestAdapter,
        "/v2/merchant/%s/inventory/modifiers/groups",
        InventoryContract.Group.contentUriWithAccount(account), 5, status);
    return getModifierGroup(uuid, false, status);
  }

  /**
   * Needs a non-null group with an id. The update request sends min required and max allowed as
   * well as name and show-by-default.
   */
  @Override
  public void updateModifierGroup(ModifierGroup modifierGroup, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    if (modifierGroup == null || TextUtils.isEmpty(modifierGroup.getId())) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid " + "modifier group");
      return;
    }
    String uuid = modifierGroup.getId();
    updateObject(uuid, modifierGroup, "modifier group", new V1InventoryHelper.ModifierGroupContentAdapter(),
        modifierGroupRequestAdapter, "/v2/merchant/%s/inventory/modifiers/groups/%s",
            InventoryContract.Group.contentUriWithAccount(account),
            "uuid = ?", new String[] {uuid}, 5, status);
  }

  /**
   * Permission is checked here because deleteObject does none. The queued request goes to the
   * group's delete path.
   */
  @Override
  public void deleteModifierGroup(String modifierGroupId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    deleteObject(modifierGroupId, "modifier group",
            "/v2/merchant/%s/inventory/modifiers/groups/%s/delete",
        InventoryContract.Group.contentUriWithAccount(account),
            "uuid = ?", new String[] {modifierGroupId}, 5, status);
  }

  /**
   * Appends an item id to a category's comma-separated items column and queues an add request.
   * Nothing happens when the category is not found or the id is already present.
   */
  @Override
  public void addItemToCategory(String itemId, String categoryUuid, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    Uri uri = InventoryContract.Category.contentUriWithAccount(account);
    // The variable uuid receives the category's items column, not an id. A null result means
    // getResult found no row or failed, and its status is left in place.
    String uuid = getResult(uri, new String[] { "items" },
        "uuid = ?", new String[] {categoryUuid},
        status, new V1InventoryHelper.CursorObjectAdapter<String>() {

      @Override
      public String[] getProjection() {
        return new String[] {"items"};
      }

      @Override
      public String getObjectFromCursor(Cursor c) throws Exception {
        return c.getString(c.getColumnIndex("items"));
      }

    });

    String itemsIds;
    // For example, "" becomes "x3", and "x1,x2" becomes "x1,x2,x3". When the column already
    // contains the id, no write or request happens, and the status stays as getResult left it.
    if (uuid != null && !uuid.contains(itemId)) {
      if (TextUtils.isEmpty(uuid)) {
        itemsIds = itemId;
      } else {
        itemsIds = uuid + "," + itemId;
      }
      final long ident = Binder.clearCallingIdentity();
      try {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("items", itemsIds);
        String selection = "uuid = ?";
        String[] selectionArgs = new String[]{categoryUuid};
        // Only this column is written, so the category's name and sort order are untouched.
        int rows = cr.update(uri, cv, selection, selectionArgs);
        if (rows > 0) {
          Merchant merchant = getMerchant();
          String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/categories/%s/items/%s", merchant.getId(), categoryUuid, itemId);
          TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath, 3, categoryUuid);
          status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } else {
          status.setStatus(HttpURLConnection.HTTP_NOT_FOUND, "Failed to remove item from category in local DB");
        }
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }
  }

  /**
   * Removes every occurrence of the item id from a category's comma-separated items column, writes
   * the remainder back and queues a delete request.
   */
  @Override
  public void removeItemFromCategory(String itemId, String categoryId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    Cursor cursor = null;
    final long ident = Binder.clearCallingIdentity();
    try {
      ContentResolver cr = context.getContentResolver();
      Uri uri = InventoryContract.Category.contentUriWithAccount(account);
      String[] selectionArgs = new String[] {categoryId};
      cursor = cr.query(uri, null, "uuid = ?", selectionArgs, null);
      if (cursor != null && cursor.moveToFirst()) {
        String itemsIds = cursor.getString(cursor.getColumnIndex("items"));
        // An empty list has nothing to remove, so the call reports 202 without a write or a queued
        // request.
        if (TextUtils.isEmpty(itemsIds)) {
          status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
          return;
        }
        // For example, "a,b,c" with item b becomes "a,c". The first flag keeps a comma from
        // leading the result when the first token is the one removed.
        String[] tokens = itemsIds.split(",");
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        boolean first = true;
        for (String token : tokens) {
          if (!itemId.equals(token)) {
            if (first) {
              first = false;
              sb.append(token);
            } else {
              sb.append(",");
              sb.append(token);
            }
          } else {
            found = true;
          }
        }

        // An id that was not present yields 404 and skips the write, so no request is queued.
        if (found) {
          ContentValues cv = new ContentValues();
          cv.put("items", sb.toString());
          cr.update(uri, cv, "uuid = ?", selectionArgs);
          Merchant merchant = getMerchant();
          String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/categories/%s/items/%s/delete", merchant.getId(), categoryId, itemId);
          TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath, 3, categoryId);
        } else {
          status.setStatus(HttpURLConnection.HTTP_NOT_FOUND, "Failed to remove item from category in local DB");
          return;
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      Binder.restoreCallingIdentity(ident);
    }
    // Reached after a successful removal, and also when no category row matched the id.
    status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
  }

  /**
   * Moves an item within a category's items column by swapping it with the entry positionDelta
   * places away, then queues the full new list. It swaps rather than inserts: for [a, b, c, d],
   * moving b by +2 gives [a, d, c, b].
   */
  @Override
  public void moveItemInCategoryLayout(String itemId, String categoryId, int positionDelta, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    Cursor cursor = null;
    final long ident = Binder.clearCallingIdentity();
    try {
      Uri uri = InventoryContract.Category.contentUriWithAccount(account);
      String[] selectionArgs = new String[] {categoryId};
      ContentResolver cr = context.getContentResolver();
      cursor = cr.query(uri, null, "uuid = ?", selectionArgs, null);
      if (cursor != null && cursor.moveToFirst()) {
        String category = cursor.getString(cursor.getColumnIndex("items"));
        // With an empty list there is nothing to move, so the status is 200 and nothing is
        // written.
        if (TextUtils.isEmpty(category)) {
          status.setStatusCode(HttpURLConnection.HTTP_OK);
          return;
        }
        List<String> items = new ArrayList<String>(Arrays.asList(category.split(",")));
        int currentIndex = 0;
        int newIndex = 0;
        int index = 0;
        // The loop finds the first matching id. newIndex may fall outside the list, for instance
        // -1 when the first item is moved by -1.
        for (String item : items) {
          if (item.equals(itemId)) {
            currentIndex = index;
            newIndex = index + positionDelta;
            break;
          }
          index++;
        }
        // Offsets out of range are not applied
        if (items.size() > newIndex && newIndex >= 0) {
          // Swap item
          Collections.swap(items, currentIndex, newIndex);

          // Update items list in Category
          String reverseItems = items.toString().replace("[", "").replace("]", "").replace(" ", "");
          // reverseItems is the list joined with commas. toString yields "[a, d, c, b]", and
          // removing brackets and spaces gives "a,d,c,b".
          ContentValues cv = new ContentValues();
          cv.put("items", reverseItems);
          int rows = cr.update(uri, cv, "uuid = ?", selectionArgs);
          // The full list is queued only when the provider reported a changed row.
          if (rows > 0) {
            com.calvotro.core.api.CategoryDescription.UpdateItemsRequest updateItemsRequest =
                    com.calvotro.core.api.CategoryDescription.UpdateItemsRequest.newInstance(items);
            Merchant merchant = getMerchant();
            String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/categories/%s/items", merchant.getId(), categoryId);
            TaskQueueHelper.addPostBlocking(context, updateItemsRequest, uriPath, 3, categoryId);
          }
        } else {
          // For an out-of-range target the list is left unchanged and the status is 200 rather
          // than 202.
          status.setStatusCode(HttpURLConnection.HTTP_OK);
          return;
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      Binder.restoreCallingIdentity(ident);
    }
    status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
  }

  /**
   * Inserts an item-to-group link row. On success it queues a request to the item's
   * modifier_groups path.
   */
  @Override
  public void assignModifierGroupToItem(String itemUuid, String modifierGroupUuid, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      Merchant merchant = getMerchant();
      Uri uri = InventoryContract.ItemModifierGroup.contentUriWithAccount(account);
      ContentValues values = new ContentValues();
      values.put("group_id", modifierGroupUuid);
      values.put("item_id", itemUuid);
      Uri pathUri = context.getContentResolver().insert(uri, values);
      if (pathUri != null) {
        // The object key combines both ids, for example "I1_G1" for item I1 and group G1. The
        // remove call builds the same key.
        String itemGroup = itemUuid + "_" + modifierGroupUuid;
        String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/items/%s/modifier_groups/%s",
            merchant.getId(), itemUuid, modifierGroupUuid);
        TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath, 5, itemGroup);
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
      } else {
        status.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to insert into local DB");
      }
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Deletes the link row matching both ids. A request to the matching delete path, with the same
   * combined key, is queued only when a row was removed.
   */
  @Override
  public void removeModifierGroupFromItem(String itemUuid, String modifierGroupUuid, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      Merchant merchant = getMerchant();
      Uri uri = InventoryContract.ItemModifierGroup.contentUriWithAccount(account);
      String selection = "group_id = ? AND item_id = ?";
      int rows = context.getContentResolver().delete(uri, selection, new String[] {modifierGroupUuid, itemUuid});
      if (rows > 0) {
        String itemGroup = itemUuid + "_" + modifierGroupUuid;
        String uriPath = String.format(Locale.US, "/v2/merchant/%s/inventory/items/%s/modifier_groups/%s/delete", merchant.getId(), itemUuid, modifierGroupUuid);
        TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath, 5, itemGroup);
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
      } else {
        status.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to insert into local DB");
      }
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Creates the tax rate through createObject. The suffix has a single %s, so the path holds only
   * the merchant id.
   */
  @Override
  public TaxRate createTaxRate(TaxRate taxRate, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }
    String uuid = createObject(taxRate, "tax rate",
            new V1InventoryHelper.TaxRateContentAdapter(),
            taxRateRequestAdapter, "/v2/merchant/%s/tax_rates",
            InventoryContract.TaxRate.contentUriWithAccount(account), 0, status);
    if (uuid == null) {
      return null;
    }
    // Passing the caller's status means a successful read replaces the 202 with 200, or 203 when
    // disconnected.
    return getTaxRate(uuid, status);
  }

  /**
   * A null tax rate is rejected here. An empty id is then rejected by updateObject with 400.
   */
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

    String uuid = taxRate.getId();
    updateObject(uuid, taxRate, "tax rate",
            new V1InventoryHelper.TaxRateContentAdapter(), taxRateRequestAdapter,
            "/v2/merchant/%s/tax_rates/%s",
            InventoryContract.TaxRate.contentUriWithAccount(account),
            "uuid = ?", new String[] {uuid}, 0, status);
  }

  /**
   * Permission is checked here because deleteObject does none. The request goes to the tax rate's
   * delete path with object type 0.
   */
  @Override
  public void deleteTaxRate(String taxRateId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }

    deleteObject(taxRateId, "tax rate", "/v2/merchant/%s/tax_rates/%s/delete",
            InventoryContract.TaxRate.contentUriWithAccount(account),
            "uuid = ?", new String[] {taxRateId}, 0, status);
  }

  /**
   * Lists discounts sorted by name, mapped with the shared DISCOUNT_ADAPTER.
   */
  @Override
  public List<Discount> getDiscounts(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
    return getResultList(uri, null, null, "name", status, DISCOUNT_ADAPTER);
  }

  /**
   * No empty-id check is made here. A missing discount yields null with 404 from getResult.
   */
  @Override
  public Discount getDiscount(String discountId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
    return getResult(uri, null, "uuid = ?", new String[] { discountId }, status, DISCOUNT_ADAPTER);
  }

  /**
   * Both the request adapter and the suffix are null, so createObject only inserts the row and
   * queues nothing for discounts.
   */
  @Override
  public Discount createDiscount(Discount discount, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return null;
    }

    Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
    String uuid = createObject(discount, "discount", DISCOUNT_ADAPTER,
            null, null, uri, 0, status);
    if (uuid == null) {
      return null;
    } else {
      // The re-read uses a fresh status, so the caller sees 202 from createObject.
      return getDiscount(uuid, null);
    }
  }

  /**
   * A null discount is rejected here, and an empty id by updateObject. A null suffix keeps the
   * update local, and the null request adapter is never called.
   */
  @Override
  public void updateDiscount(Discount discount, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    if (discount == null) {
      status.setStatus(400, "Invalid discount");
      return;
    }

    String uuid = discount.getId();
    Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
    updateObject(uuid, discount, "discount", DISCOUNT_ADAPTER, null, null, uri,
        "uuid=?", new String[] { uuid }, 0, status);
  }

  /**
   * The null suffix makes deleteObject remove the row without queuing a request.
   */
  @Override
  public void deleteDiscount(String discountId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return;
    }
    Uri uri = InventoryContract.Discount.contentUriWithAccount(account);
    deleteObject(discountId, "discount", null, uri, "uuid=?", new String[] { discountId }, 0, status);
  }

    /**
     * Lists tags sorted by name, capped at MAXIMUM_ITEMS_TO_RETURN. Beyond that the call returns
     * null with 421.
     */
    @Override public List<Tag> getTags(ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_R, status)) {
        return null;
      }

      V1InventoryHelper.TagAdapter tagAdapter = new V1InventoryHelper.TagAdapter();
      return getResultList(InventoryContract.Tag.contentUriWithAccount(account), null, null, "name", MAXIMUM_ITEMS_TO_RETURN, status, tagAdapter);
    }

    /**
     * An explicit projection of _id, uuid and name, matched on uuid. An empty id returns 400
     * before any query.
     */
    @Override public Tag getTag(String tagId, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_R, status)) {
        return null;
      }

      if (TextUtils.isEmpty(tagId)) {
        status.setStatus(400, "Invalid tagId");
        return null;
      }

      V1InventoryHelper.TagAdapter tagAdapter = new V1InventoryHelper.TagAdapter();
      return getResult(InventoryContract.Tag.contentUriWithAccount(account), new String[] { "_id", "uuid", "name" }, "uuid=?", new String[] { tagId }, status, tagAdapter);
    }

    /**
     * Stores the tag and queues a PUT through createObjectV3, then inserts the tag's item links
     * locally. It returns the caller's own tag object with the new id set, not a row read back.
     */
    @Override public Tag createTag(Tag tag, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_W, status)) {
        return null;
      }

      final long ident = Binder.clearCallingIdentity();
      try {
        String uuid = createObjectV3(tag, "tag", new V1InventoryHelper.TagContentValuesAdapter(), "/v3/merchants/%s/tags/%s", InventoryContract.Tag.contentUriWithAccount(account), 10, status);
        // Any non-success status from createObjectV3, whether validation, insert or queue failure,
        // returns null before links are written.
        if (!status.isSuccess()) {
          return null;
        }

        V1InventoryHelper.TagToTagItemBulkContentValuesAdapter tagToTagItemBulkContentValuesAdapter = new V1InventoryHelper.TagToTagItemBulkContentValuesAdapter();
        // The link rows come from the tag's own contents. They are only inserted into the provider
        // here; no request is queued for them separately.
        ContentValues[] contentValuesArray = tagToTagItemBulkContentValuesAdapter.getContentValuesArray(tag);
        if (contentValuesArray != null) {
          context.getContentResolver().bulkInsert(InventoryContract.ItemTag.contentUriWithAccount(account), contentValuesArray);
        }
        try {
          // Any exception from setId is rethrown unchecked, so it reaches the caller instead of
          // being folded into the status.
          tag.setId(uuid);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        return tag;
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

    /**
     * Replaces the tag row and queues a POST of the whole tag to its v3 path through
     * updateObjectV3, which rechecks write permission. The tag must be non-null, since getId is
     * called first.
     */
    @Override public void updateTag(Tag tag, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_W, status)) {
        return;
      }

      final long ident = Binder.clearCallingIdentity();
      try {
        String uuid = tag.getId();
        updateObjectV3(uuid, tag, "tag", new V1InventoryHelper.TagContentValuesAdapter(), "/v3/merchants/%s/tags/%s", InventoryContract.Tag.contentUriWithAccount(account), "uuid=?", new String[] { uuid }, 10, status);
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

    /**
     * When deleteObjectV3 removed the tag row, the tag's item links and printer links are removed
     * locally as well. No request is queued for those link rows.
     */
    @Override public void deleteTag(String tagId, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_W, status)) {
        return;
      }

      final long ident = Binder.clearCallingIdentity();
      try {
        boolean result = deleteObjectV3(tagId, "tag", "/v3/merchants/%s/tags/%s", InventoryContract.Tag.contentUriWithAccount(account), "uuid=?", new String[] { tagId }, 10, status);
        if (result) {
          context.getContentResolver().delete(InventoryContract.ItemTag.contentUriWithAccount(account), "tag_uuid=?", new String[] { tagId });
          context.getContentResolver().delete(InventoryContract.PrinterTag.contentUriWithAccount(account), "tag_uuid=?", new String[] { tagId });
        }
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

    /**
     * Queries the tag-for-items view filtered by item uuid, sorted by name, with no cap.
     */
    @Override public List<Tag> getTagsForItem(String itemId, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_R, status)) {
        return null;
      }

      V1InventoryHelper.TagAdapter tagAdapter = new V1InventoryHelper.TagAdapter();
      return getResultList(InventoryContract.Tag.contentForItemsUriWithAccount(account), "item_uuid=?", new String[] { itemId }, "name", status, tagAdapter);
    }

    /**
     * Pairs one item with each given tag, bulk-inserts the links and posts the whole list to the
     * tag_items path. The object key is the literal "tag".
     */
    @Override public void assignTagsToItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_W, status)) {
        return;
      }

      final long ident = Binder.clearCallingIdentity();
      try {
        List<TagItem> l = buildTagItemList(Collections.singletonList(itemId), tagIds);
        createObjectsV3(l, "tag", new V1InventoryHelper.TagItemBulkContentValuesAdapter(), "/v3/merchants/%s/tag_items", InventoryContract.ItemTag.contentUriWithAccount(account), 10, status);
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

    /**
     * Deletes each item-tag link in one batch, then posts the same pairs to tag_items with
     * delete=true. If the batch throws, the status is 500 and nothing is queued.
     */
    @Override public void removeTagsFromItem(String itemId, List<String> tagIds, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_W, status)) {
        return;
      }

      final long ident = Binder.clearCallingIdentity();
      try {
        // Remove from local DB
        Uri uri = InventoryContract.ItemTag.contentUriWithAccount(account);
        // Each operation matches one item and tag pair, so the item's other tags are untouched.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(tagIds.size());
        for (String tagId : tagIds) {
          ops.add(ContentProviderOperation.newDelete(uri)
                  .withSelection("item_uuid=? AND tag_uuid=?",
                          new String[] { itemId, tagId }).build());
        }
        try {
          context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
        } catch (Exception e) {
          ALog.w(this, e, "Delete from DB failed");
          status.setStatus(500, "Delete from DB failed: " + e.getMessage());
          return;
        }
        List<TagItem> l = buildTagItemList(Collections.singletonList(itemId), tagIds);
        deleteObjectsV3(l, "tag", "/v3/merchants/%s/tag_items", 10, status);
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

    /**
     * The mirror of assignTagsToItem: each item id is paired with the single tag.
     */
    @Override public void assignItemsToTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_W, status)) {
        return;
      }

      final long ident = Binder.clearCallingIdentity();
      try {
        List<TagItem> l = buildTagItemList(itemIds, Collections.singletonList(tagId));
        createObjectsV3(l, "tag", new V1InventoryHelper.TagItemBulkContentValuesAdapter(), "/v3/merchants/%s/tag_items", InventoryContract.ItemTag.contentUriWithAccount(account), 10, status);
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

    /**
     * The mirror of removeTagsFromItem. The operations are built before the identity is cleared,
     * so both exit paths restore it by hand instead of using finally.
     */
    @Override public void removeItemsFromTag(String tagId, List<String> itemIds, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_W, status)) {
        return;
      }

      // Remove from local DB
      Uri uri = InventoryContract.ItemTag.contentUriWithAccount(account);
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(itemIds.size());
      for (String itemId : itemIds) {
        ops.add(ContentProviderOperation.newDelete(uri)
                .withSelection("item_uuid=? AND tag_uuid=?",
                        new String[] { itemId, tagId }).build());
      }
      final long ident = Binder.clearCallingIdentity();
      try {
        context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
      } catch (Exception e) {
        ALog.w(this, e, "Delete from DB failed");
        status.setStatus(500, "Delete from DB failed: " + e.getMessage());
        Binder.restoreCallingIdentity(ident);
        return;
      }
      List<TagItem> l = buildTagItemList(itemIds, Collections.singletonList(tagId));
      deleteObjectsV3(l, "tag", "/v3/merchants/%s/tag_items", 10, status);
      Binder.restoreCallingIdentity(ident);
    }

    /**
     * Queries the tag-for-printers view filtered by printer uid, sorted by name, with no cap.
     */
    @Override public List<Tag> getTagsForPrinter(String printerUid, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_R, status)) {
        return null;
      }
      V1InventoryHelper.TagAdapter tagAdapter = new V1InventoryHelper.TagAdapter();
      return getResultList(InventoryContract.Tag.contentForPrintersUriWithAccount(account), "printer_uid=?", new String[] { printerUid }, "name", status, tagAdapter);
    }

    /**
     * Builds one tag-printer pair per tag id, bulk-inserts them locally and posts the list to the
     * tag_printers path.
     */
    @Override public void assignTagsToPrinter(String printerUid, List<String> tagIds, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_W, status)) {
        return;
      }

      final long ident = Binder.clearCallingIdentity();
      try {
        List<TagPrinter> l = buildTagPrinterList(printerUid, tagIds);
        createObjectsV3(l, "tag", new V1InventoryHelper.TagPrinterBulkContentValuesAdapter(), "/v3/merchants/%s/tag_printers", InventoryContract.PrinterTag.contentUriWithAccount(account), 10, status);
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

    /**
     * Deletes each printer-tag link in one batch, then posts the pairs to tag_printers with
     * delete=true. A failed batch gives 500 and nothing is queued.
     */
    @Override public void removeTagsFromPrinter(String printerUid, List<String> tagIds, ResultStatus status) throws RemoteException {
      if (status == null) {
        status = new ResultStatus();
      }
      if (!hasPermission(Permission.INVENTORY_W, status)) {
        return;
      }

      final long ident = Binder.clearCallingIdentity();
      try {
        // Remove from local DB
        Uri uri = InventoryContract.PrinterTag.contentUriWithAccount(account);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(tagIds.size());
        for (String tagId : tagIds) {
          ops.add(ContentProviderOperation.newDelete(uri)
                  .withSelection("printer_uid=? AND tag_uuid=?", new String[] { printerUid, tagId }).build());
        }
        try {
          context.getContentResolver().applyBatch("com.calvotro.inventory", ops);
        } catch (Exception e) {
          ALog.w(this, e, "Delete from DB failed");
          status.setStatus(500, "Delete from DB failed: " + e.getMessage());
          return;
        }
        List<TagPrinter> l = buildTagPrinterList(printerUid, tagIds);
        deleteObjectsV3(l, "tag", "/v3/merchants/%s/tag_printers", 10, status);
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    }

  /**
   * Checks read permission again because it is also reached from createCategory. The projection
   * holds the four columns CategoryAdapter reads.
   */
  private CategoryDescription getCategory(String categoryId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    Uri contentUri = InventoryContract.Category.contentUriWithAccount(account);
    String[] categoryProjection = {
        "uuid",
        "name",
        "sort_order",
        "items"
    };
    String selection = "uuid = ?";
    String[] selectionArgs = {categoryId};

    return getResult(contentUri, categoryProjection, selection, selectionArgs, status, new V1InventoryHelper.CategoryAdapter());
  }

  /**
   * Checks read permission again because createModifier reaches it. Only uuid, name, alternate
   * name and price are projected.
   */
  private Modifier getModifier(String modifierId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }

    Uri contentUri = InventoryContract.Modifier.contentUriWithAccount(account);
    String[] modifierProjection = {
        "uuid",
        "name",
        "alternate_name",
        "price"
    };
    String selection = "uuid = ?";
    String[] selectionArgs = {modifierId};

    return getResult(contentUri, modifierProjection, selection, selectionArgs,
        status, new V1InventoryHelper.ModifierAdapter());
  }

  /**
   * Loads all categories first when requested, and passes them with this binder to ItemAdapter.
   * Results are capped at MAXIMUM_ITEMS_TO_RETURN, sorted by name.
   */
  private List<Item> getItems(boolean includeCategory, ResultStatus status) throws RemoteException {
    List<CategoryDescription> categories = null;
    if (includeCategory) {
      categories = getCategories(null);
    }
    V1InventoryHelper.ItemAdapter itemAdapter = new V1InventoryHelper.ItemAdapter(this, categories);
    return getResultList(InventoryContract.Item.contentUriWithAccount(account),
            null, null, "name", MAXIMUM_ITEMS_TO_RETURN, status, itemAdapter);
  }

  /**
   * status must be non-null, since the empty-id branch writes to it; the public callers make sure
   * of that. The projection lists the twelve columns ItemAdapter reads.
   */
  private Item getItem(String itemId, boolean includeCategory, ResultStatus status) throws RemoteException {
    if (TextUtils.isEmpty(itemId)) {
      status.setStatus(400, "Invalid itemId");
      return null;
    }
    List<CategoryDescription> categories = null;
    if (includeCategory) {
      categories = getCategories(null);
    }

    V1InventoryHelper.ItemAdapter itemAdapter = new V1InventoryHelper.ItemAdapter(this, categories);
    return getResult(InventoryContract.Item.contentUriWithAccount(account),
            new String[] {
                "_id",
                "uuid",
                "name",
                "alternate_name",
                "default_tax_rates",
                "price",
                "taxable",
                "code",
                "price_type",
                "unit_name",
                "count",
                "sku" },
            "uuid = ?", new String[] { itemId }, status, itemAdapter);
  }

  /**
   * Reads the item's link rows, then resolves each group id with a shallow getModifierGroup and a
   * null status. Groups that are not found map to null and are left out.
   */
  @Override public List<ModifierGroup> getModifierGroupsForItem(String itemId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_R, status)) {
      return null;
    }
    if (TextUtils.isEmpty(itemId)) {
      status.setStatus(400, "Invalid itemId");
      return null;
    }
    return getResultList(InventoryContract.ItemModifierGroup.contentUriWithAccount(account),
        "item_id = ?", new String[] { itemId }, null, status,
        new V1InventoryHelper.CursorObjectAdapter<ModifierGroup>() {

      @Override
      public String[] getProjection() {
        return new String[] {"group_id"};
      }

      @Override
      public ModifierGroup getObjectFromCursor(Cursor c) throws Exception {
        String groupId = c.getString(c.getColumnIndex("group_id"));
        ModifierGroup modifierGroup = getModifierGroup(groupId, true, null);
        return modifierGroup;
      }

    });
  }

    /**
     * The empty-id branch writes to status, so a caller that may pass an empty id must supply a
     * non-null status. fetchShallow goes to the adapter together with this binder.
     */
    private ModifierGroup getModifierGroup(String modifierGroupId, boolean fetchShallow, ResultStatus status) {
      if (TextUtils.isEmpty(modifierGroupId)) {
        status.setStatus(400, "Invalid modifierGroupId");
        return null;
      }
      V1InventoryHelper.ModifierGroupAdapter adapter = new V1InventoryHelper.ModifierGroupAdapter(this, fetchShallow);
      return getResult(InventoryContract.Group.contentUriWithAccount(account), new String[] {
          "uuid",
          "name",
          "min_required",
          "max_allowed",
          "show_by_default" }, "uuid = ?",
          new String[] { modifierGroupId }, status, adapter);
    }

  /**
   * Reads a single row. The outcomes are: null cursor gives 500 and null; no rows gives 404 and
   * null; a second row gives 500 but still returns the first object; an exception gives 500 and
   * returns whatever was mapped. Only a single-row success reaches setResultStatusOK.
   */
  private <T> T getResult(Uri contentUri, String[] projection, String selection,
      String[] selectionArgs, ResultStatus status, V1InventoryHelper.CursorObjectAdapter<T> cursorObjectAdapter) {
    Cursor cursor = null;
    T object = null;
    // A null status is replaced so that the writes below never dereference null. Callers that pass
    // null discard this outcome.
    if (status == null) {
      status = new ResultStatus();
    }
    final long ident = Binder.clearCallingIdentity();
    try {
      cursor = context.getContentResolver().query(
          contentUri, projection, selection, selectionArgs, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          object = cursorObjectAdapter.getObjectFromCursor(cursor);
        } else {
          status.setStatus(404, "Object not found in local DB");
          return null;
        }
        if (cursor.moveToNext()) {
          status.setStatus(500, "More than one result found");
          return object;
        }
      } else {
        ALog.e(this, "Error retrieving from local DB");
        status.setStatus(500, "Error retrieving from local DB");
        return null;
      }
    } catch (Exception e) {
      ALog.e(this, e, "Error retrieving result");
      status.setStatus(500, "Error retrieving result: " + e.getMessage());
      return object;
    } finally {
      // The cursor is closed and the identity restored even on the early returns inside the try.
      if (cursor != null) {
        cursor.close();
      }
      Binder.restoreCallingIdentity(ident);
    }
    setResultStatusOK(status);
    return object;
  }

  /**
   * -1 means no row limit for the overload below.
   */
  private <T> List<T> getResultList(Uri contentUri, String selection, String[] selectionArgs,
          String sortOrder, ResultStatus status, V1InventoryHelper.CursorObjectAdapter<T> cursorObjectAdapter) {
    return getResultList(contentUri, selection, selectionArgs, sortOrder, -1, status, cursorObjectAdapter);
  }

  /**
   * Maps every row of a query. A null cursor or an exception gives 500 with the objects collected
   * so far. Going past resultsLimitCount gives 421 and null. Rows mapped to null are skipped and
   * do not count toward the limit.
   */
  private <T> List<T> getResultList(Uri contentUri, String selection, String[] selectionArgs,
      String sortOrder, int resultsLimitCount, ResultStatus status,
                                    V1InventoryHelper.CursorObjectAdapter<T> cursorObjectAdapter) {
    Cursor cursor = null;
    List<T> objects = new ArrayList<T>();
    if (status == null) {
      status = new ResultStatus();
    }
    final long ident = Binder.clearCallingIdentity();
    try {
      // The projection comes from the adapter, so callers choose columns by choosing the adapter.
      cursor = context.getContentResolver().query(
          contentUri, cursorObjectAdapter.getProjection(), selection, selectionArgs, sortOrder);
      boolean hasResults = false;
      if (cursor != null) {
        if (cursor.getCount() > 0) {
          hasResults = true;
        }
        if (hasResults) {
          cursor.moveToFirst();
          while (!cursor.isAfterLast()) {
            T object = cursorObjectAdapter.getObjectFromCursor(cursor);
            // The limit check follows mapping, so the row that exceeds the cap has already been
            // converted before the call gives up.
            if (resultsLimitCount != -1) {
              if (objects.size() >= resultsLimitCount) {
                status.setStatus(421, "Response can not exceed " + resultsLimitCount + " items");
                return null;
              }
            }
            if (object != null) {
              objects.add(object);
            }
            cursor.moveToNext();
          }
        }
      } else {
        status.setStatus(500, "Error retrieving from local DB");
        return objects;
      }
    } catch (Exception e) {
      ALog.e(this, e, "Error getting results");
      status.setStatus(500, "Error getting results: " + e.getMessage());
      return objects;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      Binder.restoreCallingIdentity(ident);
    }
    setResultStatusOK(status);
    return objects;
  }

  /**
   * Store an object in the backing provider and, if a URI suffix is provided, queue a request
   * to commit it to the server.
   *
   * @return the id assigned to the newly created object or {@code null} if it failed.
   */
  private <T> String createObject(T object, String objectName,
                                  V1InventoryHelper.ContentValuesAdapter<T> contentValuesAdapter, ObjectRequestAdapter<T> objectRequestAdapter,
                                  String uriSuffix, Uri contentUri, int objectType, ResultStatus status) throws RemoteException {

    // status must be non-null, since it is written directly. Every caller passes one that its
    // public method has already filled in.
    if (object == null) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, objectName + " must not be null");
      return null;
    } else if (validateFailed(object, objectName, status)) {
      return null;
    }

    String uuid = Ids.nextBase32Id();
    final long ident = Binder.clearCallingIdentity();
    try {

      ContentValues cv = contentValuesAdapter.getContentValuesFromObject(uuid, object);
      Uri uri = context.getContentResolver().insert(contentUri, cv);
      if (uri != null) {
        // A null suffix means local-only storage. Discounts use this, and objectRequestAdapter is
        // then never called.
        if (uriSuffix != null) {
          Merchant merchant = getMerchant();
          CoreBaseRequest apiRequest = objectRequestAdapter.getCreateRequestFromObject(uuid, object);
          // The suffix is formatted with the merchant id alone, so it must hold exactly one %s.
          // Callers needing more segments concatenate them in first, as createModifier does.
          String uriPath = String.format(Locale.US, uriSuffix, merchant.getId());
          TaskQueueHelper.addPostBlocking(context, apiRequest, uriPath, objectType, uuid);
        }
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
      } else {
        status.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to insert into local DB");
        // Clearing uuid tells callers the insert failed, alongside the 500.
        uuid = null;
      }
      return uuid;
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * The v3 create path. It inserts locally, then puts a PUT task carrying the object's JSON
   * straight into TaskQueue, instead of posting through TaskQueueHelper.
   */
  private <T extends JSONifiable> String createObjectV3(T object, String objectName,
                                                        V1InventoryHelper.ContentValuesAdapter<T> contentValuesAdapter, String uriSuffix,
                                                        Uri contentUri, int objectType, ResultStatus status) throws RemoteException {

    if (object == null) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, objectName + " must not be null");
      return null;
    } else if (validateFailed(object, objectName, status)) {
      return null;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      String uuid = Ids.nextBase32Id();
      ContentValues cv = contentValuesAdapter.getContentValuesFromObject(uuid, object);
      Uri uri = context.getContentResolver().insert(contentUri, cv);
      if (uri != null) {
        Merchant merchant = getMerchant();
        // Here the suffix needs two %s, for the merchant id and the new uuid. For example,
        // "/v3/merchants/%s/tags/%s" gives "/v3/merchants/M/tags/U".
        String uriPath = String.format(Locale.US, uriSuffix, merchant.getId(), uuid);
        Task task = new Task.Builder()
                .method(Task.Method.PUT)
                .uri(uriPath)
                .jsonifiable(object)
                .objectType(objectType)
                .objectKey(uuid)
                .build();
        // When the queue rejects the task, the status is 500 but the uuid is still returned,
        // because the local row already exists.
        boolean added = TaskQueue.getInstance().insert(context, task);
        if (added) {
          status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
        } else {
          status.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to insert request to server");
        }
      } else {
        status.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR, "Failed to insert into local DB");
        uuid = null;
      }
      return uuid;
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Every element is validated before any write, so one bad element aborts the whole batch with
   * 400. The list is then bulk-inserted and, when at least one row went in, posted as a single
   * request keyed by objectName.
   */
  private <T extends JSONifiable> boolean createObjectsV3(List<T> objects, String objectName,
                                                          V1InventoryHelper.BulkContentValuesAdapter<List<T>> contentValuesAdapter, String uriSuffix, Uri contentUri,
                                                          int objectType, ResultStatus status) throws RemoteException {

    if (objects == null || objects.size() == 0) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, objectName + " must not be null or empty");
      return false;
    }

    for (T object : objects) {
      if (validateFailed(object, objectName, status)) {
        return false;
      }
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      ContentValues[] cv = contentValuesAdapter.getContentValuesArray(objects);
      int count = context.getContentResolver().bulkInsert(contentUri, cv);
      if (count > 0) {
        if (uriSuffix != null) {
          Merchant merchant = getMerchant();
          String uriPath = String.format(Locale.US, uriSuffix, merchant.getId());
          TaskQueueHelper.addPostBlocking(context, objects, uriPath, objectType, objectName);
        }
      }
      // 202 is set even when bulkInsert reported zero rows and nothing was queued.
      status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
    return true;
  }

  /**
   * The shared v2 update. It rechecks write permission and validates, then rewrites matching rows
   * and queues every request the adapter returns, in order, under the same path and uuid key. A
   * null suffix keeps the update local.
   */
  private <T> boolean updateObject(String uuid, T object, String objectName,
                             V1InventoryHelper.ContentValuesAdapter<T> contentValuesAdapter, ObjectRequestAdapter<T> objectAdapter, String uriSuffix,
                             Uri contentUri, String where, String[] whereArgs, int objectType, ResultStatus status)
          throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return false;
    }
    if (object == null || TextUtils.isEmpty(uuid)) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid " + objectName);
      return false;
    } else if (validateFailed(object, objectName, status)) {
      return false;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      ContentValues cv = contentValuesAdapter.getContentValuesFromObject(uuid, object);
      int rows = context.getContentResolver().update(contentUri, cv, where, whereArgs);
      if (rows > 0) {
        if (uriSuffix != null) {
          Merchant merchant = getMerchant();
          // The suffix takes two %s, for the merchant id and the uuid. For example,
          // "/v2/merchant/%s/tax_rates/%s" gives "/v2/merchant/M/tax_rates/U".
          String uriPath = String.format(Locale.US, uriSuffix, merchant.getId(), uuid);
          for (CoreBaseRequest request : objectAdapter.getUpdateRequestsFromObject(uuid, object)) {
            TaskQueueHelper.addPostBlocking(context, request, uriPath, objectType, uuid);
          }
        }
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
      } else {
        status.setStatus(HttpURLConnection.HTTP_NOT_FOUND, "Failed to update " + objectName + " in local DB");
      }
      return (rows > 0);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Like updateObject, but it posts the JSONifiable object itself instead of adapter-built
   * requests, and it always queues once a row changed.
   */
  private <T extends JSONifiable> boolean updateObjectV3(String uuid, T object, String objectName,
                                   V1InventoryHelper.ContentValuesAdapter<T> contentValuesAdapter, String uriSuffix,
                                   Uri contentUri, String where, String[] whereArgs, int objectType, ResultStatus status)
          throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return false;
    }
    if (object == null || TextUtils.isEmpty(uuid)) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid " + objectName);
      return false;
    } else if (validateFailed(object, objectName, status)) {
      return false;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      ContentValues cv = contentValuesAdapter.getContentValuesFromObject(uuid, object);
      int rows = context.getContentResolver().update(contentUri, cv, where, whereArgs);
      if (rows > 0) {
        Merchant merchant = getMerchant();
        String uriPath = String.format(Locale.US, uriSuffix, merchant.getId(), uuid);
        TaskQueueHelper.addPostBlocking(context, object, uriPath, objectType, uuid);
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
      } else {
        status.setStatus(HttpURLConnection.HTTP_NOT_FOUND, "Failed to update " + objectName + " in local DB");
      }
      return (rows > 0);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Performs no permission check, so every caller checks write permission first. status must be
   * non-null. A null suffix deletes locally without queuing.
   */
  private boolean deleteObject(String uuid, String objectName, String uriSuffix,
                            Uri contentUri, String where, String[] whereArgs, int objectType, ResultStatus status)
          throws RemoteException {
    if (TextUtils.isEmpty(uuid)) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid ID for " + objectName);
      return false;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      int rows = context.getContentResolver().delete(contentUri, where, whereArgs);
      if (rows > 0) {
        if (uriSuffix != null) {
          Merchant merchant = getMerchant();
          String uriPath = String.format(Locale.US, uriSuffix, merchant.getId(), uuid);
          TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), uriPath, objectType, uuid);
        }
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
      } else {
        status.setStatus(HttpURLConnection.HTTP_NOT_FOUND, "Failed to delete " + objectName + " from local DB");
      }
      return (rows > 0);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * The v3 delete. It rechecks write permission, and after a successful local delete it queues a
   * DELETE task through addDeleteBlocking rather than a POST.
   */
  private boolean deleteObjectV3(String uuid, String objectName, String uriSuffix,
                 Uri contentUri, String where, String[] whereArgs, int objectType, ResultStatus status)
          throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }
    if (!hasPermission(Permission.INVENTORY_W, status)) {
      return false;
    }
    if (TextUtils.isEmpty(uuid)) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid " + objectName);
      return false;
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      int rows = context.getContentResolver().delete(contentUri, where, whereArgs);
      if (rows > 0) {
        Merchant merchant = getMerchant();
        String uriPath = String.format(Locale.US, uriSuffix, merchant.getId(), uuid);
        TaskQueueHelper.addDeleteBlocking(context, uriPath, objectType, uuid);
        status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
      } else {
        status.setStatus(HttpURLConnection.HTTP_NOT_FOUND, "Failed to update " + objectName + " in local DB");
      }
      return (rows > 0);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  /**
   * Touches no provider rows; callers delete the local links first and call this only when that
   * batch succeeded. The list is posted to the suffix with a delete flag appended.
   */
  private <T extends JSONifiable> boolean deleteObjectsV3(List<T> objects, String objectName, String uriSuffix, int objectType, ResultStatus status)
      throws RemoteException {
    if (objects == null || objects.size() == 0) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, objectName + " must not be null or empty");
      return false;
    }

    for (T object : objects) {
      if (validateFailed(object, objectName, status)) {
        return false;
      }
    }

    final long ident = Binder.clearCallingIdentity();
    try {
      Merchant merchant = getMerchant();
      String path = String.format(Locale.US, uriSuffix, merchant.getId());
      // For example, "/v3/merchants/M/tag_items" becomes "/v3/merchants/M/tag_items?delete=true".
      String uriPath = Uri.parse(path).buildUpon().appendQueryParameter("delete", "true").build().toString();
      TaskQueueHelper.addPostBlocking(context, objects, uriPath, objectType, objectName);
      status.setStatusCode(HttpURLConnection.HTTP_ACCEPTED);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
    return true;
  }

  /**
   * Returns true when validation failed, after setting 400 with the exception message. Objects
   * that do not implement Validator always pass.
   */
  private static <T> boolean validateFailed(T object, String objectName, ResultStatus status) {
    try {
      if (object instanceof Validator) {
        Validator v = (Validator)object;
        v.validate();
      }
    } catch (Exception e) {
      status.setStatus(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid " + objectName + ": " + e.getMessage());
      return true;
    }
    return false;
  }

  /**
   * Sets 203 when the merchant is disconnected and 200 otherwise. With no merchant for the
   * account, the status keeps whatever code it already had.
   */
  private void setResultStatusOK(ResultStatus status) {
    if (status != null) {
      Merchant merchant = MerchantFactory.getByAccount(context, account);
      if (merchant != null) {
        if (merchant.getConnectionStatus() == Merchant.ConnectionState.DISCONNECTED) {
          status.setStatusCode(HttpURLConnection.HTTP_NOT_AUTHORITATIVE);
        } else {
          status.setStatusCode(HttpURLConnection.HTTP_OK);
        }
      }
    }
  }

  /**
   * Throws for a null permission. A SecurityException from AppPermissions becomes 403 and false,
   * so status must be non-null; every caller replaces a null one first.
   */
  private boolean hasPermission(Permission permission, ResultStatus status) {
    if (permission == null) {
      throw new IllegalArgumentException("Permission must not be null");
    }
    try {
      AppPermissions perms = AppPermissions.instance(context);
      perms.checkAllowed(permission);
    } catch (SecurityException e) {
      ALog.i(this, e, "Calling process doesn't have appropriate permission");
      status.setStatus(HttpURLConnection.HTTP_FORBIDDEN, "App doesn't have required permission: " + permission);
      return false;
    }

    if (permission.equals(Permission.INVENTORY_W)) {
      Merchant merchant = MerchantFactory.getByAccount(context, account);
      if (merchant != null) {
        Employee employee = merchant.getActiveEmployee();
        if (employee != null) {
          // The role is read but not enforced
          employee.getRole();
        }
      }
    }
    return true;
  }

  /**
   * Throws IllegalStateException when the account has no merchant. Callers invoke it inside try
   * blocks whose finally restores the calling identity.
   */
  private Merchant getMerchant() {
    EngineMerchantImpl merchantImpl = MerchantFactory.getByAccount(context, account);
    if (merchantImpl == null) {
      throw new IllegalStateException("Merchant not defined");
    }
    return merchantImpl;
  }

  /**
   * Builds every item and tag pair. For items [i1] and tags [t1, t2] the result is (i1, t1), (i1,
   * t2). The sizing is only an initial capacity, and any setter exception is rethrown unchecked.
   */
  private static List<TagItem> buildTagItemList(List<String> items, List<String> tags) {
    List<TagItem> l = new ArrayList<TagItem>(Math.max(items.size(), tags.size()));
    try {
      for (String item : items) {
        for (String tag : tags) {
          Item clientItem = new Item(null);
          clientItem.setId(item);
          Tag clientTag = new Tag().setId(tag);
          l.add(new TagItem().setItem(clientItem).setTag(clientTag));
        }
      }
      return l;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A printer uid equal to the MY_LOCAL enum name sets the printer type; any other uid is stored
   * as the MAC. One Printer instance is shared by every returned pair.
   */
  private static List<TagPrinter> buildTagPrinterList(String printerUid, List<String> tags) {
    List<TagPrinter> l = new ArrayList<TagPrinter>(tags.size());
    try {
      Printer printer = new Printer();
      if (printerUid.equals(PrinterType.MY_LOCAL.name())) {
        printer.setType(PrinterType.MY_LOCAL);
      } else {
        printer.setMac(printerUid);
      }
      for (String tag : tags) {
        com.calvotro.sdk.v3.inventory.Tag clientTag = new com.calvotro.sdk.v3.inventory.Tag().setId(tag);
        l.add(new TagPrinter().setPrinter(printer).setTag(clientTag));
      }
      return l;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Turns an SDK object into core API requests. Create yields one request, and update yields an
   * array that updateObject queues element by element, in order.
   */
  interface ObjectRequestAdapter<T> {
    CoreBaseRequest getCreateRequestFromObject(String id, T object);
    CoreBaseRequest[] getUpdateRequestsFromObject(String id, T object);
  }

}
