package com.calvotro.sdk.util;

import android.os.Build;

/**
 * The device models of the platform (Build.MODEL, from the platform's manufacturer) and their families:
 * station C100; station 2018 C500, C550; mobile C200, C201; mini C300 to C303L; flex C400 to C401E.
 */
public enum Platform {
  C100, C200, C201, C300, C301, C302, C302U, C302E, C302L, C303U, C303E, C303L,
  C400, C400U, C400E, C401U, C401E, C500, C550,
  /** Any device that is none of the models above. */
  OTHER;

  static final String MANUFACTURER = "Clover";

  public enum Feature {
    /** The customer-facing mode of the devices the merchant turns or hands to the customer. */
    CUSTOMER_MODE,
    BATTERY
  }

  public static Platform get() {
    if (MANUFACTURER.equals(Build.MANUFACTURER)) {
      for (Platform p : values()) {
        if (p != OTHER && p.name().equalsIgnoreCase(Build.MODEL)) {
          return p;
        }
      }
    }
    return OTHER;
  }

  public static boolean isClover() {
    return get() != OTHER;
  }

  public static boolean isCloverStation() {
    return get() == C100;
  }

  public static boolean isCloverStation2018() {
    Platform p = get();
    return p == C500 || p == C550;
  }

  public static boolean isCloverMobile() {
    Platform p = get();
    return p == C200 || p == C201;
  }

  public static boolean isCloverMini() {
    return get().name().startsWith("C30");
  }

  public static boolean isCloverFlex() {
    return get().name().startsWith("C40");
  }

  public static boolean supportsFeature(Feature feature) {
    switch (feature) {
      case CUSTOMER_MODE:
        return isCloverMobile() || isCloverMini() || isCloverFlex();
      case BATTERY:
        return isCloverMobile() || isCloverFlex();
      default:
        return false;
    }
  }
}
