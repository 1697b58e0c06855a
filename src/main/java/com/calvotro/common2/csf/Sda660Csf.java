/*
 * Devices named "knottypine", "hollowpine" and "bambooleaf" use this table to decide which service
 * calls they support: each remote method name maps to the minimum service API version, checked in
 * CallCsf.isImplemented. It is the only table with getAndroidId. At version 8, for example, the
 * Android ID comes from the service call, while setPlatformLogging (needs 9) is logged as
 * unsupported.
 */
package com.calvotro.common2.csf;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class Sda660Csf extends CallCsf {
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
        put("getAndroidId",                  7);
        put("setPlatformLogging",            9);
        put("getVerifyPasswordToken",        12);
        put("getSbDetails",                  13);
        put("masterClear",                   1);
      } });

  Sda660Csf(final Context context) {
    super(context);
  }

  protected Map<String, Integer> getImplementedVersions() {
    return IMPLEMENTED_VERSIONS;
  }
}
