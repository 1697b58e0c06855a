/*
 * Tests the engine's app updater and what boot gives the platform. The first test lists apps on
 * the server, installs older versions and activates a shop. It then completes downloads by hand
 * through the shadow download manager and drives the confirmation and installer activities,
 * checking the AppInfo provider rows and the check alarm. The second test boots on a vendor's
 * build and counts the platform calls. The third recreates the confirmation activity. Helpers
 * build listing JSON with a real SHA-256 hash, read AppInfo rows, finish downloads and find the
 * updater's check alarm.
 */
package com.calvotro.engine.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.common2.csf.Csf;
import com.calvotro.engine.AppInstalledService;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantServicesTest;
import com.calvotro.engine.R;
import com.calvotro.stubs.platform.InstallerProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

/** The engine's app updater off the vendor's devices, and what boot hands the platform. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UpdaterTest {

  /**
   * The listing path for merchant M1; each put adds one app to it.
   */
  private static final String APPS = "/v2/merchant/M1/android_apps";

  @Rule
  public final EngineRule engine = new EngineRule();

  private static String app(String uuid, String name, String packageName, int versionCode, byte[] apk) throws Exception {
    String hash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
    return ("{'id':'" + uuid + "','uuid':'" + uuid + "','name':'" + name + "','packageName':'" + packageName
        + "','versionCode':" + versionCode + ",'versionName':'" + versionCode + ".0','apkUrl':'http://apps/" + packageName
        + ".apk','hash':'" + hash + "','date':0}").replace('\'', '"');
  }

  /**
   * Installs the package at this version code in the shadow package manager, which is the version
   * the updater compares against the listing.
   */
  private PackageInfo install(String packageName, int versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = versionCode;
    shadowOf(engine.app.getPackageManager()).installPackage(info);
    return info;
  }

  /**
   * Returns the AppInfo row for the package and fails the test if there is none.
   */
  private ContentValues row(String packageName) {
    try (Cursor cursor = engine.app.getContentResolver().query(AppInfoContract.AppInfo.CONTENT_URI, null, "package=?",
        new String[] { packageName }, null)) {
      assertTrue(cursor.moveToFirst());
      ContentValues row = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(cursor, row);
      return row;
    }
  }

  /** The download manager finishes the app's download with these bytes and tells the apps so. */
  private String downloaded(String packageName, byte[] bytes) throws Exception {
    // Takes the download id from the app's row and writes the bytes at that request's destination,
    // creating the parent directories first.
    long id = row(packageName).getAsLong("download_manager_id");
    DownloadManager.Request request = shadowOf(dm()).getRequest(id);
    File file = new File(shadowOf(request).getDestination().getPath());
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    // Marked successful before the broadcast, so the completion handling sees the finished status.
    shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    engine.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    // Runs the work that the completion broadcast started.
    engine.android.play();
    return file.getPath();
  }

  private DownloadManager dm() {
    return (DownloadManager) engine.app.getSystemService(Context.DOWNLOAD_SERVICE);
  }

  @Test
  public void updatesDownloadedConfirmedAndInstalled() throws Exception {
    byte[] posApk = "pos 3".getBytes(UTF_8);
    byte[] menuApk = "menu 2".getBytes(UTF_8);
    // Pos is listed at 3 over an installed 2, Menu at 2 over 1, and Up at 1 over 1. Only the first
    // two are behind, hence two downloads.
    engine.server.put(APPS, app("A1", "Pos", "com.example.pos", 3, posApk));
    engine.server.put(APPS, app("A2", "Menu", "com.example.menu", 2, menuApk));
    engine.server.put(APPS, app("A3", "Up", "com.example.up", 1, menuApk));
    install("com.example.pos", 2);
    install("com.example.menu", 1);
    install("com.example.up", 1);
    // the apps' sync after activation starts the check: the two apps behind are downloaded
    MerchantServicesTest.activateShop(engine);
    engine.android.play();
    assertEquals(2, shadowOf(dm()).getRequestCount());

    String pos = downloaded("com.example.pos", posApk);
    // Pos's bytes match its listed hash, so its row is marked complete.
    assertEquals(1, (int) row("com.example.pos").getAsInteger("download_complete"));
    // a file that is not the listed one is dropped and downloaded again
    long menuId = row("com.example.menu").getAsLong("download_manager_id");
    downloaded("com.example.menu", "menu 1".getBytes(UTF_8));
    assertNotEquals(menuId, (long) row("com.example.menu").getAsLong("download_manager_id"));
    assertNull(shadowOf(engine.app).peekNextStartedActivity());
    String menu = downloaded("com.example.menu", menuApk);

    // all are there: the updater asks
    Intent ask = shadowOf(engine.app).getNextStartedActivity();
    assertEquals(UpdatesConfirmationActivity.class.getName(), ask.getComponent().getClassName());
    // Cancel: no install, the check comes again in an hour
    ActivityController<UpdatesConfirmationActivity> cancelled = Robolectric.buildActivity(UpdatesConfirmationActivity.class, ask).setup();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The dialog lists each app name after a dash and before a newline, Pos then Menu.
    assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains("-Pos\n-Menu\n"));
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(cancelled.get().isFinishing());
    // Cancel leaves a one-shot check alarm (interval 0) due about an hour from now, within 60
    // seconds, and no install service is started.
    ShadowAlarmManager.ScheduledAlarm delayed = checkAlarm();
    assertEquals(0, delayed.interval);
    assertTrue(Math.abs(delayed.triggerAtTime - System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR) < 60_000);
    assertNull(shadowOf(engine.app).peekNextStartedService());
    cancelled.destroy();

    // asked again, the countdown runs out: the updates are installed
    Robolectric.buildActivity(UpdatesConfirmationActivity.class, ask).setup();
    // The countdown ends between 29 and 31 seconds: nothing is started at 29, and the install
    // action has run two seconds later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    assertNull(shadowOf(engine.app).peekNextStartedService());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    engine.android.runStartedServices();
    assertTrue(engine.android.servicesRun.contains(UpdateService.ACTION_INSTALL_UPDATES));
    Intent installer = shadowOf(engine.app).getNextStartedActivity();
    assertEquals(InstallerActivity.class.getName(), installer.getComponent().getClassName());

    // the installer app takes the files: the one that is Pos's APK installs, the other fails
    Robolectric.setupContentProvider(InstallerProvider.class, InstallerProvider.AUTHORITY);
    PackageInfo posUpdate = new PackageInfo();
    posUpdate.packageName = "com.example.pos";
    posUpdate.versionCode = 3;
    // Only Pos's file has archive info, naming com.example.pos version 3, so only that install
    // succeeds and Menu's fails.
    shadowOf(engine.app.getPackageManager()).setPackageArchiveInfo(pos, posUpdate);
    InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class, installer).setup().get();
    AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
    // Waits until the progress dialog's positive button is enabled, the point at which both
    // results are shown.
    engine.android.await(() -> progress.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    ListView list = (ListView) progress.findViewById(R.id.list);
    assertEquals("Pos Installed, Menu Failed", status(list, 0) + ", " + status(list, 1));
    // Pos's row now holds 3 and Menu's stays at 1. Menu's local path is cleared, and both
    // downloaded files are gone.
    assertEquals(3, (int) row("com.example.pos").getAsInteger("current_version_code"));
    assertEquals(1, (int) row("com.example.menu").getAsInteger("current_version_code"));
    assertNull(row("com.example.menu").getAsString("local_file_path"));
    assertFalse(new File(pos).exists() || new File(menu).exists());
    // the apps are fetched again; Continue closes the screen
    engine.android.runStartedServices();
    assertTrue(engine.android.servicesRun.toString(), engine.android.servicesRun.contains("AppsIntentService"));
    progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  /**
   * Builds the list item at the position from the adapter and joins its app name and status text
   * with a space, e.g. "Pos Installed".
   */
  private static String status(ListView list, int position) {
    View item = list.getAdapter().getView(position, null, list);
    return ((TextView) item.findViewById(R.id.appName)).getText() + " " + ((TextView) item.findViewById(R.id.status)).getText();
  }

  /** The updater's check as the alarm manager holds it. */
  private ShadowAlarmManager.ScheduledAlarm checkAlarm() {
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) engine.app.getSystemService(Context.ALARM_SERVICE))
        .getScheduledAlarms()) {
      if (alarm.operation != null && UpdateService.ACTION_CHECK.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        return alarm;
      }
    }
    return null;
  }

  @Test
  public void bootSchedulesTheCheckAndHandsConfigsToThePlatform() {
    // a vendor's device (its platform services)
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setDevice("bayleaf");
    ReflectionHelpers.setStaticField(Csf.class, "INSTANCE", null);
    assertNull(checkAlarm());
    // Boot schedules a daily check and writes each platform config once.
    engine.android.boot();
    assertEquals(AlarmManager.INTERVAL_DAY, checkAlarm().interval);
    assertEquals(1, count("writeCrashConfigs"));
    assertEquals(1, count("writeBarcodereaderUsbIds"));

    // an app installed: the platform gets them again
    engine.app.startService(new Intent().setClassName(engine.app, AppInstalledService.class.getName()));
    engine.android.runStartedServices();
    assertEquals(2, count("writeCrashConfigs"));
    assertEquals(2, count("writeBarcodereaderUsbIds"));
  }

  @Test
  public void theUpdatesQuestionOutlivesARotation() {
    // One app name is passed; the dialog must still show "-Pos" after recreate destroys and
    // rebuilds the activity.
    Intent ask = new Intent(engine.app, UpdatesConfirmationActivity.class)
        .putExtra(UpdatesConfirmationActivity.EXTRA_APPS_TO_UPDATE, new String[] { "Pos" });
    Robolectric.buildActivity(UpdatesConfirmationActivity.class, ask).setup().recreate();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().contains("-Pos\n"));
  }

  /**
   * Counts recorded platform calls whose text starts with the method name and a space, so a longer
   * name with the same prefix does not match.
   */
  private int count(String method) {
    int count = 0;
    for (String call : engine.platform.calls()) {
      count += call.startsWith(method + " ") ? 1 : 0;
    }
    return count;
  }
}
