/*
 * Runs two Robolectric tests of the engine's syncs against the engine rule's server. The first
 * fills M1's server endpoints and runs the merchants sync. It then reads the results back through
 * the merchants content provider, the active merchant, the printer service and the queue of
 * started services. The second loads an activity-aware sync config through the settings sync and
 * turns the screen off. It then pushes a sync message and checks which authorities are requested
 * before and after the screen comes back on. Each test assigns the shared account field, which
 * requests() needs.
 */
package com.calvotro.engine.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.printer.PrinterServiceImpl;
import com.calvotro.sdk.v1.printer.Printer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The merchants sync (employees, properties, device properties, charges, printers), and the syncs the server asks for by push, held while the screen is off. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EngineSyncTest {

  /**
   * The rule is provisioned with merchant_id M1, the same id that both tests activate and that
   * every server path here uses.
   */
  @Rule
  public final EngineRule engine = new EngineRule().provisioned("merchant_id", "M1");

  /**
   * Assigned from the activation in each test. requests() reads sync status for this account, so
   * it must be set before that helper runs.
   */
  private Account account;

  @Test
  public void merchantsSyncBringsEmployeesPropertiesAndCharges() throws Exception {
    // The owner E1 exists before the sync, so after it the employees table holds E1 first and then
    // the server's E2, giving [Owner, Cashier].
    account = engine.activated(json("{'id':'M1','name':'Shop'}"),
        json("{'id':'E1','name':'Owner','isOwner':true,'email':'o@shop','role':'ADMIN','roleId':'R1'}"));
    engine.server.put("/v3/merchants/M1/employees", json("{'id':'E2','name':'Cashier','role':'EMPLOYEE','roleId':'R2','pin':'1234'}"));
    // The same merchant id with a new name. The assertion further down expects the sync to replace
    // the active merchant's name with "Shop Two".
    engine.server.addMerchant(json("{'id':'M1','name':'Shop Two'}"));
    engine.server.put("/v2/merchant/M1/service_charges", json("{'id':'SC1','name':'Service','enabled':true,'percentage':1000}"));
    engine.server.put("/v3/merchants/M1/additional_charges", json("{'id':'AC1','type':'CREDIT_SURCHARGE','percentageDecimal':250,'isCashbackOnly':false,'enabled':true}"));
    engine.server.put("/v2/merchant/M1/printers", json("{'id':'P1','model':'Star SP700 Ethernet','mac':'00:11:62:00:00:01','name':'Kitchen','ipAddress':'10.0.0.9'}"));
    String device = DeviceService.getDeviceService(engine.app).getDeviceId();
    // The device entry carries this device's own id, so the sync can match it and store its name
    // "Bar" as the local device property read below.
    engine.server.put("/v3/merchants/M1/devices", json("{'id':'" + device + "','name':'Bar','orderPrefix':'B'}"));

    assertEquals("ok", engine.android.sync("com.calvotro.merchants", account));

    assertEquals("[Owner, Cashier]", column("employees", "name").toString());
    assertEquals("[Service]", column("service_charge", "name").toString());
    assertEquals("[CREDIT_SURCHARGE]", column("additional_charges", "type").toString());
    assertEquals("Shop Two", MerchantFactory.getActive(engine.app).getName());
    assertEquals("Bar", MerchantFactory.getActive(engine.app).getStringLocalProperty("localDevicePropertyName", null));
    // The printer service is built over the synced account, with its third argument false as it
    // stands here.
    List<Printer> printers = new PrinterServiceImpl(engine.app, account, false).getDevices();
    assertEquals(1, printers.size());
    assertEquals("Kitchen", printers.get(0).getName());
    // the services it starts (not run here: the push service's connected() waits while a push
    // connection is open)
    List<String> services = new ArrayList<>();
    // Each getNextStartedService call removes one intent from the shadow's queue, so the loop ends
    // on null and leaves the queue empty.
    for (Intent intent; (intent = shadowOf(engine.app).getNextStartedService()) != null; ) {
      services.add(intent.getAction());
    }
    // The collected action list is the failure message, so a failed check shows every action that
    // was started.
    assertTrue(services.toString(), services.contains("com.calvotro.intent.action.LOAD_KEY"));
    assertTrue(services.toString(), services.contains("com.calvotro.intent.action.PUSH_CONNECTED"));
  }

  @Test
  public void pushedSyncsWaitForTheScreenOnlyPastTheirTimeout() throws Exception {
    account = engine.activated(json("{'id':'M1','name':'Shop'}"),
        json("{'id':'E1','name':'Owner','isOwner':true,'email':'o@shop','role':'ADMIN','roleId':'R1'}"));
    // mcc syncs wait as soon as the screen is off, brand assets after an hour, the rest never
    engine.server.put("/v3/merchants/M1/settings", json("{'id':'SETTING000001','name':'ACTIVITY_AWARE_SYNC_CONFIG','category':'SETTING',"
        + "'value':'{\\'configs\\':[{\\'authority\\':\\'com.calvotro.mcc\\',\\'enabled\\':true,\\'timeout\\':0},"
        + "{\\'authority\\':\\'com.calvotro.brand_assets\\',\\'enabled\\':true,\\'timeout\\':60}]}'}"));
    // The settings sync stores the config that the screen-off handling reads.
    assertEquals("ok", engine.android.sync("com.calvotro.settings", account));
    engine.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    // Idling the main looper delivers the screen-off broadcast before the config is polled.
    shadowOf(Looper.getMainLooper()).idle();
    // the config is read in the background (a pool's new worker counts as idle until it runs, so wait for the config itself)
    Map<?, ?> configs = ReflectionHelpers.getField(ActivityAwareSync.instance(engine.app), "configs");
    engine.android.await(() -> configs.size() == 2);

    String sync = json("{'authorities':['com.calvotro.mcc','com.calvotro.brand_assets','com.calvotro.broadcast_messages'],"
        + "'authorityViewMap':{'com.calvotro.brand_assets':['assets']},'authoritySyncTokenMap':{'com.calvotro.brand_assets':42}}");
    // sent once the device has its push connection
    engine.android.await(() -> engine.server.push("sync", sync, null) > 0);
    // broadcast_messages has no config, so it is requested even with the screen off. Once its
    // request is seen, mcc (timeout 0) must still have none.
    engine.android.await(() -> requests("com.calvotro.broadcast_messages") > 0);
    assertEquals(0, requests("com.calvotro.mcc"));
    // brand_assets, with a 60 timeout, is requested at once with extras. Its view list comes
    // through as JSON array text, and its token 42 from authoritySyncTokenMap comes through as a
    // long.
    Bundle extras = ShadowContentResolver.getStatus(account, "com.calvotro.brand_assets").syncExtras;
    assertEquals("[\"assets\"]", extras.getString("views"));
    assertEquals(42L, extras.getLong("serverToken"));

    // Screen on releases the held mcc sync, and exactly one request for it is expected.
    engine.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    engine.android.await(() -> requests("com.calvotro.mcc") == 1);
    // mcc has no entry in authorityViewMap, so its extras carry no "views" key.
    assertFalse(ShadowContentResolver.getStatus(account, "com.calvotro.mcc").syncExtras.containsKey("views"));
  }

  /**
   * getStatus gives null for an authority never requested, and that case counts as zero requests.
   */
  private int requests(String authority) {
    ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
    return status == null ? 0 : status.syncRequests;
  }

  /**
   * Reads one column of a merchants provider table, with its path given by table, in cursor order.
   * try-with-resources closes the cursor.
   */
  private List<String> column(String table, String column) {
    List<String> values = new ArrayList<>();
    try (Cursor cursor = engine.app.getContentResolver().query(Uri.parse("content://com.calvotro.merchants/" + table),
        new String[] { column }, null, null, null)) {
      while (cursor.moveToNext()) {
        values.add(cursor.getString(0));
      }
    }
    return values;
  }

  /**
   * Lets JSON be written with single quotes in Java literals. Every single quote becomes a double
   * quote, so a value cannot hold a literal single quote.
   */
  private static String json(String text) {
    return text.replace('\'', '"');
  }
}
