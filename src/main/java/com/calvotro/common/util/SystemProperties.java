/*
 * Reads Android system properties through reflection on the hidden android.os.SystemProperties
 * class. The static block resolves five get methods once. Typed getters pass them to a shared
 * helper that returns the default when the invoked call throws. getSerial chooses between
 * Build.getSerial and the ro.serialno property depending on the API level.
 */
package com.calvotro.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemProperties {
  private static final Method GET_METHOD_STRING_STRING;
  private static final Method GET_METHOD_STRING;
  private static final Method GET_METHOD_INT;
  private static final Method GET_METHOD_LONG;
  private static final Method GET_METHOD_BOOLEAN;
  static {
    Method getStringString = null;
    Method getString = null;
    Method getInt = null;
    Method getLong = null;
    Method getBoolean = null;
    try {
      ClassLoader classLoader = ClassLoader.getSystemClassLoader();
      Class<?> clazz = classLoader.loadClass("android.os.SystemProperties");
      getStringString = clazz.getMethod("get", String.class, String.class);
      getString = clazz.getMethod("get", String.class);
      getInt = clazz.getMethod("getInt", String.class, int.class);
      getLong = clazz.getMethod("getLong", String.class, long.class);
      getBoolean = clazz.getMethod("getBoolean", String.class, boolean.class);
    } catch (Exception e) {
      Log.w("Clover", e);
    }
    GET_METHOD_STRING_STRING = getStringString;
    GET_METHOD_STRING = getString;
    GET_METHOD_INT = getInt;
    GET_METHOD_LONG = getLong;
    GET_METHOD_BOOLEAN = getBoolean;   
  }
  
  /**
   * @deprecated Use {@link #getSerial()} instead.
   */
  @Deprecated
  public static String getSerial(Context context) {
    return getSerial();
  }

  /**
   * Returns the device's unique serial number.  Returns "unknown" otherwise.
   */
  @TargetApi(Build.VERSION_CODES.O)
  public static String getSerial() {
    // On API 26 and above, Build.getSerial needs the phone-state permission and throws without it.
    // Any exception is swallowed here and leads to "unknown".
    String serial = null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        serial = Build.getSerial();
      } else {
        serial = SystemProperties.get("ro.serialno");
      }
    } catch (Exception ignore) {
    }

    // Both null and "" become "unknown", so callers always get a non-empty string.
    if (TextUtils.isEmpty(serial)) {
      Log.w("Clover", "Could not read device serial");
      serial = "unknown";
    }
    return serial;
  }

  /**
   * @deprecated Use {@link #get(String, String)} instead.
   */
  @Deprecated
  public static String get(Context context, String key, String def) {
    return get(key, def);
  }

  /**
   * The invoked static method receives key and def, and its boxed result is cast to T. If the call
   * throws, the exception is logged and def is returned unchanged.
   */
  private static <T> T get(Method method, String key, T def) {
    try {
      @SuppressWarnings("unchecked")
      T result = (T)method.invoke(null, key, def);
      return result;
    } catch (IllegalAccessException e) {
      Log.w("Clover", e);
    } catch (InvocationTargetException e) {
      Log.w("Clover", e);
    }
    return def;
  }

  public static String get(String key, String def) {
    return get(GET_METHOD_STRING_STRING, key, def);
  }

  /*
   * Get the value for the given key. Returns an empty string if the key is not found.
   */
  public static String get(String key) {
    // Starting from "" means a failed call still returns an empty string rather than null.
    String result = "";
    try {
      result = (String)GET_METHOD_STRING.invoke(null, key);
      return result;
    } catch (IllegalAccessException e) {
      Log.w("Clover", e);
    } catch (InvocationTargetException e) {
      Log.w("Clover", e);
    }
    return result;
  }

  /**
   * def is boxed to Integer for the reflective call, and the Integer result is unboxed on return.
   * getLong and getBoolean below work the same way.
   */
  public static int getInt(String key, int def) {
    return get(GET_METHOD_INT, key, def);
  }

  public static long getLong(String key, long def) {
    return get(GET_METHOD_LONG, key, def);
  }
  
  public static boolean getBoolean(String key, boolean def) {
    return get(GET_METHOD_BOOLEAN, key, def);
  }
}
