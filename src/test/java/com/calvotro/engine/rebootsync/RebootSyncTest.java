package com.calvotro.engine.rebootsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calvotro.engine.EngineRule;
import com.calvotro.sdk.util.CloverAccount;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The merchant's reboot time setting handed to the platform, at once or 15 minutes after it is asked for. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RebootSyncTest {

  @Rule
  public final EngineRule engine = new EngineRule().provisioned("merchant_id", "M1");

  @Test
  public void rebootTimeSettingGoesToThePlatform() throws Exception {
    engine.activated("{\"id\":\"M1\",\"name\":\"Shop\"}",
        "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"o@shop\",\"role\":\"ADMIN\",\"roleId\":\"R1\"}");
    // a device whose platform service takes the reboot time
    ShadowBuild.setDevice("bayleaf");

    // no reboot time set: nothing to hand on
    reboot(true);
    assertEquals("[]", rebootTimes().toString());

    engine.server.put("/v3/merchants/M1/settings", "{\"id\":\"SETTING000001\",\"name\":\"DEVICE_REBOOT_TIME\",\"value\":\"03:30\","
        + "\"category\":\"SETTING\",\"merchantRef\":{\"id\":\"M1\"}}");
    assertEquals("ok", engine.android.sync("com.calvotro.settings", CloverAccount.getAccount(engine.app)));
    reboot(true);
    assertEquals("[setRebootTime 03:30 null]", rebootTimes().toString());

    // without "now" the service runs when its alarm is due
    reboot(false);
    assertEquals(1, rebootTimes().size());
    ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
    assertTrue(engine.android.fireDueAlarms());
    engine.android.play();
    assertEquals(2, rebootTimes().size());
  }

  /** Sends the receiver its broadcast, as the platform's settings do, and runs what it starts. */
  private void reboot(boolean now) {
    engine.app.sendBroadcast(new Intent().setClassName(engine.app, RebootSyncReceiver.class.getName()).putExtra("now", now));
    shadowOf(Looper.getMainLooper()).idle();
    engine.android.play();
  }

  private List<String> rebootTimes() {
    List<String> calls = new ArrayList<>();
    for (String call : engine.platform.calls()) {
      if (call.startsWith("setRebootTime")) {
        calls.add(call);
      }
    }
    return calls;
  }
}
