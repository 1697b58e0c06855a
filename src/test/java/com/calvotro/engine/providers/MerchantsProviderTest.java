/*
 * Checks the merchants provider for an activated shop M1. Before activation the fake server is
 * seeded with a service charge, an additional charge and an employee holding a login card. The
 * test fills the charge tables by calling the shop's syncs directly, then reads accounts,
 * properties, employees, charges and cards through content URIs. It follows transaction numbering
 * through the provider's calls and the closeout notifications. It ends by changing the Binder
 * calling uid to show that another app can read only after it holds an app token for the account.
 * The column helper turns one column of any cursor into a sorted list, so each assertion can
 * compare a fixed string.
 */
package com.calvotro.engine.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.MerchantServicesTest;
import com.calvotro.engine.authenticator.AccountAuthenticatorTest;
import com.calvotro.provider.MerchantsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** MerchantsProvider (com.calvotro.merchants): the merchant's accounts, properties, employees, charges and calls. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MerchantsProviderTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * Reads the named column from every row, closing the cursor in finally even when
   * getColumnIndexOrThrow throws for a missing column. The sort makes row order irrelevant: rows
   * E3, E1, E2 print as "[E1, E2, E3]".
   */
  private static List<String> column(Cursor cursor, String name) {
    List<String> values = new ArrayList<>();
    try {
      while (cursor.moveToNext()) {
        values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
      }
    } finally {
      cursor.close();
    }
    Collections.sort(values);
    return values;
  }

  /**
   * Queries the whole table with no projection, selection or sort order.
   */
  private List<String> query(Uri uri, String column) {
    return column(engine.app.getContentResolver().query(uri, null, null, null, null), column);
  }

  @Test
  public void merchantsProvider() throws Exception {
    engine.server.put("/v2/merchant/M1/service_charges", "{\"id\":\"S1\",\"name\":\"Service\",\"enabled\":true,\"percentageDecimal\":15000}");
    engine.server.put("/v3/merchants/M1/additional_charges", "{\"id\":\"A1\",\"type\":\"CONVENIENCE_FEE\",\"amount\":50,\"isCashbackOnly\":false,\"enabled\":true}");
    // Employee E3 carries card number 4000123, which later leads back to her through
    // EMPLOYEE_FOR_CARD_URI.
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E3\",\"name\":\"Cara\",\"pin\":\"3333\",\"role\":\"EMPLOYEE\","
        + "\"roleId\":\"R3\",\"employeeCards\":[{\"id\":\"C1\",\"number\":\"4000123\",\"employee\":{\"id\":\"E3\"},"
        + "\"updater\":{\"id\":\"E1\"},\"createdTime\":1,\"modifiedTime\":2}]}");
    MerchantServicesTest.activateShop(engine);
    AccountAuthenticatorTest.addApps(engine);
    EngineMerchantImpl shop = MerchantFactory.getActive(engine.app);
    // what the merchants sync brings
    shop.syncServiceCharges();
    shop.syncAdditionalCharges();
    Account account = shop.getAccount();

    ContentResolver resolver = engine.app.getContentResolver();
    // The accounts path lists every merchant; accounts/active gives only the active one's row.
    assertEquals("[M1]", query(Uri.parse("content://com.calvotro.merchants/accounts"), "id").toString());
    assertEquals("[Shop]", query(Uri.parse("content://com.calvotro.merchants/accounts/active"), "name").toString());
    // Properties take the account as account_name and account_type query parameters. Their values
    // come back as JSON text, so the name reads "\"Shop\"" with its quotes.
    Uri properties = MerchantsContract.Properties.CONTENT_URI.buildUpon().appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type).build();
    Cursor name = resolver.query(properties, null, "name=?", new String[] {"name"}, null);
    assertEquals("[\"Shop\"]", column(name, "value").toString());
    Cursor owner = resolver.query(MerchantsContract.LocalProperties.contentUriWithAccount(account), null, "name=?",
        new String[] {"csOwnerName"}, null);
    assertEquals("[\"Owner\"]", column(owner, "value").toString());
    assertEquals("[E1, E2, E3]", query(MerchantsContract.Employees.contentUriWithAccount(account), "id").toString());
    assertEquals("[S1]", query(MerchantsContract.ServiceCharge.contentUriWithAccount(account), "id").toString());
    // Additional charges and the employee-for-card lookup are addressed by the shop's token
    // parameter rather than by the account.
    assertEquals("[CONVENIENCE_FEE]", query(MerchantsContract.AdditionalCharge.CONTENT_URI.buildUpon()
        .appendQueryParameter("token", shop.getToken()).build(), "type").toString());
    assertEquals("[E3]", query(MerchantsContract.EmployeeLoginCard.contentUriWithAccount(account), "assigned_to_employee_id").toString());
    assertEquals("[Cara]", query(Uri.withAppendedPath(MerchantsContract.EmployeeLoginCard.EMPLOYEE_FOR_CARD_URI, "4000123")
        .buildUpon().appendQueryParameter("token", shop.getToken()).build(), "name").toString());

    // transaction numbers: the terminal's prefix and a five-digit count, reset on a closeout
    Bundle prefix = new Bundle();
    // With terminal prefix 7, each number is the prefix followed by a five-digit count. Count 0
    // gives "700000" and count 1 gives "700001"; GET_LOCAL_PROPERTY then reads the stored next
    // count, 2.
    prefix.putInt("localDevicePropertyTerminalPrefix", 7);
    shop.setLocalProperties(prefix);
    Bundle extras = new Bundle();
    extras.putParcelable("ACCOUNT", account);
    assertEquals("700000", resolver.call(MerchantsContract.AUTHORITY_URI, "GET_NEXT_TRANSACTION_NO", null, extras).getString("TRANSACTION_NUMBER"));
    assertEquals("700001", resolver.call(MerchantsContract.AUTHORITY_URI, "GET_NEXT_TRANSACTION_NO", null, extras).getString("TRANSACTION_NUMBER"));
    assertEquals(2, resolver.call(MerchantsContract.AUTHORITY_URI, "GET_LOCAL_PROPERTY", "localDevicePropertyTransactionNumber", extras)
        .getInt("localDevicePropertyTransactionNumber"));
    // Idling the main looper delivers the broadcast, and running started services finishes what it
    // started. "batch_closed" leaves the count alone (next is 700002), while "closeout_queued"
    // resets it to 700000.
    engine.app.sendBroadcast(new Intent("com.calvotro.sdk.app.intent.action.APP_NOTIFICATION").putExtra("appEvent", "batch_closed"));
    shadowOf(Looper.getMainLooper()).idle();
    engine.android.runStartedServices();
    assertEquals("700002", resolver.call(MerchantsContract.AUTHORITY_URI, "GET_NEXT_TRANSACTION_NO", null, extras).getString("TRANSACTION_NUMBER"));
    engine.app.sendBroadcast(new Intent("com.calvotro.sdk.app.intent.action.APP_NOTIFICATION").putExtra("appEvent", "closeout_queued"));
    shadowOf(Looper.getMainLooper()).idle();
    engine.android.runStartedServices();
    assertEquals("700000", resolver.call(MerchantsContract.AUTHORITY_URI, "GET_NEXT_TRANSACTION_NO", null, extras).getString("TRANSACTION_NUMBER"));

    // other apps read the merchant's data with MERCHANT_R only
    ShadowBinder.setCallingUid(AccountAuthenticatorTest.POS_UID);
    AccountManager.get(engine.app).getAuthToken(account, "com.calvotro.account.token.app", new Bundle(), false, null, null).getResult();
    assertEquals("[E1, E2, E3]", query(MerchantsContract.Employees.contentUriWithAccount(account), "id").toString());
    // A uid mapped to com.example.other that holds no token gets a SecurityException naming that
    // package. The finally block resets ShadowBinder so the calling uid does not carry into later
    // code.
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(AccountAuthenticatorTest.POS_UID + 1, "com.example.other");
    ShadowBinder.setCallingUid(AccountAuthenticatorTest.POS_UID + 1);
    try {
      query(MerchantsContract.Employees.contentUriWithAccount(account), "id");
      fail("read without MERCHANT_R");
    } catch (SecurityException expected) {
      assertTrue(expected.getMessage().contains("com.example.other"));
    } finally {
      ShadowBinder.reset();
    }
  }
}
