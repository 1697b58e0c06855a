package com.calvotro.engine.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.common2.settings.SettingFactory;
import com.calvotro.core.SettingName;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantServicesTest;
import com.calvotro.engine.providers.AppInfoProvider;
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
import java.util.List;

/** The merchant's apps from the server into the device's app tables (issue 22, job 3). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppSyncsTest {

  private static final String APPS = "/v2/merchant/M1/android_apps";

  @Rule
  public final EngineRule engine = new EngineRule();

  /** An app as the server lists it for the device (core.AndroidAppInfo), with more fields in JSON. */
  static String androidApp(String uuid, String packageName, int versionCode, String more) {
    return ("{'id':'" + uuid + "','uuid':'" + uuid + "','name':'" + packageName + "','packageName':'" + packageName
        + "','versionCode':" + versionCode + ",'versionName':'" + versionCode + ".0','apkUrl':'http://apps/" + packageName
        + ".apk','hash':'00','date':1700000000000" + more + "}").replace('\'', '"');
  }

  private void install(String packageName, int versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = versionCode;
    shadowOf(engine.app.getPackageManager()).installPackage(info);
  }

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
    return String.valueOf(AccountManager.get(engine.app).getUserData(account, "app_tokens_json"));
  }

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

    assertTrue(engine.android.syncsRun.toString(), engine.android.syncsRun.contains("com.calvotro.apps ok"));
    ContentValues pos = rows(AppInfoContract.AppInfo.CONTENT_URI, "package=?", "com.example.pos").get(0);
    assertEquals("A1", pos.getAsString("uuid"));
    assertEquals(3, (int) pos.getAsInteger("version_code"));
    assertEquals(2, (int) pos.getAsInteger("current_version_code"));
    assertEquals(1700000000000L, AppInfoProvider.getAndroidAppInfo(engine.app, "com.example.pos").date.getTime());
    assertEquals(3, rows(AppInfoContract.AppInfo.CONTENT_URI, null).size());
    assertEquals("android.permission.CAMERA", rows(AppInfoContract.AppPermission.CONTENT_URI, "app_package=?", "com.example.pos")
        .get(0).getAsString("permission"));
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
    engine.settings.put(CloverSettings.Merchant.TABLE, "merchant_id", "M1");
    new SettingsConnector(engine.app).setSettings(
        SettingFactory.createSetting(engine.app, SettingName.LAZY_FETCH_APP_TOKENS.name(), 1, true));
    int asked = engine.server.received().size();
    engine.android.sync("com.calvotro.apps", account);

    assertEquals(1, (int) rows(AppInfoContract.AppInfo.CONTENT_URI, "package=?", "com.example.old").get(0).getAsInteger("deleted"));
    assertTrue(rows(AppInfoContract.AppInfo.CONTENT_URI, "package=?", "com.example.gone").isEmpty());
    assertEquals(1, rows(AppInfoContract.AppInfo.CONTENT_URI, "package=?", "com.example.menu").size());
    assertFalse(engine.server.received().subList(asked, engine.server.received().size()).toString().contains("/apps/tokens/"));
    assertFalse(appTokens(account).contains("A5"));
  }

  private Intent lastBroadcast(String action) {
    Intent last = null;
    for (Intent intent : shadowOf(engine.app).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) {
        last = intent;
      }
    }
    return last;
  }
}
