package com.calvotro.sdk.v3.apps;

import com.calvotro.sdk.v1.Intents;

/**
 * Bind action of the engine's apps service (v3), and the account and version extras it reads.
 */
public class AppsIntent extends Intents {

  public static final String ACTION_APPS_SERVICE = "com.calvotro.sdk.apps.intent.action.APPS_SERVICE";

  private AppsIntent() {
  }
}
