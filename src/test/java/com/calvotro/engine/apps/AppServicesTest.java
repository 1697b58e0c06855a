/*
 * Binds the engine's app-facing services as another app would: app notifications, the apps service
 * and the general service's app lookups. Before each call, ShadowBinder sets the calling UID so
 * the engine sees either POS, which M1 has, or an app it does not have. activate() puts POS on the
 * stub server, activates the shop and installs both packages mapped to their UIDs. Results are
 * read from the ResultStatus codes, the stub server's store and requests, and the apps catalogue.
 */
package com.calvotro.engine.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.common2.clover.ICloverService;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantServicesTest;
import com.calvotro.engine.authenticator.AccountAuthenticatorTest;
import com.calvotro.provider.AppsContract;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.app.AppNotification;
import com.calvotro.sdk.v1.app.IAppService;
import com.calvotro.sdk.v3.apps.App;
import com.calvotro.sdk.v3.apps.IAppsService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/** The services other apps bind for their own app's data. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppServicesTest {

  /**
   * Each UID is mapped to its package in activate(), so the engine can resolve a caller from the
   * binder's calling UID.
   */
  private static final int POS_UID = 10301;
  private static final int SPY_UID = 10302;

  @Rule
  public final EngineRule engine = new EngineRule();

  private Account account;

  @After
  public void engineCallsAgain() {
    // The calling UID set through ShadowBinder is static, so resetting it keeps one test's caller
    // from leaking into the next.
    ShadowBinder.reset();
  }

  /** The merchant M1 with the point of sale app POS (com.example.pos) on the server, installed. */
  private void activate() {
    // The JSON is written with single quotes and turned into double quotes. This is POS's entry in
    // the merchant's app list.
    engine.server.put("/v2/merchant/M1/android_apps", ("{'id':'POS','uuid':'POS','name':'Pos','packageName':'com.example.pos',"
        + "'versionCode':1,'versionName':'1.0','apkUrl':'http://apps/pos.apk','hash':'00','date':0}").replace('\'', '"'));
    // POS has two metered plans, M0 active and M1 inactive, which logMetered relies on below.
    engine.server.put("/v3/merchants/M1/apps", ("{'id':'POS','name':'Pos','packageName':'com.example.pos','developer':{'id':'D1'},"
        + "'approvalStatus':'APPROVED','paidAppHasTrial':false,'availableMetereds':[{'id':'M0','amount':5,'active':true},"
        + "{'id':'M1','amount':5,'active':false}]}").replace('\'', '"'));
    account = new Account(MerchantServicesTest.activateShop(engine).getString(AccountManager.KEY_ACCOUNT_NAME), "com.calvotro.account");
    engine.android.play();
    // Installs each package and maps its UID both ways: to the package list and to the name.
    for (int uid : new int[] { POS_UID, SPY_UID }) {
      String packageName = uid == POS_UID ? "com.example.pos" : "com.example.spy";
      PackageInfo info = new PackageInfo();
      info.packageName = packageName;
      shadowOf(engine.app.getPackageManager()).installPackage(info);
      shadowOf(engine.app.getPackageManager()).setPackagesForUid(uid, packageName);
      shadowOf(engine.app.getPackageManager()).setNameForUid(uid, packageName);
    }
  }

  private Intent bind(String action) {
    return new Intent(action).setPackage(engine.app.getPackageName()).putExtra("clover.intent.extra.ACCOUNT", account);
  }

  @Test
  public void appNotification() throws Exception {
    activate();
    IAppService service = IAppService.Stub.asInterface(engine.android.bind(bind("com.calvotro.sdk.app.intent.action.APP_SERVICE")));
    ResultStatus status = new ResultStatus();
    // As POS, a known app, the notification is accepted with 200.
    ShadowBinder.setCallingUid(POS_UID);
    service.notify(new AppNotification("ORDER_READY", "{\"order\":\"O1\"}"), status);
    assertEquals(200, status.getStatusCode());
    // an app the updater does not know, and a payload over 4096 characters, are refused
    ShadowBinder.setCallingUid(SPY_UID);
    service.notify(new AppNotification("ORDER_READY", "{}"), status);
    assertEquals(401, status.getStatusCode());
    ShadowBinder.setCallingUid(POS_UID);
    StringBuilder big = new StringBuilder();
    // 4097 characters is one over the 4096 limit, so the result is 413.
    for (int i = 0; i < 4097; i++) {
      big.append('x');
    }
    service.notify(new AppNotification("ORDER_READY", big.toString()), status);
    assertEquals(413, status.getStatusCode());
    // Resets the caller before the engine does its own work.
    ShadowBinder.reset();

    // the task service queues it on its own thread, then starts the drain
    engine.android.await(() -> {
      // The notification is queued and sent by started services, so each poll runs them until the
      // server's store has a notifications collection for POS.
      engine.android.runStartedServices();
      return engine.server.store().hasCollection("/v2/merchant/M1/apps/POS/notifications");
    });
    assertEquals("ORDER_READY", engine.server.store().list("/v2/merchant/M1/apps/POS/notifications").get(0)
        .path("notification").path("appEvent").asText());
  }

  @Test
  public void appsService() throws Exception {
    activate();
    IAppsService service = IAppsService.Stub.asInterface(engine.android.bind(bind("com.calvotro.sdk.apps.intent.action.APPS_SERVICE")));
    ResultStatus status = new ResultStatus();
    ShadowBinder.setCallingUid(POS_UID);
    // not in the catalogue yet: the engine asks the server for the calling app and keeps it
    assertEquals("POS", service.getApp(status).getId());
    assertEquals(200, status.getStatusCode());
    assertEquals(1, catalogue("com.example.pos").size());
    // usage of an active metered plan is logged, of another not
    service.logMetered("M0", 3, status);
    assertEquals(200, status.getStatusCode());
    service.logMetered("M1", 1, status);
    // Logging usage of the inactive plan M1 gives 500.
    assertEquals(500, status.getStatusCode());
    service.setSmartReceiptText("Thanks for shopping", status);
    service.setSmartReceiptUrl("", status);
    assertEquals("UNPAID", service.getAppBillingInfo(status).getJSONObject().optString("status"));
    // an app the merchant does not have gets nothing
    ShadowBinder.setCallingUid(SPY_UID);
    assertNull(service.getApp(status));
    assertEquals(401, status.getStatusCode());
    ShadowBinder.reset();

    ContentValues pos = catalogue("com.example.pos").get(0);
    assertEquals("Thanks for shopping", pos.getAsString("smart_receipt_text"));
    // The empty URL is stored as null.
    assertNull(pos.getAsString("smart_receipt_url"));
    engine.android.runStartedServices();
    // The metered usage and the billing info lookup reach the server as requests, with the count
    // as a query parameter.
    engine.android.await(() -> engine.server.received().toString().contains("POST /v3/apps/POS/merchants/M1/metereds/M0?count=3"));
    assertTrue(engine.server.received().toString().contains("GET /v3/apps/POS/merchants/M1/billing_info"));
  }

  @Test
  public void cloverServiceApps() throws Exception {
    activate();
    ICloverService clover = ICloverService.Stub.asInterface(engine.android.bind(bind("com.calvotro.common.intent.action.CLOVER_SERVICE")));
    // any app may ask for the merchant's apps
    ShadowBinder.setCallingUid(SPY_UID);
    // A new ResultStatus for each call keeps an earlier call's code from being read.
    ResultStatus status = new ResultStatus();
    assertTrue(clover.getApps(status).isEmpty());
    assertEquals(401, status.getStatusCode());
    // one app by its id comes from the server the first time, then from the catalogue
    status = new ResultStatus();
    assertEquals("com.example.pos", clover.getAppById("POS", status).getPackageName());
    assertEquals(200, status.getStatusCode());
    // The number of requests after the server lookup. It does not grow, so the next two answers
    // come from the catalogue.
    int asked = engine.server.received().size();
    status = new ResultStatus();
    assertEquals("POS", clover.getAppByPackageName("com.example.pos", status).getId());
    assertEquals(200, status.getStatusCode());
    assertEquals(1, clover.getApps(status).size());
    assertEquals(asked, engine.server.received().size());
    // A package that is in no catalogue gives null.
    assertNull(clover.getAppByPackageName("com.example.none", new ResultStatus()));
  }

  /**
   * Copies each catalogue row for the package into ContentValues, so columns can be read after the
   * cursor closes.
   */
  private List<ContentValues> catalogue(String packageName) {
    List<ContentValues> rows = new ArrayList<>();
    try (Cursor cursor = engine.app.getContentResolver().query(AppsContract.Apps.CONTENT_URI, null, "package_name=?",
        new String[] { packageName }, null)) {
      while (cursor.moveToNext()) {
        ContentValues row = new ContentValues();
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, row);
        rows.add(row);
      }
    }
    return rows;
  }
}
