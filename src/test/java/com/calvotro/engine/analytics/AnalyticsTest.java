/*
 * Drives the engine, activated for merchant M1 against the stub server, through its analytics and
 * metrics paths and checks what reaches the server or the stub providers. Errors logged with ALog
 * become rows in the merchant's analytics table, and a started service uploads them in batches.
 * batches() reads those batches back from the server's received POSTs, and rows() counts what is
 * still queued. quarterOfAnHour() and flushMetrics() move the shadow clock and let the emulated
 * Android run the alarms that are due, so the order of clock moves and waits in each test matters.
 */
package com.calvotro.engine.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.analytics.AnalyticsContract;
import com.calvotro.common.metrics.MetricsContract;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.ReturnToMerchantActivity;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantServicesTest;
import com.calvotro.engine.authenticator.AccountAuthenticatorTest;
import com.calvotro.engine.employee.AuthenticateEmployeeActivity;
import com.calvotro.engine.employee.EmployeeService;
import com.calvotro.stubs.apps.AnalyticsHitsProvider;
import com.calvotro.stubs.apps.MetricsProvider;
import com.calvotro.stubs.server.MerchantServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Analytics and metrics: logged errors queued and uploaded, analytics hits, counters and timers. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnalyticsTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * Puts M1 with one owner and activation code 1234 on the stub server, then activates. play()
   * lets the work the activation started finish before the test adds its own rows. The account is
   * rebuilt from the name and type in the activation result.
   */
  private Account activate() {
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"email\":\"o@shop.test\",\"isOwner\":true,"
        + "\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}]}");
    engine.server.addActivationCode("1234", "M1");
    Bundle result = engine.activate("1234");
    engine.android.play();
    return new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
  }

  /** Each batch the server was sent, as its analytics' messages and parameters, in order. */
  private List<List<String>> batches() {
    // Only POSTs under /v2/internal/analytics count. Each body's "analytics" array becomes one
    // list of "message parameters" strings, for example paper low %d ["3"] for the third warning
    // below.
    List<List<String>> batches = new ArrayList<>();
    for (MerchantServer.Received received : engine.server.received()) {
      if ("POST".equals(received.method) && received.path.startsWith("/v2/internal/analytics")) {
        List<String> messages = new ArrayList<>();
        try {
          for (JsonNode analytic : new ObjectMapper().readTree(received.body).get("analytics")) {
            messages.add(analytic.path("message").asText() + " " + analytic.path("messageParameters"));
          }
        } catch (IOException e) {
          // A body that is not JSON fails the test instead of being skipped.
          throw new IllegalStateException(e);
        }
        batches.add(messages);
      }
    }
    return batches;
  }

  /**
   * Counts the merchant's queued analytics rows that match the SQL selection; a null selection
   * counts them all.
   */
  private int rows(Account account, String selection) {
    try (Cursor rows = engine.app.getContentResolver().query(AnalyticsContract.Analytics.contentUriWithAccount(account),
        null, selection, null, null)) {
      return rows.getCount();
    }
  }

  /** A quarter of an hour passes: the analytics alarm forces an upload. */
  private void quarterOfAnHour() {
    // After 15 minutes the analytics alarm is due, and play() fires it and runs any service it
    // starts.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    engine.android.play();
  }

  @Test
  public void loggedErrorsAreQueuedAndUploadedInBatches() {
    Account account = activate();
    // Batches sent during activation are counted first, so the checks look only at the new ones.
    int before = batches().size();
    // Exactly 25 warnings, which is the size of one full batch.
    for (int i = 1; i <= 25; i++) {
      ALog.w(this, "paper low %d", i);
    }
    // an expected network error is only logged
    ALog.e(this, new UnknownHostException("no dns"), "offline");
    // a 25th row starts the upload of one batch of 25; fewer wait
    engine.android.await(() -> {
      // The upload runs in a started service, so each poll runs started services. The wait ends
      // once exactly one new batch has arrived and fewer than 25 rows are still queued.
      engine.android.runStartedServices();
      return batches().size() == before + 1 && rows(account, null) < 25;
    });
    // The new batch holds the 25 warnings and nothing else, so the error was not queued with them.
    assertEquals(25, batches().get(before).size());
    quarterOfAnHour();
    // After the alarm no warning row remains queued, and each of the 25 must appear in some sent
    // batch, matched by format and number.
    assertEquals(0, rows(account, "json LIKE '%paper low%'"));
    List<String> sent = new ArrayList<>();
    for (List<String> batch : batches()) {
      sent.addAll(batch);
    }
    for (int i = 1; i <= 25; i++) {
      assertTrue(sent.toString(), sent.contains("paper low %d [\"" + i + "\"]"));
    }
    // The expected network error never reaches the server.
    assertFalse(sent.toString().contains("offline"));
  }

  @Test
  public void aRefusedBatchIsDroppedAndOneThatCannotReachTheServerKept() throws Exception {
    Account account = activate();
    // another app's row for no merchant is not taken
    ContentValues row = new ContentValues();
    row.put("uuid", "pos-0");
    row.put("json", "{\"message\":\"no type\"}");
    // Inserting through the URI with no account returns null, so the row is not stored.
    assertNull(engine.app.getContentResolver().insert(AnalyticsContract.Analytics.CONTENT_URI, row));
    // rows without their type: the server refuses their batches, which are dropped
    for (int i = 1; i <= 30; i++) {
      row.put("uuid", "pos-" + i);
      // Each row keeps its json with no type and gets a new uuid, all under M1's account.
      engine.app.getContentResolver().insert(AnalyticsContract.Analytics.contentUriWithAccount(account), row);
    }
    quarterOfAnHour();
    assertEquals(0, rows(account, "uuid LIKE 'pos-%'"));
    // Splitting on the message counts its occurrences: "a no type b no type c" gives 3 pieces,
    // which means 2 occurrences. A count of 30 means each refused row was sent exactly once before
    // it was dropped.
    assertEquals(30, batches().toString().split("no type").length - 1);
    // the server out of reach: the rows are kept for later
    engine.server.shutdown();
    // The batch count before the outage; the server records no new batch while it is down.
    int batches = batches().size();
    for (int i = 1; i <= 25; i++) {
      ALog.w(this, "kept %d", i);
    }
    // With the server shut down, the 25th row's upload cannot complete, so all 25 rows stay
    // queued.
    engine.android.await(() -> rows(account, "json LIKE '%kept%'") == 25);
    // Service starts before the alarm, so the check below looks only at starts the alarm caused.
    int starts = engine.android.servicesRun.size();
    quarterOfAnHour();
    // The analytics service does run on the alarm, but no batch arrives and all 25 rows are kept.
    assertTrue(engine.android.servicesRun.subList(starts, engine.android.servicesRun.size()).contains("AnalyticsService"));
    assertEquals(batches, batches().size());
    assertEquals(25, rows(account, "json LIKE '%kept%'"));
  }

  @Test
  public void managerCardOverrideSendsItsAnalyticsHits() {
    // Installs a stub hits provider that records each hit as a map of its parameters.
    AnalyticsHitsProvider hits = AnalyticsHitsProvider.install();
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"email\":\"o@shop.test\",\"isOwner\":true,"
        + "\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}]}");
    // E2 is a manager whose card ends in 2222. The owner card below belongs to no employee.
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E2\",\"name\":\"Max\",\"role\":\"MANAGER\",\"roles\":[{\"id\":\"R2\"}],"
        + "\"employeeCards\":[{\"id\":\"C2\",\"number\":\"6011000000002222\",\"employee\":{\"id\":\"E2\"},\"updater\":{\"id\":\"E1\"}}]}");
    engine.server.addActivationCode("1234", "M1");
    Bundle result = engine.activate("1234");
    engine.android.play();
    Account account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    // The activity's employee connector must be able to reach the employee service before the
    // screen is built.
    bindEmployeeService(account);

    // a POS app asks for a manager
    PackageInfo pos = new PackageInfo();
    pos.packageName = "com.example.pos";
    pos.versionName = "4.2";
    pos.applicationInfo = new ApplicationInfo();
    pos.applicationInfo.packageName = pos.packageName;
    // The requesting app's versionName, 4.2, later shows up as the hit's &av.
    shadowOf(engine.app.getPackageManager()).installPackage(pos);
    // The extras carry the account, the requesting package and a request to check the role.
    AuthenticateEmployeeActivity screen = Robolectric.buildActivity(AuthenticateEmployeeActivity.class,
        new Intent(engine.app, AuthenticateEmployeeActivity.class).putExtra("clover.intent.extra.ACCOUNT", account)
            .putExtra("clover.intent.extra.PACKAGE", pos.packageName).putExtra("clover.intent.extra.CHECK_ROLE", true)).setup().get();
    // A card no employee has gives one unsuccessful hit.
    swipe("4111111111111111");
    engine.android.await(() -> hits.hits().size() == 1);
    // The manager's card finishes the screen and sends a second, successful hit.
    swipe("6011000000002222");
    engine.android.await(screen::isFinishing);
    engine.android.await(() -> hits.hits().size() == 2);

    Map<String, String> failed = hits.hits().get(0);
    assertEquals("event", failed.get("&t"));
    assertEquals("OVERRIDE", failed.get("&ec"));
    assertEquals("CARD_AUTHORIZE_UNSUCCESSFUL", failed.get("&ea"));
    assertEquals("cardOverride", failed.get("&el"));
    assertEquals("M1", failed.get("&cd1"));
    // a build that is not production's reports to the test property
    assertEquals("UA-00000000-2", failed.get("&tid"));
    assertEquals("Engine", failed.get("&an"));
    assertEquals("4.2", failed.get("&av"));
    assertEquals("CARD_AUTHORIZE_SUCCESSFUL", hits.hits().get(1).get("&ea"));
  }

  @Test
  public void countersAndTimersFlushToTheMetricsAppWhenItIsInstalled() {
    // Installs the apps that the binds and the token request below need.
    AccountAuthenticatorTest.addApps(engine);
    Account account = activate();
    bindEmployeeService(account);
    MerchantServicesTest.serveBind(engine, new Intent("com.calvotro.common.intent.action.CLOVER_SERVICE").setPackage(engine.app.getPackageName())
        .putExtra("clover.intent.extra.ACCOUNT", account));
    // (binds the authenticator the screen's setup asks for its token)
    AccountManager.get(engine.app).getAuthToken(account, "com.calvotro.account.token.app", new Bundle(), false, null, null);
    // no metrics app: what was counted is dropped when the batch is flushed (logged with debug on,
    // as the debug app notification turns it on in this release build)
    LogConfig.DEBUG = true;
    // Each onLowMemory adds 1 to the lowMemory counter.
    engine.app.onLowMemory();
    flushMetrics();
    // With no metrics app installed, the flush drops the count, and only the debug log shows it.
    engine.android.await(() -> ShadowLog.getLogsForTag("Counters").toString().contains("skipping inc lowMemory by 1"));
    MetricsProvider.install(engine.app);
    flushMetrics();
    // Installing the provider afterwards finds no counter rows, so the dropped count was not kept
    // for later.
    assertEquals("", points(MetricsContract.Counter.CONTENT_URI));
    // a batch: two increments sent as one update, and the time a screen's setup took
    engine.app.onLowMemory();
    engine.app.onLowMemory();
    Robolectric.buildActivity(ReturnToMerchantActivity.class, new Intent(engine.app, ReturnToMerchantActivity.class)
        .putExtra("com.calvotro.common.intent.extra.STRING_RESOURCE_ID", android.R.string.ok)).setup();
    flushMetrics();
    // Waits until the two increments and the setup time of ReturnToMerchantActivity have both been
    // written after one flush.
    engine.android.await(() -> points(MetricsContract.Counter.CONTENT_URI).contains("app.engine.lowMemory=")
        && !points(MetricsContract.Timer.CONTENT_URI).isEmpty());
    String counters = points(MetricsContract.Counter.CONTENT_URI);
    // Both increments arrive as a single row with value 2 and empty tags.
    assertTrue(counters, counters.contains("app.engine.lowMemory=2 []\n"));
    String timers = points(MetricsContract.Timer.CONTENT_URI);
    // The timer is named after the activity in lower case and holds any whole number of time
    // units.
    assertTrue(timers, timers.matches("app\\.engine\\.returntomerchantactivity\\.time\\.setup=\\d+ \\[]\n"));
  }

  /** The metrics are flushed 200 seconds after the first of a batch. */
  private void flushMetrics() {
    // 200 seconds is enough for a batch started at the current time to be flushed.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(200));
    engine.android.play();
  }

  /**
   * Each row of a metrics table becomes a line "name=value tags" from its first three columns, for
   * example app.engine.lowMemory=2 [].
   */
  private String points(android.net.Uri uri) {
    StringBuilder points = new StringBuilder();
    try (Cursor rows = engine.app.getContentResolver().query(uri, null, null, null, null)) {
      while (rows.moveToNext()) {
        points.append(rows.getString(0)).append('=').append(rows.getLong(1)).append(' ').append(rows.getString(2)).append('\n');
      }
    }
    return points.toString();
  }

  /** The activities' employee connector reaches the employee service. */
  private void bindEmployeeService(Account account) {
    Intent bind = new Intent("com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3").setPackage(engine.app.getPackageName())
        .putExtra("clover.intent.extra.ACCOUNT", account);
    // Binds the engine's service by action. The registration below then hands this same binder to
    // any bindService call for that intent.
    IBinder binder = engine.android.bind(bind);
    shadowOf(engine.app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(engine.app, EmployeeService.class), binder);
  }

  private void swipe(String number) {
    // Sends the broadcast a card swipe makes, with the card number in CARD_NUM.
    engine.app.sendBroadcast(new Intent("com.calvotro.intent.action.EMPLOYEE_CARD_SWIPE").putExtra("CARD_NUM", number));
  }
}
