/*
 * Robolectric tests for the services that client apps bind to reach merchant data: the merchant
 * manager, reached through MerchantManagerImpl, and the v1 IMerchantService. activateShop and
 * serveBind are public static so other test classes can set up the same merchant and answer
 * bindService the same way; serveBind maps a bind for an intent to the binder the engine's android
 * driver gives, and makes onServiceConnected run inside bindService. The nested shadow routes
 * ResultReceiver.send to the framework's own method so results handed across a parcel reach the
 * receiver that was written. Callbacks are collected in thread-safe lists or AtomicReferences and
 * waited for with the driver's await.
 */
package com.calvotro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.calvotro.engine.authenticator.LoginActivity;
import com.calvotro.impl.MerchantManagerImpl;
import com.calvotro.sdk.EndpointCallback;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantManager;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.merchant.IMerchantListener;
import com.calvotro.sdk.v1.merchant.IMerchantService;
import com.calvotro.sdk.v1.merchant.MerchantAddress;
import com.calvotro.sdk.v1.merchant.MerchantIntent;
import com.calvotro.stubs.server.MerchantServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The merchant services other apps bind: the merchant manager and the merchant v1 service. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MerchantServicesTest {

  /**
   * A new rule per test method, so each test starts with an empty stub server and no merchants.
   */
  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * Activates the merchant "Shop" (M1) with its owner E1 (PIN 1111) and a manager E2 (PIN 2222),
   * as the setup app does. Returns the authenticator's result.
   */
  public static Bundle activateShop(EngineRule engine) {
    // The phone 555-0100 set here is what the property tests later overwrite and read back.
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\",\"phoneNumber\":\"555-0100\",\"country\":\"US\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,"
        + "\"email\":\"o@shop\",\"pin\":\"1111\",\"role\":\"ADMIN\",\"roleId\":\"R1\"}");
    // E2's PIN 2222 is what the merchantManager test finds by PIN.
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E2\",\"name\":\"Mia\",\"email\":\"m@shop\","
        + "\"pin\":\"2222\",\"role\":\"MANAGER\",\"roleId\":\"R2\"}");
    // Code 1234 maps to M1 on the stub server; activate uses it as the setup app would.
    engine.server.addActivationCode("1234", "M1");
    return engine.activate("1234");
  }

  /** Answers bindService for the declared service as Android would, with the binder it gives for intent. */
  public static void serveBind(EngineRule engine, Intent intent) {
    // Any bindService call whose intent matches gets the binder the driver's bind returns for that
    // intent, under a placeholder component name.
    shadowOf(engine.app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(engine.app, "bound"), engine.android.bind(intent));
    // onServiceConnected then runs during bindService instead of on a later looper turn, so
    // connection callbacks fire without idling.
    shadowOf(engine.app).setBindServiceCallsOnServiceConnectedDirectly(true);
  }

  private MerchantManager bindMerchantManager() {
    // The action is scoped to the engine's package, as a client app binds it.
    serveBind(engine, new Intent(MerchantManagerImpl.ACTION_MERCHANT_SERVICE).setPackage("com.calvotro.engine"));
    final AtomicReference<MerchantManager> ready = new AtomicReference<>();
    // get returns true when the bind was started; the manager itself arrives through the callback,
    // which await then waits for.
    assertTrue(MerchantManagerImpl.get(engine.app, ready::set));
    return engine.android.await(ready::get);
  }

  /**
   * ResultReceiver as Android runs it: Robolectric's shadow calls the receiver's own
   * onReceiveResult, so a receiver read from a parcel (as MerchantManagerImpl hands it to the
   * service) never reached the one written to it.
   */
  @Implements(ResultReceiver.class)
  public static class AndroidResultReceiver {
    /**
     * The ResultReceiver instance this shadow stands over.
     */
    @RealObject private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
      // Calls ResultReceiver's own send through the reflector, bypassing Robolectric's shadow; for
      // a receiver read from a parcel, that framework code forwards the result over the binder to
      // the original receiver.
      reflector(Sender.class, real).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface Sender {
      @Direct
      void send(int resultCode, Bundle resultData);
    }
  }

  @Test
  public void merchantManagerAddsMerchantByCode() {
    // The owner here has no PIN and M1 no phone; only code 1234 leads to M1.
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"o@shop\","
        + "\"role\":\"ADMIN\",\"roleId\":\"R1\"}");
    engine.server.addActivationCode("1234", "M1");
    MerchantManager manager = bindMerchantManager();
    // Thread-safe because service callbacks can arrive on a binder thread while the test reads the
    // list.
    final List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    MerchantManager.OnActiveMerchantChangedListener listener = new MerchantManager.OnActiveMerchantChangedListener() {
      @Override public void onActiveMerchantChanged(Merchant merchant) { events.add("active " + merchant.getId()); }
      @Override public void onMerchantAdded(Merchant merchant) { events.add("added " + merchant.getId()); }
      @Override public void onMerchantRemoved(String merchantId, String merchantName) { }
    };
    manager.addOnActiveMerchantChangedListener(listener);
    MerchantManager.AddMerchantCallback callback = new MerchantManager.AddMerchantCallback() {
      @Override public void onUpdate(String merchantName, boolean callCsEnabled) { events.add("update " + merchantName); }
      @Override public void onSuccess(Merchant merchant) { events.add("success " + merchant.getId()); }
      @Override public void onFailure(int errorCode, String message) { events.add("failure " + errorCode + " " + message); }
    };

    Bundle wrong = new Bundle();
    wrong.putString("activationCode", "9999");
    // A wrong code is still accepted as a request, so addMerchant returns true; the failure comes
    // later through the callback with code 499 and the server's message.
    assertTrue(manager.addMerchant(wrong, callback));
    engine.android.await(() -> events.size() == 1);
    assertEquals("failure 499 unknown activation code", events.get(0));

    Bundle code = new Bundle();
    code.putString("activationCode", "1234");
    assertTrue(manager.addMerchant(code, callback));
    // Waits for both the callback's success and the listener's active event without fixing their
    // order; only the first two events have a fixed order, the earlier failure and then an update
    // naming the merchant.
    engine.android.await(() -> events.contains("success M1") && events.contains("active M1"));
    assertEquals(Arrays.asList("failure 499 unknown activation code", "update Shop"), events.subList(0, 2));
    assertEquals("M1", manager.getActive().getId());
  }

  @Test
  public void merchantManager() throws Exception {
    activateShop(engine);
    MerchantManager manager = bindMerchantManager();

    // After activation there is one merchant and it is the active one.
    assertEquals(1, manager.getMerchants().length);
    Merchant shop = manager.getActive();
    assertEquals("M1", shop.getId());
    assertEquals("Shop", shop.getName());

    // properties: set reaches the engine and the listeners of every client
    final List<String> changes = new ArrayList<>();
    shop.addOnMerchantChangedListener(new Merchant.OnMerchantChangedListener() {
      @Override public void onMerchantPropertiesChanged() { changes.add("properties"); }
      @Override public void onMerchantLocalPropertiesChanged() { changes.add("local"); }
      @Override public void onActiveEmployeeChanged() { changes.add("employee"); }
    });
    // Both setters go through the bound service: the listener hears properties for the phone and
    // local for the terminal, and the engine's own merchant object holds the new values.
    shop.setPhoneNumber("555-0199");
    shop.setStringLocalProperty("terminal", "T7");
    engine.android.await(() -> changes.contains("properties") && changes.contains("local"));
    EngineMerchantImpl engineShop = MerchantFactory.getByMerchantId(engine.app, "M1");
    assertEquals("555-0199", engineShop.getProperties().getString("phoneNumber"));
    assertEquals("T7", engineShop.getStringLocalProperty("terminal", null));

    // employees: by id, by PIN, the active one
    assertEquals("Mia", shop.getEmployee("E2").getName());
    // findEmployee matches by PIN; an unknown PIN gives null, not an exception.
    assertEquals("E2", shop.findEmployee("2222").getId());
    assertNull(shop.findEmployee("9999"));
    shop.setActiveEmployee(shop.getEmployee("E2"));
    assertEquals("E2", shop.getActiveEmployee().getId());

    // a server endpoint through the merchant's token
    engine.server.put("/v3/merchants/M1/notes", "{\"id\":\"N1\",\"text\":\"hi\"}");
    final AtomicReference<String> got = new AtomicReference<>();
    // The callback stores either the body or the failure code, so await returns in both cases and
    // the assertion shows which happened.
    shop.get("/v3/merchants/M1/notes/N1", new EndpointCallback() {
      @Override public void onSuccess(String result) { got.set(result); }
      @Override public void onFailure(int code, String message, String exceptionClassName) { got.set("failed " + code); }
    });
    assertTrue(engine.android.await(got::get).contains("\"text\":\"hi\""));
    final AtomicReference<String> posted = new AtomicReference<>();
    shop.post("/v3/merchants/M1/notes", "{\"text\":\"bye\"}", new EndpointCallback() {
      @Override public void onSuccess(String result) { posted.set(result); }
      @Override public void onFailure(int code, String message, String exceptionClassName) { posted.set("failed " + code); }
    });
    assertTrue(engine.android.await(posted::get).contains("\"text\":\"bye\""));

    // request type 1, instruction 1: the next automatic order number
    Bundle request = new Bundle();
    request.putInt("type", 1);
    request.putInt("instruction", 1);
    // Each request gives the next number: 1, then 2, on a freshly activated merchant.
    assertEquals(1, shop.request(request).getInt("orderNumber"));
    assertEquals(2, shop.request(request).getInt("orderNumber"));

    // adding a merchant without an activation code opens the login screen
    assertFalse(manager.addMerchant(new Bundle()));
    assertEquals(LoginActivity.class.getName(), shadowOf(engine.app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void merchantManagerPostSendsTheMerchantToken() throws Exception {
    activateShop(engine);
    final AtomicReference<String> posted = new AtomicReference<>();
    bindMerchantManager().getActive().post("/v3/merchants/M1/notes", "{\"text\":\"bye\"}", new EndpointCallback() {
      @Override public void onSuccess(String result) { posted.set(result); }
      @Override public void onFailure(int code, String message, String exceptionClassName) { posted.set("failed " + code); }
    });
    engine.android.await(posted::get);
    String token = null;
    for (MerchantServer.Received received : engine.server.received()) {
      // If several POSTs to the notes path were recorded, the last one's auth header is the one
      // compared with the token the engine stores for M1.
      if (received.method.equals("POST") && received.path.equals("/v3/merchants/M1/notes")) token = received.headers.get("X-Clover-Auth-Token");
    }
    assertEquals(MerchantFactory.getByMerchantId(engine.app, "M1").getToken(), token);
  }

  @Test
  public void merchantV1Service() throws Exception {
    activateShop(engine);
    // The account activation created, the first of the engine's account type.
    Account account = AccountManager.get(engine.app).getAccountsByType("com.calvotro.account")[0];
    // the merchant manager service runs (bound by some app), which tells the other apps of changes
    engine.android.bind(new Intent(MerchantManagerImpl.ACTION_MERCHANT_SERVICE).setPackage("com.calvotro.engine"));
    // The v1 service is bound per account, passed as an extra; asInterface wraps the returned
    // binder.
    IMerchantService service = IMerchantService.Stub.asInterface(engine.android.bind(
        new Intent(MerchantIntent.ACTION_MERCHANT_SERVICE).setPackage("com.calvotro.engine")
            .putExtra(MerchantIntent.EXTRA_ACCOUNT, account)));
    final List<Intent> broadcasts = new java.util.concurrent.CopyOnWriteArrayList<>();
    engine.app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
    }, new IntentFilter("com.calvotro.sdk.merchant.intent.action.MERCHANT_CHANGED"));
    final List<com.calvotro.sdk.v1.merchant.Merchant> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
    ResultStatus status = new ResultStatus();
    // Each call fills the ResultStatus passed in; 200 is the success code checked after the calls.
    service.addListener(new IMerchantListener.Stub() {
      @Override public void onMerchantChanged(com.calvotro.sdk.v1.merchant.Merchant merchant) { heard.add(merchant); }
    }, status);
    assertEquals(200, status.getStatusCode());

    status = new ResultStatus();
    assertEquals("M1", service.getMerchant(status).getId());
    // The merchant carries the account the service was bound for.
    assertEquals(account, service.getMerchant(status).getAccount());
    assertEquals(200, status.getStatusCode());

    // Null second and third address lines are accepted; the city reads back at once through
    // getMerchant.
    service.setAddress(new MerchantAddress("1 Main St", null, null, "Springfield", "IL", "62701", "US"), status);
    service.setPhoneNumber("555-0142", status);
    assertEquals("Springfield", service.getMerchant(status).getAddress().getCity());
    EngineMerchantImpl shop = MerchantFactory.getByMerchantId(engine.app, "M1");
    assertEquals("555-0142", shop.getPhoneNumber());
    // The listener and the change broadcast arrive asynchronously; the broadcast carries the
    // merchant id and the account as extras.
    engine.android.await(() -> !heard.isEmpty() && !broadcasts.isEmpty());
    assertEquals("M1", broadcasts.get(0).getStringExtra("clover.intent.extra.MERCHANT_ID"));
    assertEquals(account, broadcasts.get(0).getParcelableExtra("clover.intent.extra.ACCOUNT"));

    // updating stock needs its tracking, and no tracking means no updates
    service.setUpdateStock(true, status);
    // Turning stock updates on also turns tracking on; turning tracking off turns updates off as
    // well, so updates never stay on without tracking.
    assertTrue(shop.getTrackStock() && shop.getUpdateStock());
    service.setTrackStock(false, status);
    assertTrue(!shop.getTrackStock() && !shop.getUpdateStock());
  }
}
