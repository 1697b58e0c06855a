/*
 * Checks, under Robolectric, how a merchant's gateway entitlements reach the device and how they
 * are answered. The first test seeds the fake server through EngineRule and runs both sync
 * adapters. It reads entitlements and configurations back through ContentResolver.call on the v3
 * provider, uploads a configuration made on the device, and then asks the second provider's
 * isAllowed. The second test feeds entitlements straight in through that provider's put call, with
 * no merchant known. The helpers wrap the Bundle keys each call needs and turn single-quoted JSON
 * into real JSON.
 */
package com.calvotro.engine.entitlements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.engine.EngineRule;
import com.calvotro.sdk.v3.entitlements.MerchantGatewayEntitlement;
import com.calvotro.sdk.v3.entitlements.MerchantGatewayEntitlementConfiguration;
import com.calvotro.sdk.v3.merchant.EntitlementContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The merchant's gateway entitlements: the v3 provider's tables and calls, and the entitlements
 * store that answers whether a feature is allowed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EntitlementsTest {

  /**
   * The v3 provider serves entitlement and configuration lists; the provider at ENTITLEMENTS
   * answers put and isAllowed.
   */
  private static final Uri ENTITLEMENTS_V3 = Uri.parse("content://com.calvotro.entitlements_v3");
  private static final Uri ENTITLEMENTS = Uri.parse("content://" + EntitlementsSyncProvider.AUTHORITY);
  /**
   * This entitlement lists exactly one plan code, P1, so the checks below can set P1 against P2.
   */
  private static final String VISA = "{'id':'ENTVISA000001','name':'VISA','planCodes':{'elements':[{'code':'P1'}]}}";
  /**
   * This entitlement carries no planCodes, which is what makes any plan code asked of it denied.
   */
  private static final String MANUAL_ENTRY = "{'id':'ENTMANUAL0001','name':'MANUAL ENTRY'}";

  /**
   * The server paths in the first test use M1 because the engine is provisioned with that
   * merchant_id.
   */
  @Rule
  public final EngineRule engine = new EngineRule().provisioned("merchant_id", "M1");

  @Test
  public void entitlementsSyncAndAnswerAGatewayOutsideTheUs() throws Exception {
    // The gateway named by paymentGatewayApi is what leads to MOTO and CASHBACK being denied at
    // the end of this test; an owner employee is the second record.
    Account account = engine.activated(json("{'id':'M1','name':'Shop','merchantGateway':{'paymentGatewayApi':'IPG'}}"),
        json("{'id':'E1','name':'Owner','isOwner':true,'email':'o@shop','role':'ADMIN','roleId':'R1'}"));
    // Two puts on the same path keep both records, since the sync later returns two entitlements.
    engine.server.put("/v3/merchants/M1/entitlements", json(VISA));
    engine.server.put("/v3/merchants/M1/entitlements", json(MANUAL_ENTRY));
    // The one configuration points only at the VISA entitlement, so MANUAL ENTRY starts with none.
    engine.server.put("/v3/merchants/M1/entitlement_configurations", json("{'id':'CFG1000000001',"
        + "'merchantGatewayEntitlement':{'id':'ENTVISA000001'},'mid':'123','mcc':5812,'mccSource':'GATEWAY','defaultMid':'YES_USE'}"));
    // The v3 sync runs first and the entitlements store sync second; both must report "ok".
    assertEquals("ok", engine.android.sync("com.calvotro.entitlements_v3", account));
    assertEquals("ok", engine.android.sync(EntitlementsSyncProvider.AUTHORITY, account));

    List<MerchantGatewayEntitlement> entitlements = engine.app.getContentResolver()
        .call(ENTITLEMENTS_V3, "METHOD_GET_ENTITLEMENTS", null, null).getParcelableArrayList("KEY_ENTITLEMENTS");
    assertEquals(2, entitlements.size());
    List<MerchantGatewayEntitlementConfiguration> configurations = configurations("ENTVISA000001");
    assertEquals("123", configurations.get(0).getMid());
    assertEquals("YES_USE", configurations.get(0).getDefaultMid().name());
    // An entitlement with no configurations comes back as null, not as an empty list.
    assertNull(configurations("ENTMANUAL0001"));

    // a configuration made on the device is uploaded to its own path, in the form the sync reads
    ContentValues values = new ContentValues();
    values.put("id", "CFG2000000002");
    values.put("entitlement_id", "ENTMANUAL0001");
    values.put("mid", "456");
    values.put("mcc_source", "USER");
    values.put("default_mid", "NO");
    // The row goes in through the contract's URI, and play lets the queued upload reach the fake
    // server before its store is read.
    engine.app.getContentResolver().insert(EntitlementContract.EntitlementConfiguration.CONTENT_URI, values);
    engine.android.play();
    assertEquals("456", engine.server.store().get("/v3/merchants/M1/entitlement_configurations/CFG2000000002").get("mid").asText());
    // and comes back with the next sync
    assertEquals("ok", engine.android.sync("com.calvotro.entitlements_v3", account));
    // The resync pulls the uploaded configuration back, so MANUAL ENTRY now has one, with mid 456.
    assertEquals("456", configurations("ENTMANUAL0001").get(0).getMid());

    assertTrue(allowed("VISA", null));
    assertTrue(allowed("VISA", "P1"));
    // P2 is not among VISA's plan codes, so it is denied even though the entitlement exists.
    assertFalse(allowed("VISA", "P2"));
    assertTrue(allowed("MANUAL ENTRY", null));
    // the gateway is outside the US: the features granted without an entitlement are not
    assertFalse(allowed("MOTO", null));
    assertFalse(allowed("CASHBACK", null));
  }

  @Test
  public void isAllowedRules() throws Exception {
    // nothing synced: even the features granted without an entitlement are denied
    assertFalse(allowed("MOTO", null));

    // put takes the raw UTF-8 bytes of an "elements" wrapper under the key "data", not a parsed
    // object.
    Bundle put = new Bundle();
    put.putByteArray("data", json("{'elements':[" + VISA + "," + MANUAL_ENTRY + "]}").getBytes(StandardCharsets.UTF_8));
    engine.app.getContentResolver().call(ENTITLEMENTS, "put", null, put);
    assertTrue(allowed("VISA", "P1"));
    assertFalse(allowed("VISA", "P2"));
    // an entitlement that lists no plan codes denies any plan code asked for
    assertTrue(allowed("MANUAL ENTRY", null));
    assertFalse(allowed("MANUAL ENTRY", "P1"));
    // AMEX was never put, so it is denied.
    assertFalse(allowed("AMEX", null));
    // no merchant, so no gateway known outside the US
    assertTrue(allowed("MOTO", null));
    assertTrue(allowed("CASHBACK", null));
    // no entitlement named
    assertFalse(engine.app.getContentResolver().call(ENTITLEMENTS, "isAllowed", null, new Bundle()).getBoolean("allowed", true));
  }

  /**
   * Returns the configuration list for the given entitlement id, or null where the provider
   * returns none.
   */
  private List<MerchantGatewayEntitlementConfiguration> configurations(String entitlement) {
    Bundle extras = new Bundle();
    extras.putString("KEY_ENTITLEMENT_ID", entitlement);
    return engine.app.getContentResolver().call(ENTITLEMENTS_V3, "METHOD_GET_ENTITLEMENT_CONFIGURATIONS", null, extras)
        .getParcelableArrayList("KEY_ENTITLEMENT_CONFIGURATIONS");
  }

  /**
   * A null planCode is put into the Bundle as null, which the provider treats as no plan asked
   * for.
   */
  private boolean allowed(String entitlement, String planCode) {
    Bundle extras = new Bundle();
    extras.putString("entitlement", entitlement);
    extras.putString("planCode", planCode);
    return engine.app.getContentResolver().call(ENTITLEMENTS, "isAllowed", null, extras).getBoolean("allowed");
  }

  /**
   * Swaps every single quote for a double quote, so the literals above cannot hold an apostrophe
   * in a value.
   */
  private static String json(String text) {
    return text.replace('\'', '"');
  }
}
