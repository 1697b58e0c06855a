/*
 * Runs the cash log end to end against the engine's fake server, for a merchant with cash
 * management enabled. Entries go in three ways: through the provider's "addEntry" call, as a row
 * with its own total inserted directly, and as a payment logged by CashManagementHelper for the
 * merchant read over the Clover service binding. Entries are only stored once the package
 * "com.calvotro.cashmanagement" is installed, so the test installs it partway through. It then
 * runs the started services and expects the three stored events on the server under
 * /cos/v1/cash_event, in the order they were added.
 */
package com.calvotro.engine.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;

import com.calvotro.common.message.CashEvent.EventType;
import com.calvotro.common2.cashmanagement.CashManagementHelper;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.ICloverService;
import com.calvotro.engine.EngineRule;
import com.calvotro.sdk.v1.Intents;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.cash.CashContract;
import com.calvotro.sdk.v3.cash.CashEvent;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.List;

/** The cash log (CashProvider, com.calvotro.cash) and CashManagementHelper, with and without the cash-log app. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CashProviderTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  @Test
  public void cashEventsAreLoggedAndSentToTheServer() throws Exception {
    // The activation code C1234 points at this merchant, and engine.activate returns a Bundle
    // whose authAccount and accountType build the Account used in every URI below.
    engine.server.addMerchant("{\"id\":\"CASHSHOP00001\",\"name\":\"Cash Shop\",\"cashManagementEnabled\":true}");
    engine.server.put("/v3/merchants/CASHSHOP00001/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"o@cash\"}");
    engine.server.addActivationCode("C1234", "CASHSHOP00001");
    Bundle activated = engine.activate("C1234");
    Account account = new Account(activated.getString("authAccount"), activated.getString("accountType"));

    // an app adds an entry: without the cash-log app nothing is logged
    Bundle extras = new Bundle();
    extras.putParcelable("account", account);
    extras.putParcelable("cashEvent", new CashEvent(new JSONObject("{\"type\":\"TRANSACTION\",\"amountChange\":500,\"note\":\"float\"}")));
    // The call reports success even though nothing is stored: the count on the next line stays 0
    // while the cash-log package is absent.
    assertTrue(engine.app.getContentResolver().call(CashContract.AUTHORITY_URI, "addEntry", null, extras).getBoolean("success"));
    assertEquals(0, events(account));

    PackageInfo cashLog = new PackageInfo();
    cashLog.packageName = "com.calvotro.cashmanagement";
    cashLog.applicationInfo = new ApplicationInfo();
    cashLog.applicationInfo.packageName = cashLog.packageName;
    // Installing a PackageInfo named com.calvotro.cashmanagement through the shadow package
    // manager is what turns storing on, so the same extras now give the first stored event:
    // amountChange 500, note "float".
    Shadows.shadowOf(engine.app.getPackageManager()).installPackage(cashLog);
    assertTrue(engine.app.getContentResolver().call(CashContract.AUTHORITY_URI, "addEntry", null, extras).getBoolean("success"));
    // An event without amountChange must be refused with IllegalArgumentException; if the call
    // returns normally, fail() ends the test.
    extras.putParcelable("cashEvent", new CashEvent(new JSONObject("{\"type\":\"TRANSACTION\",\"note\":\"no amount\"}")));
    try {
      engine.app.getContentResolver().call(CashContract.AUTHORITY_URI, "addEntry", null, extras);
      fail("an entry without its amount change");
    } catch (IllegalArgumentException expected) {
    }

    // the cash-log app inserts the drawer's count with its total
    ContentValues count = new ContentValues();
    count.put("type", "TRANSACTION");
    count.put("timestamp", 5L);
    count.put("amount_change", -200L);
    count.put("total", 300L);
    // This row carries amount_change -200 and its own total 300, and getCurrentTotal is expected
    // to report that 300.
    engine.app.getContentResolver().insert(CashContract.CashEvent.contentUriWithAccount(account), count);
    assertEquals(300, CashProvider.getCurrentTotal(engine.app, account));

    // a cash payment logs its amount through CashManagementHelper, for the merchant of the Clover
    ICloverService clover = ICloverService.Stub.asInterface(engine.android.bind(
        new Intent("com.calvotro.common.intent.action.CLOVER_SERVICE").setPackage(engine.app.getPackageName())
            .putExtra(Intents.EXTRA_ACCOUNT, account)));
    // getClover gives the merchant of the account passed as EXTRA_ACCOUNT in the bind intent; the
    // payment logs 700 with an order note and employee E1.
    Clover merchant = clover.getClover(new ResultStatus());
    CashManagementHelper.addCashEvent(engine.app, merchant, EventType.TRANSACTION, 700, "Order ID: O1", "E1");
    // The helper's write is awaited until the provider holds three rows: the 500 entry, the
    // inserted count and this payment.
    engine.android.await(() -> events(account) == 3);

    // Running the started services lets the events upload. The server keeps them in order: index 0
    // is the addEntry event with total 500, index 1 the inserted row with total 300, and index 2
    // the payment carrying E1.
    engine.android.runStartedServices();
    List<ObjectNode> sent = engine.server.store().list("/cos/v1/cash_event");
    assertEquals(3, sent.size());
    assertEquals(500, sent.get(0).path("cashEvent").path("amountChange").asLong());
    assertEquals("float", sent.get(0).path("cashEvent").path("note").asText());
    assertEquals(500, sent.get(0).path("cashEvent").path("total").asLong());
    assertEquals(300, sent.get(1).path("cashEvent").path("total").asLong());
    assertEquals("E1", sent.get(2).path("cashEvent").path("employeeId").asText());
  }

  /**
   * Counts every row under the account's cash event URI, with no projection or selection;
   * try-with-resources closes the cursor.
   */
  private int events(Account account) {
    try (Cursor cursor = engine.app.getContentResolver().query(CashContract.CashEvent.contentUriWithAccount(account),
        null, null, null, null)) {
      return cursor.getCount();
    }
  }
}
