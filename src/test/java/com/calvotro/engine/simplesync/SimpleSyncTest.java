package com.calvotro.engine.simplesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.calvotro.common2.SyncSettingsClient;
import com.calvotro.common2.merchantdevices.MerchantDevices;
import com.calvotro.common2.terminalparams.TerminalParamsSyncClient;
import com.calvotro.core.api.terminal.fd40.TerminalParams;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineRule;
import com.calvotro.sdk.v3.merchant.Mcc;
import com.calvotro.sdk.v3.regionalization.PaymentCardAid;
import com.calvotro.sdk.v3.regionalization.PaymentCardConfig;
import com.calvotro.sdk.v3.regionalization.PaymentCardRange;
import com.calvotro.sdk.v3.regionalization.PaymentCardResponse;
import com.calvotro.settings.CloverSettings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** The simple-sync stores: each synced through its declared sync service, read through its provider's calls. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SimpleSyncTest {

  /**
   * Two card symbols, VI and MC, each with one BIN range and one plan. The two aids share an aid
   * value and differ by EMV source and label, so an aid lookup needs both of those to pick one.
   */
  private static final String CARD_CONFIG = "{'id':'config',"
      + "'paymentCardConfigs':{'elements':[{'symbol':'VI','entitlement':'VISA'},{'symbol':'MC','entitlement':'MASTERCARD'}]},"
      + "'paymentCardRanges':{'elements':[{'cardSymbol':'VI','low':'40000000','high':'49999999'},"
      + "{'cardSymbol':'MC','low':'51000000','high':'55999999'}]},"
      + "'paymentCardPlans':{'elements':[{'cardSymbol':'VI','name':'Visa plan'},{'cardSymbol':'MC','name':'MC plan'}]},"
      + "'paymentCardAids':{'elements':[{'aid':'A0000000031010','appLabel':'VISA CREDIT','cardSymbol':'VI','emvSource':'CONTACTLESS'},"
      + "{'aid':'A0000000031010','appLabel':'VISA DEBIT','cardSymbol':'VI','emvSource':'CONTACT'}]}}";

  /**
   * The owner employee that activation stores for the account.
   */
  private static final String OWNER = json("{'id':'E1','name':'Owner','isOwner':true,'email':'o@shop','role':'ADMIN','roleId':'R1'}");

  /**
   * The provisioned merchant id M1 matches the merchant paths the server answers under.
   */
  @Rule
  public final EngineRule engine = new EngineRule().provisioned("merchant_id", "M1");

  @Test
  public void syncsEachStoreAndAnswersItsLookups() throws Exception {
    Account account = engine.activated(json("{'id':'M1','name':'Shop'}"), OWNER);
    engine.server.put("/v3/merchants", json("{'id':'M1','name':'Shop'}"));
    // Two records under the same path; get_all_mcc later finds both.
    engine.server.put("/v3/internal/mcc", json("{'code':5812,'description':'Restaurants'}"));
    engine.server.put("/v3/internal/mcc", json("{'code':5411,'description':'Grocery'}"));
    engine.server.put("/v3/internal/payment_card", json(CARD_CONFIG));
    engine.server.put("/v2/internal/terminal/emv", json("{'id':'config','DENY_COMPROMISED_TX':'1'}"));
    engine.server.put("/v3/merchants/M1/brand_assets", json("{'type':'LOGO','url':'https://logo'}"));
    engine.server.put("/v3/merchants/M1/broadcast_messages", json("{'type':'PROMO','text':'Spring sale'}"));
    for (String authority : new String[] { "com.calvotro.v3.merchant", "com.calvotro.mcc", "com.calvotro.paymentcardconfig",
        "com.calvotro.terminal.emv.config", "com.calvotro.brand_assets", "com.calvotro.broadcast_messages" }) {
      // Each store's sync is expected to answer "ok"; the authority is the assertion message, so a
      // failure names the store.
      assertEquals(authority, "ok", engine.android.sync(authority, account));
    }

    assertEquals("Shop", new JSONObject(data("com.calvotro.v3.merchant")).getString("name"));

    Bundle code = new Bundle();
    code.putInt("extra_code", 5411);
    // get_mcc finds the record whose code equals the extra_code int.
    assertEquals("Grocery", ((Mcc) call("com.calvotro.mcc", "get_mcc", null, code).getParcelable("extra_mcc")).getJSONObject().getString("description"));
    assertEquals(2, call("com.calvotro.mcc", "get_all_mcc", null, new Bundle()).getParcelableArrayList("extra_all_mcc").size());

    // a six digit BIN is padded to eight and falls in the Visa range
    assertEquals("VI", ((PaymentCardConfig) call("com.calvotro.paymentcardconfig", "get_card_config", null,
        extras("extra_bin", "411111")).getParcelable("extra_card_data")).getSymbol());
    // This lookup goes by card symbol instead of BIN and returns MC's config.
    assertEquals("MASTERCARD", ((PaymentCardConfig) call("com.calvotro.paymentcardconfig", "get_card_config", null,
        extras("extra_card_symbol", "MC")).getParcelable("extra_card_data")).getEntitlement());
    // The seven digit BIN 5212345 falls in the MC range 51000000–55999999, whose low bound comes
    // back.
    assertEquals("51000000", ((PaymentCardRange) call("com.calvotro.paymentcardconfig", "get_card_ranges", null,
        extras("extra_bin", "5212345")).getParcelable("extra_card_ranges")).getLow());
    PaymentCardResponse plans = call("com.calvotro.paymentcardconfig", "get_card_plans", null,
        extras("extra_card_symbol", "MC")).getParcelable("extra_card_plans");
    // Only MC's plan matches the symbol, one of the two plans.
    assertEquals("MC plan", plans.getPaymentCardPlans().get(0).getJSONObject().getString("name"));
    assertEquals(1, plans.getPaymentCardPlans().size());
    PaymentCardResponse visa = call("com.calvotro.paymentcardconfig", "get_all_card_config", null,
        extras("extra_entitlement", "VISA")).getParcelable("extra_all_card_config");
    // Filtering by entitlement keeps one of the two configs, and no filter returns both.
    assertEquals(1, visa.getPaymentCardConfigs().size());
    assertEquals(2, ((PaymentCardResponse) call("com.calvotro.paymentcardconfig", "get_all_card_config", null,
        new Bundle()).getParcelable("extra_all_card_config")).getPaymentCardConfigs().size());
    // Both aids have A0000000031010, so the CONTACT source and the "VISA DEBIT" label narrow the
    // match to one aid.
    Bundle aid = extras("extra_emv_source", "CONTACT");
    aid.putString("extra_tx_aid", "A0000000031010");
    aid.putString("extra_card_aid", "VISA DEBIT");
    List<PaymentCardAid> aids = call("com.calvotro.paymentcardconfig", "get_card_aid", null, aid).getParcelableArrayList("extra_card_aids");
    assertEquals(1, aids.size());
    assertEquals("VI", aids.get(0).getCardSymbol());

    // the terminal params sync leaves its flag in the platform settings
    engine.android.await(() -> engine.settings.get(CloverSettings.Merchant.TABLE, "terminal_param_deny_compromised"));
    assertEquals("1", engine.settings.get(CloverSettings.Merchant.TABLE, "terminal_param_deny_compromised"));
    // The client reads the same flag back through its typed accessor as the integer 1.
    assertEquals(Integer.valueOf(1), new TerminalParamsSyncClient(engine.app).getTerminalParams()
        .getIntegerParam(TerminalParams.Param.DENY_COMPROMISED_TX));

    // For these stores the type goes in the arg, and the stored record comes back as a JSON string
    // under "asset" or "message".
    assertEquals("https://logo", new JSONObject(call("com.calvotro.brand_assets", "get_asset", "LOGO", null).getString("asset")).getString("url"));
    assertEquals("Spring sale", new JSONObject(call("com.calvotro.broadcast_messages", "get_message", "PROMO", null).getString("message")).getString("text"));
    // A type with no record answers an empty bundle.
    assertTrue(call("com.calvotro.broadcast_messages", "get_message", "OUTAGE", null).isEmpty());

    // a failed download counts an I/O error and keeps what was stored
    engine.server.store().delete("/v3/merchants/M1");
    // Removing the record makes the merchant download fail, and the earlier stored name must
    // survive that failure.
    assertNotEquals("ok", engine.android.sync("com.calvotro.v3.merchant", account));
    assertEquals("Shop", new JSONObject(data("com.calvotro.v3.merchant")).getString("name"));
  }

  @Test
  public void syncSettingsAndMerchantDevices() throws Exception {
    Account account = engine.activated(json("{'id':'M1','name':'Shop'}"), OWNER);
    String device = DeviceService.getDeviceService(engine.app).getDeviceId();
    // Activation schedules one periodic mcc sync.
    assertEquals(1, ContentResolver.getPeriodicSyncs(account, "com.calvotro.mcc").size());

    // the merchant turns the periodic mcc sync off: the sync settings sync schedules the syncs anew
    engine.server.put("/v3/merchants/M1/sync_settings", json("{'authority':'com.calvotro.mcc','periodicEnabled':false}"));
    engine.server.put("/v3/merchants/M1/sync_settings", json("{'authority':'com.calvotro.roles','periodicEnabled':true}"));
    assertEquals("ok", engine.android.sync("com.calvotro.sync_settings", account));
    // Waits for the rescheduling, which happens after the sync itself answers.
    engine.android.await(() -> ContentResolver.getPeriodicSyncs(account, "com.calvotro.mcc").isEmpty());
    assertEquals(false, ContentResolver.getSyncAutomatically(account, "com.calvotro.mcc"));
    assertEquals(1, ContentResolver.getPeriodicSyncs(account, "com.calvotro.roles").size());
    assertEquals(false, new SyncSettingsClient(engine.app).isPeriodicEnabled("com.calvotro.mcc"));
    // "com.calvotro.orders" has no sync settings entry, and its periodic sync still reads as
    // enabled.
    assertEquals(true, new SyncSettingsClient(engine.app).isPeriodicEnabled("com.calvotro.orders"));

    // the v2 devices table syncs, then asks for the v1 store, which mirrors it
    engine.server.put("/v3/merchants/M1/devices", json("{'id':'" + device + "','serial':'S1','name':'Register','merchant':{'id':'M1'}}"));
    assertEquals("ok", engine.android.sync("com.calvotro.merchant.devices.v2", account));
    // play() runs the follow-on work; the last sync run recorded is then the v1 store's.
    engine.android.play();
    assertEquals("com.calvotro.merchant.devices ok", engine.android.syncsRun.get(engine.android.syncsRun.size() - 1));
    MerchantDevices devices = new MerchantDevices(engine.app);
    assertEquals("Register", devices.getDeviceById(device).getJSONObject().getString("name"));
    assertEquals(device, devices.getDeviceBySerial("S1").getId());
    // getSerial answers the platform's Build serial.
    assertEquals(Build.getSerial(), call("com.calvotro.merchant.devices.v2", "getSerial", null, new Bundle()).getString("result_serial"));

    // an app renames the device: the store keeps it and uploads that device, then tells secure payments
    String renamed = data("com.calvotro.merchant.devices").replace("\"Register\"", "\"Front desk\"");
    Bundle update = new Bundle();
    update.putByteArray("data", renamed.getBytes(StandardCharsets.UTF_8));
    update.putString("itemId", device);
    // "update" takes the whole edited record as UTF-8 bytes plus the id of the item to upload.
    call("com.calvotro.merchant.devices", "update", null, update);
    engine.android.play();
    // The server's copy of this device now carries the new name.
    assertEquals("Front desk", engine.server.store().get("/v3/merchants/M1/devices/" + device).get("name").asText());
    assertEquals("com.calvotro.leafcutter.payments.intent.action.LEAFCUTTER_UPDATE",
        engine.android.broadcasts().get(engine.android.broadcasts().size() - 1).getAction());
  }

  @Test
  public void lookupsCheckWhatTheyAreGiven() throws Exception {
    // stored by the engine itself, as its sync adapters do
    Bundle put = new Bundle();
    put.putByteArray("data", json(CARD_CONFIG).getBytes(StandardCharsets.UTF_8));
    call("com.calvotro.paymentcardconfig", "put", null, put);

    // a BIN of five digits, a BIN in no range, an unknown EMV source, a card aid without a
    // transaction aid: each answers nothing
    assertTrue(call("com.calvotro.paymentcardconfig", "get_card_config", null, extras("extra_bin", "41111")).isEmpty());
    // "300000" lies outside both ranges, since VI starts with 4 and MC with 51 to 55.
    assertTrue(call("com.calvotro.paymentcardconfig", "get_card_config", null, extras("extra_bin", "300000")).isEmpty());
    // An eight digit BIN starting 6 is in neither range.
    assertTrue(call("com.calvotro.paymentcardconfig", "get_card_ranges", null, extras("extra_bin", "60000000")).isEmpty());
    Bundle aid = extras("extra_emv_source", "MAGSTRIPE");
    aid.putString("extra_card_symbol", "VI");
    assertTrue(call("com.calvotro.paymentcardconfig", "get_card_aid", null, aid).isEmpty());
    aid = extras("extra_emv_source", "CONTACT");
    aid.putString("extra_card_aid", "VISA DEBIT");
    assertTrue(call("com.calvotro.paymentcardconfig", "get_card_aid", null, aid).isEmpty());
    // Plans need a card symbol; without one the answer is empty.
    assertTrue(call("com.calvotro.paymentcardconfig", "get_card_plans", null, new Bundle()).isEmpty());

    // nothing synced yet, and a code missing
    assertNull(call("com.calvotro.mcc", "get", null, null));
    assertTrue(call("com.calvotro.mcc", "get_all_mcc", null, new Bundle()).isEmpty());
    // get_mcc without extra_code answers an empty bundle.
    assertTrue(call("com.calvotro.mcc", "get_mcc", null, new Bundle()).isEmpty());

    // only the engine may overwrite a store
    ShadowBinder.CallingIdentity other = ShadowBinder.setCallingIdentityForCurrentThread(
        ShadowBinder.CallingIdentity.newBuilder().setUid(Process.FIRST_APPLICATION_UID + 99).build());
    try {
      call("com.calvotro.mcc", "put", null, put);
      fail("another app overwrote the mcc store");
    } catch (SecurityException expected) {
    } finally {
      // Restores the calling identity that the earlier call returned, so the checks that follow
      // run as the test again.
      ShadowBinder.setCallingIdentityForCurrentThread(other);
    }
    // The refused put left the mcc store empty.
    assertNull(call("com.calvotro.mcc", "get", null, null));
  }

  /**
   * Returns whatever the store's call method answers, which can be null, as "get" is before
   * anything is stored.
   */
  private Bundle call(String authority, String method, String arg, Bundle extras) {
    return engine.app.getContentResolver().call(Uri.parse("content://" + authority), method, arg, extras);
  }

  /**
   * Reads the store's raw "data" bytes as UTF-8 JSON; it is used only once something has been
   * stored.
   */
  private String data(String authority) {
    return new String(call(authority, "get", null, null).getByteArray("data"), StandardCharsets.UTF_8);
  }

  private static Bundle extras(String key, String value) {
    Bundle extras = new Bundle();
    extras.putString(key, value);
    return extras;
  }

  /**
   * Swaps every single quote for a double quote, so "{'id':'E1'}" becomes {"id":"E1"}.
   */
  private static String json(String text) {
    return text.replace('\'', '"');
  }
}
