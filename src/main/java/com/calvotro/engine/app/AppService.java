/*
 * Android bound service that hands each bind request a V1AppBinder for the account named in the
 * intent. Without an account it returns a null binder, so the client gets no interface.
 */
package com.calvotro.engine.app;

import android.accounts.Account;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.app.v1.V1AppBinder;
import com.calvotro.sdk.v1.app.AppIntent;

public class AppService extends Service {

  private static final String TAG = AppService.class.getSimpleName();

  @Override
  public IBinder onBind(Intent intent) {
    IBinder binder = null;
    Account account = AppIntent.getAccount(intent);
    if (account == null) {
      ALog.w(this, "Received a bind request, but account was not specified in the intent.");
    } else {
      // The version is only logged: every accepted request gets the same V1 binder.
      int version = AppIntent.getVersion(intent);
      ALog.i(this, "Handling a bind request from %s, version=%s", account.name, version);
      binder = new V1AppBinder(this, account);
    }
    return binder;
  }
}
