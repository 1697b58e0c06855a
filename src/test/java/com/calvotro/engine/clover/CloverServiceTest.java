/*
 * Exercises the CLOVER_SERVICE binder of an activated shop both through CloverConnector and
 * directly through its ICloverService interface. The connector reads the merchant, and its change
 * listener is checked against the binder's mListenerPidMap2 as it is registered and removed. A
 * cash-management change is then followed to both kinds of listener, the server pass-through calls
 * are tried, and a support mail and leaving test mode are traced to the requests they cause on the
 * stub server.
 */
package com.calvotro.engine.clover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.common2.clover.ICloverListener;
import com.calvotro.common2.clover.ICloverService;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantServicesTest;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.merchant.MerchantIntent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The merchant-properties service (CLOVER_SERVICE) and its client, CloverConnector. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CloverServiceTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  @Test
  public void cloverService() throws Exception {
    MerchantServicesTest.activateShop(engine);
    // The account the activation created, passed in the bind intent so the service answers for
    // that merchant.
    Account account = AccountManager.get(engine.app).getAccountsByType("com.calvotro.account")[0];
    Intent bind = new Intent("com.calvotro.common.intent.action.CLOVER_SERVICE").setPackage("com.calvotro.engine")
        .putExtra(MerchantIntent.EXTRA_ACCOUNT, account);
    MerchantServicesTest.serveBind(engine, bind);
    CloverConnector connector = new CloverConnector(engine.app, account, null);
    Clover clover = connector.getClover();
    assertEquals("M1", clover.getMerchant().getId());
    assertEquals(account, clover.getAccount());

    // listener 2 of the connector hears the changed properties
    final List<Clover> heard = new CopyOnWriteArrayList<>();
    CloverConnector.OnCloverChangedListener listener = heard::add;
    connector.addOnCloverChangedListener(listener);
    // The binder for the same intent is the one the connector reached, which is why its listener
    // map shows the connector's listener.
    CloverBinder binder = (CloverBinder) engine.android.bind(bind);
    // The connector's registration arrives asynchronously, so the test waits for it before
    // changing anything.
    engine.android.await(() -> binder.mListenerPidMap2.size() == 1);
    ICloverService service = binder;
    ResultStatus status = new ResultStatus();
    // listener 1 hears the whole Clover anew
    final List<Clover> heard1 = new CopyOnWriteArrayList<>();
    service.addListener(new ICloverListener.Stub() {
      @Override public void onCloverChanged(Clover changed) { heard1.add(changed); }
      @Override public IBinder asBinder() { return this; }
    }, status);
    service.setCashManagementEnabled(true, status);
    // Status 200 means the setter was accepted.
    assertEquals(200, status.getStatusCode());
    // the binder tells listeners 2 a quarter second after the last change (a change the engine makes to the
    // merchant's local properties meanwhile may reach both listeners first)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    // anyMatch tolerates earlier notifications that still show cash management off.
    engine.android.await(() -> heard.stream().anyMatch(Clover::isCashManagementEnabled)
        && heard1.stream().anyMatch(Clover::isCashManagementEnabled));

    // paths of the merchant's server
    engine.server.put("/v3/merchants/M1/notes", "{\"id\":\"N1\",\"text\":\"hi\"}");
    // getSync and postSync return the server's answer as text, so the note's text shows up in it.
    assertTrue(service.getSync("/v3/merchants/M1/notes/N1", status).contains("\"hi\""));
    assertTrue(service.postSync("/v3/merchants/M1/notes", "{\"text\":\"bye\"}", status).contains("\"bye\""));

    // a support mail and leaving test mode reach the server through the task queue
    service.submitEmail("help@support", "Owner", "Printer", "It jams", status);
    service.setTestMode(false, status);
    // The two calls leave work for a started service; running started services lets that work
    // reach the server.
    engine.android.runStartedServices();
    engine.android.await(() -> engine.server.received().toString().contains("POST /v2/merchant/M1/orders/delete_all_tests"));
    // The support mail is checked once the test-mode request is seen, without a wait of its own.
    assertTrue(engine.server.received().toString().contains("POST /v2/merchant/M1/email/support"));

    connector.removeOnCloverChangedListener(listener);
    // Removing through the connector empties the binder's map at once, with no wait needed here.
    assertTrue(binder.mListenerPidMap2.isEmpty());
  }
}
