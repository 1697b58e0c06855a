package com.calvotro.sdk.v1.app;

import com.calvotro.sdk.v1.Intents;

/**
 * Bind action of the engine's app service, the app notification broadcast, and the extras they carry.
 */
public class AppIntent extends Intents {

  public static final String ACTION_APP_SERVICE = "com.calvotro.sdk.app.intent.action.APP_SERVICE";
  public static final String ACTION_APP_NOTIFICATION = "com.calvotro.sdk.app.intent.action.APP_NOTIFICATION";

  private AppIntent() {
  }
}
