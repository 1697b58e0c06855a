/*
 * Runs an apps sync on a worker thread for each intent it receives. It looks up the device account
 * and, if there is one, opens a CloverConnector for it, calls syncApps, and then disconnects; with
 * no account it only logs a warning.
 */
package com.calvotro.engine.services;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.util.CloverAccount;

public class AppsSyncService extends IntentService {

  /**
   * The no-argument constructor lets Android create the service; it names the worker thread.
   */
  public AppsSyncService() {
    this("AppsSyncService");
  }

  public AppsSyncService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    Account account = CloverAccount.getAccount(this);
    if (account == null) {
      ALog.w(this, "no account");
    } else {
      if (LogConfig.DEBUG) {
        ALog.d(this, "starting apps sync ...");
      }
      CloverConnector cloverConnector = new CloverConnector(getApplicationContext(), account, null);
      // An Exception thrown by syncApps is logged, not rethrown, so the connector is still
      // disconnected below.
      try {
        cloverConnector.syncApps();
      } catch (Exception e) {
        ALog.e(this, e, "error syncing apps");
      }
      if (LogConfig.DEBUG) {
        ALog.d(this, "disconnecting ...");
      }
      cloverConnector.disconnect();
    }
  }
}
