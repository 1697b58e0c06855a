/*
 * Exercises the engine's outbound task queue: rows go in through the task provider or the helper
 * and service clients, a drain sends them to the fake server, and the tests read back states,
 * tries, headers and broadcasts. Every test except dumpLogsOneRequest first calls activate(),
 * which sets the shared account and tasks fields that the other helpers query. The drain runs only
 * when a test runs started services or awaits them, so queuing and sending are checked separately.
 * Calls from other apps are faked through the binder's calling uid, and Robolectric's clock is
 * moved for the throttle, the back-off and alarms. Rows start at state 0 and end at 2 when sent,
 * at -1 after a failed try and at -2 once dropped.
 */
package com.calvotro.engine.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.common.engine.Task;
import com.calvotro.common.engine.TaskFactory;
import com.calvotro.common.engine.TaskQueue;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.message.RomSetVersionRequest;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.settings.SettingFactory;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.core.SettingName;
import com.calvotro.engine.DumpRequestService;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.OfflineQueueActivity;
import com.calvotro.engine.R;
import com.calvotro.engine.providers.TaskQueueProvider;
import com.calvotro.engine.services.RomSetVersionIntentService;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.settings.CloverSettings;
import com.calvotro.stubs.platform.PgpCryptProvider;
import com.calvotro.stubs.server.MerchantServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The outbound task queue: its provider, the clients that queue, the drain, its alarm and screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TaskQueueTest {

  /**
   * Action of the intent that starts the drain; queued() and the connection and refresh checks
   * look for it among started services.
   */
  private static final String SCHEDULED_TASK = "com.calvotro.intent.action.SCHEDULED_TASK";

  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * Set by activate() and null until then, so the helpers that use it need activate() first.
   */
  private Account account;
  /**
   * The task provider's uri with the account attached, built by TaskQueueHelper; the tests query
   * and insert rows through it.
   */
  private Uri tasks;

  /**
   * Checks the task provider's rules for insert, query, update and delete when the caller is not
   * the engine.
   */
  @Test
  public void appsQueueThroughTheProvider() {
    activate();
    // encrypt=true needs the PGP provider registered so that post_data can be encrypted on insert.
    Robolectric.setupContentProvider(PgpCryptProvider.class, PgpCryptProvider.AUTHORITY);
    ContentResolver resolver = engine.app.getContentResolver();
    // The insert below is made as a signed app with uid 10077 and versionCode 7.
    callAs(10077, "com.calvotro.register", true);
    ContentValues task = new ContentValues();
    task.put("uri", CloverConfig.instance(engine.app).get(C.uri.api) + "/v3/merchants/M1/notes");
    task.put("method", "POST");
    task.put("post_data", "{\"note\":\"hi\"}");
    task.put("encrypt", true);
    // The full API url given here is stored as its path alone, as the next assertion shows.
    long id = ContentUris.parseId(resolver.insert(tasks, task));

    // Reads the row through the helper's uri with the merchant's token as a query parameter;
    // without a token the query returns null, as checked at the end.
    Uri byToken = ContentUris.withAppendedId(TaskQueueHelper.CONTENT_URI, id).buildUpon()
        .appendQueryParameter("token", MerchantFactory.getActive(engine.app).getToken()).build();
    ContentValues row = rows(resolver.query(byToken, null, null, null, null)).get(0);
    assertEquals("/v3/merchants/M1/notes", row.getAsString("uri"));
    assertTrue(row.getAsString("post_data"), row.getAsString("post_data").startsWith("-----BEGIN PGP MESSAGE-----"));
    // requestor joins the calling package and its versionCode with a hyphen; the 7 comes from
    // callAs.
    assertEquals("com.calvotro.register-7", row.getAsString("requestor"));
    assertNotNull(row.getAsLong("request_time"));
    // two rows (the activation's and this one), one method
    assertEquals(2, rows(resolver.query(tasks, null, null, null, null)).size());
    // One distinct method across the two rows.
    assertEquals(1, rows(resolver.query(TaskQueueProvider.DISTINCT_TASKS_CONTENT_URI.buildUpon()
        .appendQueryParameter("token", byToken.getQueryParameter("token")).build(), new String[] { "method" }, null, null, null)).size());

    // a task without its uri is not queued
    task.put("uri", "");
    // An empty uri makes insert return null instead of throwing.
    assertNull(resolver.insert(tasks, task));
    // only the engine changes rows, and only Clover's apps queue
    try {
      // Still calling as uid 10077: even a signed app may not change rows.
      resolver.update(byToken, state(-2), null, null);
      fail("an app changed a row");
    } catch (SecurityException expected) {
    }
    // A package whose signature is not the configured apps signature.
    callAs(10078, "com.example.shop", false);
    try {
      resolver.insert(tasks, task);
      fail("an app not signed by Clover queued");
    } catch (SecurityException expected) {
    }
    // Resets the faked calling identity to this process, so the update and the delete each succeed
    // on one row.
    ShadowBinder.reset();
    assertEquals(1, resolver.update(byToken, state(-2), null, null));
    assertEquals(1, resolver.delete(byToken, null, null));
    // no merchant named: no rows
    assertNull(resolver.query(TaskQueueHelper.CONTENT_URI, null, null, null, null));
  }

  /**
   * Each queuing client writes a row at state 0 and starts the drain; the helper's lookups and
   * payment cancelling then work on those rows.
   */
  @Test
  public void clientsQueueTasksAndStartTheDrain() throws Exception {
    activate();
    // One request object, shared by the async post and the PUT below.
    final RomSetVersionRequest rom = RomSetVersionRequest.createRequest("rom-1", 3);
    queued(() -> TaskQueueHelper.addPostAsync(engine.app, "/v2/rom/current", rom, 5, "rom-1"));
    queued(() -> TaskQueueHelper.addAsyncV3(engine.app, account, new JSONObject().put("amount", 1250), "/cos/v1/pay", 1,
        "O1", TaskQueueHelper.Method.POST, false, new JSONObject().put("payment.amount", "1250").put("payment.uuid", "P1")));
    queued(() -> TaskQueueHelper.addDeleteBlocking(engine.app, "/v3/merchants/M1/items/I1", 3, "I1"));
    queued(() -> TaskQueue.getInstance().insert(engine.app,
        TaskFactory.create(Task.Method.PUT, "/v3/merchants/M1/items/I2", rom, 3, "I2", "tracker-1")));
    queued(() -> TaskIntentService.queueTask(engine.app, MerchantFactory.getActive(engine.app), "/cos/v1/cash_event",
        "{\"type\":\"ADD\"}", false, 4, "C1"));

    // state=0 leaves out the activation's row, which activate() already sent; ordering by _id
    // keeps the clients' order, so index 2 is the DELETE and index 3 the TaskQueue insert.
    List<ContentValues> queued = rows(engine.app.getContentResolver().query(tasks, null, "state=0", null, "_id"));
    assertEquals(5, queued.size());
    for (ContentValues row : queued) {
      assertNotNull(row.toString(), row.getAsLong("request_time"));
    }
    assertEquals("DELETE", queued.get(2).getAsString("method"));
    // The tracker passed to TaskFactory.create is kept as an optional header in obj_extra.
    assertEquals("{\"optionalHeaders\":{\"X-Clover-Application-Tracker\":\"tracker-1\"}}", queued.get(3).getAsString("obj_extra"));
    // Rows are looked up by type number and key: 3 with "I1" matches the DELETE, while "I9"
    // matches nothing.
    assertTrue(TaskQueueHelper.queueContains(engine.app, account, 3, "I1"));
    assertFalse(TaskQueueHelper.queueContains(engine.app, account, 3, "I9"));
    // TaskIntentService looks rows up by the merchant's token instead of the account.
    assertTrue(TaskIntentService.queueContains(engine.app, MerchantFactory.getActive(engine.app).getToken(), 4, "C1"));

    // Pending payments come from the pay task's extra JSON: payment.uuid "P1" becomes the id and
    // the string "1250" becomes the amount 1250.
    List<Payment> pending = TaskQueueHelper.getPendingPayments(engine.app, account);
    assertEquals(1, pending.size());
    assertEquals("P1", pending.get(0).getId());
    assertEquals(Long.valueOf(1250), pending.get(0).getAmount());
    // Cancelling needs both the order and the payment id to match: P2 on O1 cancels nothing, P1
    // does, and then no pay task is left.
    assertFalse(TaskQueueHelper.cancelPayTask(engine.app, account, "O1", "P2"));
    assertTrue(TaskQueueHelper.cancelPayTask(engine.app, account, "O1", "P1"));
    assertFalse(TaskQueueHelper.queueContainsPay(engine.app, account));
    assertTrue(TaskQueueHelper.getPendingPayments(engine.app, account).isEmpty());
  }

  /**
   * One drain sends a POST, a PUT and a sync row with the queue's headers and reports each result
   * to observers.
   */
  @Test
  public void drainSendsEachRequestToTheServer() throws Exception {
    activate();
    final List<String> heard = new ArrayList<>();
    // Records each finished task's key, success, response code and error message as one string.
    TaskIntentService.TaskQueueObserver observer = (key, success, responseCode, errorMessage) ->
        heard.add(key + " " + success + " " + responseCode + " " + errorMessage);
    // Observers are registered on the service class, so this one is removed at the end.
    TaskIntentService.addObserver(observer);
    TaskQueue.getInstance().insert(engine.app, TaskFactory.create(Task.Method.POST, "/v2/rom/current",
        RomSetVersionRequest.createRequest("rom-1", 3), 5, "rom-1", "tracker-1"));
    TaskQueueHelper.addBlocking(engine.app, account, "{\"name\":\"Tea\"}", "/v3/merchants/M1/items/I1", 3, "I1",
        TaskQueueHelper.Method.PUT, false);
    // a sync row calls its provider's sync, which reads the merchant's orders, held to the merchant's throttle
    // (the platform's settings name the merchant whose settings SettingFactory makes)
    engine.settings.put(CloverSettings.Merchant.TABLE, "merchant_id", "M1");
    new SettingsConnector(engine.app).setSettings(
        SettingFactory.createSetting(engine.app, SettingName.TASK_QUEUE_SYNC_THROTTLE_MILLIS.name(), 5000, true));
    TaskQueueHelper.addBlocking(engine.app, account, (String) null, "content://com.calvotro.orders", 0, null,
        TaskQueueHelper.Method.SYNC, false);
    // The fake time that passes during the drain must reach the 5000 ms throttle set above.
    long before = SystemClock.elapsedRealtime();
    engine.android.runStartedServices();
    assertTrue(SystemClock.elapsedRealtime() - before >= 5000);

    // Leaves out the activation's row; ordered by _id, so row 0 is the ROM post.
    List<ContentValues> sent = rows(engine.app.getContentResolver().query(tasks, null, "uri NOT LIKE '%activation%'", null, "_id"));
    MerchantServer.Received rom = received("POST /v2/rom/current");
    assertEquals("true", rom.headers.get("X-Clover-Async"));
    assertEquals(MerchantFactory.getActive(engine.app).getToken(), rom.headers.get("X-Clover-Auth-Token"));
    // The request id header matches the request_id stored on the same row.
    assertEquals(sent.get(0).getAsString("request_id"), rom.headers.get("X-Clover-Request-Id"));
    assertEquals("tracker-1", rom.headers.get("X-Clover-Application-Tracker"));
    assertNotNull(rom.headers.get("X-Clover-Request-Age"));
    assertEquals("rom-1", new JSONObject(rom.body).getString("uuid"));
    // The PUT reached the server's store as the item's name.
    assertEquals("Tea", engine.server.store().get("/v3/merchants/M1/items/I1").get("name").asText());
    assertNotNull(received("GET /v3/merchants/M1/orders/"));
    for (ContentValues row : sent) {
      // State 2 and one try on every row: each was sent on its first attempt.
      assertEquals(row.toString(), Integer.valueOf(2), row.getAsInteger("state"));
      assertEquals(Integer.valueOf(1), row.getAsInteger("num_tries"));
    }
    assertTrue(heard.toString(), heard.contains("/v2/rom/current true 200 null"));
    assertTrue(heard.contains("/v3/merchants/M1/items/I1 true 200 null"));
    assertTrue(heard.contains("content://com.calvotro.orders true 200 null"));
    // A broadcast with ScheduledTaskService.ACTION was sent during the drain.
    assertTrue(broadcast(ScheduledTaskService.ACTION));
    TaskIntentService.removeObserver(observer);
  }

  /**
   * A failed send leaves the row failed, reports the queue's health to the server and waits out
   * the Retry-After; a drop intent then gives the row up.
   */
  @Test
  public void drainBacksOffWhileTheServerIsDownAndDropsItems() throws Exception {
    activate();
    // The server stays unavailable for 60, matched by the 60_000 ms wait checked below.
    engine.server.unavailable(60);
    TaskQueueHelper.addBlocking(engine.app, account, "{}", "/v2/rom/current", 5, "rom-1", TaskQueueHelper.Method.POST, false);
    long before = SystemClock.elapsedRealtime();
    engine.android.runStartedServices();

    // obj_key holds the key passed to addBlocking, here "rom-1".
    ContentValues failed = rows(engine.app.getContentResolver().query(tasks, null, "obj_key='rom-1'", null, null)).get(0);
    assertEquals(Integer.valueOf(-1), failed.getAsInteger("state"));
    assertEquals(Integer.valueOf(1), failed.getAsInteger("num_tries"));
    // the status of the queue names the failed task; the drain waits at least the Retry-After
    JSONObject status = new JSONObject(engine.android.await(() -> received("POST /v2/internal/queue_status")).body);
    assertEquals("/v2/rom/current", status.getJSONObject("health").getString("taskUri"));
    assertEquals("FAILURE", status.getJSONObject("health").getString("taskState"));
    assertTrue(SystemClock.elapsedRealtime() - before >= 60_000);

    // a drop without a task or request id drops nothing; one with the task's id gives it up
    long id = failed.getAsLong("_id");
    // An empty JSON object names no task, so the row stays at -1.
    engine.app.startService(ScheduledTaskService.getDropTaskItent(engine.app, "{}"));
    engine.android.runStartedServices();
    assertEquals(Integer.valueOf(-1), rows(engine.app.getContentResolver().query(tasks, null, "_id=" + id, null, null)).get(0).getAsInteger("state"));
    engine.app.startService(ScheduledTaskService.getDropTaskItent(engine.app, "{\"taskId\":" + id + "}"));
    engine.android.runStartedServices();
    // With the task's id the row moves to -2.
    assertEquals(Integer.valueOf(-2), rows(engine.app.getContentResolver().query(tasks, null, "_id=" + id, null, null)).get(0).getAsInteger("state"));
  }

  /**
   * A queued row is sent only once the drain alarm fires, and the connection broadcast starts the
   * drain only when connected is true.
   */
  @Test
  public void alarmAndConnectionStartTheDrain() throws Exception {
    activate();
    // Inserted straight through the provider at state 0; nothing sends it until started services
    // run.
    ContentValues task = state(0);
    task.put("uri", "/v2/rom/current");
    task.put("method", "POST");
    task.put("post_data", "{\"uuid\":\"rom-1\"}");
    engine.app.getContentResolver().insert(tasks, task);
    assertNull(received("POST /v2/rom/current"));

    // Moves fake time on by 15 minutes so the drain alarm is due.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    engine.android.fireDueAlarms();
    engine.android.runStartedServices();
    assertTrue(engine.android.alarmsFired.toString().contains(ScheduledTaskReceiver.ALARM_ACTION));
    assertNotNull(received("POST /v2/rom/current"));

    // Clears earlier starts, so only what the broadcasts start is seen.
    shadowOf(engine.app).clearStartedServices();
    engine.app.sendBroadcast(new Intent("com.calvotro.intent.action.CONNECTIONSTATUS").putExtra("connected", false));
    // Receivers run on the main looper, and idling it delivers the broadcast.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(engine.app).getNextStartedService());
    engine.app.sendBroadcast(new Intent("com.calvotro.intent.action.CONNECTIONSTATUS").putExtra("connected", true));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SCHEDULED_TASK, shadowOf(engine.app).getNextStartedService().getAction());
  }

  /**
   * The offline queue screen lists only unsent rows, each with its uri, status and date, and its
   * refresh item starts the drain.
   */
  @Test
  public void offlineQueueScreenListsTheOpenRows() {
    activate();
    ActivityController<OfflineQueueActivity> screen = Robolectric.buildActivity(OfflineQueueActivity.class).setup();
    final ListView list = screen.get().findViewById(R.id.offlineQueueListView);
    final View empty = screen.get().findViewById(R.id.queueNoItems);
    // the activation's row is sent: nothing open
    engine.android.await(() -> empty.getVisibility() == View.VISIBLE);

    // One row for each state, 0, -1 and 2; the sent row with state 2 must not be listed.
    for (int state : new int[] { 0, -1, 2 }) {
      ContentValues task = state(state);
      task.put("uri", "/v2/rom/current/" + state);
      task.put("method", "POST");
      // modified_time in milliseconds is the value the shown date is formatted from with
      // Utils.formatDateTime.
      task.put("modified_time", 1797000000000L);
      engine.app.getContentResolver().insert(tasks, task);
    }
    // Pausing and resuming the activity makes it load the rows again.
    screen.pause().resume();
    engine.android.await(() -> list.getAdapter().getCount() == 2);
    // Under Robolectric the ListView has no child views until populateItems lays them out.
    shadowOf(list).populateItems();
    assertEquals(View.GONE, empty.getVisibility());
    View first = list.getChildAt(0);
    assertEquals("/v2/rom/current/0", ((TextView) first.findViewById(R.id.queueItemUri)).getText().toString());
    // The state 0 row comes first, labelled queue_UNPROCESSED; the -1 row follows, labelled
    // queue_IN_QUEUE.
    assertEquals(engine.app.getString(R.string.queue_UNPROCESSED), ((TextView) first.findViewById(R.id.queueItemStatus)).getText().toString());
    assertEquals(Utils.formatDateTime(new Date(1797000000000L)), ((TextView) first.findViewById(R.id.queueItemDate)).getText().toString());
    assertEquals(engine.app.getString(R.string.queue_IN_QUEUE),
        ((TextView) list.getChildAt(1).findViewById(R.id.queueItemStatus)).getText().toString());

    shadowOf(engine.app).clearStartedServices();
    // The refresh menu item starts the drain service.
    assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.action_refresh));
    assertEquals(SCHEDULED_TASK, shadowOf(engine.app).getNextStartedService().getAction());
  }

  /**
   * RomSetVersionIntentService turns the uuid and version extras into a queued task, and its drain
   * posts them with async set to true.
   */
  @Test
  public void romVersionIsQueuedAndSent() throws Exception {
    activate();
    engine.app.startService(new Intent().setClassName(engine.app, RomSetVersionIntentService.class.getName())
        .putExtra("uuid", "rom-1").putExtra("version", 42));
    // the service queues the report, whose drain then sends it
    engine.android.await(() -> engine.android.runStartedServices() && received("POST /v2/rom/current") != null);
    JSONObject sent = new JSONObject(received("POST /v2/rom/current").body);
    assertEquals("rom-1", sent.getString("uuid"));
    assertEquals(42, sent.getInt("version"));
    assertTrue(sent.getBoolean("async"));
  }

  /**
   * DumpRequestService sends one request taken from intent extras: a uri alone makes a GET whose
   * reply is logged under the tag "dump", and method and data make a PUT with that body. No
   * activation is needed here.
   */
  @Test
  public void dumpLogsOneRequest() {
    engine.server.put("/v3/merchants/M1/items", "{\"id\":\"I1\",\"name\":\"Tea\"}");
    dump(new Intent().putExtra("uri", "/v3/merchants/M1/items/I1"));
    assertTrue(ShadowLog.getLogsForTag("dump").toString(), logged("dump", "\"name\": \"Tea\""));
    dump(new Intent().putExtra("uri", "/v3/merchants/M1/items/I2").putExtra("method", "PUT").putExtra("data", "{\"name\":\"Cake\"}"));
    assertEquals("Cake", engine.server.store().get("/v3/merchants/M1/items/I2").get("name").asText());
  }

  /**
   * Starts the dump service with the request and runs it at once.
   */
  private void dump(Intent request) {
    engine.app.startService(request.setClassName(engine.app, DumpRequestService.class.getName()));
    engine.android.runStartedServices();
  }

  /**
   * True when any log message under the tag contains the text.
   */
  private static boolean logged(String tag, String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      if (item.msg.contains(text)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when any broadcast sent so far has the action.
   */
  private boolean broadcast(String action) {
    for (Intent intent : engine.android.broadcasts()) {
      if (action.equals(intent.getAction())) {
        return true;
      }
    }
    return false;
  }

  /** The first request the server got as "METHOD path" (without the query), or null. */
  private MerchantServer.Received received(String request) {
    for (MerchantServer.Received received : engine.server.received()) {
      // The regex cuts the query string, so "GET /v3/merchants/M1/orders/?x=1" matches "GET
      // /v3/merchants/M1/orders/".
      if ((received.method + " " + received.path).replaceAll("\\?.*", "").equals(request)) {
        return received;
      }
    }
    return null;
  }

  /** Sets the merchant up by activation code and drains what activation queued. */
  private void activate() {
    // Merchant M1 with an owner employee, to be activated with the code "1234".
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\"}");
    engine.server.put("/v3/merchants/M1/employees",
        "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"owner@shop\",\"role\":\"ADMIN\"}");
    engine.server.addActivationCode("1234", "M1");
    engine.activate("1234");
    // Runs what activation started, so its queued row is sent before the test goes on.
    engine.android.runStartedServices();
    account = CloverAccount.getAccount(engine.app);
    // Built from the account that activation created, so it must come after it.
    tasks = TaskQueueHelper.contentUriWithAccount(account);
  }

  /** Calls from here on come from another app, uid, which is signed by Clover or not. */
  private void callAs(int uid, String packageName, boolean clover) {
    PackageInfo app = new PackageInfo();
    app.packageName = packageName;
    // This versionCode ends up in the requestor column.
    app.versionCode = 7;
    // Either the configured apps signature or any other value.
    app.signatures = new Signature[] { new Signature(clover
        ? CloverConfig.instance(engine.app).get(C.string.clover_apps_signature) : "3082") };
    shadowOf(engine.app.getPackageManager()).installPackage(app);
    // Maps the uid to the package so the provider can find the caller's package and signature.
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(uid, packageName);
    // Calling uid and pid stay set until ShadowBinder.reset().
    ShadowBinder.setCallingUid(uid);
    ShadowBinder.setCallingPid(uid);
  }

  /**
   * Lets the lambdas in clientsQueueTasksAndStartTheDrain throw checked exceptions such as the
   * JSONException of JSONObject.put.
   */
  private interface Client {
    void queue() throws Exception;
  }

  /** Runs a client, waits until its row is in the queue and checks that it started the drain. */
  private void queued(Client client) throws Exception {
    // Row count before the client runs; the count afterwards is awaited rather than read once.
    final int before = rows(engine.app.getContentResolver().query(tasks, null, null, null, null)).size();
    client.queue();
    engine.android.await(() -> rows(engine.app.getContentResolver().query(tasks, null, null, null, null)).size() > before);
    // getNextStartedService consumes started intents, so any others the client started are skipped
    // while looking for the drain's.
    engine.android.await(() -> {
      Intent started;
      while ((started = shadowOf(engine.app).getNextStartedService()) != null) {
        if (SCHEDULED_TASK.equals(started.getAction())) {
          return true;
        }
      }
      return false;
    });
  }

  /**
   * A row holding only a state, for inserts and updates.
   */
  private static ContentValues state(int state) {
    ContentValues values = new ContentValues();
    values.put("state", state);
    return values;
  }

  /**
   * Reads every row into ContentValues and closes the cursor in finally even when reading fails;
   * the cursor must not be null.
   */
  private static List<ContentValues> rows(Cursor cursor) {
    List<ContentValues> rows = new ArrayList<>();
    try {
      while (cursor.moveToNext()) {
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        rows.add(row);
      }
    } finally {
      cursor.close();
    }
    return rows;
  }
}
