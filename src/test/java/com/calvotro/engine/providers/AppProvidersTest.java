/*
 * Exercises two content providers through the content resolver: the device's app tables, and the
 * app market catalogue that the engine fills from server listings. callAs installs a package with
 * either the apps' signature or another one and makes later binder calls come from its uid. The
 * @After reset returns calls to the engine's own uid. The tests check that a repeated package or
 * seed id replaces the existing row, and that malformed or misplaced writes are refused. They also
 * check the price texts built from subscription plans, and which callers may read or change each
 * provider.
 */
package com.calvotro.engine.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;

import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.common2.clover.ICloverService;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantServicesTest;
import com.calvotro.provider.AppsContract;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.merchant.MerchantIntent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The device's app tables (AppInfoProvider) and the app market's catalogue (AppsProvider). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppProvidersTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * ShadowBinder keeps the uid set by callAs; resetting it after each test stops a later test from
   * running as another app.
   */
  @After
  public void engineCallsAgain() {
    ShadowBinder.reset();
  }

  /** From now on the calls come from another app (uid), signed by the apps' key (clover) or not. */
  private void callAs(int uid, String packageName, boolean clover) {
    // The signature is the configured apps' signature when clover is true and an unrelated value
    // otherwise, which is what decides whether the providers accept the caller.
    PackageInfo app = new PackageInfo();
    app.packageName = packageName;
    app.signatures = new Signature[] { new Signature(clover
        ? CloverConfig.instance(engine.app).get(C.string.clover_apps_signature) : "3082") };
    shadowOf(engine.app.getPackageManager()).installPackage(app);
    // Mapping the uid to the package lets a uid-based check find that package and its signature.
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(uid, packageName);
    ShadowBinder.setCallingUid(uid);
  }

  /**
   * A complete app row; uuid is the package's last segment upper-cased, so com.example.pos gives
   * "POS", as getAndroidAppInfo returns below.
   */
  private static ContentValues app(String packageName, int versionCode) {
    ContentValues app = new ContentValues();
    app.put("uuid", packageName.substring(packageName.lastIndexOf('.') + 1).toUpperCase());
    app.put("name", packageName);
    app.put("package", packageName);
    app.put("date", 1700000000000L);
    app.put("version_code", versionCode);
    app.put("version_name", versionCode + ".0");
    app.put("apk_url", "http://apps/" + packageName + ".apk");
    app.put("hash", "00");
    return app;
  }

  /**
   * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
   * last key.
   */
  private static ContentValues values(String... keysAndValues) {
    ContentValues values = new ContentValues();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      values.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return values;
  }

  /**
   * Copies every row of the query into ContentValues; try-with-resources closes the cursor even
   * when an assertion later fails.
   */
  private List<ContentValues> rows(Uri uri, String sortOrder) {
    List<ContentValues> rows = new ArrayList<>();
    try (Cursor cursor = engine.app.getContentResolver().query(uri, null, null, null, sortOrder)) {
      while (cursor.moveToNext()) {
        ContentValues row = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, row);
        rows.add(row);
      }
    }
    return rows;
  }

  @Test
  public void appInfoProvider() {
    // the launcher, an app signed by the apps' key, keeps and reads the device's apps
    callAs(10201, "com.calvotro.launcher", true);
    ContentResolver resolver = engine.app.getContentResolver();
    // The returned row URI is kept so the test can read, update and compare that row directly.
    Uri pos = resolver.insert(AppInfoContract.AppInfo.CONTENT_URI, app("com.example.pos", 2));
    resolver.insert(AppInfoContract.AppInfo.CONTENT_URI, app("com.example.menu", 1));
    // the same package again is the same row, updated
    assertEquals(pos, resolver.insert(AppInfoContract.AppInfo.CONTENT_URI, app("com.example.pos", 3)));
    // The re-insert replaced version 2 with 3 in the same row.
    assertEquals(3, (int) rows(pos, null).get(0).getAsInteger("version_code"));
    assertEquals(1, resolver.update(pos, values("current_version_code", "3"), null, null));
    // Three inserts for two packages leave two rows.
    assertEquals(2, rows(AppInfoContract.AppInfo.CONTENT_URI, null).size());
    assertEquals("POS", AppInfoProvider.getAndroidAppInfo(engine.app, "com.example.pos").uuid);

    // an app's permissions and USB devices: the same again replaces, and they are not updated in place
    ContentValues[] permissions = {
        values("app_uuid", "POS", "app_package", "com.example.pos", "permission", "android.permission.CAMERA"),
        values("app_uuid", "POS", "app_package", "com.example.pos", "permission", "android.permission.NFC") };
    resolver.bulkInsert(AppInfoContract.AppPermission.CONTENT_URI, permissions);
    // The same two permissions inserted a second time still leave two rows.
    resolver.bulkInsert(AppInfoContract.AppPermission.CONTENT_URI, permissions);
    assertEquals(2, AppInfoProvider.getCount(engine.app, AppInfoContract.AppPermission.CONTENT_URI));
    resolver.insert(AppInfoContract.AppUsbDevice.CONTENT_URI,
        values("app_uuid", "POS", "app_package", "com.example.pos", "vendor_id", "1305", "product_id", "8"));
    // The insert did not set open_app_market_if_not_installed, yet it reads as "0".
    assertEquals("0", rows(AppInfoContract.AppUsbDevice.CONTENT_URI, null).get(0).getAsString("open_app_market_if_not_installed"));
    try {
      resolver.update(AppInfoContract.AppPermission.CONTENT_URI, values("permission", "x"), null, null);
      fail("a permission was updated in place");
    } catch (IllegalArgumentException expected) {
    }

    // support code seeds: a seed with an id already there replaces it
    resolver.insert(AppInfoContract.SupportCodeSeed.CONTENT_URI, values("id", "S1", "merchant_id", "M1", "developer_id", "D1", "seed", "abc"));
    // The second seed with id S1 replaces the first, so one row remains and it holds "def".
    resolver.insert(AppInfoContract.SupportCodeSeed.CONTENT_URI, values("id", "S1", "merchant_id", "M1", "developer_id", "D1", "seed", "def"));
    List<ContentValues> seeds = rows(AppInfoContract.SupportCodeSeed.CONTENT_URI, null);
    assertEquals(1, seeds.size());
    assertEquals("def", seeds.get(0).getAsString("seed"));

    // Sorted by package descending, com.example.pos comes before com.example.menu, so get(1) is
    // the menu row; deleting it leaves one app.
    assertEquals(1, resolver.delete(ContentUris.withAppendedId(AppInfoContract.AppInfo.CONTENT_URI,
        rows(AppInfoContract.AppInfo.CONTENT_URI, "package DESC").get(1).getAsLong("_id")), null, null));
    assertEquals(1, AppInfoProvider.getCount(engine.app, AppInfoContract.AppInfo.CONTENT_URI));
  }

  @Test
  public void appInfoProviderChecks() {
    ContentResolver resolver = engine.app.getContentResolver();
    // an app without its name is refused, and leaves nothing
    ContentValues nameless = app("com.example.pos", 1);
    nameless.remove("name");
    try {
      // A row missing its name is rejected with SQLException.
      resolver.insert(AppInfoContract.AppInfo.CONTENT_URI, nameless);
      fail("an app without a name was kept");
    } catch (SQLException expected) {
    }
    // The failed insert left no partial row.
    assertEquals(0, AppInfoProvider.getCount(engine.app, AppInfoContract.AppInfo.CONTENT_URI));
    try {
      // An insert on a single row's URI is refused with IllegalArgumentException, not treated as
      // an update.
      resolver.insert(ContentUris.withAppendedId(AppInfoContract.AppInfo.CONTENT_URI, 1), app("com.example.pos", 1));
      fail("an insert on one app's uri");
    } catch (IllegalArgumentException expected) {
    }
    // other apps neither read nor write the device's apps
    callAs(10202, "com.example.spy", false);
    // A read of the apps and a write of a seed must each throw SecurityException; wrapping them as
    // Runnables lets one loop check both.
    for (Runnable call : new Runnable[] {
        () -> resolver.query(AppInfoContract.AppInfo.CONTENT_URI, null, null, null, null),
        () -> resolver.insert(AppInfoContract.SupportCodeSeed.CONTENT_URI, values("id", "S9")) }) {
      try {
        call.run();
        fail("another app reached the device's apps");
      } catch (SecurityException expected) {
      }
    }
  }

  /** An app of the app market, as the server gives it (sdk.v3.apps.App), with more fields in JSON. */
  private static String marketApp(String id, String packageName, String more) {
    // Single quotes are written for readability and become double quotes at the end, so no id or
    // package may itself contain a single quote.
    return ("{'id':'" + id + "','name':'" + id + "','packageName':'" + packageName + "','developer':{'id':'D1','name':'Dev'},"
        + "'approvalStatus':'APPROVED','paidAppHasTrial':false" + more + "}").replace('\'', '"');
  }

  /**
   * Builds ",'kind':[...]" with one active plan per amount; each plan id is kind's tenth character
   * plus its index, so availableSubscriptions gives S0, S1 and availableMetereds gives M0.
   */
  private static String plans(String kind, long... amounts) {
    StringBuilder plans = new StringBuilder(",'" + kind + "':[");
    for (int i = 0; i < amounts.length; i++) {
      plans.append(i > 0 ? "," : "").append("{'id':'").append(kind.charAt(9)).append(i).append("','amount':").append(amounts[i])
          .append(",'active':true}");
    }
    return plans.append(']').toString();
  }

  @Test
  public void appMarketCatalogue() throws Exception {
    // Five apps are listed here, as the later row count of five confirms; ONE has a single plan of
    // 999.
    engine.server.put("/v3/merchants/M1/apps", marketApp("ONE", "com.example.one", plans("availableSubscriptions", 999)));
    engine.server.put("/v3/merchants/M1/apps", marketApp("FROM", "com.example.from", plans("availableSubscriptions", 999, 499)));
    engine.server.put("/v3/merchants/M1/apps", marketApp("FREE", "com.example.free", plans("availableSubscriptions", 500, 0)));
    // USE has the same subscriptions as FREE, plus a metered plan and a USB device entry read back
    // further down.
    engine.server.put("/v3/merchants/M1/apps", marketApp("USE", "com.example.use", plans("availableSubscriptions", 500, 0)
        + plans("availableMetereds", 2) + ",'usbDevices':[{'packageName':'com.example.use','vendorId':1305,'productId':8}]"));
    engine.server.put("/v3/merchants/M1/apps", marketApp("GRATIS", "com.example.gratis", plans("availableSubscriptions", 0)));
    // The carousel named Popular holds two of the listed apps, ONE and USE.
    engine.server.put("/v3/app_collections/mcc", "{\"id\":\"C1\",\"displayName\":\"Popular\",\"sortOrder\":1,"
        + "\"carouselApps\":[{\"id\":\"ONE\"},{\"id\":\"USE\"}]}");
    // Of the two semi-integrated apps, only SEMI has an applicationId.
    engine.server.put("/v3/semi_integrated_apps", marketApp("SEMI", "com.example.semi", ",'applicationId':'SEMI-APP'"));
    engine.server.put("/v3/semi_integrated_apps", marketApp("WEB", "com.example.web", ""));
    // The account is rebuilt from the name in the bundle that activateShop returns.
    Account account = new Account(MerchantServicesTest.activateShop(engine).getString(AccountManager.KEY_ACCOUNT_NAME),
        "com.calvotro.account");

    // the app market, an app signed by the apps' key, has the engine fetch the catalogue
    callAs(10203, "com.calvotro.appmarket", true);
    ICloverService clover = ICloverService.Stub.asInterface(engine.android.bind(new Intent("com.calvotro.common.intent.action.CLOVER_SERVICE")
        .setPackage("com.calvotro.engine").putExtra(MerchantIntent.EXTRA_ACCOUNT, account)));
    ResultStatus status = new ResultStatus();
    // The sync is made as the app market package, which callAs signed with the apps' key.
    clover.syncApps(status);
    assertEquals(200, status.getStatusCode());
    clover.syncCarouselApps(status);
    clover.syncSemiIntegratedApps(status);

    // the price texts the merchant's country (US) gives
    Map<String, String> prices = new LinkedHashMap<>();
    // Sorted by id, so the map prints in a fixed order.
    for (ContentValues app : rows(AppsContract.Apps.CONTENT_URI, "id")) {
      prices.put(app.getAsString("id"), app.getAsString("subscription_text") + " | " + app.getAsString("metered_text"));
    }
    // The texts follow the plans: FROM's 999 and 499 give "from $4.99", the lowest; ONE's single
    // 999 gives "$9.99"; FREE's 500 and 0 give "Free and paid". GRATIS, with only a 0 plan, gets
    // no text, and USE shows only the usage text.
    assertEquals("{FREE=Free and paid subscriptions | null, FROM=Subscriptions from $4.99 | null, GRATIS=null | null, "
        + "ONE=Subscription: $9.99 | null, USE=null | Usage-based pricing}", prices.toString());
    List<String> carousel = new ArrayList<>();
    for (ContentValues app : rows(AppsContract.Apps.CONTENT_APPS_FOR_CAROUSEL_URI, "id")) {
      carousel.add(app.getAsString("id") + " " + app.getAsString("package_name"));
    }
    // Only the two apps named in the carousel are returned, with their packages.
    assertEquals("[ONE com.example.one, USE com.example.use]", carousel.toString());
    assertEquals("Popular", rows(AppsContract.CarouselNames.CONTENT_URI, null).get(0).getAsString("carousel_display_name"));
    List<ContentValues> semi = rows(AppsContract.SemiIntegratedApps.CONTENT_URI, null);
    // Only one of the two semi-integrated apps is kept: SEMI, the one that has an applicationId.
    assertEquals(1, semi.size());
    assertEquals("SEMI-APP", semi.get(0).getAsString("application_id"));
    // The USB device listed inside USE's market entry is stored in its own table.
    assertEquals("com.example.use", rows(AppsContract.AppUsbDevice.CONTENT_URI, null).get(0).getAsString("app_package_name"));

    // any app reads the catalogue; only the engine's own apps change it
    callAs(10204, "com.example.shop", false);
    // An app not signed with the key can still read all five catalogue rows.
    assertEquals(5, rows(AppsContract.Apps.CONTENT_URI, null).size());
    try {
      // Deleting from the catalogue as that app must throw SecurityException.
      engine.app.getContentResolver().delete(AppsContract.Apps.CONTENT_URI, null, null);
      fail("another app emptied the catalogue");
    } catch (SecurityException expected) {
    }
  }
}
