/*
 * Handles each request on the IntentService worker thread with one EmployeeConnector that lives
 * from onCreate to onDestroy. Only the default employee id or no active employee leads to the
 * lockscreen call, whose boolean result is logged but not acted on.
 */
package com.calvotro.engine.io;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeConnector;

/**
 * A blocking service that asks Lockscreen to unlock the device when no employee
 * or the default employee is active.
 */
public class UnlockDefaultService extends IntentService {
  public static final String LOCKSCREEN_AUTHORITY = "com.calvotro.lockscreen";
  public static final Uri LOCKSCREEN_CONTENT_URI = Uri.parse("content://" + LOCKSCREEN_AUTHORITY);

  private EmployeeConnector employeeConnector = null;

  public UnlockDefaultService() {
    super(UnlockDefaultService.class.getName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    employeeConnector = new EmployeeConnector(this, CloverAccount.getAccount(this), null);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    try {
      // A null employee passes the check below and triggers the unlock call.
      final Employee employee = employeeConnector.getEmployee();

      ALog.d(this, "Active employee ID: %s", employee != null ? employee.getId() : null);

      if (employee != null && !"DFLTEMPLOYEE".equals(employee.getId())) {
        return;
      }

      // Calls the provider method unlockHash with no argument or extras; a null bundle is logged
      // as false.
      final Bundle response = getContentResolver().call(LOCKSCREEN_CONTENT_URI, "unlockHash",
          null, null);
      ALog.d(this, "Unlocked for default employee? %b", (response != null && response.getBoolean("result")));

    } catch (final Exception e) {
      ALog.e(this, e, "Failed to unlock for default employee");
    }
  }

  @Override
  public void onDestroy() {
    // Cleared after disconnecting so that the connector is released only once.
    if (employeeConnector != null) {
      employeeConnector.disconnect();
      employeeConnector = null;
    }
    super.onDestroy();
  }
}
