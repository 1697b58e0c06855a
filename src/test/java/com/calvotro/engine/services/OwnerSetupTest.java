/*
 * Drives the owner-setup services through EngineRule's fake Android and fake server, starting from
 * a shop set up by MerchantServicesTest.activateShop. SetNewPinService and
 * SendMerchantPhoneService are started with intent extras and report back by broadcasts, which
 * listen() records into the shared heard list, so listen must be called before start. The OOBE
 * binder is reached through bind() and called on a separate thread by binderCall. Each test then
 * checks the results against the server's stored records or the returned status codes.
 */
package com.calvotro.engine.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.calvotro.common2.oobe.IOOBEService;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.MerchantServicesTest;
import com.calvotro.engine.oobe.OOBEService;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.merchant.SettingsContract;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** The owner's setup, as the setup app drives it: the first PIN, the phone for support, the OOBE service. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OwnerSetupTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * Each entry is the action without its prefix, followed by the error code and message when the
   * broadcast carries errorCode, for example "INITIAL_PIN_ERROR 499 PIN already in use".
   */
  private final List<String> heard = new ArrayList<>();

  private void listen(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction("com.calvotro.intent.action." + action);
    }
    // The receiver hears only broadcasts sent after it is registered, so a test that starts a
    // service before calling listen records nothing.
    engine.app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The substring length matches the prefix added in the filter, so only the action's last
        // part such as "SEND_PHONE_DONE" remains.
        heard.add(intent.getAction().substring("com.calvotro.intent.action.".length())
            + (intent.hasExtra("errorCode") ? " " + intent.getIntExtra("errorCode", 0) + " " + intent.getStringExtra("message") : ""));
      }
    }, filter);
  }

  /** Starts the engine's service as the setup app does, and lets it run. */
  private void start(Class<?> service, Intent extras) {
    // The extras are copied into a new intent, and setClassName then points that intent at the
    // given service class.
    engine.app.startService(new Intent(extras).setClassName(engine.app, service.getName()));
    // Started services run first, and the main looper is idled afterwards so their broadcasts
    // reach the receiver before the test asserts.
    engine.android.runStartedServices();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void firstPinAndPhone() {
    MerchantServicesTest.activateShop(engine);
    EngineMerchantImpl shop = MerchantFactory.getActive(engine.app);
    listen("INITIAL_PIN_DONE", "INITIAL_PIN_ERROR", "SEND_PHONE_DONE", "SEND_PHONE_ERROR");

    // the manager's PIN is refused; a free one becomes the owner's
    start(SetNewPinService.class, new Intent().putExtra("mNewPin", "2222").putExtra("merchantToken", shop.getToken()));
    start(SetNewPinService.class, new Intent().putExtra("mNewPin", "5678").putExtra("merchantToken", shop.getToken()));
    // The order follows the two starts: PIN 2222 is refused with 499, and the second start with
    // 5678 succeeds.
    assertEquals("[INITIAL_PIN_ERROR 499 PIN already in use, INITIAL_PIN_DONE]", heard.toString());
    assertEquals("5678", engine.server.store().get("/v3/merchants/M1/employees/E1").get("pin").asText());
    assertTrue(shop.getBooleanLocalProperty("csIsPinSet", false));

    // Clearing the list means the next assertion covers only the phone broadcasts.
    heard.clear();
    start(SendMerchantPhoneService.class, new Intent().putExtra("phoneNumber", "55").putExtra("merchantName", "Owner")
        .putExtra("merchantToken", shop.getToken()));
    start(SendMerchantPhoneService.class, new Intent().putExtra("phoneNumber", "555-0142").putExtra("merchantName", "Owner")
        .putExtra("merchantToken", shop.getToken()));
    assertEquals("[SEND_PHONE_ERROR 499 Invalid phone number, SEND_PHONE_DONE]", heard.toString());
    // Only the accepted number is checked, as the first stored record of the send_phone_to_cs
    // endpoint.
    assertEquals("555-0142", engine.server.store().list("/v2/internal/account/send_phone_to_cs").get(0).get("phoneNumber").asText());
  }

  @Test
  public void firstPinOverOkHttpCarriesTheMerchantsToken() {
    Bundle activated = MerchantServicesTest.activateShop(engine);
    // The feature flag goes through the settings content provider, with the query parameters
    // scoping it to the activated account.
    ContentValues flag = new ContentValues();
    flag.put("name", "USE_OKHTTP");
    flag.put("value", "true");
    flag.put("category", "FEATURE_FLAG");
    engine.app.getContentResolver().insert(SettingsContract.Setting.CONTENT_URI.buildUpon().appendQueryParameter("account_name",
        activated.getString("authAccount")).appendQueryParameter("account_type", activated.getString("accountType")).build(), flag);
    String token = MerchantFactory.getActive(engine.app).getToken();
    start(SetNewPinService.class, new Intent().putExtra("mNewPin", "5678").putExtra("merchantToken", token));
    assertEquals("5678", engine.server.store().get("/v3/merchants/M1/employees/E1").get("pin").asText());
    // The set_initial_pin request must carry the merchant's token in its auth header.
    assertTrue(engine.server.received().stream().anyMatch(r -> r.path.endsWith("/set_initial_pin")
        && r.headers.values("X-Clover-Auth-Token").contains(token)));
  }

  /** Calls the binder as another app does, on one of the engine's binder threads. */
  private <T> T binderCall(Callable<T> call) {
    // The holder keeps either the call's result or its exception, so the calling thread can tell
    // the two apart.
    AtomicReference<Object> result = new AtomicReference<>();
    new Thread(() -> {
      try {
        result.set(call.call());
      } catch (Exception e) {
        result.set(e);
      }
    }, "Binder:oobe").start();
    Object value = engine.android.await(result::get);
    // A failure on the binder thread is rethrown here, so the test fails on its own thread.
    if (value instanceof Exception) {
      throw new IllegalStateException((Exception) value);
    }
    @SuppressWarnings("unchecked") T t = (T) value;
    return t;
  }

  private int setPin(IOOBEService oobe, String merchantId, String pin) {
    // The binder fills in the status, and its code is read once the call returns.
    ResultStatus status = new ResultStatus();
    return binderCall(() -> {
      oobe.setPin(merchantId, pin, status);
      return status.getStatusCode();
    });
  }

  @Test
  public void oobeService() throws Exception {
    MerchantServicesTest.activateShop(engine);
    IOOBEService oobe = IOOBEService.Stub.asInterface(engine.android.bind(new Intent().setClassName(engine.app, OOBEService.class.getName())));
    // The terms URL the service returns must equal the one in the engine's config.
    assertEquals(CloverConfig.instance(engine.app).get(C.uri.terms).toString(), oobe.getTermsUrl());

    // the merchant the server says the device belongs to
    ResultStatus status = new ResultStatus();
    // String.valueOf turns a null result into "null", which the replace maps to "absent", so the
    // binder call never yields null.
    assertEquals("absent", binderCall(() -> String.valueOf(oobe.getDeviceMerchantInfo(status)).replace("null", "absent")));
    assertEquals(404, status.getStatusCode());
    // Putting a device record with this device's id makes the same lookup return the shop, with
    // status 200 in place of 404.
    engine.server.put("/v3/merchants/M1/devices", "{\"id\":\"" + DeviceService.getDeviceService(engine.app).getDeviceId() + "\"}");
    assertEquals("Shop", binderCall(() -> oobe.getDeviceMerchantInfo(status).mInfo.getString("name")));
    assertEquals(200, status.getStatusCode());

    // the owner's first PIN: a merchant the device lacks, a PIN the server refuses, then one it takes
    assertEquals(500, setPin(oobe, "M9", "4321"));
    assertEquals(499, setPin(oobe, "M1", "43"));
    assertEquals(200, setPin(oobe, "M1", "4321"));
    assertEquals("4321", engine.server.store().get("/v3/merchants/M1/employees/E1").get("pin").asText());
  }
}
