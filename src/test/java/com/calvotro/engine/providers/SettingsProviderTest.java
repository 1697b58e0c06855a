/*
 * Seeds the fake server's /v3/merchants/M1/settings with global, merchant and device rows, syncs
 * the settings authority for the activated account, and reads the results. Reads go through
 * SettingsConnector, FeatureFlagsConnector and the provider's call methods. The first test checks
 * precedence (this device over merchant over global), defaults, a merchant write that removes the
 * device row and is uploaded, and a flag change picked up after a later sync. The second test
 * checks which calls are refused with IllegalArgumentException and what an update through an
 * unknown id does. Each test must call activate first, because the account and device id it fills
 * are used by the sync and by device rows.
 */
package com.calvotro.engine.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.common2.settings.GetSettingsTask;
import com.calvotro.common2.settings.SetMerchantSettingsTask;
import com.calvotro.common2.settings.Settings;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineRule;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.sdk.v3.merchant.SettingsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The settings and feature flags: synced from the merchant's server, read and set through the provider's calls. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsProviderTest {

  /**
   * The rule is provisioned with merchant_id M1, the merchant every seeded setting belongs to.
   */
  @Rule
  public final EngineRule engine = new EngineRule().provisioned("merchant_id", "M1");

  /**
   * Both fields are null until activate() runs; device is this device's id, used to seed and set
   * device-level rows.
   */
  private Account account;
  private String device;

  @Test
  public void settingsSyncAndApplyDeviceOverMerchantOverGlobal() throws Exception {
    activate();
    setting("SETTING000001", "TIPS_ENABLED", "true", "SETTING", "M1", null);
    // TIPS_ENABLED is true for the merchant, false for this device and true for another device.
    // getSetting gives "false" (this device's row), getMerchantSetting gives "true", and the other
    // device's row plays no part.
    setting("SETTING000002", "TIPS_ENABLED", "false", "SETTING", "M1", device);
    setting("SETTING000003", "TIPS_ENABLED", "true", "SETTING", "M1", "OTHERDEVICE01");
    setting("SETTING000004", "ON_PAPER_TIP_SIGNATURES", "true", "SETTING", null, null);
    // USE_RXPUSH_SERVICE is false globally but true for M1, so the flag reads as enabled.
    setting("SETTING000005", "USE_RXPUSH_SERVICE", "false", "FEATURE_FLAG", null, null);
    setting("SETTING000006", "USE_RXPUSH_SERVICE", "true", "FEATURE_FLAG", "M1", null);
    assertEquals("ok", engine.android.sync(SettingsContract.AUTHORITY, account));

    SettingsConnector connector = new SettingsConnector(engine.app);
    assertEquals("false", connector.getSetting("TIPS_ENABLED").getValue());
    assertEquals("true", connector.getMerchantSetting("TIPS_ENABLED").getValue());
    assertEquals("true", connector.getSetting("ON_PAPER_TIP_SIGNATURES").getValue());
    // nothing stored: the setting's default
    assertEquals("0", connector.getSetting("SUMMARY_HOUR").getValue());
    FeatureFlagsConnector flags = FeatureFlagsConnector.getInstance(engine.app);
    // The blocking fetch loads the flags before isFeatureFlagEnabled is asked.
    flags.blockingFetchFeatureFlags();
    assertTrue(flags.isFeatureFlagEnabled("USE_RXPUSH_SERVICE"));
    Bundle names = new Bundle();
    names.putStringArray("KEY_SETTING_NAMES", new String[] { "USE_RXPUSH_SERVICE" });
    assertEquals("true", ((Setting) call("METHOD_GET_FEATURE_FLAG", names).getParcelableArrayList("KEY_SETTINGS").get(0)).getValue());

    // the merchant's value, set through the settings task, replaces the device's own and is uploaded
    new SetMerchantSettingsTask(engine.app).execute(Settings.fromSettingList(Arrays.asList(
        new Setting().setName("TIPS_ENABLED").setValue("false")))).get(30, TimeUnit.SECONDS);
    // After the merchant write, a read at any level gives "false" from the merchant row, whose id
    // is still SETTING000001, and this device's row is gone.
    Settings read = new GetSettingsTask(engine.app, GetSettingsTask.Level.ANY).execute("TIPS_ENABLED").get(30, TimeUnit.SECONDS);
    assertEquals("false", read.getString("TIPS_ENABLED"));
    assertEquals("SETTING000001", read.getSetting("TIPS_ENABLED").getId());
    assertTrue(connector.getDeviceSettings("TIPS_ENABLED").isEmpty());
    // play() runs the upload. The server's merchant row now holds "false", and the device row
    // SETTING000002 has been removed there too.
    engine.android.play();
    assertEquals("false", engine.server.store().get("/v3/merchants/M1/settings/SETTING000001").get("value").asText());
    assertEquals(null, engine.server.store().get("/v3/merchants/M1/settings/SETTING000002"));

    // a flag changed on the server: the connector fetches anew once the table changes
    setting("SETTING000006", "USE_RXPUSH_SERVICE", "false", "FEATURE_FLAG", "M1", null);
    assertEquals("ok", engine.android.sync(SettingsContract.AUTHORITY, account));
    engine.android.await(() -> !flags.isFeatureFlagEnabled("USE_RXPUSH_SERVICE"));
  }

  @Test
  public void callsRefuseWhatTheyCannotServe() throws Exception {
    activate();
    setting("SETTING000001", "TIPS_ENABLED", "true", "SETTING", "M1", null);
    assertEquals("ok", engine.android.sync(SettingsContract.AUTHORITY, account));

    // no names, a misspelt name
    Bundle names = new Bundle();
    // An empty names array and a misspelt name are both refused, and so are missing extras for the
    // merchant call.
    names.putStringArray("KEY_SETTING_NAMES", new String[0]);
    refused("METHOD_GET_SETTINGS", names);
    names.putStringArray("KEY_SETTING_NAMES", new String[] { "TIPS_ENABLE" });
    refused("METHOD_GET_SETTINGS", names);
    refused("METHOD_GET_MERCHANT_SETTINGS", null);
    // the device and merchant calls leave out what is not stored
    names.putStringArray("KEY_SETTING_NAMES", new String[] { "TIPS_ENABLED", "SUMMARY_HOUR" });
    // Only TIPS_ENABLED is stored, at merchant level, so the merchant call returns one setting and
    // the device call none; SUMMARY_HOUR is left out of both rather than given its default.
    assertEquals(1, call("METHOD_GET_MERCHANT_SETTINGS", names).getParcelableArrayList("KEY_SETTINGS").size());
    assertTrue(call("METHOD_GET_DEVICE_SETTINGS", names).getParcelableArrayList("KEY_SETTINGS").isEmpty());

    // a setting of no known name, or for another device, is not stored
    refused("METHOD_SET_SETTINGS", settings(new Setting().setName("TIPS").setValue("true")
        .setMerchantRef(new Reference().setId("M1"))));
    refused("METHOD_SET_SETTINGS", settings(new Setting().setName("TIPS_ENABLED").setValue("false")
        .setMerchantRef(new Reference().setId("M1")).setDevice(new Reference().setId("OTHERDEVICE01"))));
    refused("METHOD_SET_SETTINGS", new Bundle());
    // an update through a key no row has changes nothing
    ContentValues off = new ContentValues();
    off.put("value", "false");
    // The key SETTING000009 matches no row, so 0 rows change and TIPS_ENABLED still reads "true".
    assertEquals(0, engine.app.getContentResolver().update(
        Uri.withAppendedPath(SettingsContract.Setting.CONTENT_URI, "u/SETTING000009"), off, null, null));
    assertEquals("true", new SettingsConnector(engine.app).getSetting("TIPS_ENABLED").getValue());

    // this device's own value
    call("METHOD_SET_SETTINGS", settings(new Setting().setName("TIPS_ENABLED").setValue("false")
        .setMerchantRef(new Reference().setId("M1")).setDevice(new Reference().setId(device))));
    assertEquals("false", new SettingsConnector(engine.app).getSetting("TIPS_ENABLED").getValue());
    assertEquals("true", new SettingsConnector(engine.app).getMerchantSetting("TIPS_ENABLED").getValue());
  }

  private void activate() throws Exception {
    // engine.activated returns the Account for merchant M1 with an owner employee; the device id
    // then comes from DeviceService.
    account = engine.activated("{\"id\":\"M1\",\"name\":\"Shop\"}",
        "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"o@shop\",\"role\":\"ADMIN\",\"roleId\":\"R1\"}");
    device = DeviceService.getDeviceService(engine.app).getDeviceId();
  }

  /** Keeps a setting on the server: global without a merchant, the merchant's, or a device's. */
  private void setting(String id, String name, String value, String category, String merchant, String device) {
    // The JSON is built by concatenation with no escaping, so ids, names and values must not
    // contain quotes. A null merchant leaves out merchantRef, making the row global, and a null
    // device leaves out the device reference.
    engine.server.put("/v3/merchants/M1/settings", "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"value\":\"" + value
        + "\",\"category\":\"" + category + "\""
        + (merchant == null ? "" : ",\"merchantRef\":{\"id\":\"" + merchant + "\"}")
        + (device == null ? "" : ",\"device\":{\"id\":\"" + device + "\"}") + "}");
  }

  private Bundle call(String method, Bundle extras) {
    return engine.app.getContentResolver().call(SettingsContract.AUTHORITY_URI, method, null, extras);
  }

  /**
   * Passes only on IllegalArgumentException: a normal return fails with the method and extras, and
   * any other exception propagates.
   */
  private void refused(String method, Bundle extras) {
    try {
      call(method, extras);
      fail(method + " took " + extras);
    } catch (IllegalArgumentException expected) {
    }
  }

  private static Bundle settings(Setting... settings) {
    Bundle extras = new Bundle();
    // Arrays.asList is copied into an ArrayList because putParcelableArrayList takes an ArrayList.
    extras.putParcelableArrayList("EXTRA_SETTINGS", new ArrayList<>(Arrays.asList(settings)));
    return extras;
  }
}
