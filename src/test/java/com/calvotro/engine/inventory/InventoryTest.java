/*
 * Exercises the inventory content provider, its sync adapter and the inventory service's v1 and v3
 * binders against a fake server, under Robolectric. Each test first calls activate, which adds a
 * merchant to the server, activates it and sets the merchantId and account fields that every later
 * URI, path and bind intent depends on. callAs makes the current thread's binder calls look like
 * another app's. This lets the permission tests check what the app tokens stored on the account
 * allow. Uploads queued by the service are sent only when runStartedServices runs, and the tests
 * then read the fake server's received requests and store.
 */
package com.calvotro.engine.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.calvotro.engine.EngineRule;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.sdk.v1.Intents;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.inventory.CategoryDescription;
import com.calvotro.sdk.v1.inventory.IInventoryService;
import com.calvotro.sdk.v1.inventory.Item;
import com.calvotro.sdk.v1.inventory.Modifier;
import com.calvotro.sdk.v1.inventory.ModifierGroup;
import com.calvotro.sdk.v1.inventory.PriceType;
import com.calvotro.sdk.v1.inventory.TaxRate;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.Attribute;
import com.calvotro.sdk.v3.inventory.Discount;
import com.calvotro.sdk.v3.inventory.InventoryContract;
import com.calvotro.sdk.v3.inventory.ItemGroup;
import com.calvotro.sdk.v3.inventory.Option;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Inventory: InventoryProvider (com.calvotro.inventory) through its URIs, its sync through the
 * sync service the manifest declares, and the inventory service's v1 and v3 binders.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class InventoryTest {

  @Rule
  public final EngineRule engine = new EngineRule();
  /**
   * Both fields are filled by activate; they stay null until it runs, so every test calls it
   * first.
   */
  private String merchantId;
  private Account account;

  @Test
  public void providerKeepsTheEngineWritesAndServesAppsThatMayRead() throws Exception {
    activate("INVSHOP000001", "Menu Shop");
    // All five inserts go through one applyBatch on the provider's authority; the insert helper
    // stores every value as text.
    ArrayList<ContentProviderOperation> batch = new ArrayList<>();
    batch.add(insert(InventoryContract.Item.contentUriWithAccount(account), "uuid", "ITEM0000000A1", "name", "Tea", "price", 300));
    batch.add(insert(InventoryContract.Item.contentUriWithAccount(account), "uuid", "ITEM0000000A2", "name", "Cake", "price", 450));
    batch.add(insert(InventoryContract.Group.contentUriWithAccount(account), "uuid", "GROUP00000001", "name", "Milk"));
    batch.add(insert(InventoryContract.Modifier.contentUriWithAccount(account), "uuid", "MOD0000000001", "name", "Oat",
        "price", 50, "group_id", "GROUP00000001"));
    // This join row ties the Milk group to the tea only, so one item ends up with modifiers.
    batch.add(insert(InventoryContract.ItemModifierGroup.contentUriWithAccount(account), "group_id", "GROUP00000001",
        "item_id", "ITEM0000000A1"));
    engine.app.getContentResolver().applyBatch(InventoryContract.AUTHORITY, batch);

    // an app with INVENTORY_R reads; its writes are refused; an app without it reads nothing
    AccountManager.get(engine.app).setUserData(account, AccountAuthenticator.USER_DATA_APP_TOKENS_JSON,
        "{\"tokens\":[{\"packageName\":\"com.example.menu\",\"token\":\"M1\",\"permissions\":[\"INVENTORY_R\"]}]}");
    callAs(10088, "com.example.menu");
    // The limit query parameter caps the result to one row; sorted by name, Cake comes before Tea.
    Uri items = InventoryContract.Item.contentUriWithAccount(account).buildUpon().appendQueryParameter("limit", "1").build();
    try (Cursor cursor = engine.app.getContentResolver().query(items, new String[] { "uuid", "name" }, null, null, "name")) {
      assertEquals(1, cursor.getCount());
      cursor.moveToFirst();
      assertEquals("Cake", cursor.getString(1));
    }
    // The modifiers_for_item path takes the item id in the path and the account in query
    // parameters, and returns modifier rows joined to their group's name.
    Uri modifiers = Uri.withAppendedPath(InventoryContract.AUTHORITY_URI, "modifiers_for_item/ITEM0000000A1").buildUpon()
        .appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type).build();
    try (Cursor cursor = engine.app.getContentResolver().query(modifiers, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals("Milk", cursor.getString(cursor.getColumnIndex("modifier_group_name")));
      // The price went in as the text "50" but reads back as the number 50.
      assertEquals(50, cursor.getLong(cursor.getColumnIndex("modifier_price")));
    }
    // getCount counts the two items; getItemModifiedOrVariantCount counts only the tea, the one
    // item with a modifier group.
    assertEquals(2, engine.app.getContentResolver().call(InventoryContract.AUTHORITY_URI, "getCount", null, null).getInt("count"));
    assertEquals(1, engine.app.getContentResolver().call(InventoryContract.AUTHORITY_URI, "getItemModifiedOrVariantCount",
        null, null).getInt("count"));
    try {
      // The reading app is refused a write with a SecurityException, even with empty values.
      engine.app.getContentResolver().insert(InventoryContract.Item.contentUriWithAccount(account), new ContentValues());
      fail("an app wrote to the inventory");
    } catch (SecurityException expected) {
    }
    // The uid 10089 package has no token on the account, so even a plain query is refused.
    callAs(10089, "com.example.nosy");
    try {
      engine.app.getContentResolver().query(InventoryContract.Item.contentUriWithAccount(account), null, null, null, null);
      fail("an app without INVENTORY_R read the inventory");
    } catch (SecurityException expected) {
    }
  }

  @Test
  public void itemSyncAppliesTheServerChangesExceptItemsWithQueuedEdits() throws Exception {
    activate("INVSHOP000002", "Sync Shop");
    String inventory = "/v2/merchant/" + merchantId + "/inventory";
    engine.server.put(inventory + "/items", item("ITEM0000000B1", "Tea", 300));
    engine.server.put(inventory + "/items", item("ITEM0000000B2", "Cake", 450));
    // The category lists the tea's id in items, which the provider keeps as text in its items
    // column.
    engine.server.put(inventory + "/categories", "{\"id\":\"CAT0000000001\",\"name\":\"Menu\",\"sortOrder\":1,\"items\":[\"ITEM0000000B1\"]}");
    engine.server.put(inventory + "/discounts", "{\"id\":\"DISC000000001\",\"name\":\"Staff\",\"percentage\":20}");
    assertEquals("ok", engine.android.sync(InventoryContract.AUTHORITY, account));
    assertEquals(Arrays.asList("Cake 450", "Tea 300"), rows(InventoryContract.Item.contentUriWithAccount(account), "name", "price"));
    assertEquals(Arrays.asList("Menu ITEM0000000B1"), rows(InventoryContract.Category.contentUriWithAccount(account), "name", "items"));
    assertEquals(Arrays.asList("Staff 20"), rows(InventoryContract.Discount.contentUriWithAccount(account), "name", "percentage"));
    // After a sync the adapter stores a lastSyncMarker on the account, from which later syncs
    // continue.
    assertNotNull(AccountManager.get(engine.app).getUserData(account, "lastSyncMarker"));

    // a local edit of the tea waits in the queue; the server changes both items and drops the category
    com.calvotro.sdk.v3.inventory.IInventoryService inventoryService = bindV3();
    ResultStatus status = new ResultStatus();
    // The tea's local price becomes 350 and the change is queued, so the server's 320 must not
    // overwrite it.
    inventoryService.updateItem(inventoryService.getItem("ITEM0000000B1", status).setPrice(350L), status);
    inventoryService.updateItemStockQuantity("ITEM0000000B2", 4.0, status);
    // A discount created locally with amount -1000 goes up with the next sync.
    inventoryService.createDiscount(new Discount(new JSONObject("{\"name\":\"Ten off\",\"amount\":-1000}")), status);
    engine.server.put(inventory + "/items", item("ITEM0000000B1", "Tea", 320));
    // The cake has no queued edit, so its new name and price of 460 are applied.
    engine.server.put(inventory + "/items", item("ITEM0000000B2", "Carrot cake", 460));
    engine.server.store().delete(inventory + "/categories/CAT0000000001");
    assertEquals("ok", engine.android.sync(InventoryContract.AUTHORITY, account));
    // The tea keeps its queued 350 while the cake takes the server's values.
    assertEquals(Arrays.asList("Carrot cake 460", "Tea 350"), rows(InventoryContract.Item.contentUriWithAccount(account), "name", "price"));
    // The category removed from the server is removed locally by the sync.
    assertEquals(0, rows(InventoryContract.Category.contentUriWithAccount(account), "name").size());
    // the item stock and the new discount went up with the sync
    assertEquals(4, engine.server.store().get("/v3/merchants/" + merchantId + "/item_stocks/ITEM0000000B2").path("quantity").asInt());
    // Index 1 is the discount after the server's own Staff discount.
    assertEquals("Ten off", engine.server.store().list(inventory + "/discounts").get(1).path("name").asText());
  }

  @Test
  public void inventoryServiceWritesLocallyAndQueuesToTheServer() throws Exception {
    activate("INVSHOP000003", "Service Shop");
    IInventoryService v1 = IInventoryService.Stub.asInterface(engine.android.bind(bindIntent("INVENTORY_SERVICE")));
    ResultStatus status = new ResultStatus();
    // The v1 Item constructor takes thirteen arguments; a null id lets the service assign one.
    Item coffee = v1.createItem(new Item(null, "Coffee", null, "C1", 250L, PriceType.FIXED, true, false, null, null,
        null, null, null), status);
    CategoryDescription drinks = v1.createCategory(new CategoryDescription(null, "Drinks", 1, new ArrayList<String>()), status);
    v1.addItemToCategory(coffee.getId(), drinks.getId(), status);
    TaxRate vat = v1.createTaxRate(new TaxRate(null, "VAT", 1000000L, false, false, null, null), status);
    v1.assignTaxRatesToItem(coffee.getId(), Collections.singletonList(vat.getId()), status);
    ModifierGroup milk = v1.createModifierGroup(new ModifierGroup(null, "Milk", true, null), status);
    Modifier oat = v1.createModifier(milk.getId(), new Modifier(null, "Oat", null, 50L), status);
    v1.assignModifierGroupToItem(coffee.getId(), milk.getId(), status);
    // status is shared by every call, so this reads the code left by the most recent call.
    assertEquals(202, status.getStatusCode());
    // a discount is kept for the inventory sync, not queued
    v1.createDiscount(new com.calvotro.sdk.v1.inventory.Discount(new JSONObject("{\"name\":\"Staff\",\"percentage\":10}")), status);
    assertEquals(202, status.getStatusCode());
    assertEquals("Drinks", v1.getItemWithCategories(coffee.getId(), status).getCategories().get(0).getName());
    assertEquals("VAT", v1.getTaxRatesForItem(coffee.getId(), status).get(0).getName());
    assertEquals("Milk", v1.getModifierGroupsForItem(coffee.getId(), status).get(0).getName());

    // bound again for v3, with the same account and version: the v3 binder
    com.calvotro.sdk.v3.inventory.IInventoryService v3 = bindV3();
    ItemGroup shirts = v3.createItemGroup(new ItemGroup().setName("Shirts"), status);
    Attribute size = v3.createAttribute(new Attribute().setName("Size").setItemGroup(new Reference().setId(shirts.getId())), status);
    Option large = v3.createOption(new Option().setName("Large").setAttribute(new Reference().setId(size.getId())), status);
    com.calvotro.sdk.v3.inventory.Item shirt = v3.createItem(new com.calvotro.sdk.v3.inventory.Item().setName("Shirt")
        .setPrice(1000L).setPriceType(com.calvotro.sdk.v3.inventory.PriceType.FIXED), status);
    // The shirt joins the Shirts group only through updateItem, before its option is assigned.
    v3.updateItem(shirt.setItemGroup(new Reference().setId(shirts.getId())), status);
    v3.assignOptionsToItem(shirt.getId(), Collections.singletonList(large.getId()), status);
    // Once in a group with an option assigned, the item's name reads as the group name and option
    // name, "Shirts Large".
    assertEquals("Shirts Large", v3.getItem(shirt.getId(), status).getName());
    v3.updateItemStockQuantity(shirt.getId(), 12.0, status);
    // Stock set through v3 lands in the item stock table as item uuid and quantity 12.
    assertEquals(Arrays.asList(shirt.getId() + " 12"), rows(InventoryContract.ItemStock.contentUriWithAccount(account), "item_uuid", "quantity"));

    // The queued uploads are sent only when the started services run here.
    engine.android.runStartedServices();
    String v2 = "/v2/merchant/" + merchantId;
    String v3path = "/v3/merchants/" + merchantId;
    List<String> sent = new ArrayList<>();
    // Each received request prints as its method and path, which is the form the list below
    // matches.
    engine.server.received().forEach(request -> sent.add(request.toString()));
    // containsAll checks neither order nor extra requests; the sent list is the failure message.
    assertTrue(sent.toString(), sent.containsAll(Arrays.asList("POST " + v2 + "/inventory/items",
        "POST " + v2 + "/inventory/categories/" + drinks.getId() + "/items/" + coffee.getId(),
        "POST " + v2 + "/inventory/items/" + coffee.getId() + "/tax_rates/" + vat.getId(),
        "POST " + v2 + "/inventory/items/" + coffee.getId() + "/modifier_groups/" + milk.getId(),
        "PUT " + v3path + "/item_groups/" + shirts.getId(), "PUT " + v3path + "/attributes/" + size.getId() + "/options/" + large.getId(),
        "POST " + v3path + "/option_items")));

    // the server keeps the coffee, its category, the milk and the oat under their ids: their queued deletes find them
    List<String> made = Arrays.asList("/inventory/items/" + coffee.getId(), "/inventory/categories/" + drinks.getId(),
        "/inventory/modifiers/groups/" + milk.getId(), "/inventory/modifiers/" + oat.getId());
    // Before any delete, the server holds each record under the id the device assigned.
    made.forEach(path -> assertNotNull(path, engine.server.store().get(v2 + path)));
    // Deletes go modifier, group, category, then item, each queued like the creates.
    v1.deleteModifier(oat.getId(), status);
    v1.deleteModifierGroup(milk.getId(), status);
    v1.deleteCategory(drinks.getId(), status);
    v1.deleteItem(coffee.getId(), status);
    // Running the services again sends the queued deletes, after which none of the records remain
    // on the server.
    engine.android.runStartedServices();
    made.forEach(path -> assertNull(path, engine.server.store().get(v2 + path)));
  }

  @Test
  public void inventoryServiceRefusesBadInputAndAppsWithoutThePermission() throws Exception {
    activate("INVSHOP000004", "Rules Shop");
    IInventoryService v1 = IInventoryService.Stub.asInterface(engine.android.bind(bindIntent("INVENTORY_SERVICE")));
    ResultStatus status = new ResultStatus();
    // An item with a null name is refused with a null result and 400.
    assertNull(v1.createItem(new Item(null, null, null, null, 100L, PriceType.FIXED, true, true, null, null, null, null, null), status));
    assertEquals(400, status.getStatusCode());
    v1.deleteItem("ITEM000000NONE", status);
    assertEquals(404, status.getStatusCode());

    AccountManager.get(engine.app).setUserData(account, AccountAuthenticator.USER_DATA_APP_TOKENS_JSON,
        "{\"tokens\":[{\"packageName\":\"com.example.menu\",\"token\":\"M1\",\"permissions\":[\"INVENTORY_R\"]}]}");
    callAs(10088, "com.example.menu");
    // The reading app sees an empty list because this merchant has no items, and the read reports
    // 200.
    assertTrue(v1.getItems(status).isEmpty());
    assertEquals(200, status.getStatusCode());
    // The same app creating an item gets null and 403, since its token grants only INVENTORY_R.
    assertNull(v1.createItem(new Item(null, "Tea", null, null, 300L, PriceType.FIXED, true, true, null, null, null, null, null), status));
    assertEquals(403, status.getStatusCode());
  }

  @Test
  public void aNullModifierIsABadRequest() throws Exception {
    activate("INVSHOP000005", "Modifier Shop");
    IInventoryService v1 = IInventoryService.Stub.asInterface(engine.android.bind(bindIntent("INVENTORY_SERVICE")));
    ResultStatus status = new ResultStatus();
    assertNull(v1.createModifier("GROUP000000001", null, status));
    assertEquals(400, status.getStatusCode());
  }

  /**
   * Adds the merchant and activates it as another app does. (Each test has a merchant of its own
   * name: AccountAuthenticator's cache of app tokens by account outlives a test.)
   */
  private void activate(String merchantId, String name) {
    this.merchantId = merchantId;
    // The merchant record takes only id and name; the owner employee below is the other record
    // activation reads.
    engine.server.addMerchant("{\"id\":\"" + merchantId + "\",\"name\":\"" + name + "\"}");
    engine.server.put("/v3/merchants/" + merchantId + "/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"o@inventory\"}");
    // The activation code I1234 is bound to this merchant; engine.activate returns the account
    // name and type under authAccount and accountType.
    engine.server.addActivationCode("I1234", merchantId);
    Bundle activated = engine.activate("I1234");
    account = new Account(activated.getString("authAccount"), activated.getString("accountType"));
  }

  /**
   * The action suffix picks the v1 or v3 service; the package keeps resolution inside the app, and
   * the account extra names the merchant.
   */
  private Intent bindIntent(String action) {
    return new Intent("com.calvotro.sdk.inventory.intent.action." + action).setPackage(engine.app.getPackageName())
        .putExtra(Intents.EXTRA_ACCOUNT, account);
  }

  private com.calvotro.sdk.v3.inventory.IInventoryService bindV3() {
    return com.calvotro.sdk.v3.inventory.IInventoryService.Stub.asInterface(engine.android.bind(bindIntent("INVENTORY_SERVICE_V3")));
  }

  /** The calls on this thread come from another app, installed under uid. */
  private void callAs(int uid, String packageName) {
    // The package manager must map the uid to a package so the provider can look up that package's
    // token.
    Shadows.shadowOf(engine.app.getPackageManager()).setPackagesForUid(uid, packageName);
    // The pid is set to the uid too; the identity holds only for binder calls on this thread.
    ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
        .setUid(uid).setPid(uid).setUserHandle(Process.myUserHandle()).build());
  }

  /**
   * columns alternates name and value, so an odd count runs past the array; every value is stored
   * through String.valueOf.
   */
  private static ContentProviderOperation insert(Uri uri, Object... columns) {
    ContentValues values = new ContentValues();
    for (int i = 0; i < columns.length; i += 2) {
      values.put((String) columns[i], String.valueOf(columns[i + 1]));
    }
    return ContentProviderOperation.newInsert(uri).withValues(values).build();
  }

  /**
   * Builds a v2 item record as JSON text, fixed-price, taxable and using the default tax rates.
   */
  private static String item(String id, String name, long price) {
    return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"price\":" + price
        + ",\"priceType\":\"FIXED\",\"taxable\":true,\"defaultTaxRates\":true}";
  }

  /** The rows at uri, ordered by the first column, as their columns' text joined by spaces. */
  private List<String> rows(Uri uri, String... columns) {
    List<String> rows = new ArrayList<>();
    // The first column is also the sort order, so the rows compare as a list in that order.
    try (Cursor cursor = engine.app.getContentResolver().query(uri, columns, null, null, columns[0])) {
      while (cursor.moveToNext()) {
        StringBuilder row = new StringBuilder(cursor.getString(0));
        for (int i = 1; i < columns.length; i++) {
          // Further columns are joined with single spaces, e.g. "Cake" and "450" give "Cake 450".
          row.append(' ').append(cursor.getString(i));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }
}
