package com.calvotro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.PeriodicSync;
import android.database.Cursor;
import android.os.Bundle;

import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.provider.MerchantsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

/**
 * The start (README "Start"): the stand-ins, the application Robolectric creates from the
 * manifest on a device provisioned for merchant M1 (as in the job tests' EngineRule.activated()), the
 * merchant activated by code through the account manager, Android played (the services started, the
 * syncs requested, boot, the alarms due a quarter of an hour later, each periodic sync once); it
 * prints what the app did and checks the activation's results and that no sync ended in an error.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

  @Rule
  public final EngineRule engine = new EngineRule().provisioned("merchant_id", "M1");

  @Test
  public void activatesMerchantByCode() throws Exception {
    String token = engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Corner Shop\",\"phoneNumber\":\"555-0100\","
        + "\"timeZone\":\"America/New_York\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Olivia Owner\",\"email\":\"olivia@shop.test\","
        + "\"isOwner\":true,\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}]}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E2\",\"name\":\"Carl Clerk\",\"role\":\"EMPLOYEE\","
        + "\"roles\":[{\"id\":\"R2\"}]}");
    engine.server.addActivationCode("20481", "M1");

    // the device provisioned for M1 (merchant_id above): its identity in the platform's key store and settings
    engine.provisionDevice();
    Bundle result = engine.activate("20481");
    engine.android.play();
    engine.android.boot();
    // a quarter of an hour later: the scheduled-task and analytics alarms are due
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    engine.android.play();

    // each sync the activation scheduled, run once as the sync manager does when it first comes due
    AccountManager am = AccountManager.get(engine.app);
    Account account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), AccountAuthenticator.ACCOUNT_TYPE);
    List<String> periodic = new ArrayList<>();
    for (String authority : engine.android.syncAuthorities()) {
      if (!ContentResolver.getPeriodicSyncs(account, authority).isEmpty()) {
        periodic.add(authority + " " + engine.android.sync(authority, account));
      }
    }
    engine.android.play();

    List<String> properties = rows(MerchantsContract.Properties.CONTENT_URI, account, "name", "value");
    List<String> employees = rows(MerchantsContract.Employees.CONTENT_URI, account, "id", "name", "role");
    Intent merchant = engine.app.registerReceiver(null, new IntentFilter("com.calvotro.intent.action.MERCHANT"));

    System.out.println("== device: " + DeviceService.getDeviceService(engine.app).getDeviceId());
    System.out.println("== account: " + account.name + " merchant_id=" + am.getUserData(account, "merchant_id")
        + " merchant_device_id=" + am.getUserData(account, "merchant_device_id"));
    System.out.println("== active merchant (sticky MERCHANT): " + merchant.getStringExtra("id") + " "
        + merchant.getStringExtra("name") + " employee=" + merchant.getBundleExtra("employee").getString("employeeName"));
    System.out.println("== properties: " + properties);
    System.out.println("== employees: " + employees);
    System.out.println("== syncs (authority: requested, periodic seconds):");
    for (String authority : engine.android.syncAuthorities()) {
      ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
      List<Long> periods = new ArrayList<>();
      for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, authority)) {
        periods.add(sync.period);
      }
      System.out.println("   " + authority + ": " + (status == null ? 0 : status.syncRequests) + ", " + periods);
    }
    System.out.println("== syncs run: " + engine.android.syncsRun);
    System.out.println("== periodic syncs run once: " + periodic);
    System.out.println("== services started: " + engine.android.servicesRun);
    System.out.println("== starts no component answers: " + engine.android.unhandled);
    System.out.println("== alarms fired: " + engine.android.alarmsFired);
    List<String> tasks = rows(TaskQueueHelper.CONTENT_URI.buildUpon().appendQueryParameter("token", token).build(),
        null, "method", "uri", "state");
    tasks.removeIf(task -> task.endsWith(" 2")); // state 2: sent
    System.out.println("== tasks still queued: " + tasks);
    System.out.println("== requests the server got: " + engine.server.received());

    assertEquals("M1", result.getString(AccountAuthenticator.USER_DATA_MERCHANT_ID));
    assertEquals(token, am.getUserData(account, AccountAuthenticator.USER_DATA_MERCHANT_TOKEN));
    assertEquals(DeviceService.getDeviceService(engine.app).getDeviceId(), am.getUserData(account, "merchant_device_id"));
    assertEquals("M1", merchant.getStringExtra("id"));
    assertTrue(properties.toString(), properties.contains("name \"Corner Shop\""));
    assertEquals(2, employees.size());
    assertFalse(ContentResolver.getPeriodicSyncs(account, "com.calvotro.merchants").isEmpty());
    assertTrue(engine.android.servicesRun.contains("com.calvotro.intent.action.PUSH_START"));
    assertTrue(engine.server.received().toString().contains("POST /v2/merchant/M1/devices/activation_complete"));
    List<String> syncs = new ArrayList<>(engine.android.syncsRun);
    syncs.addAll(periodic);
    for (String sync : syncs) {
      // SyncResult.toDebugString: X1 a hard error, x1 a soft one
      assertFalse(sync, sync.contains("X1") || sync.contains("x1"));
    }
  }

  /** The rows of a merchant's table (or of the uri as given, with no account), as "column column ...". */
  private List<String> rows(android.net.Uri uri, Account account, String... columns) {
    if (account != null) {
      uri = uri.buildUpon().appendQueryParameter("account_name", account.name)
          .appendQueryParameter("account_type", account.type).build();
    }
    List<String> rows = new ArrayList<>();
    try (Cursor c = engine.app.getContentResolver().query(uri, columns, null, null, null)) {
      while (c != null && c.moveToNext()) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
          row.append(i > 0 ? " " : "").append(c.getString(i));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }
}
