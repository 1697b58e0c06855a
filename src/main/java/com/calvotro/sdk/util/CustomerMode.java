package com.calvotro.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Customer mode of the devices that support it: the platform announces each change in the sticky broadcast
 * ACTION_CUSTOMER_MODE (extra EXTRA_CUSTOMER_MODE, a State name); an app leaves the mode through the
 * platform's service provider (CsfContract).
 */
public class CustomerMode {

  public static final String ACTION_CUSTOMER_MODE = "clover.intent.action.CUSTOMER_MODE";
  public static final String EXTRA_CUSTOMER_MODE = "clover.intent.extra.CUSTOMER_MODE";

  public enum State {
    ENABLED, DISABLED
  }

  private CustomerMode() {
  }

  public static State getState(Context context) {
    Intent sticky = context.getApplicationContext().registerReceiver(null, new IntentFilter(ACTION_CUSTOMER_MODE));
    return sticky == null ? State.DISABLED : getStateFromIntent(sticky);
  }

  public static State getStateFromIntent(Intent intent) {
    String state = intent.getStringExtra(EXTRA_CUSTOMER_MODE);
    return State.ENABLED.name().equals(state) ? State.ENABLED : State.DISABLED;
  }

  /** Asks the platform to leave customer mode on the activity's display; false when it refuses or is missing. */
  public static boolean disable(Activity activity) {
    Bundle extras = new Bundle();
    extras.putString(EXTRA_CUSTOMER_MODE, State.DISABLED.name());
    extras.putInt(CsfContract.EXTRA_DISPLAY_ID, activity.getWindowManager().getDefaultDisplay().getDisplayId());
    extras.putBoolean(CsfContract.EXTRA_REQUIRE_PIN, false);
    try {
      return activity.getContentResolver().call(CsfContract.AUTHORITY_URI, CsfContract.SET_CUSTOMER_MODE_METHOD,
          null, extras) != null;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }
}
