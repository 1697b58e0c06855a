package com.calvotro.engine.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.calvotro.engine.EngineRule;
import com.calvotro.engine.authenticator.AccountAuthenticator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Push: the connection to the server's /push socket, the events it delivers and what the engine does with them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushTest {

  private static final String APP_NOTIFICATION = "com.calvotro.sdk.app.intent.action.APP_NOTIFICATION";

  @Rule
  public final EngineRule engine = new EngineRule();

  @Test
  public void pushRunnerAcksDeliversAndReconnects() {
    engine.server.put("/v2/merchant/M1/android_apps", "{\"id\":\"TIPS1\",\"uuid\":\"TIPS1\",\"name\":\"Tips\","
        + "\"packageName\":\"com.example.tips\",\"versionCode\":1,\"versionName\":\"1.0\",\"date\":1700000000000,"
        + "\"apkUrl\":\"tips.apk\",\"hash\":\"0\"}");
    activate();
    awaitPushSockets(1);

    // the device connects again (DeviceService): a connection no event has come over yet is dropped and made anew
    PushService.connected(engine.app);
    engine.android.runStartedServices();
    awaitPushSockets(2);

    engine.android.await(() -> engine.server.push("keepalive", null, null) > 0);
    engine.server.push("tip_added", "{\"amount\":100}", "TIPS1");
    engine.server.push("tip_added", "{\"amount\":200}", "NO_SUCH_APP");
    engine.android.await(() -> engine.server.acks().size() == 3);
    assertEquals("[{\"id\": 1, \"event\": \"keepalive\"}, {\"id\": 2, \"event\": \"tip_added\"}, {\"id\": 3, \"event\": \"tip_added\"}]",
        engine.server.acks().toString());
    // to the engine; to the app the event names and to the engine as an intercept; none for an app not on the device
    engine.android.await(() -> notifications().size() == 3);
    assertEquals("[com.calvotro.engine keepalive null, com.example.tips tip_added {\"amount\":100}, "
        + "com.calvotro.engine tip_added {\"amount\":100} intercept]", notifications().toString());

    // the server closes: the runner connects again; stopped, it closes and stays away
    engine.server.closePush(1000);
    awaitPushSockets(3);
    PushService.stopAll(engine.app);
    engine.android.runStartedServices();
    engine.android.await(() -> !pushStatus());
    assertEquals(0, engine.server.push("keepalive", null, null));
  }

  private Account activate() {
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Corner Shop\",\"phoneNumber\":\"555-0100\"}");
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Olivia Owner\",\"email\":\"olivia@shop.test\","
        + "\"isOwner\":true,\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}]}");
    engine.server.addActivationCode("20481", "M1");
    Bundle result = engine.activate("20481");
    engine.android.play();
    return new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), AccountAuthenticator.ACCOUNT_TYPE);
  }

  private void awaitPushSockets(int opened) {
    engine.android.await(() -> engine.server.received().stream().filter(r -> "GET /push".equals(r.toString())).count() >= opened
        && pushStatus());
  }

  private boolean pushStatus() {
    Intent status = engine.app.registerReceiver(null, new IntentFilter("com.calvotro.common.intent.action.PUSH_STATUS"));
    return status != null && status.getBooleanExtra("com.calvotro.common.intent.extra.PUSH_CONNECTED", false);
  }

  /** The app notifications sent so far, as "package event payload intercept". */
  private List<String> notifications() {
    List<String> sent = new ArrayList<>();
    for (Intent intent : shadowOf(engine.app).getBroadcastIntents()) {
      if (APP_NOTIFICATION.equals(intent.getAction())) {
        sent.add(intent.getPackage() + " " + intent.getStringExtra("appEvent") + " " + intent.getStringExtra("payload")
            + (intent.getBooleanExtra(EngineNotificationReceiver.EXTRA_INTERCEPT, false) ? " intercept" : ""));
      }
    }
    return sent;
  }
}
