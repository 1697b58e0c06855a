package com.calvotro.engine.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import com.calvotro.common2.LogConfig;
import com.calvotro.common2.csf.Csf;
import com.calvotro.common2.logosync.BusinessLogoSync;
import com.calvotro.content.sync.SyncProvider;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.RebootActivity;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.clover.CloverService;
import com.calvotro.engine.services.SendRecoveryLogsService;
import com.calvotro.engine.setplatformlogging.SetPlatformLoggingDisableJob;
import com.calvotro.engine.setplatformlogging.SetPlatformLoggingEventJob;
import com.calvotro.provider.OrdersContract;
import com.calvotro.sdk.v1.Intents;
import com.calvotro.sdk.v1.app.AppNotification;
import com.calvotro.sdk.v1.app.AppNotificationReceiver;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;
import com.calvotro.sdk.v3.merchant.SettingsContract;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Push: the connection to the server's /push socket, the events it delivers and what the engine does with them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushTest {

  private static final String APP_NOTIFICATION = "com.calvotro.sdk.app.intent.action.APP_NOTIFICATION";

  static {
    // Android has no content handlers for images: URL.getContent() gives their stream (the JVM's would decode them)
    try {
      URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
        @Override
        public Object getContent(URLConnection connection) throws IOException {
          return connection.getInputStream();
        }
      });
    } catch (Error e) {
      // set already in this JVM
    }
  }

  @Rule
  public final EngineRule engine = new EngineRule();

  @Test
  public void pushRunnerAcksDeliversAndReconnects() {
    engine.server.put("/v2/merchant/M1/android_apps", "{\"id\":\"TIPS1\",\"uuid\":\"TIPS1\",\"name\":\"Tips\","
        + "\"packageName\":\"com.example.tips\",\"versionCode\":1,\"versionName\":\"1.0\",\"date\":1700000000000,"
        + "\"apkUrl\":\"tips.apk\",\"hash\":\"0\"}");
    activate();
    awaitPushSockets(1);

    // the device connects again (DeviceService): a connection no event has come over yet is dropped and made anew
    PushService.connected(engine.app);
    engine.android.runStartedServices();
    awaitPushSockets(2);

    engine.android.await(() -> engine.server.push("keepalive", null, null) > 0);
    engine.server.push("tip_added", "{\"amount\":100}", "TIPS1");
    engine.server.push("tip_added", "{\"amount\":200}", "NO_SUCH_APP");
    engine.android.await(() -> engine.server.acks().size() == 3);
    assertEquals("[{\"id\": 1, \"event\": \"keepalive\"}, {\"id\": 2, \"event\": \"tip_added\"}, {\"id\": 3, \"event\": \"tip_added\"}]",
        engine.server.acks().toString());
    // to the engine; to the app the event names and to the engine as an intercept; none for an app not on the device
    engine.android.await(() -> notifications().size() == 3);
    assertEquals("[com.calvotro.engine keepalive null, com.example.tips tip_added {\"amount\":100}, "
        + "com.calvotro.engine tip_added {\"amount\":100} intercept]", notifications().toString());

    // the server closes, or the device goes offline (DeviceService): the runner drops its connection and connects again;
    // stopped, it closes and stays away
    engine.server.closePush(1000);
    awaitPushSockets(3);
    PushService.disconnect(engine.app);
    engine.android.runStartedServices();
    awaitPushSockets(4);
    PushService.stopAll(engine.app);
    engine.android.runStartedServices();
    engine.android.await(() -> !pushStatus());
    assertEquals(0, engine.server.push("keepalive", null, null));
  }

  @Test
  public void pushRunnerWaitsLongerAfter503() {
    engine.server.refusePush(503);
    activate();
    engine.android.await(() -> pushRequests() >= 1 && runner() != null && (Long) ReflectionHelpers.getField(runner(), "backoff") > 0);
    // the 503 backoff starts at 30 s (the default's at 5 to 15 s); meanwhile push is not connected
    assertTrue(ReflectionHelpers.<Long>getField(runner(), "backoff") >= 30_000);
    assertFalse(pushStatus());
    int refused = pushRequests();
    // the server is back and the device connects again: the runner stops waiting and connects
    engine.server.refusePush(0);
    PushService.connected(engine.app);
    engine.android.runStartedServices();
    awaitPushSockets(refused + 1);
  }

  @Test
  public void rxPushServiceWhenTheFlagIsOn() {
    Account account = activate();
    awaitPushSockets(1);
    // the flag as the settings sync keeps it
    ContentValues flag = new ContentValues();
    flag.put("id", "FFRXPUSH00001");
    flag.put("name", "USE_RXPUSH_SERVICE");
    flag.put("value", "true");
    flag.put("category", "FEATURE_FLAG");
    engine.app.getContentResolver().insert(SettingsContract.Setting.CONTENT_URI.buildUpon()
        .appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type).build(), flag);
    // this process has not read the flags yet (Robolectric keeps the static of an earlier test's)
    ReflectionHelpers.setStaticField(PushService.class, "sFeatureFlagFetched", false);

    // the device goes offline (DeviceService): PushService reads the flags
    PushService.disconnect(engine.app);
    engine.android.runStartedServices();
    engine.android.await(() -> FeatureFlagsConnector.getInstance(engine.app).isFeatureFlagEnabled("USE_RXPUSH_SERVICE"));
    // unless the flag was read before the disconnect was sent, the runner dropped its connection: wait for the next one
    boolean dropped = engine.android.servicesRun.contains("com.calvotro.intent.action.PUSH_DISCONNECT");
    awaitPushSockets(dropped ? 2 : 1);
    // online again: RxPushService takes over from the runner
    PushService.connected(engine.app);
    engine.android.runStartedServices();
    assertTrue(engine.android.servicesRun.contains("RxPushService"));
    engine.android.await(() -> runner() == null && engine.server.pushSockets() == 1 && pushStatus());

    engine.server.push("keepalive", null, null);
    engine.android.await(() -> engine.server.acks().size() == 1 && notifications().size() == 1);
    assertEquals("[{\"id\":\"1\",\"event\":\"keepalive\"}]", engine.server.acks().toString());
    assertEquals("[com.calvotro.engine keepalive null]", notifications().toString());

    // offline again: RxPushService stops, its socket closes
    PushService.disconnect(engine.app);
    engine.android.runStartedServices();
    engine.android.await(() -> engine.server.pushSockets() == 0);
  }

  @Test
  public void engineEventsSyncWriteAndRefresh() {
    Account account = activate();
    awaitPushSockets(1);
    engine.server.push("sync", "{\"authorities\":[\"com.calvotro.merchant.devices\",\"com.calvotro.inventory\"],"
        + "\"authorityViewMap\":{\"com.calvotro.inventory\":[\"items\"]},\"authoritySyncTokenMap\":{\"com.calvotro.inventory\":42}}", null);
    engine.server.push("content", "{\"method\":\"insert\",\"uri\":\"content://com.calvotro.settings/settings\","
        + "\"values\":{\"id\":\"S1\",\"name\":\"TIP_LIMIT\",\"value\":\"20\",\"category\":\"GENERAL\"}}", null);
    engine.server.push("set_sync_token", "{\"authority\":\"com.calvotro.settings\",\"table\":\"settings\",\"sync_token\":\"77\"}", null);
    engine.server.push("refresh_merchant_props", null, null);
    engine.android.await(() -> engine.server.acks().size() == 4 && notifications().size() == 5);
    engine.android.runStartedServices();

    // sync: each authority with its views and token, the old devices authority under its v2 name
    assertEquals("Bundle[{serverToken=42, force=true, views=[\"items\"], expedited=true}]", syncExtras(account, "com.calvotro.inventory"));
    assertEquals("Bundle[{force=true, expedited=true}]", syncExtras(account, "com.calvotro.merchant.devices.v2"));
    assertEquals(null, ShadowContentResolver.getStatus(account, "com.calvotro.merchant.devices"));
    // content: the row lands in the merchant's settings
    Cursor rows = engine.app.getContentResolver().query(SettingsContract.Setting.CONTENT_URI.buildUpon()
        .appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type).build(),
        new String[] {"value"}, "name=?", new String[] {"TIP_LIMIT"}, null);
    assertTrue(rows.moveToFirst());
    assertEquals("20", rows.getString(0));
    // set_sync_token: the settings provider keeps the token for its table
    try (ContentProviderClient client = engine.app.getContentResolver().acquireContentProviderClient("com.calvotro.settings")) {
      SQLiteDatabase db = ((SyncProvider) client.getLocalContentProvider())
          .getSQLContext("test", Uri.parse("content://com.calvotro.settings"), account).getWritableDatabase();
      assertEquals("77", ReflectionHelpers.callStaticMethod(SyncProvider.class, "getSyncToken",
          ClassParameter.from(SQLiteDatabase.class, db), ClassParameter.from(String.class, "settings")));
    }
    // refresh_merchant_props: the merchant's and entitlements' syncs, and the event again for every app, from the engine
    assertEquals("Bundle[{force=true, expedited=true}]", syncExtras(account, "com.calvotro.merchants"));
    assertEquals("Bundle[{force=true, expedited=true}]", syncExtras(account, "com.calvotro.entitlements"));
    assertEquals("null refresh_merchant_props null", notifications().get(4));

    // the intercept of a failed transaction clears the payment's blacklisting; one without its paymentId clears none
    Uri blacklist = OrdersContract.Blacklist.contentUriWithAccount(account);
    for (String payment : new String[] {"P1", "P2"}) {
      ContentValues row = new ContentValues();
      row.put("order_id", "O1");
      row.put("payment_id", payment);
      engine.app.getContentResolver().insert(blacklist, row);
    }
    for (String payload : new String[] {"{\"paymentId\":\"P1\"}", "{}"}) {
      engine.app.sendBroadcast(new Intent(APP_NOTIFICATION).setPackage(engine.app.getPackageName())
          .putExtra("appEvent", "failed_transaction").putExtra("payload", payload).putExtra(EngineNotificationReceiver.EXTRA_INTERCEPT, true));
    }
    engine.android.runStartedServices();
    Cursor left = engine.app.getContentResolver().query(blacklist, new String[] {"payment_id"}, null, null, null);
    assertTrue(left.moveToFirst());
    assertEquals("P2 1", left.getString(0) + " " + left.getCount());

    // the other merchant events start what handles them: the item and apps syncs, the key load, the kitchen's order,
    // the task queue's drop, the fault and the integrity check of a provider's rows
    int runs = engine.android.servicesRun.size();
    int settingsSyncs = ShadowContentResolver.getStatus(account, "com.calvotro.settings").syncRequests;
    engine.server.push("item_sync", null, null);
    engine.server.push("apps", null, null);
    engine.server.push("reloadkey", null, null);
    engine.server.push("fire_order", "{\"orderId\":\"O1\"}", null);
    engine.server.push("drop_task_queue_item", "{\"taskId\":7}", null);
    engine.server.push("fault", "{\"content_uri\":\"content://com.calvotro.settings/settings\",\"uuids\":[\"S2\"]}", null);
    engine.server.push("check_integrity", "{\"authorities\":[\"com.calvotro.settings\"]}", null);
    engine.android.await(() -> engine.server.acks().size() == 11 && notifications().size() == 14);
    engine.android.runStartedServices();
    assertEquals("[com.calvotro.intent.action.LOAD_KEY, com.calvotro.intent.action.FIRE_ORDER, com.calvotro.intent.action.DROP_ITEM, "
        + "PushFaultService, IntegrityCheckService]", engine.android.servicesRun.subList(runs, runs + 5).toString());
    assertEquals(2, ShadowContentResolver.getStatus(account, "com.calvotro.inventory").syncRequests);
    // the faulted row is to be fetched: the settings sync is requested
    assertEquals(settingsSyncs + 1, ShadowContentResolver.getStatus(account, "com.calvotro.settings").syncRequests);
    assertEquals("Bundle[{force=true, expedited=true}]", syncExtras(account, "com.calvotro.apps"));
  }

  private int pushRequests() {
    return (int) engine.server.received().stream().filter(r -> "GET /push".equals(r.toString())).count();
  }

  @Test
  public void batteryStopsPushWithTheScreenOffAndNoPower() throws Exception {
    activate();
    // the engine starts again on a handheld of the platform (a mobile), where it watches the screen and power
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setModel("C201");
    engine.restart();
    awaitPushSockets(2);
    // on power the screen going off keeps push; off power it stops, until the screen comes on again
    screenOrPower(Intent.ACTION_POWER_CONNECTED);
    screenOrPower(Intent.ACTION_SCREEN_OFF);
    assertTrue(pushStatus());
    screenOrPower(Intent.ACTION_POWER_DISCONNECTED);
    engine.android.await(() -> !pushStatus() && engine.server.pushSockets() == 0);
    screenOrPower(Intent.ACTION_SCREEN_ON);
    awaitPushSockets(3);
  }

  @Test
  public void logosAndDebugFollowTheMerchantsEvents() throws Exception {
    byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    engine.server.putFile("/logos/M1.png", png, "image/png");
    String url = "http://" + engine.server.host() + "/logos/M1.png";
    Account account = activate(",\"logoUrl\":\"" + url + "\"");
    awaitPushSockets(1);
    // the logo services read the merchant through CLOVER_SERVICE
    Intent clover = new Intent("com.calvotro.common.intent.action.CLOVER_SERVICE").setPackage(engine.app.getPackageName());
    shadowOf(engine.app).setComponentNameAndServiceForBindServiceForIntent(clover, new ComponentName(engine.app, CloverService.class),
        engine.android.bind(new Intent(clover).putExtra(Intents.EXTRA_ACCOUNT, account)));

    engine.server.push("refresh_merchant_props", null, null);
    engine.server.push("start_debug_app", "{\"timeout\":2}", null);
    engine.android.await(() -> engine.server.acks().size() == 2 && notifications().size() == 3);
    engine.android.runStartedServices();
    // the event comes twice (the push's and the engine's own): the business logo is fetched and kept once, unchanged
    // the second time; the merchant has no receipt logo, which each time is cleared and told
    assertArrayEquals(png, Files.readAllBytes(engine.app.getFileStreamPath("business-logo.bin").toPath()));
    assertFalse(engine.app.getFileStreamPath("receipt-logo.bin").exists());
    assertEquals(1, broadcasts("com.calvotro.intent.action.BUSINESS_LOGO_CHANGED").size());
    assertEquals(2, broadcasts("com.calvotro.intent.action.RECEIPT_LOGO_CHANGED").size());
    // the receipts print the logo kept for its URL
    assertEquals(1, new BusinessLogoSync(engine.app).getLogo(url, 200, 200).getWidth());

    // debug logging is on for 2 minutes, then back to the build's default
    assertTrue(LogConfig.DEBUG);
    ScheduledThreadPoolExecutor exec = ReflectionHelpers.getStaticField(LogConfig.class, "exec");
    ScheduledFuture<?> reset = (ScheduledFuture<?>) exec.getQueue().peek();
    assertEquals(2, reset.getDelay(TimeUnit.MINUTES) + 1);
    exec.getQueue().remove(reset);
    ((Runnable) reset).run();
    assertFalse(LogConfig.DEBUG);
    // the same event from another app is not heard
    List<String> heard = new ArrayList<>();
    new AppNotificationReceiver() {
      @Override
      public void onReceive(Context context, AppNotification notification) {
        heard.add(notification.appEvent);
      }
    }.register(engine.app);
    PackageInfo other = new PackageInfo();
    other.packageName = "com.example.other";
    shadowOf(engine.app.getPackageManager()).installPackage(other);
    engine.app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent(APP_NOTIFICATION).putExtra("appEvent", "start_debug_app"));
    ShadowLooper.idleMainLooper();
    assertEquals(Collections.emptyList(), heard);
  }

  @Test
  public void deviceEventsNeedNoMerchant() {
    // reboot, off the platform's devices: RebootActivity counts down 30 s, then reboots; cancelled, it does not
    shadowOf(engine.app).grantPermissions(Manifest.permission.REBOOT);
    PowerManager power = (PowerManager) engine.app.getSystemService(Context.POWER_SERVICE);
    appNotification("reboot", null);
    Intent reboot = shadowOf(engine.app).getNextStartedActivity();
    assertEquals(RebootActivity.class.getName(), reboot.getComponent().getClassName());
    ActivityController<RebootActivity> countdown = Robolectric.buildActivity(RebootActivity.class, reboot).setup();
    ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
    assertTrue(shadowOf(power).getRebootReasons().isEmpty());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals("[The device needs to restart.]", shadowOf(power).getRebootReasons().toString());
    assertTrue(countdown.get().isFinishing());
    Robolectric.buildActivity(RebootActivity.class, reboot).setup();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
    assertEquals(1, shadowOf(power).getRebootReasons().size());
    // with the screen off it reboots at once
    shadowOf(power).setIsInteractive(false);
    Robolectric.buildActivity(RebootActivity.class, reboot).setup();
    assertEquals(2, shadowOf(power).getRebootReasons().size());

    // on a device of the platform (a mini) master_clear and rom_upgrade go to the platform
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setModel("C300");
    Settings.Secure.putString(engine.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    appNotification("master_clear", null);
    appNotification("master_clear", "{\"secureId\":\"ffff\"}");
    assertFalse(platformCalls().contains("masterClear"));
    appNotification("master_clear", "{\"secureId\":\"a1b2c3\"}");
    assertEquals(1, Collections.frequency(platformCalls(), "masterClear"));
    appNotification("rom_upgrade", null);
    Intent update = broadcasts("com.calvotro.intent.action.SYSTEM_UPDATE_CHECK").get(0);
    assertEquals("com.calvotro.android.csf push", update.getPackage() + " " + update.getStringExtra("reason"));

    // set_platform_logging on a device with the platform's logging: on at once (the event job), off after its
    // timeout (the disable job, due in 5 minutes)
    ShadowBuild.setDevice("bayleaf");
    ReflectionHelpers.setStaticField(Csf.class, "INSTANCE", null);
    appNotification("set_platform_logging", "{\"enabled\":true,\"timeout\":5}");
    runJobs(SetPlatformLoggingEventJob.JOB_TAG);
    JobRequest disable = JobManager.instance().getAllJobRequestsForTag(SetPlatformLoggingDisableJob.class.getName()).iterator().next();
    assertEquals(TimeUnit.MINUTES.toMillis(5), disable.getStartMs());
    runJobs(disable.getTag());
    assertEquals("[setPlatformLogging null Bundle[{enabled=true}], setPlatformLogging null Bundle[{enabled=false}]]",
        engine.platform.calls().stream().filter(c -> c.startsWith("setPlatformLogging")).collect(Collectors.toList()).toString());
    // send_debug asks the platform for its debug report; send_recovery_logs starts their upload
    appNotification("send_debug", null);
    assertEquals(1, Collections.frequency(platformCalls(), "sendDebug"));
    appNotification("send_recovery_logs", null);
    List<ComponentName> started = new ArrayList<>();
    for (Intent start; (start = shadowOf(engine.app).getNextStartedService()) != null; ) {
      started.add(start.getComponent());
    }
    assertTrue(started.contains(new ComponentName(engine.app, SendRecoveryLogsService.class)));

    // the secure board's events go to its app, the event name alone (Robolectric hands a broadcast for another package
    // to this app's receivers too, so the engine's is taken off before it gets the event it sends on)
    BroadcastReceiver receiver = null;
    for (ShadowApplication.Wrapper wrapper : shadowOf(engine.app).getRegisteredReceivers()) {
      receiver = wrapper.broadcastReceiver instanceof EngineNotificationReceiver ? wrapper.broadcastReceiver : receiver;
    }
    engine.app.unregisterReceiver(receiver);
    receiver.onReceive(engine.app, new Intent(APP_NOTIFICATION).putExtra("appEvent", "sb_update").putExtra("payload", "{\"version\":2}"));
    List<Intent> sent = broadcasts(APP_NOTIFICATION);
    Intent secureBoard = sent.get(sent.size() - 1);
    assertEquals("com.calvotro.payment.executor.secure", secureBoard.getPackage());
    assertEquals("sb_update", secureBoard.getStringExtra("appEvent"));
    assertFalse(secureBoard.hasExtra("payload"));
  }

  /** Runs the android-job jobs of this tag as the job scheduler does when they are due (PlatformJobService). */
  private void runJobs(String tag) {
    for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
      JobProxy.Common common = new JobProxy.Common(engine.app, new JobCat(tag), request.getJobId());
      common.executeJobRequest(common.getPendingRequest(true, true), null);
    }
  }

  private void screenOrPower(String action) {
    engine.app.sendBroadcast(new Intent(action));
    ShadowLooper.idleMainLooper();
    engine.android.runStartedServices();
  }

  private void appNotification(String event, String payload) {
    engine.app.sendBroadcast(new Intent(APP_NOTIFICATION).setPackage(engine.app.getPackageName())
        .putExtra("appEvent", event).putExtra("payload", payload));
    ShadowLooper.idleMainLooper();
  }

  private List<Intent> broadcasts(String action) {
    List<Intent> sent = new ArrayList<>();
    for (Intent intent : engine.android.broadcasts()) {
      if (action.equals(intent.getAction())) {
        sent.add(intent);
      }
    }
    return sent;
  }

  private List<String> platformCalls() {
    List<String> methods = new ArrayList<>();
    for (String call : engine.platform.calls()) {
      methods.add(call.substring(0, call.indexOf(' ')));
    }
    return methods;
  }

  private static String syncExtras(Account account, String authority) {
    return String.valueOf(ShadowContentResolver.getStatus(account, authority).syncExtras);
  }

  private static Object runner() {
    return ReflectionHelpers.<java.util.Map<String, Object>>getStaticField(PushService.class, "runners").get("M1");
  }

  private Account activate() {
    return activate("");
  }

  private Account activate(String moreProperties) {
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Corner Shop\",\"phoneNumber\":\"555-0100\"" + moreProperties + "}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Olivia Owner\",\"email\":\"olivia@shop.test\","
        + "\"isOwner\":true,\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}]}");
    engine.server.addActivationCode("20481", "M1");
    Bundle result = engine.activate("20481");
    engine.android.play();
    return new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), AccountAuthenticator.ACCOUNT_TYPE);
  }

  /** Waits until the runner has opened this many sockets and is connected over one (the last). */
  private void awaitPushSockets(int opened) {
    engine.android.await(() -> pushRequests() >= opened && engine.server.pushSockets() == 1 && pushStatus());
  }

  private boolean pushStatus() {
    Intent status = engine.app.registerReceiver(null, new IntentFilter("com.calvotro.common.intent.action.PUSH_STATUS"));
    return status != null && status.getBooleanExtra("com.calvotro.common.intent.extra.PUSH_CONNECTED", false);
  }

  /** The app notifications sent so far, as "package event payload intercept". */
  private List<String> notifications() {
    List<String> sent = new ArrayList<>();
    for (Intent intent : engine.android.broadcasts()) {
      if (APP_NOTIFICATION.equals(intent.getAction())) {
        sent.add(intent.getPackage() + " " + intent.getStringExtra("appEvent") + " " + intent.getStringExtra("payload")
            + (intent.getBooleanExtra(EngineNotificationReceiver.EXTRA_INTERCEPT, false) ? " intercept" : ""));
      }
    }
    return sent;
  }
}
