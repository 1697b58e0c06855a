/*
 * Reads the merchant "swiping_enabled" setting as a boolean and declares a three-callback listener
 * interface.
 */
package com.calvotro.common2.payments;

import android.content.Context;

import com.calvotro.settings.CloverSettings;

public class StationSwiping{
  public static boolean isStationSwipingPreferenceEnabled(Context context) {
    String swipingPref = CloverSettings.Merchant.getString(context.getContentResolver(), "swiping_enabled");
    // Boolean.valueOf is true only for "true" in any case, so other text or a missing setting
    // gives false.
    return swipingPref != null && Boolean.TRUE.equals(Boolean.valueOf(swipingPref));
  }

  public interface SwipingEnabledListener {
    void onSwipingEnabled();
    void onOkPressed();
    void onCancelPressed();
  }
}
