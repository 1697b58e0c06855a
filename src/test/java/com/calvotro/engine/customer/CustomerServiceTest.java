/*
 * Drives the customer service through its binder interface the way another app would, against the
 * engine's test server. The first test checks that reads come from the server, then from the
 * device while a refresh runs, and that edits and deletes are queued and reach the server once
 * started services run. The second turns on a field-level permission flag and calls as a
 * third-party app whose token lacks phone-number access. ClearingBinder lets a test choose the
 * calling uid the service sees. bind() must run first in each test: it sets merchantId, which
 * customersPath() and fetches() build their paths from, and the account the flag and tokens are
 * written for.
 */
package com.calvotro.engine.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;

import com.calvotro.engine.EngineRule;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.sdk.v1.Intents;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.customer.Card;
import com.calvotro.sdk.v1.customer.Customer;
import com.calvotro.sdk.v1.customer.ICustomerService;
import com.calvotro.sdk.v3.merchant.SettingsContract;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;

/** The customer service (CustomerService, V1CustomerBinder, Customers) as other apps bind it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = CustomerServiceTest.ClearingBinder.class)
public class CustomerServiceTest {

  /** Binder's calling identity as Android keeps it: cleared, the engine itself is the caller on this thread. */
  @Implements(Binder.class)
  public static class ClearingBinder extends ShadowBinder {
    /**
     * Packs the current caller into one long, uid in the high 32 bits and pid in the low 32, then
     * makes this process the caller. With uid 10077 and pid 4077 the token is (10077 << 32) |
     * 4077. The mask keeps a negative pid from filling the uid half with sign bits.
     */
    @Implementation
    protected static long clearCallingIdentity() {
      long token = ((long) Binder.getCallingUid() << 32) | (Binder.getCallingPid() & 0xffffffffL);
      caller(Process.myUid(), Process.myPid());
      return token;
    }

    /**
     * Reverses the packing from clearCallingIdentity: token >>> 32 gives back 10077, and the int
     * cast keeps the low half, 4077.
     */
    @Implementation
    protected static void restoreCallingIdentity(long token) {
      caller((int) (token >>> 32), (int) token);
    }

    /**
     * Sets the calling identity for the current thread only, with the user handle derived from the
     * uid. Both shadowed methods and the second test use it to pose as another app.
     */
    static void caller(int uid, int pid) {
      setCallingIdentityForCurrentThread(CallingIdentity.newBuilder().setUid(uid).setPid(pid)
          .setUserHandle(UserHandle.getUserHandleForUid(uid)).build());
    }
  }

  /**
   * Ann has one phone number, one email address and marketingAllowed true. bind() serves her, and
   * the first test serves her again with her first name changed to Anne.
   */
  private static final String ANN = "{\"id\":\"ANN0000000001\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"marketingAllowed\":true,"
      + "\"phoneNumbers\":[{\"id\":\"PHONE00000001\",\"phoneNumber\":\"555-1234\"}],"
      + "\"emailAddresses\":[{\"id\":\"EMAIL00000001\",\"emailAddress\":\"ann@example.com\"}]}";

  @Rule
  public final EngineRule engine = new EngineRule();
  /**
   * Set by bind() before any path is built from it. customersPath() would otherwise produce a path
   * containing null.
   */
  private String merchantId;
  private Account account;

  /**
   * bind() puts two customers on the server, so the unfiltered list has two. The "555" query
   * matches only Ann, through her number 555-1234.
   */
  @Test
  public void customersComeFromTheServerAndChangesAreQueuedToIt() throws Exception {
    ICustomerService customers = bind("CUSTSHOP00001", "Customer Shop");
    assertEquals(2, customers.getCustomers(null, new ResultStatus()).size());
    assertEquals("Ann", customers.getCustomers("555", new ResultStatus()).get(0).getFirstName());

    // one customer: from the server, then from the device at once while it is fetched again
    ResultStatus status = new ResultStatus();
    assertEquals("Ann", customers.getCustomer("ANN0000000001", status).getFirstName());
    assertEquals(200, status.getStatusCode());
    // The server now holds Anne. The read right after is still expected to return Ann, with status
    // 203, because it is answered from the device while the changed copy is fetched.
    engine.server.put(customersPath(), ANN.replace("\"Ann\"", "\"Anne\""));
    assertEquals("Ann", customers.getCustomer("ANN0000000001", status).getFirstName());
    assertEquals(203, status.getStatusCode());
    // stored and announced twice: when first fetched, and when fetched again changed
    engine.android.await(() -> engine.android.broadcasts().stream().filter(intent ->
        "com.calvotro.sdk.customer.intent.action.CUSTOMER_UPDATE".equals(intent.getAction())
            && "ANN0000000001".equals(intent.getStringExtra("clover.intent.extra.CUSTOMER_ID"))).count() == 2);
    // Once the second update broadcast has been seen, the stored copy has been replaced, so this
    // read returns Anne.
    assertEquals("Anne", customers.getCustomer("ANN0000000001", status).getFirstName());

    Customer cy = customers.createCustomer("Cy", "Dee", true, status);
    assertEquals(201, status.getStatusCode());
    customers.setName(cy.getId(), "Cyd", "Dee", status);
    customers.setMarketingAllowed(cy.getId(), false, status);
    customers.addPhoneNumber(cy.getId(), "555-9876", status);
    customers.addEmailAddress(cy.getId(), "cyd@example.com", status);
    customers.addAddress(cy.getId(), "1 Main St", null, null, "Springfield", "IL", "62701", status);
    customers.addCard(cy.getId(), new Card(new JSONObject("{\"first6\":\"411111\",\"last4\":\"1111\","
        + "\"expirationDate\":\"1230\",\"cardType\":\"VISA\",\"token\":\"tok\"}")), status);
    // Every edit above is read back from the device before any started service has run. This shows
    // the changes are applied locally at once and only queued for the server.
    Customer local = customers.getCustomer(cy.getId(), status);
    assertEquals("Cyd", local.getFirstName());
    assertFalse(local.getMarketingAllowed());
    assertEquals("555-9876", local.getPhoneNumbers().get(0).getPhoneNumber());
    assertEquals("Springfield", local.getAddresses().get(0).getCity());
    assertEquals("1111", local.getCards().get(0).getLast4());
    // Deleting Bob is expected to be accepted with 202, not completed. His record stays on the
    // server until the queued work runs.
    customers.deleteCustomer("BBB0000000002", status);
    assertEquals(202, status.getStatusCode());

    // Runs the started services that send the queued changes. Only after this do the server store
    // checks below see Cyd's edits and Bob's removal.
    engine.android.runStartedServices();
    ObjectNode sent = engine.server.store().get(customersPath() + "/" + cy.getId());
    assertEquals("Cyd", sent.path("firstName").asText());
    assertFalse(sent.path("marketingAllowed").asBoolean());
    assertNull(engine.server.store().get(customersPath() + "/BBB0000000002"));
    // the server keeps them in the customer: fetched from it again, the customer keeps them on the device
    customers.getCustomer(cy.getId(), status);
    engine.android.await(() -> engine.android.broadcasts().stream().anyMatch(intent ->
        "com.calvotro.sdk.customer.intent.action.CUSTOMER_UPDATE".equals(intent.getAction())
            && cy.getId().equals(intent.getStringExtra("clover.intent.extra.CUSTOMER_ID"))));
    // Snapshot of the GET count for Cyd, taken before the read. The final await can then tell that
    // the refresh this read triggers has reached the server.
    long fetches = fetches(cy.getId());
    local = customers.getCustomer(cy.getId(), status);
    assertEquals("555-9876", local.getPhoneNumbers().get(0).getPhoneNumber());
    assertEquals("cyd@example.com", local.getEmailAddresses().get(0).getEmailAddress());
    assertEquals("Springfield", local.getAddresses().get(0).getCity());
    assertEquals("1111", local.getCards().get(0).getLast4());
    assertEquals("VISA", local.getCards().get(0).getCardType());
    // that read refreshes the customer from the server a second later on the service's thread: the test ends when
    // the refresh has run (left pending, it ran into the next test's start and made its singletons on this process)
    engine.android.await(() -> fetches(cy.getId()) > fetches && Thread.getAllStackTraces().entrySet().stream()
        .noneMatch(thread -> thread.getKey().getName().startsWith(Customers.class.getName())
            && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("executeGetCustomer"))));
  }

  @Test
  public void fieldsAnAppMayNotReadArePurgedWhenTheFlagIsOn() throws Exception {
    // The flag row is inserted through the settings provider, scoped to the merchant's account by
    // the account_name and account_type query parameters.
    ICustomerService customers = bind("CUSTSHOP00002", "Field Shop");
    ContentValues flag = new ContentValues();
    flag.put("name", "FIELD_LEVEL_CUSTOMERS_PERMISSIONS_ENABLED");
    flag.put("value", "true");
    flag.put("category", "FEATURE_FLAG");
    engine.app.getContentResolver().insert(SettingsContract.Setting.CONTENT_URI.buildUpon()
        .appendQueryParameter("account_name", account.name).appendQueryParameter("account_type", account.type).build(), flag);
    // the app's token, as the server granted it: customers and their email addresses, not their phone numbers
    AccountManager.get(engine.app).setUserData(account, AccountAuthenticator.USER_DATA_APP_TOKENS_JSON,
        "{\"tokens\":[{\"packageName\":\"com.example.crm\",\"token\":\"C1\","
            + "\"permissions\":[\"CUSTOMERS_R\",\"CUSTOMERS_W\",\"CUSTOMERS_EMAIL_R\"]}]}");
    // Maps uid 10077 to the CRM package, so the service resolves the caller set on the next line
    // to that package and to its token.
    Shadows.shadowOf(engine.app.getPackageManager()).setPackagesForUid(10077, "com.example.crm");
    // From here on, binder calls on this thread come from uid 10077, pid 4077, not from the engine
    // itself.
    ClearingBinder.caller(10077, 4077);

    ResultStatus status = new ResultStatus();
    Customer ann = customers.getCustomer("ANN0000000001", status);
    assertEquals("Ann", ann.getFirstName());
    assertEquals("ann@example.com", ann.getEmailAddresses().get(0).getEmailAddress());
    // The token grants no phone-number read, so the numbers are expected to be absent or emptied.
    // marketingAllowed, true on the server, is expected to read as false.
    assertTrue(ann.getPhoneNumbers() == null || ann.getPhoneNumbers().isEmpty());
    assertFalse(ann.getMarketingAllowed());
    // Writing a phone number needs a permission the token also lacks, so the call is expected to
    // return null with 403.
    assertNull(customers.addPhoneNumber("ANN0000000001", "555-0000", status));
    assertEquals(403, status.getStatusCode());
    customers.setName("ANN0000000001", "Annie", "Lee", status);
    assertEquals(202, status.getStatusCode());
    // An empty id is rejected as a bad request with 400.
    customers.deleteCustomer("", status);
    assertEquals(400, status.getStatusCode());
  }

  /**
   * Adds the merchant with two customers, activates it and binds its customer service as another
   * app does. (Each test has a merchant of its own name: AccountAuthenticator's cache of
   * app tokens by account outlives a test.)
   */
  private ICustomerService bind(String merchantId, String name) {
    this.merchantId = merchantId;
    engine.server.addMerchant("{\"id\":\"" + merchantId + "\",\"name\":\"" + name + "\"}");
    engine.server.put("/v3/merchants/" + merchantId + "/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"o@customers\"}");
    engine.server.put(customersPath(), ANN);
    engine.server.put(customersPath(), "{\"id\":\"BBB0000000002\",\"firstName\":\"Bob\",\"lastName\":\"Ray\",\"marketingAllowed\":false}");
    engine.server.addActivationCode("U1234", merchantId);
    Bundle activated = engine.activate("U1234");
    account = new Account(activated.getString("authAccount"), activated.getString("accountType"));
    return ICustomerService.Stub.asInterface(engine.android.bind(new Intent("com.calvotro.sdk.customer.intent.action.CUSTOMER_SERVICE")
        .setPackage(engine.app.getPackageName()).putExtra(Intents.EXTRA_ACCOUNT, account)));
  }

  /**
   * Counts GET requests whose path starts with this customer's path. Because it matches by prefix,
   * requests for paths below the customer also count.
   */
  private long fetches(String customerId) {
    return engine.server.received().stream().filter(r -> "GET".equals(r.method)
        && r.path.startsWith(customersPath() + "/" + customerId)).count();
  }

  private String customersPath() {
    return "/v2/merchant/" + merchantId + "/customers";
  }
}
