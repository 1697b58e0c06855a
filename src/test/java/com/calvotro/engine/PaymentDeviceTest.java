/*
 * Robolectric tests for choosing the payment device on a station, the station-swiping notification
 * and email, the card-inserted broadcast, and the external card payment service. activate puts M1
 * with a gateway key, its owner and code 4711 on the stub server, activates, and returns the
 * Account built from the authenticator's result; tests pass that account to answerBinds so
 * services the engine binds for it are answered. Device kind comes from ShadowBuild and installed
 * apps from the shadow package manager, and results are read from notifications, started
 * activities, wake locks, the lockscreen provider and the stub server's requests.
 */
package com.calvotro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.PowerManager;

import com.calvotro.common.cardreader.CardReader;
import com.calvotro.common2.payments.PaymentDevice;
import com.calvotro.common2.settings.SettingFactory;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.settings.CloverSettings;
import com.calvotro.stubs.platform.LockscreenProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The payment device and station swiping, the card inserted into the secure board, the external card payment.
 * Merchant M1's gateway holds a key, so it takes swiped cards.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PaymentDeviceTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  private Account activate() {
    // The JSON is written with single quotes and every one is swapped for a double quote before it
    // reaches the server, so no value here may contain a quote of its own.
    engine.server.addMerchant(("{'id':'M1','name':'Shop','merchantGateway':{'keyPrefix':'60110000','keyInfo':"
        + "{'id':'MERCHKEY001','key':'AQIDBAUGBwg=','signature':'CQoLDA=='}}}").replace('\'', '"'));
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Olga\",\"email\":\"olga@shop.test\","
        + "\"isOwner\":true,\"role\":\"ADMIN\",\"roles\":[{\"id\":\"R1\"}]}");
    engine.server.addActivationCode("4711", "M1");
    Bundle result = engine.activate("4711");
    engine.android.play();
    // Rebuilds the Account activation added from the name and type in the authenticator's result.
    return new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
  }

  @Test
  public void stationSwiping() {
    Account account = activate();
    // Binds to the engine's common service for this account are answered by the engine itself.
    engine.android.answerBinds(new Intent("com.calvotro.common.intent.action.CLOVER_SERVICE")
        .setPackage(engine.app.getPackageName()).putExtra("clover.intent.extra.ACCOUNT", account));
    // Manufacturer from Platform and model C100 make the device a station.
    ShadowBuild.setManufacturer(ReflectionHelpers.getStaticField(Platform.class, "MANUFACTURER"));
    ShadowBuild.setModel("C100");
    // the station's own payment flow alone, then with the FD40 pin pad's app installed as well
    assertEquals(PaymentDevice.STATION, PaymentDevice.getDefault(engine.app));
    PackageInfo fd40 = new PackageInfo();
    fd40.packageName = "com.calvotro.fd40.payments.us";
    shadowOf(engine.app.getPackageManager()).installPackage(fd40);
    // Installing the pin pad's app makes it the default, until STATION is chosen explicitly, which
    // then wins.
    assertEquals(PaymentDevice.FD_40_US, PaymentDevice.getDefault(engine.app));
    PaymentDevice.STATION.setDefault(engine.app);
    assertEquals(PaymentDevice.STATION, PaymentDevice.getDefault(engine.app));

    // the pin pad chosen: swiping is off, so the station offers to turn it on
    PaymentDevice.FD_40_US.setDefault(engine.app);
    // Choosing the pin pad while swiping is off posts the swipe notification, tag swipe, id 123.
    engine.android.play();
    NotificationManager notifications = (NotificationManager) engine.app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(notifications).getNotification("swipe", 123));

    // turned on by an employee: the notification goes, the swipe email is queued for the server
    CloverSettings.Merchant.putString(engine.app.getContentResolver(), "swiping_enabled", "true");
    // An empty employee id removes the notification but posts no email; only with E1 below is the
    // swipe-enabled email posted to the server.
    engine.app.startService(new Intent("com.calvotro.intent.action.STATION_SWIPING_CHANGED")
        .setPackage(engine.app.getPackageName()).putExtra("value", "true").putExtra("employee_id", ""));
    engine.android.play();
    assertNull(shadowOf(notifications).getNotification("swipe", 123));
    assertFalse(engine.server.received().toString().contains("swipe_enabled"));
    engine.app.startService(new Intent("com.calvotro.intent.action.STATION_SWIPING_CHANGED")
        .setPackage(engine.app.getPackageName()).putExtra("value", "true").putExtra("employee_id", "E1"));
    engine.android.play();
    assertTrue(engine.server.received().toString(),
        engine.server.received().toString().contains("POST /v3/merchants/M1/email_notifications/swipe_enabled"));
  }

  @Test
  public void cardInserted() {
    Account account = activate();
    engine.android.answerBinds(new Intent("com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3")
        .setPackage(engine.app.getPackageName()).putExtra("clover.intent.extra.ACCOUNT", account));
    // Registers the lockscreen provider so its locked state can be read after each broadcast.
    LockscreenProvider lockscreen = Robolectric.setupContentProvider(LockscreenProvider.class, LockscreenProvider.AUTHORITY);
    // the setting off: a card inserted changes nothing
    engine.app.sendBroadcast(new Intent("com.calvotro.intent.action.broadcast.CARD_INSERTED"));
    // With the setting off, the broadcast starts no activity.
    engine.android.play();
    assertNull(shadowOf(engine.app).getNextStartedActivity());

    // on, with the owner logged in: the screen woken, the card inserted action started, her lock kept
    engine.settings.put(CloverSettings.Merchant.TABLE, "merchant_id", "M1");
    // The merchant id setting has to be in place for the merchant setting to apply; it turns the
    // card-inserted action on.
    new SettingsConnector(engine.app).setSettings(
        SettingFactory.createSetting(engine.app, "CARD_INSERTED_ACTION_ENABLED", "true", true));
    engine.app.sendBroadcast(new Intent("com.calvotro.intent.action.broadcast.CARD_INSERTED"));
    engine.android.play();
    assertEquals("com.calvotro.intent.action.CARD_INSERTED", shadowOf(engine.app).getNextStartedActivity().getAction());
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    // Held once and already released: the screen is woken briefly, not kept on.
    assertEquals(1, shadowOf(wakeLock).getTimesHeld());
    assertFalse(wakeLock.isHeld());
    // The logged-in owner's lock stays on.
    assertTrue(lockscreen.locked);

    // nobody logged in: the lockscreen unlocked for the default employee
    MerchantFactory.getActive(engine.app).logout();
    engine.app.sendBroadcast(new Intent("com.calvotro.intent.action.broadcast.CARD_INSERTED"));
    engine.android.play();
    // The action still starts, and this time the lockscreen is unlocked.
    assertNotNull(shadowOf(engine.app).getNextStartedActivity());
    assertFalse(lockscreen.locked);

    // a card payment from another app through the external service: refused
    engine.app.startService(new Intent().setClassName(engine.app, "com.calvotro.engine.services.ExternalCardPaymentService"));
    engine.android.play();
    Intent failure = null;
    for (Intent sent : engine.android.broadcasts()) {
      if (CardReader.INTENT_CARD_READ_FAILURE.equals(sent.getAction())) {
        failure = sent;
      }
    }
    // If no failure broadcast was sent, failure is still null and this line throws instead of
    // failing the assertion.
    assertEquals(CardReader.FAILURE_OTHER, failure.getIntExtra(CardReader.EXTRA_FAILURE, 0));
  }
}
