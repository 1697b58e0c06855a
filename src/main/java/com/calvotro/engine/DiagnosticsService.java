/*
 * Checks the orders database for SQLite corruption and logs the result.
 * registerScheduledDiagnostic sets a repeating wakeup alarm that starts this service. Each
 * delivery runs onHandleIntent on the IntentService worker thread. There it calls the orders
 * content provider's "isCorrupted" method for the merchant account returned by
 * MerchantApplication, and logs an error or an all-clear.
 */
package com.calvotro.engine;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.provider.OrdersContract;
import com.calvotro.sdk.MerchantApplication;

/**
 * Service responsible to run diagnostics tasks.
 */

public class DiagnosticsService extends IntentService {
  public static final String TAG = "DiagnosticsService";
  /**
   * Delay before the first run, 10 × 60 × 1000 = 600,000 ms. Later runs repeat every
   * AlarmManager.INTERVAL_DAY.
   */
  private static final long INTERVAL_10MN = 10 * 60 * 1000;
  private static final long INTERVAL = AlarmManager.INTERVAL_DAY;

  public DiagnosticsService(String name) {
    super(name);
  }

  public DiagnosticsService() {
    this(TAG);
  }

  public static void registerScheduledDiagnostic(Context con) {
    ALog.i(con, "register scheduled Diagnostic task");

    PendingIntent pendingIntent = PendingIntent.getService(con, 0, new Intent(con, DiagnosticsService.class), 0);
    AlarmManager alarmManager = (AlarmManager)con.getSystemService(Context.ALARM_SERVICE);
    // For ELAPSED_REALTIME_WAKEUP the trigger is measured from boot. The first run comes 10
    // minutes after boot, or at once if the device has been up longer. Request code 0 and flags 0
    // give an equal PendingIntent on each call, so calling again replaces the alarm rather than
    // adding a second one.
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, INTERVAL_10MN, INTERVAL,pendingIntent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      // check to see if we have sqlite corrupted issues
      Account account = MerchantApplication.getMerchant(this).getAccount();
      Bundle extras = new Bundle();
      extras.putParcelable("account", account);
      Bundle r = getContentResolver().call(OrdersContract.Summaries.contentUriWithAccount(account), "isCorrupted", null, extras);
      // A null bundle from the provider counts as "not corrupted".
      boolean panic = (r != null && r.getBoolean("result"));
      if (panic) {
        ALog.e(this, "DiagnosticService found an sqlite corruption in orders table");
      } else {
        ALog.i(this, "DiagnosticService didn't find any problems");
      }
    } catch (Exception e) {
      // Every exception is logged and swallowed, so a failed check ends this run without crashing
      // the worker.
      ALog.e(this, e, "error in diagnostics service");
    }
  }
}
