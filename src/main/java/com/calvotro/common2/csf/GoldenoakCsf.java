/*
 * Goldenoak devices use this table to decide which service calls they support: each remote method
 * name maps to the minimum service API version, checked by CallCsf.isImplemented. For example, at
 * version 7 writeCrashConfigs (needs 6) is dispatched, while setPlatformLogging (needs 8) is only
 * logged as unsupported. The table has no getAndroidId entry, so that value always comes from the
 * secure setting.
 */
package com.calvotro.common2.csf;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class GoldenoakCsf extends CallCsf {
  private static final Map<String, Integer> IMPLEMENTED_VERSIONS = Collections.unmodifiableMap(
      new HashMap<String, Integer>() { {
        put("setRebootTime",                 1);
        put("writeBarcodereaderUsbIds",      3);
        put("sendDebug",                     3);
        put("setApplicationEnabledSetting",  3);
        put("setComponentEnabledSetting",    3);
        put("changeTarget",                  3);
        put("exec",                          3);
        put("swipeUnlockSupported",          4);
        put("writeCrashConfigs",             6);
        put("getVerifyPasswordToken",        7);
        put("setPlatformLogging",            8);

        put("masterClear",                   1);
      } });

  GoldenoakCsf(final Context context) {
    super(context);
  }

  protected Map<String, Integer> getImplementedVersions() {
    return IMPLEMENTED_VERSIONS;
  }
}
