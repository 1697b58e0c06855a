/*
 * Drives the engine's app syncs end to end against the fake server held by the EngineRule, then
 * reads the results back through content providers, account user data, broadcasts and the record
 * of syncs and services run. Each test seeds server listings first and then starts work: an
 * activation, an explicit sync, a started service or a package broadcast. It then calls
 * engine.android.play() or runStartedServices() so the queued work runs before the assertions. The
 * helpers build server JSON, fake installed packages, flatten provider cursors into ContentValues
 * and find broadcasts.
 */
package com.calvotro.engine.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.common2.settings.SettingFactory;
import com.calvotro.core.SettingName;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantServicesTest;
import com.calvotro.engine.providers.AppInfoProvider;
import com.calvotro.engine.services.AppsSyncService;
import com.calvotro.provider.AppsContract;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.settings.CloverSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The merchant's apps from the server into the device's app tables. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppSyncsTest {

  /**
   * Collection path the device's app list is served from; single apps are deleted below by
   * appending "/" and the app's uuid.
   */
  private static final String APPS = "/v2/merchant/M1/android_apps";

  /**
   * A fresh engine for each test holds the fake server, platform settings, the app and the
   * recorded Android activity, so tests share no state.
   */
  @Rule
  public final EngineRule engine = new EngineRule();

  /** An app as the server lists it for the device (core.AndroidAppInfo), with more fields in JSON. */
  static String androidApp(String uuid, String packageName, int versionCode, String more) {
    // Written with single quotes and converted to double quotes at the end, so more must start
    // with a comma and use single quotes too. versionName is derived from versionCode, e.g. 3
    // gives "3.0"; id and uuid get the same value.
    return ("{'id':'" + uuid + "','uuid':'" + uuid + "','name':'" + packageName + "','packageName':'" + packageName
        + "','versionCode':" + versionCode + ",'versionName':'" + versionCode + ".0','apkUrl':'http://apps/" + packageName
        + ".apk','hash':'00','date':1700000000000" + more + "}").replace('\'', '"');
  }

  /**
   * Registers the package with Robolectric's package manager so the sync sees an installed
   * version: com.example.pos is installed at 2 while the server offers 3.
   */
  private void install(String packageName, int versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = versionCode;
    shadowOf(engine.app.getPackageManager()).installPackage(info);
  }

  /**
   * Copies every column of every matching row into a list; the provider must return a cursor for
   * the uri, and try-with-resources closes it.
   */
  private List<ContentValues> rows(Uri uri, String selection, String... args) {
    List<ContentValues> rows = new ArrayList<>();
    try (Cursor cursor = engine.app.getContentResolver().query(uri, null, selection, args, null)) {
      while (cursor.moveToNext()) {
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        rows.add(row);
      }
    }
    return rows;
  }

  private String appTokens(Account account) {
    // String.valueOf turns missing user data into the text "null", so the contains checks below
    // pass or fail instead of throwing.
    return String.valueOf(AccountManager.get(engine.app).getUserData(account, "app_tokens_json"));
  }

  /**
   * Activation's app fetch fills the app, permission and USB device tables, fetches tokens and
   * notifies listeners; a later sync then applies removals, an addition and the lazy-token
   * setting.
   */
  @Test
  public void merchantAppsSync() {
    engine.server.put(APPS, androidApp("A1", "com.example.pos", 3,
        ",'androidPermissions':['android.permission.CAMERA'],'usbDevices':[{'vendorId':1305,'productId':8,'openAppMarketIfNotInstalled':true}]"));
    engine.server.put(APPS, androidApp("A2", "com.example.old", 1, ""));
    engine.server.put(APPS, androidApp("A3", "com.example.gone", 1, ""));
    // listed without a version: not an app the device can have
    engine.server.put(APPS, androidApp("A4", "com.example.draft", 0, ""));
    install("com.example.pos", 2);
    install("com.example.old", 1);
    // activation fetches the apps (GET_APPS), which syncs com.calvotro.apps
    Account account = new Account(MerchantServicesTest.activateShop(engine).getString(AccountManager.KEY_ACCOUNT_NAME),
        "com.calvotro.account");
    engine.android.play();

    // The message lists every sync run, so a failure shows which ones did run.
    assertTrue(engine.android.syncsRun.toString(), engine.android.syncsRun.contains("com.calvotro.apps ok"));
    // version_code holds the server's version, 3, and current_version_code the installed one, 2.
    ContentValues pos = rows(AppInfoContract.AppInfo.CONTENT_URI, "package=?", "com.example.pos").get(0);
    assertEquals("A1", pos.getAsString("uuid"));
    assertEquals(3, (int) pos.getAsInteger("version_code"));
    assertEquals(2, (int) pos.getAsInteger("current_version_code"));
    // The JSON's date in milliseconds comes back unchanged as the stored info's Date.
    assertEquals(1700000000000L, AppInfoProvider.getAndroidAppInfo(engine.app, "com.example.pos").date.getTime());
    // Three rows, not four: the versionless draft app is left out.
    assertEquals(3, rows(AppInfoContract.AppInfo.CONTENT_URI, null).size());
    assertEquals("android.permission.CAMERA", rows(AppInfoContract.AppPermission.CONTENT_URI, "app_package=?", "com.example.pos")
        .get(0).getAsString("permission"));
    // The USB row stores the JSON's true as 1; the four columns are joined so one assertion checks
    // them all.
    ContentValues usb = rows(AppInfoContract.AppUsbDevice.CONTENT_URI, null).get(0);
    assertEquals("com.example.pos 1305 8 1", usb.getAsString("app_package") + " " + usb.getAsString("vendor_id") + " "
        + usb.getAsString("product_id") + " " + usb.getAsString("open_app_market_if_not_installed"));
    // the apps' tokens are fetched, the listeners told, and the updater checks the apps
    assertTrue(appTokens(account), appTokens(account).contains("\"uuid\":\"A1\""));
    Intent done = lastBroadcast("com.calvotro.intent.action.GET_APPS_DONE");
    assertTrue(done.getBooleanExtra("doNotTriggerSync", false));
    assertTrue(engine.android.servicesRun.contains("com.calvotro.intent.action.APP_UPDATE_CHECK"));

    // the merchant no longer has two apps: the installed one stays, marked deleted, the other goes;
    // with LAZY_FETCH_APP_TOKENS no token is fetched
    engine.server.store().delete(APPS + "/A2");
    engine.server.store().delete(APPS + "/A3");
    engine.server.put(APPS, androidApp("A5", "com.example.menu", 1, ""));
    // SettingFactory makes settings for the merchant named in the platform's merchant table, so
    // merchant_id must be set before the setting is written.
    engine.settings.put(CloverSettings.Merchant.TABLE, "merchant_id", "M1");
    new SettingsConnector(engine.app).setSettings(
        SettingFactory.createSetting(engine.app, SettingName.LAZY_FETCH_APP_TOKENS.name(), 1, true));
    // Request count before the second sync, so the token check below sees only the requests that
    // sync made.
    int asked = engine.server.received().size();
    // Runs the apps sync directly for the account instead of through activation.
    engine.android.sync("com.calvotro.apps", account);

    // com.example.old was installed, so its row stays with deleted set to 1; com.example.gone was
    // not, so its row is removed.
    assertEquals(1, (int) rows(AppInfoContract.AppInfo.CONTENT_URI, "package=?", "com.example.old").get(0).getAsInteger("deleted"));
    assertTrue(rows(AppInfoContract.AppInfo.CONTENT_URI, "package=?", "com.example.gone").isEmpty());
    assertEquals(1, rows(AppInfoContract.AppInfo.CONTENT_URI, "package=?", "com.example.menu").size());
    assertFalse(engine.server.received().subList(asked, engine.server.received().size()).toString().contains("/apps/tokens/"));
    assertFalse(appTokens(account).contains("A5"));
  }

  /**
   * Activates the shop as the first test does inline and returns the account that activation
   * created.
   */
  private Account activate() {
    return new Account(MerchantServicesTest.activateShop(engine).getString(AccountManager.KEY_ACCOUNT_NAME), "com.calvotro.account");
  }

  /**
   * The app market catalogue reaches the device both by its periodic sync and through
   * AppsSyncService, and an empty server listing leaves it intact.
   */
  @Test
  public void appMarketSyncs() {
    engine.server.put("/v3/merchants/M1/apps", ("{'id':'ONE','name':'One','packageName':'com.example.one','developer':{'id':'D1'},"
        + "'approvalStatus':'APPROVED','paidAppHasTrial':true,'availableSubscriptions':[{'id':'S1','amount':999}]}").replace('\'', '"'));
    Account account = activate();
    engine.android.play();
    // the app market's periodic sync, as the sync manager runs it
    assertEquals("ok", engine.android.sync(AppsContract.AUTHORITY_URI.getAuthority(), account));
    List<ContentValues> apps = rows(AppsContract.Apps.CONTENT_URI, null);
    // The subscription amount is in cents: 999 becomes "$9.99" in subscription_text.
    assertEquals("ONE Subscription: $9.99", apps.get(0).getAsString("id") + " " + apps.get(0).getAsString("subscription_text"));

    // CloverConnector's syncApps, through AppsSyncService as the platform starts it
    engine.server.put("/v3/merchants/M1/apps", ("{'id':'TWO','name':'Two','packageName':'com.example.two','developer':{'id':'D1'},"
        + "'approvalStatus':'PENDING','paidAppHasTrial':false}").replace('\'', '"'));
    // Sets up binding to the engine's service with this account before AppsSyncService is started
    // below.
    MerchantServicesTest.serveBind(engine, new Intent("com.calvotro.common.intent.action.CLOVER_SERVICE").setPackage("com.calvotro.engine")
        .putExtra("clover.intent.extra.ACCOUNT", account));
    engine.app.startService(new Intent().setClassName(engine.app, AppsSyncService.class.getName()));
    engine.android.runStartedServices();
    // Two rows: the pending app TWO is stored beside the approved ONE.
    assertEquals(2, rows(AppsContract.Apps.CONTENT_URI, null).size());

    // the server lists no app: the catalogue the device has stays
    engine.server.store().delete("/v3/merchants/M1/apps/ONE");
    engine.server.store().delete("/v3/merchants/M1/apps/TWO");
    // The sync's result is not checked here, only the row count.
    engine.android.sync(AppsContract.AUTHORITY_URI.getAuthority(), account);
    assertEquals(2, rows(AppsContract.Apps.CONTENT_URI, null).size());
  }

  /**
   * The seed service reconciles this merchant's seeds with the server's list, and package
   * broadcasts keep or drop an app's token and fetch the apps again.
   */
  @Test
  public void supportCodeSeedsAndPackageChanges() throws Exception {
    engine.server.put(APPS, androidApp("A1", "com.example.pos", 3, ""));
    engine.server.put("/v2/merchant/M1/support_code_seeds", "{\"id\":\"S1\",\"merchantId\":\"M1\",\"developerId\":\"D1\",\"seed\":\"one\"}");
    engine.server.put("/v2/merchant/M1/support_code_seeds", "{\"id\":\"S2\",\"merchantId\":\"M1\",\"developerId\":\"D2\",\"seed\":\"two\"}");
    Account account = activate();
    engine.android.play();
    // seeds the device has: one the server no longer lists, one the server changed, another merchant's
    ContentResolver resolver = engine.app.getContentResolver();
    // Inserted through the provider after activation, so the seed service has rows to reconcile.
    resolver.insert(AppInfoContract.SupportCodeSeed.CONTENT_URI, seed("S0", "M1", "old"));
    resolver.insert(AppInfoContract.SupportCodeSeed.CONTENT_URI, seed("S2", "M1", "before"));
    resolver.insert(AppInfoContract.SupportCodeSeed.CONTENT_URI, seed("S9", "M2", "other"));

    engine.app.startService(new Intent("com.calvotro.intent.action.GET_SUPPORT_CODE_SEEDS").setPackage(engine.app.getPackageName()));
    engine.android.runStartedServices();
    List<String> seeds = new ArrayList<>();
    for (ContentValues seed : rows(AppInfoContract.SupportCodeSeed.CONTENT_URI, null)) {
      seeds.add(seed.getAsString("id") + " " + seed.getAsString("seed"));
    }
    // Sorted because the provider's row order is not part of the check.
    Collections.sort(seeds);
    // S0 is gone, S2 carries the server's seed, S1 is new and S9 of merchant M2 is untouched.
    assertEquals("[S1 one, S2 two, S9 other]", seeds.toString());

    // an app's update keeps its token, its removal drops it
    assertTrue(appTokens(account).contains("com.example.pos"));
    // EXTRA_REPLACING true marks the removal as part of an update, so the token stays; with false
    // the token is dropped.
    packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.example.pos", true);
    assertTrue(appTokens(account).contains("com.example.pos"));
    packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.example.pos", false);
    assertFalse(appTokens(account).contains("com.example.pos"));

    // the app updater installed: the apps are fetched again (and with them the app's token)
    int syncs = engine.android.syncsRun.size();
    packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.calvotro.appupdater", false);
    engine.android.play();
    // Exactly one apps sync followed, and it succeeded.
    assertEquals("[com.calvotro.apps ok]", engine.android.syncsRun.subList(syncs, engine.android.syncsRun.size()).toString());
    assertTrue(appTokens(account).contains("com.example.pos"));
  }

  /**
   * The package manager's broadcast (data package:name) to the receivers the manifest declares for
   * it, as Android delivers it: Robolectric registers manifest receivers by action alone, which no
   * intent with data matches.
   */
  private void packageChanged(String action, String packageName, boolean replacing) throws Exception {
    // Package broadcasts carry the package as a "package:" data uri, which the manifest filters
    // match on.
    Intent intent = new Intent(action, Uri.parse("package:" + packageName)).putExtra(Intent.EXTRA_REPLACING, replacing);
    List<ResolveInfo> receivers = engine.app.getPackageManager().queryBroadcastReceivers(intent, 0);
    // With no matching receiver the loop would do nothing and the test would check stale state.
    assertFalse(receivers.isEmpty());
    // Each receiver is created from its class name with its no-argument constructor, and onReceive
    // runs at once on this thread.
    for (ResolveInfo receiver : receivers) {
      ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(engine.app, intent);
    }
  }

  /**
   * A seed row for direct inserts; developer_id is fixed to D1.
   */
  private static ContentValues seed(String id, String merchantId, String seed) {
    ContentValues values = new ContentValues();
    values.put("id", id);
    values.put("merchant_id", merchantId);
    values.put("developer_id", "D1");
    values.put("seed", seed);
    return values;
  }

  /**
   * With no activation there is no merchant, so the fetch started by the updater's broadcast takes
   * the base app list.
   */
  @Test
  public void baseAppsWithoutMerchant() throws Exception {
    engine.server.put("/v2/internal/base_android_apps", androidApp("B1", "com.calvotro.launcher", 4, ""));
    // the app updater replaced: with no merchant the device keeps the base apps
    packageChanged(Intent.ACTION_PACKAGE_REPLACED, "com.calvotro.appupdater", false);
    engine.android.play();
    // The uuid B1 comes from the internal base listing.
    assertEquals("B1", AppInfoProvider.getAndroidAppInfo(engine.app, "com.calvotro.launcher").uuid);
    assertTrue(lastBroadcast("com.calvotro.intent.action.GET_APPS_DONE") != null);
  }

  /**
   * Scans every broadcast sent so far and keeps the last one with the action, or null when none
   * matches.
   */
  private Intent lastBroadcast(String action) {
    Intent last = null;
    for (Intent intent : engine.android.broadcasts()) {
      if (action.equals(intent.getAction())) {
        last = intent;
      }
    }
    return last;
  }
}
