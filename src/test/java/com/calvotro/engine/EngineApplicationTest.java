/*
 * Checks how the engine application starts as Robolectric builds it from the manifest, with no
 * merchant and after a restart with one, and how a merchant is activated by code. Before each
 * test, merchant M1, its owner employee E1 and activation code 1234 are put on the local server,
 * and the merchant token addMerchant returns is kept. The tests read what engine.android recorded
 * (started services, syncs, broadcasts) and the alarm manager's shadow. Where a restart is
 * involved, they measure only the records added after counts taken beforehand.
 */
package com.calvotro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.services.SecureIdLoginService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The application's start, as Robolectric creates it from the manifest, and a merchant's activation. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EngineApplicationTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  private String token;

  @Before
  public void merchantOnServer() {
    // Kept so the SETUP_UPDATE broadcast can be checked to carry this exact token.
    token = engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\",\"phoneNumber\":\"555-0100\"}");
    // the owner's PIN is 1234 (md5)
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"email\":\"o@shop.test\",\"isOwner\":true,"
        + "\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}],\"pin\":\"81dc9bdb52d04dc20036dbd8313ed055\"}");
    // The activation code maps to M1; activate and SecureIdLoginService both use it.
    engine.server.addActivationCode("1234", "M1");
  }

  @Test
  public void bootsWithoutMerchant() {
    // EngineRule set the server's host as the platform's IP setting, so the target is local and
    // the internal URI is that host over http.
    assertEquals("local", CloverConfig.instance(engine.app).getTarget());
    assertEquals("http://" + engine.server.host(), CloverConfig.instance(engine.app).get(C.uri.internal).toString());
    // EngineRule's setup waited for a device id, so one registration must already be on the
    // server.
    assertEquals(1, engine.server.devices().size());
    // no merchant off vendor hardware: the apps are fetched, and the always-on services start
    assertTrue(engine.android.servicesRun.containsAll(Arrays.asList("com.calvotro.intent.action.GET_APPS",
        "OrderService", "UsbDeviceService", "LangPackIntentService", "PrintFailedNotificationService")));
    // Each alarm becomes "action interval" text, so a failed check prints every alarm that was
    // scheduled.
    List<String> alarms = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm alarm
        : shadowOf((AlarmManager) engine.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction() + " " + alarm.interval);
    }
    assertTrue(alarms.toString(), alarms.contains("com.calvotro.intent.action.SCHEDULED_TASK_ALARM " + AlarmManager.INTERVAL_FIFTEEN_MINUTES));
  }

  @Test
  public void bootsWithActiveMerchantAndScreenOffSignsItsEmployeeOut() throws Exception {
    engine.activate("1234");
    engine.android.play();
    // Counts taken before the restart let the checks below look only at what the new process
    // started and synced.
    int syncs = engine.android.syncsRun.size();
    int starts = engine.android.servicesRun.size();

    engine.restart();

    List<String> started = engine.android.servicesRun.subList(starts, engine.android.servicesRun.size());
    assertTrue(started.toString(), started.containsAll(Arrays.asList("com.calvotro.intent.action.AUTOSTAR",
        "com.calvotro.intent.action.LOAD_KEY")));
    // Unlike a start with no merchant, an activated device must not fetch apps at boot.
    assertFalse(started.contains("com.calvotro.intent.action.GET_APPS"));
    List<String> synced = new ArrayList<>();
    for (String run : engine.android.syncsRun.subList(syncs, engine.android.syncsRun.size())) {
      // Keeps the text before the first space, the authority that the check below compares.
      synced.add(run.split(" ")[0]);
    }
    assertTrue(synced.toString(), synced.containsAll(Arrays.asList("com.calvotro.merchants", "com.calvotro.inventory",
        "com.calvotro.orders", "com.calvotro.settings")));

    EngineMerchantImpl merchant = MerchantFactory.getActive(engine.app);
    // The owner's login survived the restart, so the screen-off broadcast has an employee to sign
    // out.
    assertEquals("E1", merchant.getActiveEmployee().getId());
    engine.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    // Idling the main looper delivers the broadcast before the employee is read again.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(merchant.getActiveEmployee());
  }

  @Test
  public void secureIdLoginActivatesAndBroadcastsTheMerchant() {
    engine.app.startService(new Intent().setClassName(engine.app, SecureIdLoginService.class.getName())
        .putExtra("activation_code", "1234"));
    engine.android.play();

    Intent update = null;
    Intent done = null;
    // Later broadcasts of the same action overwrite earlier ones, so the last SETUP_UPDATE and
    // SETUP_DONE are checked.
    for (Intent sent : engine.android.broadcasts()) {
      if ("com.calvotro.intent.action.SETUP_UPDATE".equals(sent.getAction())) {
        update = sent;
      } else if ("com.calvotro.intent.action.SETUP_DONE".equals(sent.getAction())) {
        done = sent;
      }
    }
    // Name and phone come from the merchant's JSON, the contact info from the owner's email.
    assertEquals("Shop", update.getStringExtra("merchantName"));
    assertEquals("o@shop.test", update.getStringExtra("csContactInfo"));
    assertEquals("555-0100", update.getStringExtra("csMerchantPhone"));
    assertEquals(token, update.getStringExtra("merchantToken"));
    assertEquals("M1", done.getStringExtra("merchantAccountName"));
  }

  @Test
  public void unknownActivationCodeGivesTheServersErrorAndNoAccount() {
    Bundle result = engine.activate("9999");

    // The session's onError result carries the server's error code and message through unchanged.
    assertEquals(499, result.getInt(AccountManager.KEY_ERROR_CODE));
    assertEquals("unknown activation code", result.getString(AccountManager.KEY_ERROR_MESSAGE));
    // A failed activation must leave no account of the engine's type.
    assertEquals(0, AccountManager.get(engine.app).getAccountsByType("com.calvotro.account").length);
  }
}
