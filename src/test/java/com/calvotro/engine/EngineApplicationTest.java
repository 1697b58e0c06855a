package com.calvotro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;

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

/** The application's start, as Robolectric creates it from the manifest. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class EngineApplicationTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  @Test
  public void bootsWithoutMerchant() {
    assertEquals("local", CloverConfig.instance(engine.app).getTarget());
    assertEquals("http://" + engine.server.host(), CloverConfig.instance(engine.app).get(C.uri.internal).toString());
    // no merchant off vendor hardware: the apps are fetched, and the always-on services start
    assertTrue(engine.android.servicesRun.containsAll(Arrays.asList("com.calvotro.intent.action.GET_APPS",
        "OrderService", "UsbDeviceService", "LangPackIntentService", "PrintFailedNotificationService")));
    List<String> alarms = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm alarm
        : shadowOf((AlarmManager) engine.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      alarms.add(shadowOf(alarm.operation).getSavedIntent().getAction() + " " + alarm.interval);
    }
    assertTrue(alarms.toString(), alarms.contains("com.calvotro.intent.action.SCHEDULED_TASK_ALARM " + AlarmManager.INTERVAL_FIFTEEN_MINUTES));
  }
}
