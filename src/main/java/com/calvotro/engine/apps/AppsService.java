/*
 * Hands each client that binds with an account a new apps binder for that account's merchant; a
 * bind intent without an account is logged and refused by returning null, so the client receives
 * no interface.
 */
package com.calvotro.engine.apps;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.apps.v3.AppsBinder;
import com.calvotro.sdk.v3.apps.AppsIntent;

public class AppsService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    Account account = AppsIntent.getAccount(intent);
    if(account==null) {
      ALog.w(this, "Received a bind request, but account was not specified in the intent.");
      return null;
    }
    int version = AppsIntent.getVersion(intent);
    ALog.i(this, "Handling a bind request from %s, version=%s", account.name, version);
    return new AppsBinder(this, account);
  }
}
