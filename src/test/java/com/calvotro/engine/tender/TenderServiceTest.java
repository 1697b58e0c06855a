/*
 * Tests the engine's tender service as a client app binds it, calling through ITenderService and
 * checking both the returned Tender objects and the tenders stored in the server's merchant
 * properties. bind() adds the merchant, activates it with a code and sets the merchantId and
 * account fields. serverTenders() and the second test's app-token setup rely on those fields, so
 * bind() must come first in each test. The second test makes the current thread's binder caller
 * another app, to check that the label key must equal that caller's package.
 */
package com.calvotro.engine.tender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.calvotro.engine.EngineRule;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.sdk.v1.Intents;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.tender.ITenderService;
import com.calvotro.sdk.v1.tender.Tender;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

/** The tender service (TenderService, V1TenderBinder) as other apps bind it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TenderServiceTest {

  /**
   * Not provisioned: each test adds and activates a merchant of its own through bind().
   */
  @Rule
  public final EngineRule engine = new EngineRule();
  /**
   * Set by bind(); serverTenders() reads this merchant's properties on the server.
   */
  private String merchantId;
  private Account account;

  @Test
  public void tendersAreListedCreatedChangedAndDeletedOnTheServer() throws Exception {
    // The merchant JSON carries one tender T1 (Cash), so the list starts with one entry at index
    // 0.
    ITenderService tenders = bind("TENDERSHOP001", "{\"id\":\"TENDERSHOP001\",\"name\":\"Tender Shop\",\"tenders\":[{\"id\":\"T1\","
        + "\"labelKey\":\"com.calvotro.tender.cash\",\"label\":\"Cash\",\"enabled\":true,\"opensCashDrawer\":true}]}");
    // One status object is reused, and each call overwrites it, so every assertion on it reads the
    // most recent call's result.
    ResultStatus status = new ResultStatus();
    assertEquals("Cash", tenders.getTenders(status).get(0).getLabel());

    // A new tender gets status 201 and appears second in the server's list, after T1.
    Tender voucher = tenders.checkAndCreateTender("Voucher", "com.calvotro.voucher", true, false, status);
    assertEquals(201, status.getStatusCode());
    assertEquals(voucher.getId(), serverTenders().get(1).path("id").asText());
    // the same label key again: the tender there is answered, nothing is created
    int requests = engine.server.received().size();
    assertEquals(voucher.getId(), tenders.checkAndCreateTender("Voucher 2", "com.calvotro.voucher", true, false, status).getId());
    assertEquals(requests, engine.server.received().size());

    // setEnabled returns the updated tender, so its enabled flag can be checked directly.
    assertFalse(tenders.setEnabled(voucher.getId(), false, status).isEnabled());
    tenders.setLabel(voucher.getId(), "Vouchers", status);
    tenders.setOpensCashDrawer(voucher.getId(), true, status);
    // Only the last call, setOpensCashDrawer, is checked here, since each call overwrites the
    // status.
    assertEquals(200, status.getStatusCode());
    Tender changed = tenders.getTenders(status).get(1);
    assertEquals("Vouchers", changed.getLabel());
    assertTrue(changed.isOpensCashDrawer());
    assertFalse(changed.isEnabled());
    assertEquals("Vouchers", serverTenders().get(1).path("label").asText());

    // After the delete, both the service's list and the server's list hold only T1.
    tenders.delete(voucher.getId(), status);
    assertEquals(1, tenders.getTenders(status).size());
    assertEquals(1, serverTenders().size());
  }

  @Test
  public void anotherAppMakesOnlyTheTenderOfItsOwnPackage() throws Exception {
    // This merchant JSON has no tenders array.
    ITenderService tenders = bind("TENDERSHOP002", "{\"id\":\"TENDERSHOP002\",\"name\":\"Gift Shop\"}");
    // the app's token, as the server granted it (the engine reads the merchant for it)
    AccountManager.get(engine.app).setUserData(account, AccountAuthenticator.USER_DATA_APP_TOKENS_JSON,
        "{\"tokens\":[{\"packageName\":\"com.example.gift\",\"token\":\"G1\",\"permissions\":[\"MERCHANT_R\"]}]}");
    // Maps uid 10055 to the package by name and package list. The calling identity is then set to
    // that uid, so the service sees calls coming from com.example.gift.
    Shadows.shadowOf(engine.app.getPackageManager()).setNameForUid(10055, "com.example.gift");
    Shadows.shadowOf(engine.app.getPackageManager()).setPackagesForUid(10055, "com.example.gift");
    ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
        .setUid(10055).setPid(4055).setUserHandle(Process.myUserHandle()).build());
    ResultStatus status = new ResultStatus();
    // The label key com.example.other differs from the calling package, so the answer is null with
    // status 500 and the message below.
    assertNull(tenders.checkAndCreateTender("Gift", "com.example.other", true, false, status));
    assertEquals(500, status.getStatusCode());
    assertEquals("Label key and package name must match", status.getStatusMessage());

    // the merchant has no tender yet: the first one is added to an empty list
    Tender gift = tenders.checkAndCreateTender("Gift", "com.example.gift", true, false, status);
    assertEquals(201, status.getStatusCode());
    assertEquals("com.example.gift", serverTenders().get(0).path("labelKey").asText());
    tenders.setLabel(gift.getId(), "Gift card", status);
    assertEquals(200, status.getStatusCode());
    // An unknown tender id gives status 400.
    tenders.setLabel("NO_SUCH_TENDER", "Gift card", status);
    assertEquals(400, status.getStatusCode());
  }

  /**
   * Adds the merchant, activates it and binds its tender service as another app does. (Each test
   * has a merchant of its own name: AccountAuthenticator's cache of app tokens by account outlives a
   * test.)
   */
  private ITenderService bind(String merchantId, String merchant) {
    this.merchantId = merchantId;
    engine.server.addMerchant(merchant);
    engine.server.put("/v3/merchants/" + merchantId + "/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"o@tender\"}");
    // The activation code links to this merchant, and engine.activate returns a bundle with the
    // account name and type.
    engine.server.addActivationCode("T1234", merchantId);
    Bundle activated = engine.activate("T1234");
    account = new Account(activated.getString("authAccount"), activated.getString("accountType"));
    // Binds by the service action, limited to the engine's own package, with the account as an
    // extra. asInterface wraps the returned binder.
    return ITenderService.Stub.asInterface(engine.android.bind(new Intent("com.calvotro.sdk.tender.intent.action.TENDER_SERVICE")
        .setPackage(engine.app.getPackageName()).putExtra(Intents.EXTRA_ACCOUNT, account)));
  }

  /**
   * Copies the server's stored tenders array for merchantId into a list, in stored order.
   */
  private List<JsonNode> serverTenders() {
    List<JsonNode> list = new java.util.ArrayList<>();
    engine.server.merchantProperties(merchantId).withArray("tenders").forEach(list::add);
    return list;
  }
}
