/*
 * Bayleaf devices use this table to decide which service calls they support: each remote method
 * name maps to the lowest service API version that has it, and CallCsf.isImplemented compares the
 * device's version against it. For example, at version 4 sendDebug (needs 2) is dispatched, while
 * writeCrashConfigs (needs 5) is only logged as unsupported. There is no getAndroidId entry, so
 * getAndroidId falls back to the secure setting.
 */
package com.calvotro.common2.csf;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class BayleafCsf extends CallCsf {
  private static final Map<String, Integer> IMPLEMENTED_VERSIONS = Collections.unmodifiableMap(
      new HashMap<String, Integer>() { {
        put("setRebootTime",                 1);
        put("writeBarcodereaderUsbIds",      2);
        put("sendDebug",                     2);
        put("setApplicationEnabledSetting",  2);
        put("setComponentEnabledSetting",    2);
        put("changeTarget",                  2);
        put("exec",                          3);
        put("swipeUnlockSupported",          4);
        put("writeCrashConfigs",             5);
        put("setPlatformLogging",            6);

        put("masterClear",                   1);
      } });

  BayleafCsf(final Context context) {
    super(context);
  }

  protected Map<String, Integer> getImplementedVersions() {
    return IMPLEMENTED_VERSIONS;
  }
}
