package com.calvotro.sdk.v1;

import android.accounts.Account;
import android.content.Intent;

/**
 * The extras a service connector puts on its bind intent, read back by the services through the *Intent
 * helpers that extend this class.
 */
public class Intents {

  public static final String EXTRA_ACCOUNT = "clover.intent.extra.ACCOUNT";
  public static final String EXTRA_VERSION = "clover.intent.extra.VERSION";

  protected Intents() {
  }

  public static Account getAccount(Intent intent) {
    return intent.getParcelableExtra(EXTRA_ACCOUNT);
  }

  /** The interface version the client asked for, 1 when it names none. */
  public static int getVersion(Intent intent) {
    return intent.getIntExtra(EXTRA_VERSION, 1);
  }
}
