/*
 * Registers itself on the given context for screen-on and screen-off broadcasts and passes each
 * one to the subclass's onScreenOn or onScreenOff. The registered flag makes a repeated register
 * or unregister call do nothing.
 */
package com.calvotro.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its owner when the screen goes on or off, while registered.
 */
public abstract class ScreenReceiver extends BroadcastReceiver {
  private final Context context;
  private boolean registered;

  public ScreenReceiver(Context context) {
    this.context = context;
  }

  public void register() {
    if (!registered) {
      IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      context.registerReceiver(this, filter);
      registered = true;
    }
  }

  /**
   * Android throws when unregistering a receiver that is not registered, so the flag guards this
   * call.
   */
  public void unregister() {
    if (registered) {
      context.unregisterReceiver(this);
      registered = false;
    }
  }

  /**
   * Any other action is ignored, though the filter only admits these two.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
      onScreenOn();
    } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
      onScreenOff();
    }
  }

  protected abstract void onScreenOn();

  protected abstract void onScreenOff();
}
