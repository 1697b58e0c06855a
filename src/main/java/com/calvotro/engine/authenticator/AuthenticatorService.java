package com.calvotro.engine.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts AccountAuthenticator for the com.calvotro.account type: the AccountManager binds it with the
 * android.accounts.AccountAuthenticator action (manifest, res/xml/authenticator.xml).
 */
public class AuthenticatorService extends Service {
  private AccountAuthenticator authenticator;

  @Override
  public void onCreate() {
    super.onCreate();
    authenticator = new AccountAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }
}
