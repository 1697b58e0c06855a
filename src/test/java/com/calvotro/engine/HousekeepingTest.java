/*
 * Robolectric tests that run the engine's background work end to end: boot-time services and the
 * diagnostics alarm, the image-print cleanup receiver and its service, unpacking the language
 * pack's zip, posting a changed SIM serial, and the auth-server ping with its connection-state
 * broadcasts. Each test works through the EngineRule field: its stub server holds the merchant,
 * employees and activation codes and records every request, and its android driver runs started
 * services, plays due work and lists the services that ran. The private helpers activate a
 * merchant, send a broadcast and run what it triggers, pick request bodies from the server's log,
 * and find scheduled alarms by the service they start. Tests move time with ShadowSystemClock and
 * then call play so that alarms now due are run.
 */
package com.calvotro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.calvotro.common.http.ServerPing;
import com.calvotro.engine.services.PingService;
import com.calvotro.engine.tts.LangPackIntentService;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.util.Platform;

import org.apache.http.client.methods.HttpGet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Boot and housekeeping: diagnostics, image-print cleanup, the SIM's ICCID, the language pack, the auth servers' ping, connectivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HousekeepingTest {

  /**
   * JUnit builds a new test instance, and so a new EngineRule, for every test method, so server
   * state, alarms and the list of services run do not carry over between tests.
   */
  @Rule
  public final EngineRule engine = new EngineRule();

  private void activate(String gateway) {
    // gateway is pasted into the merchant JSON right after the country field, so it must be empty
    // or begin with a comma, as in the ping test's merchantGateway fragment; anything else breaks
    // the JSON.
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\",\"country\":\"US\"" + gateway + "}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,"
        + "\"email\":\"o@shop\",\"pin\":\"1111\",\"role\":\"ADMIN\",\"roleId\":\"R1\"}");
    // The owner and code 1234 must exist on the server before activate, which looks the code up
    // and then loads M1's employees.
    engine.server.addActivationCode("1234", "M1");
    engine.activate("1234");
    // Runs what activation queued (services, posts) so each test starts from a settled engine.
    engine.android.play();
  }

  private void broadcast(Intent intent) {
    // Delivering a broadcast takes two steps: idling the main looper makes the receiver's
    // onReceive run, and play then runs the services and alarms the receiver started; skipping
    // idle would leave play with nothing to run yet.
    engine.app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
    engine.android.play();
  }

  private List<String> posted(String pathPart) {
    // Returns bodies, not paths, of every recorded request whose path contains pathPart, in the
    // order the server got them; the SIM test reads get(0) and get(1) relying on that order.
    return engine.server.received().stream().filter(r -> r.path.contains(pathPart)).map(r -> r.body).collect(Collectors.toList());
  }

  private List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> service) {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) engine.app.getSystemService(Context.ALARM_SERVICE));
    // Keeps only alarms whose PendingIntent's saved intent names service as its component class;
    // alarms with no operation or with an intent lacking a component are dropped. Counting these
    // shows whether a reschedule replaced the alarm or added a second one.
    return alarms.getScheduledAlarms().stream().filter(a -> a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent() != null
        && service.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).collect(Collectors.toList());
  }

  /**
   * Boot starts the two writer services at once, while diagnostics waits for its alarm.
   */
  @Test
  public void bootStartsWritersAndDailyDiagnostics() {
    activate("");
    engine.android.boot();
    assertTrue(engine.android.servicesRun.toString(),
        engine.android.servicesRun.contains("WriteUsbBarcodeReaderService") && engine.android.servicesRun.contains("WriteCrashConfigService"));
    // Diagnostics is scheduled, not run, at boot.
    assertFalse(engine.android.servicesRun.contains("DiagnosticsService"));
    // a second boot replaces the alarm rather than adding one
    engine.android.boot();
    assertEquals(1, alarms(DiagnosticsService.class).size());

    // Ten minutes on, the diagnostics alarm is due and play runs it; on a freshly activated
    // merchant its log line reports no problems.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
    engine.android.play();
    assertTrue(engine.android.servicesRun.contains("DiagnosticsService"));
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("didn't find any problems")));
  }

  /**
   * The receiver defers the cleanup by fifteen minutes unless the intent carries now=true, in
   * which case the service runs at once and removes files older than a day.
   */
  @Test
  public void imagePrintCleanupNowOrInFifteenMinutes() throws Exception {
    Intent cleanup = new Intent().setClassName(engine.app, ImagePrintCleanupReceiver.class.getName());
    broadcast(cleanup);
    // Without the now extra the receiver only schedules; the service has not run.
    assertFalse(engine.android.servicesRun.contains("ImagePrintCleanupIntentService"));
    broadcast(cleanup);
    // Two deferred broadcasts still leave one cleanup alarm, so a repeat request reschedules
    // instead of piling up alarms.
    assertEquals(1, alarms(ImagePrintCleanupIntentService.class).size());
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    engine.android.play();
    // Exactly one run after fifteen minutes: the two broadcasts led to a single cleanup.
    assertEquals(1, engine.android.servicesRun.stream().filter("ImagePrintCleanupIntentService"::equals).count());

    // the folder the image printer writes to (fixed; made here on the machine): a day-old file goes, a fresh one stays
    File folder = new File("/sdcard/clover/image-print");
    File old = new File(folder, "old.png");
    File fresh = new File(folder, "fresh.png");
    try {
      assertTrue(folder.isDirectory() || folder.mkdirs());
      // Last modified 25 hours ago, so past the one-day limit; the fresh file keeps the current
      // time and stays under it.
      assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - Duration.ofHours(25).toMillis()));
      assertTrue(fresh.createNewFile());
      // A copy of the same explicit intent with now=true, which makes the second run in total
      // without any clock change.
      broadcast(new Intent(cleanup).putExtra("now", true));
      assertEquals(2, engine.android.servicesRun.stream().filter("ImagePrintCleanupIntentService"::equals).count());
      assertFalse(old.exists());
      assertTrue(fresh.exists());
    } finally {
      // The folder lives on the machine running the tests, so both files are removed even when an
      // assertion fails; the folder itself is left in place.
      old.delete();
      fresh.delete();
    }
  }

  @Test
  public void langPackUnpackedOnceOnTheStation() throws Exception {
    // the language pack's app, its raw resource a zip of the voice files (one entry would land outside the folder)
    File zip = new File(engine.app.getCacheDir(), "svoxlangpack.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("lang/en-US_ta.bin"));
      out.write("voice".getBytes());
      // An entry whose name climbs out of the target folder; the check after unpacking makes sure
      // nothing named outside.bin appears beside the folder.
      out.putNextEntry(new ZipEntry("../outside.bin"));
      out.write("x".getBytes());
    }
    PackageInfo installer = new PackageInfo();
    installer.packageName = "com.svox.langpack.installer";
    shadowOf(engine.app.getPackageManager()).installPackage(installer);
    // Resources for the installer package as the service sees them: getIdentifier answers only the
    // fully qualified raw name and returns 0 for anything else, and openRawResourceFd hands out
    // the whole zip whatever id it is given.
    ShadowPackageManager.resources.put(installer.packageName, new Resources(engine.app.getAssets(), null, null) {
      @Override
      public int getIdentifier(String name, String defType, String defPackage) {
        return "com.svox.langpack.installer:raw/svoxlangpack".equals(name) ? 0x7f0f0001 : 0;
      }

      @Override
      public AssetFileDescriptor openRawResourceFd(int id) {
        try {
          return new AssetFileDescriptor(ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY), 0, zip.length());
        } catch (FileNotFoundException e) {
          // A missing zip is reported as the resource-not-found error Resources itself throws.
          throw new NotFoundException(e.toString());
        }
      }
    });
    // The target folder is the service's private static PICO_PATH, read by reflection so the test
    // checks exactly where the service writes.
    File folder = new File((String) ReflectionHelpers.getStaticField(LangPackIntentService.class, "PICO_PATH"));
    File voice = new File(folder, "lang/en-US_ta.bin");

    // the app's start asks for it; on another device nothing is unpacked
    engine.android.runStartedServices();
    // The service ran on start but, with the default build values, unpacked nothing.
    assertTrue(engine.android.servicesRun.contains("LangPackIntentService"));
    assertFalse(voice.exists());

    // Manufacturer set to the value Platform compares against, and model C100, make the device a
    // station, the only kind the pack is unpacked on.
    ShadowBuild.setManufacturer(ReflectionHelpers.getStaticField(Platform.class, "MANUFACTURER"));
    ShadowBuild.setModel("C100");
    // install requests the service again; runStartedServices then runs it with the station build
    // in place.
    LangPackIntentService.install(engine.app);
    engine.android.runStartedServices();
    assertEquals("voice", new String(Files.readAllBytes(voice.toPath())));
    // The traversal entry was not written into the folder's parent.
    assertFalse(new File(folder.getParentFile(), "outside.bin").exists());

    // once: a later start unpacks nothing again
    assertTrue(voice.delete());
    // A second install on the same station writes nothing even though the voice file was deleted,
    // so the unpack happens once and is not repeated to restore missing files.
    LangPackIntentService.install(engine.app);
    engine.android.runStartedServices();
    assertFalse(voice.exists());
  }

  /**
   * The SIM serial is posted on SIM_STATE_CHANGED only on a mobile device and only when it differs
   * from the last one posted.
   */
  @Test
  public void changedSimIccidIsPostedOnMobileDevices() {
    activate("");
    // Reading the SIM serial needs READ_PHONE_STATE; 8901 is the serial seen by the first
    // broadcasts.
    shadowOf(engine.app).grantPermissions("android.permission.READ_PHONE_STATE");
    TelephonyManager telephony = (TelephonyManager) engine.app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(telephony).setSimSerialNumber("8901");
    Intent simChanged = new Intent("android.intent.action.SIM_STATE_CHANGED");

    // a station has no mobile data: nothing is posted
    broadcast(simChanged);
    assertEquals(0, posted("/sims").size());

    // Model C200 with the telephony feature counts as a mobile device, so from here the broadcasts
    // can post.
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setModel("C200");
    shadowOf(engine.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    // Two broadcasts with the unchanged serial 8901 produce a single post.
    broadcast(simChanged);
    broadcast(simChanged);
    // A new serial makes the next broadcast post again.
    shadowOf(telephony).setSimSerialNumber("8902");
    broadcast(simChanged);
    String device = DeviceService.getDeviceService(engine.app).getDeviceId();
    // Exactly two posts, both to this device's sims path under M1: the first carrying 8901, the
    // second 8902.
    assertEquals("[/v3/merchants/M1/devices/" + device + "/sims/, /v3/merchants/M1/devices/" + device + "/sims/]",
        engine.server.received().stream().filter(r -> r.path.contains("/sims")).map(r -> r.path).collect(Collectors.toList()).toString());
    assertTrue(posted("/sims").get(0).contains("8901") && posted("/sims").get(1).contains("8902"));
  }

  @Test
  public void pingKeepsTheAnsweringAuthServerAndConnectivityFollowsTheServer() throws Exception {
    // the primary auth server is down, the secondary (the stand-in) answers
    activate(",\"merchantGateway\":{\"authServerEnabled\":true,\"authServerPrimary\":\"127.0.0.1:1\",\"authServerSecondary\":\""
        + engine.server.host() + "\"}");
    // Each connectivity broadcast is recorded as the state extra followed by the connected extra;
    // connected reads true when the extra is missing, so "X true" can also mean it was absent.
    final List<String> states = new ArrayList<>();
    engine.app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        states.add(intent.getStringExtra("com.calvotro.intent.extra.CONNECTION_STATE") + " " + intent.getBooleanExtra("connected", true));
      }
    }, new IntentFilter("com.calvotro.intent.action.CONNECTIONSTATUS"));

    // the ping goes out through the platform's client, with the certificate a provisioned device holds
    String deviceId = DeviceService.getDeviceService(engine.app).getDeviceId();
    // The ping client presents the device certificate from the keystore, stored under device_auth
    // with the device id as its password.
    engine.keystore.provision("device_auth", engine.server.deviceCertificate(deviceId), deviceId.toCharArray());
    PingService.start(engine.app);
    engine.android.play();
    assertEquals(engine.server.host(), ServerPing.getAuthServerAvailableHost(engine.app));
    assertEquals(1, posted("/auth/v1/ping").size());
    // re-armed after the answer's TTL (300 s when it names none)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(299));
    // At 299 s no new ping has been sent; one more second reaches the 300 s TTL and the second
    // ping goes out.
    engine.android.play();
    assertEquals(1, posted("/auth/v1/ping").size());
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    engine.android.play();
    assertEquals(2, posted("/auth/v1/ping").size());

    // the server down: limited (the auth server answers), then back: connected
    DeviceService device = DeviceService.getDeviceService(engine.app);
    // With the stub server made unavailable, a merchant request leaves the state LIMITED because
    // the auth server still answered the ping; once the server is back the same request gives
    // CONNECTED.
    engine.server.unavailable(0);
    device.execute(new HttpGet(device.buildUrl("/v3/merchants/M1")), null);
    assertEquals(Merchant.ConnectionState.LIMITED, device.getConnectionState());
    engine.server.unavailable(-1);
    device.execute(new HttpGet(device.buildUrl("/v3/merchants/M1")), null);
    // Idling delivers the queued connectivity broadcasts; the list must hold exactly LIMITED with
    // connected false, then CONNECTED with connected true.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("[LIMITED false, CONNECTED true]", states.toString());

    // neither auth server answers: no host kept, retried in a minute
    MerchantFactory.getActive(engine.app).setMerchantGateway(com.calvotro.sdk.MerchantGateway.Create(
        "{\"authServerEnabled\":true,\"authServerPrimary\":\"127.0.0.1:1\"}"));
    // After the gateway is replaced by one naming only the unreachable primary, the next ping at
    // the 300 s mark finds no host.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
    engine.android.play();
    assertNull(ServerPing.getAuthServerAvailableHost(engine.app));
    assertEquals(1, alarms(PingService.class).size());
    // One ping alarm, due about 60 s after now, with a one-second margin.
    assertEquals(SystemClock.elapsedRealtime() + 60_000, alarms(PingService.class).get(0).triggerAtTime, 1000);
  }
}
