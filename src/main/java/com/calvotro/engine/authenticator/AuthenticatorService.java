package com.calvotro.engine.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts AccountAuthenticator for the account manager, which binds it by the
 * android.accounts.AccountAuthenticator action to add com.calvotro.account accounts and hand out
 * their tokens (res/xml/authenticator.xml).
 */
public class AuthenticatorService extends Service {

  private AccountAuthenticator mAuthenticator;

  @Override
  public void onCreate() {
    super.onCreate();
    mAuthenticator = new AccountAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mAuthenticator.getIBinder();
  }
}
