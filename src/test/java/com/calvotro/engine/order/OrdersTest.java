/*
 * Exercises the orders side of the engine the way other apps and Android reach it: provider
 * queries and calls, the bound order services, the merchant and printer services, broadcasts, sync
 * requests and alarms. Every test first calls merchant(), which activates merchant M1 and sets the
 * account field that the bind, count and inventory helpers read. Service calls follow one pattern:
 * st() makes a fresh ResultStatus that the call fills, and ok() checks it before handing back the
 * answer. Effects are checked in the server's received requests and store, the broadcast log and
 * provider rows, and ShadowBinder switches the calling app.
 */
package com.calvotro.engine.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.calvotro.engine.BackfillAlarmReceiver;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.common.http.ServerPing;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.engine.providers.OrdersProvider;
import com.calvotro.provider.OrdersContract;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.service.IMerchantManager;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.cash.CashContract;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener2;
import com.calvotro.sdk.v3.order.IOrderService;
import com.calvotro.sdk.v3.order.IOrderServiceV3_1;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemListFdParcelable;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.PaymentFdParcelable;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.Result;
import com.calvotro.settings.CloverSettings;
import com.calvotro.stubs.platform.PgpCryptProvider;
import com.calvotro.stubs.platform.TransactionsProvider;
import com.calvotro.stubs.server.MerchantServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The orders jobs: the orders provider and its sync, the order service, the fire and blacklist
 * services, as other apps and Android reach them, against the merchant's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OrdersTest {

  /**
   * Sync authority for the order sync requests and their status counts.
   */
  private static final String ORDERS = "com.calvotro.orders";
  private static final String ORDER_SERVICE_V3 = "com.calvotro.intent.action.ORDER_SERVICE_V3";
  private static final String ORDER_SERVICE_V3_1 = "com.calvotro.intent.action.ORDER_SERVICE_V3_1";
  /** Another app on the device, with no permissions of the engine. */
  private static final int OTHER_UID = 10321;

  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * The merchant's account, set by merchant(). It stays null until then, so helpers that read it
   * must run afterwards.
   */
  private Account account;

  /** A merchant (with more properties, as JSON members) and its owner, activated by code, the owner logged in. */
  private void merchant(String... properties) {
    // Extra properties are joined with commas after the fixed members, with a leading comma only
    // when there are any. merchant("\"cashManagementEnabled\":true") gives
    // {"id":"M1","name":"Shop","defaultCurrency":"USD","cashManagementEnabled":true}.
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\",\"defaultCurrency\":\"USD\"" + (properties.length > 0 ? "," : "")
        + String.join(",", properties) + "}");
    engine.server.put("/v3/merchants/M1/employees",
        "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"o@shop\",\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}]}");
    engine.server.addActivationCode("1234", "M1");
    engine.activate("1234");
    // Activation adds the account; the first one of the type is taken, and play runs what
    // activation queued.
    account = AccountManager.get(engine.app).getAccountsByType("com.calvotro.account")[0];
    engine.android.play();
    // the platform knows the device and its merchant: its settings hold their ids, which the engine's
    // requests carry (a payment goes to the auth server with the device's identity alone)
    engine.settings.put(CloverSettings.Merchant.TABLE, "merchant_id", "M1");
    // The device id comes from the engine's own device service, so the setting matches the id the
    // engine reports.
    engine.settings.put(CloverSettings.Merchant.TABLE, "device_id", DeviceService.getDeviceService(engine.app).getDeviceId());
    // E1, the owner put on the server above, becomes the active employee for later order calls.
    MerchantFactory.getActive(engine.app).setActiveEmployee("E1");
  }

  /** An order as the server keeps it, modified now. */
  private String serverOrder(String id, long total) {
    // Every order uses now as its creation time and one line item priced at the whole total.
    // serverOrder("ORDER07", 107) is an open USD order of 107 with one line LORDER07 priced 107.
    long now = System.currentTimeMillis();
    return "{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"state\":\"open\",\"currency\":\"USD\",\"total\":" + total
        + ",\"createdTime\":" + now + ",\"lineItems\":{\"elements\":[{\"id\":\"L" + id + "\",\"name\":\"Item\",\"price\":"
        + total + "}]}}";
  }

  /** Syncs the orders as the sync manager does, then runs what the sync queued. */
  private void syncOrders() {
    // The sync request runs the provider's sync, and running the started services then carries out
    // what it queued.
    engine.android.sync(ORDERS, account);
    engine.android.runStartedServices();
  }

  private int count(Uri uri, String selection, String... args) {
    // Counts matching rows, with the selection arguments as varargs; try-with-resources closes the
    // cursor.
    try (Cursor cursor = engine.app.getContentResolver().query(uri, null, selection, args, null)) {
      return cursor.getCount();
    }
  }

  private Bundle call(String method, String arg, Bundle extras) {
    // Provider calls go to the orders authority, which answers with a Bundle.
    return engine.app.getContentResolver().call(OrdersContract.AUTHORITY_URI, method, arg, extras);
  }

  /** Runs what follows as the other app, which the package manager knows by its uid. */
  private void asOtherApp() {
    // Installs a package and maps OTHER_UID to it, then sets both calling uid and pid to that
    // value so the services and provider check that app. asEngine must follow to undo this, as the
    // finally blocks do.
    PackageInfo other = new PackageInfo();
    other.packageName = "com.example.kiosk";
    shadowOf(engine.app.getPackageManager()).installPackage(other);
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(OTHER_UID, "com.example.kiosk");
    ShadowBinder.setCallingUid(OTHER_UID);
    ShadowBinder.setCallingPid(OTHER_UID);
  }

  private static void asEngine() {
    // Restores the calling identity to this process.
    ShadowBinder.setCallingUid(Process.myUid());
    ShadowBinder.setCallingPid(Process.myPid());
  }

  @Test
  public void downloadsTheMerchantsOrdersAndAnswersItsCalls() throws Exception {
    merchant();
    // Sixty orders priced 100 to 159. With a page limit of 50 the download takes two pages, of 50
    // and 10.
    for (int i = 0; i < 60; i++) {
      engine.server.put("/v3/merchants/M1/orders", serverOrder(String.format("ORDER%02d", i), 100 + i));
    }
    // Requests made before the sync, such as activation's, are skipped by remembering the count.
    int earlier = engine.server.received().size();
    syncOrders();
    int pages = 0;
    for (MerchantServer.Received r : engine.server.received().subList(earlier, engine.server.received().size())) {
      // Only paged order downloads without a deletedTime filter count, so requests for deleted
      // orders add no pages.
      if (r.path.startsWith("/v3/merchants/M1/orders/?autoExpand=true&limit=50") && !r.path.contains("deletedTime")) {
        pages++;
      }
    }
    assertEquals(2, pages);
    // with the account's token
    String token = AccountAuthenticator.getAuthToken(engine.app, account);
    // Every request under the merchant's orders path must carry the account's auth token header.
    assertTrue(engine.server.received().stream().allMatch(r -> !r.path.startsWith("/v3/merchants/M1/orders/")
        || token.equals(r.headers.get("X-Clover-Auth-Token"))));
    assertEquals(60, count(OrdersContract.OrdersV3.contentUriWithAccount(account), null));
    assertEquals(60, count(OrdersContract.OrderSummary.contentUriWithAccount(account), null));
    // ORDER07 was put with total 100 + 7, so its summary row has total 107.
    assertEquals(1, count(OrdersContract.OrderSummary.contentUriWithAccount(account), "id=? AND total=?", "ORDER07", "107"));

    // an order only the server knows is found by (part of) its id
    engine.server.put("/v3/merchants/M1/orders", serverOrder("ABCD1234EFGH5", 999));
    // The call answers at once with an empty bundle while the order is fetched in the background,
    // so the test waits for its row.
    assertTrue(call("searchByUuid", null, bundle("query", "1234EFGH")).isEmpty());
    engine.android.await(() -> count(OrdersContract.OrdersV3.contentUriWithAccount(account), "id=?", "ABCD1234EFGH5") == 1);
    // a query too short to be part of an id does not reach the server
    int searches = engine.server.received().size();
    // A three-letter query leaves the server's request count unchanged.
    assertTrue(call("searchByUuid", null, bundle("query", "ABC")).isEmpty());
    assertEquals(searches, engine.server.received().size());

    // the legacy summaries: filled from the orders the provider holds, and from the server's
    engine.server.put("/v2/orders", "{\"id\":\"V2ORDER\",\"total\":450,\"modified\":" + System.currentTimeMillis()
        + ",\"paymentSummary\":[{\"id\":\"P1\",\"merchantTenderLabel\":\"Cash\"}]}");
    Bundle ids = new Bundle();
    ids.putParcelable("account", account);
    // One id is unknown to the provider. The call still reports true, and ORDER01's summary gets
    // total 101.
    ids.putStringArrayList("orderIds", new ArrayList<>(Arrays.asList("ORDER01", "NOSUCH")));
    assertTrue(call("populateSummariesForOrders", null, ids).getBoolean("result"));
    Uri summaries = OrdersContract.Summaries.contentUriWithAccount(account);
    assertEquals(1, count(summaries, "id=? AND total=?", "ORDER01", "101"));
    Bundle request = new Bundle();
    request.putInt("type", 2);
    request.putInt("instruction", 1);
    // This merchant service request (type 2, instruction 1) is what brings the v2 order into the
    // summaries, with its payment ids stored as (P1).
    IMerchantManager.Stub.asInterface(engine.android.bind(new Intent("com.calvotro.intent.action.MERCHANT_SERVICE")
        .setPackage(engine.app.getPackageName()))).request("M1", request);
    engine.android.await(() -> count(summaries, "id=? AND payment_ids=?", "V2ORDER", "(P1)") == 1);
    // The sync reports itself through ORDER_ACTION broadcasts whose isUpdating extras must be
    // exactly true, then false.
    engine.android.await(() -> {
      ArrayList<Boolean> updating = new ArrayList<>();
      for (Intent i : engine.android.broadcasts()) {
        if ("com.calvotro.intent.action.ORDER_ACTION".equals(i.getAction())) {
          updating.add(i.getBooleanExtra("isUpdating", false));
        }
      }
      return updating.equals(Arrays.asList(true, false));
    });

    // the sync state: a first sync leaves the 100-day backfill to do
    Bundle tokens = call("getSyncTokens", null, null);
    // After a first sync the upper bound lies within the last minute. canUseV3Orders stays false
    // until the backfill has run, as the backfill test shows.
    assertEquals("true", tokens.getString("isBackfilling"));
    assertTrue(Long.parseLong(tokens.getString("upperBound")) > System.currentTimeMillis() - 60_000);
    assertFalse(call("canUseV3Orders", null, null).getBoolean("canUseV3Orders"));
    Bundle older = new Bundle();
    older.putParcelable("account", account);
    assertFalse(call("isCorrupted", null, older).getBoolean("result"));
    // A server token of 1000 asks for no sync; one a minute ahead of now does.
    older.putLong("serverToken", 1000L);
    assertFalse(call("shouldSyncBasedOnToken", ORDERS, older).getBoolean("result"));
    older.putLong("serverToken", System.currentTimeMillis() + 60_000);
    assertTrue(call("shouldSyncBasedOnToken", ORDERS, older).getBoolean("result"));
  }

  @Test
  public void theBackfillAlarmAsksForTheOlderOrdersWhenTheDeviceMayBackfill() throws Exception {
    merchant();
    // the merchant's settings: orders sync combined, and this device not yet allowed to backfill
    Uri settings = com.calvotro.sdk.v3.merchant.SettingsContract.Setting.CONTENT_URI.buildUpon()
        .appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type).build();
    // Both settings go in as rows of the merchant settings provider. The ternary gives
    // ORDERS_COMBINED_SYNC the value 1 and DEVICE_ENABLE_BACKFILL the value 0.
    for (String name : new String[] {"ORDERS_COMBINED_SYNC", "DEVICE_ENABLE_BACKFILL"}) {
      ContentValues setting = new ContentValues();
      setting.put("id", name);
      setting.put("name", name);
      setting.put("value", name.startsWith("ORDERS") ? "1" : "0");
      setting.put("category", "SETTING");
      engine.app.getContentResolver().insert(settings, setting);
    }
    engine.server.put("/v3/merchants/M1/orders", serverOrder("ORDER01", 100));
    syncOrders();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) engine.app.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm backfill = null;
    // Keeps the last scheduled alarm with the backfill action; the sync set it at least ten
    // seconds ahead.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if ("com.calvotro.action.BACKFILL_ORDERS".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        backfill = alarm;
      }
    }
    assertTrue(backfill.triggerAtTime >= System.currentTimeMillis() + 10_000);
    // Sync requests are counted before the alarm's broadcast.
    int requested = ShadowContentResolver.getStatus(account, ORDERS).syncRequests;
    // Sent by hand while the device may not backfill, the broadcast requests no sync.
    engine.app.sendBroadcast(new Intent("com.calvotro.action.BACKFILL_ORDERS").setClass(engine.app, BackfillAlarmReceiver.class));
    engine.android.runStartedServices();
    assertEquals(requested, ShadowContentResolver.getStatus(account, ORDERS).syncRequests);

    // once the device may backfill, the alarm (a quarter of a minute on) asks for the backfill
    ContentValues allowed = new ContentValues();
    allowed.put("value", "1");
    engine.app.getContentResolver().update(settings, allowed, "name=?", new String[] {"DEVICE_ENABLE_BACKFILL"});
    // With the setting updated to 1, firing the same alarm raises the sync request count, and play
    // runs that sync.
    alarms.fireAlarm(backfill);
    engine.android.await(() -> ShadowContentResolver.getStatus(account, ORDERS).syncRequests > requested);
    engine.android.play();
    String backfillRequest = null;
    // The last request marked backfillRequest=true supplies modifiedSince. (now - modifiedSince) /
    // 86,400,000 ms, rounded, must be 100 days.
    for (MerchantServer.Received r : engine.server.received()) {
      if (r.path.contains("backfillRequest=true")) {
        backfillRequest = Uri.parse(r.path).getQueryParameter("modifiedSince");
      }
    }
    assertEquals(100, Math.round((System.currentTimeMillis() - Long.parseLong(backfillRequest)) / 86_400_000d));
    // Once the backfill is done, the tokens no longer report backfilling and v3 orders may be
    // used.
    assertEquals("false", call("getSyncTokens", null, null).getString("isBackfilling"));
    assertTrue(call("canUseV3Orders", null, null).getBoolean("canUseV3Orders"));
  }

  /**
   * Status of the latest service call; st() replaces it and ok() reads it.
   */
  private ResultStatus status;

  /** A new status for the next call. */
  private ResultStatus st() {
    // Passed as a call's last argument, so it runs before the call. The status the call fills is
    // then the one ok() checks right after.
    return status = new ResultStatus();
  }

  /** The call's answer, once its status said success. */
  private <T> T ok(T answer) {
    // The status text is the assertion message, so a failing call shows its code and message.
    assertTrue(status.toString(), status.isSuccess());
    return answer;
  }

  private IBinder bindOrders(String action, Account account) {
    // The account travels as an extra; a null binder comes back when it is missing or unknown.
    return engine.android.bind(new Intent(action).setPackage(engine.app.getPackageName())
        .putExtra("clover.intent.extra.ACCOUNT", account));
  }

  private List<String> broadcasts(String action, String extra) {
    List<String> found = new ArrayList<>();
    for (Intent intent : engine.android.broadcasts()) {
      if (action.equals(intent.getAction())) {
        // String.valueOf lets a numeric extra such as the refund amount compare as text, and a
        // missing one as "null".
        found.add(String.valueOf(intent.getExtras().get(extra)));
      }
    }
    return found;
  }

  /**
   * Card tender that opens no cash drawer, shared by the payment tests.
   */
  private static final Tender CARD = new Tender().setId("TC").setLabelKey("com.calvotro.tender.credit_card")
      .setOpensCashDrawer(false);

  @Test
  public void ordersAreMadePaidRefundedAndVoidedThroughTheOrderService() throws Exception {
    merchant("\"merchantGateway\":{\"authServerEnabled\":true}");
    TransactionsProvider transactions = TransactionsProvider.install(engine.app);
    IOrderService orders = IOrderService.Stub.asInterface(bindOrders(ORDER_SERVICE_V3, account));
    final List<String> heard = new CopyOnWriteArrayList<>();
    final Binder listenerBinder = new Binder();
    // A dynamic proxy serves as the listener. asBinder returns one fixed Binder so the service can
    // keep the registration. Every other callback name is recorded and answered with null, which
    // the void callbacks accept.
    orders.addOnOrderUpdatedListener2((IOnOrderUpdateListener2) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {IOnOrderUpdateListener2.class}, (proxy, method, args) -> {
          if (method.getName().equals("asBinder")) {
            return listenerBinder;
          }
          heard.add(method.getName());
          return null;
        }));

    String id = ok(orders.createOrder(new Order().setTitle("Table 4"), st())).getId();
    // Rate 875000 is the 8.75% in the total below.
    TaxRate sales = new TaxRate().setId("T1").setName("Sales").setRate(875000L);
    LineItem burger = ok(orders.addCustomLineItem(id,
        new LineItem().setName("Burger").setPrice(1000L).setTaxRates(Arrays.asList(sales)), true, st()));
    LineItem fries = ok(orders.addCustomLineItem(id,
        new LineItem().setName("Fries").setPrice(400L).setTaxRates(Arrays.asList(sales)), true, st()));
    // the fries shared by three seats (a 3.1 call): thirds that add back to 4.00
    IOrderServiceV3_1 orders31 = IOrderServiceV3_1.Stub.asInterface(bindOrders(ORDER_SERVICE_V3_1, account));
    // Splitting one line across three seats gives unit quantities 334, 333 and 333, which add up
    // to 1000; the first share takes the leftover unit.
    List<LineItem> thirds = ok(orders31.splitLineItems(id, Arrays.asList(fries.getId()), Arrays.asList("1", "2", "3"), st())).getValue();
    assertEquals(Arrays.asList(334, 333, 333), Arrays.asList(thirds.get(0).getUnitQty(), thirds.get(1).getUnitQty(), thirds.get(2).getUnitQty()));
    ok(orders.addLineItemDiscount(id, burger.getId(), new Discount().setName("Happy hour").setPercentage(10L), st()));
    ok(orders.updateOrder(ok(orders.getOrder(id, st())).setNote("no onions"), st()));
    // Burger 1000 less 10% is 900; adding fries 400 and the coupon's -100 gives 1200. 8.75% of
    // 1200 is 105, so the total is 1305. The four lines are the burger and the three fry shares.
    Order order = ok(orders.addDiscount(id, new Discount().setName("Coupon").setAmount(-100L), st()));
    // 9.00 + 4.00 - 1.00, and 8.75% on it
    assertEquals(1305L, order.getTotal().longValue());
    assertEquals(4, order.getLineItems().size());
    assertEquals("no onions", order.getNote());

    // The first card payment goes straight to the merchant's payments on the server, which stores
    // it as PAID.
    Payment paid = ok(orders.pay(id, new PaymentRequest().setAmount(1305L).setTipAmount(200L).setTender(CARD), false, null, st()));
    assertEquals("PAID", engine.server.store().get("/v3/merchants/M1/payments/" + paid.getId()).path("state").asText());
    ok(orders.addTip(id, paid.getId(), 300L, true, st()));
    // Tip, a refund of 500 and the void follow on the same payment, and the void is first in the
    // order's voids.
    Refund refund = ok(orders.refund(id, new Refund().setPayment(new Reference().setId(paid.getId())).setAmount(500L), st()));
    assertEquals(500L, engine.server.store().get("/v3/merchants/M1/refunds/" + refund.getId()).path("amount").asLong());
    order = ok(orders.voidPayment(id, paid.getId(), st()));
    assertEquals(paid.getId(), order.getVoids().get(0).getId());
    String creditOrder = ok(orders.createOrder(new Order().setTitle("Return"), st())).getId();
    // A credit on a separate order, later matched to its CREDIT_PROCESSED broadcast.
    Credit credit = ok(orders.addCredit(creditOrder, new Credit().setId("CREDIT0000001").setAmount(700L).setTender(CARD), st()));
    // once the ping has found the merchant's auth server, cards are paid there
    engine.settings.put(CloverSettings.Merchant.TABLE, ServerPing.AUTH_SERVER_AVAILABLE, engine.server.host());
    String giftOrder = ok(orders.createOrder(new Order().setTitle("Gift"), st())).getId();
    ok(orders.addCustomLineItem(giftOrder, new LineItem().setName("Gift card").setPrice(2500L), false, st()));
    // Only this payment, made after the setting names the server host, goes through /auth/v1/pay,
    // so exactly one such request is seen.
    Payment gift = ok(orders.pay(giftOrder, new PaymentRequest().setAmount(2500L).setTender(CARD), false, null, st()));
    assertEquals("PAID", engine.server.store().get("/v3/merchants/M1/payments/" + gift.getId()).path("state").asText());
    assertEquals(1, engine.server.received().stream().filter(r -> r.path.equals("/auth/v1/pay")).count());

    // the same orders through the 3.1 service
    assertEquals("no onions", ok(orders31.getOrder(id, st())).getValue().getNote());

    // what was queued reaches the server: the order, its lines and discounts, the void
    engine.android.runStartedServices();
    // After the queue runs, the server holds the order and its four lines, and the voided payment
    // is gone from its payments.
    assertEquals("Table 4", engine.server.store().get("/v3/merchants/M1/orders/" + id).path("title").asText());
    assertEquals(4, engine.server.store().list("/v3/merchants/M1/orders/" + id + "/line_items").size());
    assertNull(engine.server.store().get("/v3/merchants/M1/payments/" + paid.getId()));

    // Each broadcast list keeps call order: three order creations, the line additions, two card
    // payments, one refund of 500 and the credit.
    assertEquals(Arrays.asList(id, creditOrder, giftOrder), broadcasts("com.calvotro.intent.action.ORDER_CREATED", "com.calvotro.intent.extra.ORDER_ID"));
    assertEquals(Arrays.asList(id, id, id, giftOrder), broadcasts("com.calvotro.intent.action.LINE_ITEM_ADDED", "com.calvotro.intent.extra.ORDER_ID"));
    assertEquals(Arrays.asList(paid.getId(), gift.getId()), broadcasts("com.calvotro.intent.action.PAYMENT_PROCESSED", "com.calvotro.intent.extra.PAYMENT_ID"));
    assertEquals(Arrays.asList("500"), broadcasts("com.calvotro.intent.action.REFUND_PROCESSED", "com.calvotro.intent.extra.AMOUNT"));
    assertEquals(Arrays.asList(credit.getId()), broadcasts("com.calvotro.intent.action.CREDIT_PROCESSED", "com.calvotro.intent.extra.CREDIT_ID"));
    // Listener callbacks arrive asynchronously. Waiting for onCreditProcessed lets the earlier
    // ones be checked at once.
    engine.android.await(() -> heard.contains("onCreditProcessed"));
    assertTrue(heard.toString(), heard.containsAll(Arrays.asList("onOrderCreated", "onLineItemsAdded",
        "onLineItemDiscountsAdded", "onOrderUpdated", "onOrderDiscountAdded", "onPaymentProcessed", "onRefundProcessed")));
    // The transactions provider recorded the payment with its 1305 amount, as well as the refund
    // and the void.
    assertEquals(1305L, new Payment(transactions.get("payment", paid.getId())).getAmount().longValue());
    assertTrue(transactions.get("refund", refund.getId()) != null && transactions.get("void", paid.getId()) != null);
  }

  @Test
  public void anotherAppAndMalformedRequestsAreTurnedAway() throws Exception {
    merchant();
    // no binder without the merchant's account
    assertNull(bindOrders(ORDER_SERVICE_V3, null));
    assertNull(bindOrders(ORDER_SERVICE_V3, new Account("Nobody", "com.calvotro.account")));
    IOrderService orders = IOrderService.Stub.asInterface(bindOrders(ORDER_SERVICE_V3, account));
    String id = ok(orders.createOrder(new Order().setTitle("Bar"), st())).getId();

    // a payment without its amount, a line for no order, an order without an id
    assertNull(orders.pay(id, new PaymentRequest().setTender(CARD), false, null, st()));
    assertEquals(400, status.getStatusCode());
    assertNull(orders.addCustomLineItem("NOSUCHORDER", new LineItem().setName("Tea").setPrice(250L), false, st()));
    assertEquals(400, status.getStatusCode());
    assertFalse(orders.deleteOrder("", st()));
    assertEquals(400, status.getStatusCode());
    orders.createOrder(new Order().setTotal(5L), st());
    assertEquals(400, status.getStatusCode());

    // what the service does not do
    assertNull(orders.deleteCredit(id, "C1", st()));
    assertEquals(501, status.getStatusCode());
    assertNull(orders.deleteRefund(id, "R1", st()));
    assertEquals(501, status.getStatusCode());
    assertNull(orders.deleteCreditRefund(id, "CR1", st()));
    assertEquals(501, status.getStatusCode());
    try {
      orders.refire(id, st());
      fail("refire is not offered");
    } catch (UnsupportedOperationException expected) {
    }

    // an app the merchant gave no order permissions reads and writes nothing
    asOtherApp();
    try {
      assertNull(orders.getOrder(id, st()));
      assertEquals(403, status.getStatusCode());
      assertNull(orders.createOrder(new Order().setTitle("Mine"), st()));
      assertEquals(403, status.getStatusCode());
      assertNull(orders.addCustomLineItem(id, new LineItem().setName("Tea").setPrice(250L), false, st()));
      assertEquals(403, status.getStatusCode());
      assertNull(orders.pay(id, new PaymentRequest().setAmount(250L).setTender(CARD), false, null, st()));
      assertEquals(403, status.getStatusCode());
      try {
        engine.app.getContentResolver().query(OrdersContract.OrdersV3.contentUriWithAccount(account), null, null, null, null);
        fail("orders are read with ORDERS_R only");
      } catch (SecurityException expected) {
      }
      try {
        engine.app.getContentResolver().delete(OrdersContract.Blacklist.contentUriWithAccount(account), null, null);
        fail("the engine alone writes orders");
      } catch (SecurityException expected) {
      }
    } finally {
      asEngine();
    }
    assertEquals("Bar", ok(orders.getOrder(id, st())).getTitle());
  }

  @Test
  public void cashIsLoggedAndCardsGoOfflineBehindAQueuedPaymentUntilTheServerHasThem() throws Exception {
    merchant("\"cashManagementEnabled\":true");
    // the apps of the device the payments need: the pgp crypt app that seals queued payments, the cash log
    Robolectric.setupContentProvider(PgpCryptProvider.class, PgpCryptProvider.AUTHORITY);
    PackageInfo cashLog = new PackageInfo();
    cashLog.packageName = "com.calvotro.cashmanagement";
    shadowOf(engine.app.getPackageManager()).installPackage(cashLog);
    IOrderService orders = IOrderService.Stub.asInterface(bindOrders(ORDER_SERVICE_V3, account));
    String id = ok(orders.createOrder(new Order().setTitle("Cash"), st())).getId();
    ok(orders.addCustomLineItem(id, new LineItem().setName("Soup").setPrice(650L), false, st()));

    // cash goes to the server through the queue, and the drawer's log has it
    Tender cash = new Tender().setId("TCASH").setLabelKey("com.calvotro.tender.cash").setOpensCashDrawer(true);
    // 650 is paid with 1000 tendered in cash. The wait needs both a cash event of 650 and a pay
    // task still in the queue.
    orders.pay(id, new PaymentRequest().setAmount(650L).setCashTendered(1000L).setTender(cash), false, null, st());
    engine.android.await(() -> count(CashContract.CashEvent.contentUriWithAccount(account), "amount_change=?", "650") == 1
        && TaskQueueHelper.queueContainsPay(engine.app, account));

    // with that payment still queued, a card is refused, or taken offline when the app allows it
    String second = ok(orders.createOrder(new Order().setTitle("Card"), st())).getId();
    // A swiped, not keyed, card with last four 4242.
    PaymentRequest card = new PaymentRequest().setAmount(900L).setTender(CARD)
        .setCard(new PaymentRequestCardDetails(new org.json.JSONObject("{\"last4\":\"4242\",\"manualEntered\":false}")));
    // With the cash payment still queued, the card is refused when the offline flag is false, with
    // the engine's offline-card message. With true it is taken offline and its card transaction is
    // PENDING.
    assertNull(orders.pay(second, card, false, null, st()));
    assertEquals(engine.app.getString(com.calvotro.engine.R.string.err_offline_card_payment), status.getStatusMessage());
    Payment offline = ok(orders.pay(second, card, true, null, st()));
    assertTrue(offline.getOffline());
    assertEquals("PENDING", offline.getCardTransaction().getState().name());

    // an offline payment the payments app adds stays blacklisted until the server's order has it
    Payment pending = new Payment().setId("OFFLINEPAY001").setAmount(900L).setTender(CARD).setOffline(true)
        .setResult(Result.SUCCESS);
    // An offline payment added from outside the service lands on the blacklist.
    ok(orders.addPayment(second, pending, null, st()));
    assertTrue(OrdersProvider.getBlacklistedPaymentUuids(engine.app, account).contains("OFFLINEPAY001"));
    // Running the queue sends the cash event and both queued payments, which the server stores as
    // PAID.
    engine.android.runStartedServices();
    assertEquals(1, engine.server.store().list("/cos/v1/cash_event").size());
    // the queued payments, sealed for the server, are payments there: the cash and the offline card
    assertEquals(Arrays.asList(id + " 650 PAID", second + " 900 PAID"), engine.server.store().list("/v3/merchants/M1/payments")
        .stream().map(p -> p.path("order").path("id").asText() + " " + p.path("amount") + " " + p.path("state").asText())
        .collect(Collectors.toList()));
    // The server's order comes back without the payment. Sixteen minutes on, the due alarms raise
    // the sync request count.
    engine.server.put("/v3/merchants/M1/orders", serverOrder(second, 900));
    syncOrders();
    // the server's copy lacks the payment: the order sync comes again a quarter of an hour later
    int requested = ShadowContentResolver.getStatus(account, ORDERS).syncRequests;
    ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
    engine.android.fireDueAlarms();
    engine.android.runStartedServices();
    assertTrue(ShadowContentResolver.getStatus(account, ORDERS).syncRequests > requested);

    // the payments app clears the blacklisted payment once it is settled; an empty id changes nothing
    BlacklistService.removeBlacklistedPayment(engine.app, "");
    engine.android.runStartedServices();
    assertTrue(OrdersProvider.getBlacklistedPaymentUuids(engine.app, account).contains("OFFLINEPAY001"));
    BlacklistService.removeBlacklistedPayment(engine.app, "OFFLINEPAY001");
    engine.android.runStartedServices();
    assertFalse(OrdersProvider.getBlacklistedPaymentUuids(engine.app, account).contains("OFFLINEPAY001"));
  }

  @Test
  public void aPreAuthIsCapturedOnceOrVoided() throws Exception {
    merchant();
    IOrderService orders = IOrderService.Stub.asInterface(bindOrders(ORDER_SERVICE_V3, account));
    IOrderServiceV3_1 orders31 = IOrderServiceV3_1.Stub.asInterface(bindOrders(ORDER_SERVICE_V3_1, account));
    String tab = ok(orders.createOrder(new Order().setTitle("Tab"), st())).getId();
    ok(orders.addCustomLineItem(tab, new LineItem().setName("Ale").setPrice(700L), false, st()));
    // An authorization of 5000 held on the tab.
    Payment hold = new Payment().setId("PREAUTH000001").setOrder(new Reference().setId(tab)).setAmount(5000L).setTender(CARD)
        .setResult(Result.AUTH);
    // a hold that is no authorization is refused
    assertNull(orders31.addPreAuth(tab, new PaymentFdParcelable(new Payment(hold.getJSONObject().toString())
        .setResult(Result.SUCCESS)), st()).getValue());
    assertEquals(400, status.getStatusCode());
    ok(orders31.addPreAuth(tab, new PaymentFdParcelable(hold), st()));
    // an order holding a card is not deleted
    assertFalse(orders.deleteOrder(tab, st()));

    // The capture copies the hold at 700 plus a 100 tip and becomes the order's payment under the
    // hold's id. The pre-auths are emptied, so a second capture finds nothing and answers 400.
    Payment capture = new Payment(hold.getJSONObject().toString()).setAmount(700L).setTipAmount(100L)
        .setResult(Result.SUCCESS);
    LineItemListFdParcelable noLines = new LineItemListFdParcelable(Collections.<LineItem>emptyList());
    Order captured = ok(orders31.capturePreAuth(tab, new PaymentFdParcelable(capture), noLines, st())).getValue();
    assertEquals("PREAUTH000001", captured.getPayments().get(0).getId());
    assertTrue(captured.getPreAuths().isEmpty());
    assertNull(orders31.capturePreAuth(tab, new PaymentFdParcelable(capture), noLines, st()).getValue());
    assertEquals(400, status.getStatusCode());

    // a second tab's hold is voided, once
    String second = ok(orders.createOrder(new Order().setTitle("Tab 2"), st())).getId();
    // A second hold, copied with its own id and order, is voided with result VOIDED; a second void
    // answers 400.
    ok(orders31.addPreAuth(second, new PaymentFdParcelable(new Payment(hold.getJSONObject().toString()).setId("PREAUTH000002")
        .setOrder(new Reference().setId(second))), st()));
    Order voided = ok(orders31.voidPreAuth(second, "PREAUTH000002", null, null, null, st())).getValue();
    assertEquals("VOIDED", voided.getVoids().get(0).getResult().name());
    assertNull(orders31.voidPreAuth(second, "PREAUTH000002", null, null, null, st()).getValue());
    assertEquals(400, status.getStatusCode());
  }

  private void item(String id, String name, long price) {
    // Inserts an inventory item row for the account through the inventory provider.
    ContentValues item = new ContentValues();
    item.put("uuid", id);
    item.put("name", name);
    item.put("price", price);
    engine.app.getContentResolver().insert(inventory("item"), item);
  }

  @Test
  public void aLineIsModifiedCopiedAndExchangedOnAnOrderOfTheDefaultTypeWithTheServiceCharge() throws Exception {
    // The service charge is put on the server before activation; percentageDecimal 100000 is the
    // 10% used below.
    engine.server.put("/v2/merchant/M1/service_charges", "{\"id\":\"S1\",\"name\":\"Service\",\"enabled\":true,\"percentageDecimal\":100000}");
    merchant("\"orderTypes\":[{\"id\":\"OT1\",\"label\":\"Dine in\",\"isDefault\":true}]");
    // Syncing the merchants authority brings the service charge into the engine before it is added
    // to an order.
    engine.android.sync("com.calvotro.merchants", account); // brings the service charge
    item("BURGER", "Burger", 1000L);
    item("VEGGIE", "Veggie", 900L);
    IOrderService orders = IOrderService.Stub.asInterface(bindOrders(ORDER_SERVICE_V3, account));
    final List<String> heard = new CopyOnWriteArrayList<>();
    // A first listener that records each changed order id.
    orders.addOnOrderUpdatedListener(new IOnOrderUpdateListener.Stub() {
      @Override
      public void onOrderUpdated(String orderId, boolean selfChange) {
        heard.add(orderId);
      }
    });
    String id = ok(orders.createOrder(new Order().setTitle("Table 7"), st())).getId();
    LineItem burger = ok(orders.addFixedPriceLineItem(id, "BURGER", null, null, st()));
    // The burger at 1000 plus the cheese at 150 gives 1150, on the default order type OT1.
    Order order = ok(orders.addLineItemModification(id, burger.getId(),
        new Modifier().setId("CHEESE").setName("Cheese").setPrice(150L), st()));
    assertEquals("OT1", order.getOrderType().getId());
    assertEquals(1150L, order.getTotal().longValue());
    // a modified line is not exchanged
    assertNull(orders.exchangeItem(id, burger.getId(), "VEGGIE", null, null, st()));
    assertEquals(400, status.getStatusCode());

    // copied to another order with its cheese
    String other = ok(orders.createOrder(new Order().setTitle("Table 8"), st())).getId();
    // Copying the line carries its modification, so the other order also totals 1150.
    ok(orders.copyLineItems(id, other, Arrays.asList(burger.getId()), st()));
    Order copy = ok(orders.getOrder(other, st()));
    assertEquals(1150L, copy.getTotal().longValue());
    assertEquals("Cheese", copy.getLineItems().get(0).getModifications().get(0).getName());

    // the burger, its cheese taken off, swapped for the veggie
    String cheese = order.getLineItems().get(0).getModifications().get(0).getId();
    // The cheese's id comes from the order returned above. Once it is deleted, the exchange can go
    // ahead.
    ok(orders.deleteLineItemModifications(id, burger.getId(), Arrays.asList(cheese), st()));
    engine.android.runStartedServices(); // the server has the order and its burger, as the exchange needs
    // The veggie replaces the burger at its own price of 900 and is named in the
    // EXCHANGED_PROCESSED broadcast. The burger stays on the order, marked exchanged.
    LineItem veggie = ok(orders.exchangeItem(id, burger.getId(), "VEGGIE", null, null, st()));
    assertEquals(900L, veggie.getPrice().longValue());
    assertEquals(Arrays.asList(veggie.getId()), broadcasts("com.calvotro.intent.action.EXCHANGED_PROCESSED",
        "com.calvotro.intent.extra.NEW_LINE_ITEM_ID"));
    order = ok(orders.getOrder(id, st()));
    assertTrue(order.getLineItems().get(0).getExchanged());
    // the server's order has the exchange: the burger exchanged for the veggie, which joined its lines
    String lines = "/v3/merchants/M1/orders/" + id + "/line_items/";
    // On the server the burger line points to the veggie line, which holds price 900.
    assertEquals(veggie.getId(), engine.server.store().get(lines + burger.getId()).path("exchangedLineItem").path("id").asText());
    assertEquals(900L, engine.server.store().get(lines + veggie.getId()).path("price").asLong());

    // the merchant's service charge, once
    order = ok(orders.addServiceCharge(id, "S1", st()));
    // 10% of the remaining 900 is 90, making 990.
    assertEquals("S1", order.getServiceCharge().getId());
    // 9.00 and 10% on it; the exchanged burger counts no more
    assertEquals(990L, order.getTotal().longValue());
    // Adding the same charge again answers 400 yet still returns the order, its total unchanged at
    // 990.
    assertEquals(990L, orders.addServiceCharge(id, "S1", st()).getTotal().longValue());
    assertEquals(400, status.getStatusCode());
    // an app's first listener is told of each order changed
    engine.android.await(() -> heard.contains(id) && heard.contains(other));
  }

  private Uri inventory(String table) {
    // Inventory URIs carry the account as query parameters, like the settings URI in the backfill
    // test.
    return Uri.parse("content://com.calvotro.inventory/" + table).buildUpon()
        .appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type).build();
  }

  @Test
  public void aFireOrderPushPrintsTheOrdersUnprintedLinesOnTheKitchenPrinter() throws Exception {
    merchant();
    // a burger tagged for the kitchen, whose printer takes order tickets
    ContentValues item = new ContentValues();
    item.put("uuid", "BURGER");
    item.put("name", "Burger");
    item.put("price", 1000L);
    engine.app.getContentResolver().insert(inventory("item"), item);
    ContentValues tag = new ContentValues();
    tag.put("uuid", "KITCHEN");
    tag.put("name", "Kitchen");
    engine.app.getContentResolver().insert(inventory("tag"), tag);
    // The burger is linked to the kitchen tag; the printer gets the same tag below, which gives
    // the burger's line a printer.
    ContentValues itemTag = new ContentValues();
    itemTag.put("item_uuid", "BURGER");
    itemTag.put("tag_uuid", "KITCHEN");
    engine.app.getContentResolver().insert(inventory("item_tag"), itemTag);
    com.calvotro.sdk.v1.printer.IPrinterService printers = com.calvotro.sdk.v1.printer.IPrinterService.Stub.asInterface(
        engine.android.bind(new Intent("com.calvotro.sdk.printer.intent.action.PRINTER_SERVICE")
            .setPackage(engine.app.getPackageName()).putExtra("clover.intent.extra.ACCOUNT", account)));
    // A kitchen order printer saved through the printer service. Its unique id links it to the
    // kitchen tag.
    Printer kitchen = ok(printers.setPrinter(new Printer.Builder().uuid("PRN1")
        .type(new com.calvotro.sdk.v1.printer.Type("ORDER_IMAGE")).name("Kitchen").ip("10.0.0.9")
        .category(com.calvotro.sdk.v1.printer.Category.ORDER).build(), st()));

    ContentValues printerTag = new ContentValues();
    printerTag.put("printer_uid", kitchen.getUniqueId());
    printerTag.put("tag_uuid", "KITCHEN");
    engine.app.getContentResolver().insert(inventory("printer_tag"), printerTag);

    IOrderService orders = IOrderService.Stub.asInterface(bindOrders(ORDER_SERVICE_V3, account));
    String id = ok(orders.createOrder(new Order().setTitle("Table 2"), st())).getId();
    LineItem burger = ok(orders.addFixedPriceLineItem(id, "BURGER", null, null, st()));
    ok(orders.addCustomLineItem(id, new LineItem().setName("Water").setPrice(0L), false, st()));
    // Only the tagged burger is listed to fire, because the water has no tagged printer.
    assertEquals(Arrays.asList(burger.getId()), ok(orders.getLineItemsToFire(id, st())));
    // a reprint that must print every line does not, while the water has no printer; no order, no fire
    assertFalse(ok(orders.fire2(id, true, st())));
    assertFalse(orders.fire("NOSUCHORDER", st()));
    assertEquals(400, status.getStatusCode());

    // the server's fire_order push reaches the fire service, which fires through the order
    // service's client (bound as Android binds the declared service)
    shadowOf(engine.app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(ORDER_SERVICE_V3).setPackage(engine.app.getPackageName()),
        new ComponentName(engine.app, OrderService.class), bindOrders(ORDER_SERVICE_V3, account));
    // When the fire service binds the order service, its intent is answered with the binder from
    // bindOrders. onServiceConnected is called directly rather than posted.
    shadowOf(engine.app).setBindServiceCallsOnServiceConnectedDirectly(true);
    engine.android.runStartedServices();
    // The push is retried until it reaches a receiver (a count above zero). The started services
    // then run until PrintService has run.
    engine.android.await(() -> engine.server.push("fire_order", "{\"orderId\":\"" + id + "\"}", null) > 0);
    engine.android.await(() -> {
      engine.android.runStartedServices();
      return engine.android.servicesRun.contains("PrintService");
    });
    // Afterwards the burger is marked printed, the water is not, and nothing is left to fire.
    List<LineItem> lines = ok(orders.getOrder(id, st())).getLineItems();
    assertTrue(lines.get(0).getPrinted());
    assertFalse(lines.get(1).getPrinted());
    assertEquals(Collections.emptyList(), ok(orders.getLineItemsToFire(id, st())));
  }

  @Test
  public void aLineForAnUnknownItemAnswers400AndNull() throws Exception {
    merchant();
    IOrderService orders = IOrderService.Stub.asInterface(bindOrders(ORDER_SERVICE_V3, account));
    String id = ok(orders.createOrder(new Order().setTitle("Table 3"), st())).getId();
    // An unknown item id answers null with 400.
    assertNull(orders.addFixedPriceLineItem(id, "NOSUCHITEM001", null, null, st()));
    assertEquals(400, status.getStatusCode());
  }

  @Test
  public void anUpdateCarryingOnlyTheIdAndANoteKeepsTheOrdersTotal() throws Exception {
    merchant();
    IOrderService orders = IOrderService.Stub.asInterface(bindOrders(ORDER_SERVICE_V3, account));
    String id = ok(orders.createOrder(new Order().setTitle("Table 5"), st())).getId();
    ok(orders.addCustomLineItem(id, new LineItem().setName("Tea").setPrice(250L), false, st()));
    // The update carries only the id and the note, and the total stays at the tea's 250.
    Order order = ok(orders.updateOrder(new Order("{\"id\":\"" + id + "\"}").setNote("to go"), st()));
    assertEquals("to go", order.getNote());
    assertEquals(250L, order.getTotal().longValue());
  }

  @Test
  public void aPaymentOnAnOrderWithoutLinesIsVoided() throws Exception {
    merchant();
    IOrderService orders = IOrderService.Stub.asInterface(bindOrders(ORDER_SERVICE_V3, account));
    String id = ok(orders.createOrder(new Order().setTitle("Manual"), st())).getId();
    // A payment of 800 on an order without lines can still be voided.
    Payment paid = ok(orders.pay(id, new PaymentRequest().setAmount(800L).setTender(CARD), false, null, st()));
    Order order = ok(orders.voidPayment(id, paid.getId(), st()));
    assertEquals(paid.getId(), order.getVoids().get(0).getId());
  }

  private static Bundle bundle(String key, String value) {
    // A bundle with one string entry, as the search call takes.
    Bundle b = new Bundle();
    b.putString(key, value);
    return b;
  }
}
