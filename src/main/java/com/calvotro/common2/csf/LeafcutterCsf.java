/*
 * Devices named "leafcutter" and "maplecutter" use this table to decide which service calls they
 * support: each remote method name maps to the minimum service API version, compared in
 * CallCsf.isImplemented. At version 1, for example, sendDebug is dispatched but
 * writeBarcodereaderUsbIds (needs 2) is logged as unsupported.
 */
package com.calvotro.common2.csf;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class LeafcutterCsf extends CallCsf {
  private static final Map<String, Integer> IMPLEMENTED_VERSIONS = Collections.unmodifiableMap(
      new HashMap<String, Integer>() { {
        put("setRebootTime",                 1);
        put("sendDebug",                     1);
        put("setApplicationEnabledSetting",  1);
        put("setComponentEnabledSetting",    1);

        put("writeBarcodereaderUsbIds",      2);
        put("changeTarget",                  2);

        put("swipeUnlockSupported",          5);
        put("writeCrashConfigs",             6);
        put("setPlatformLogging",            7);

        put("masterClear",                   1);
      } });

  LeafcutterCsf(final Context context) {
    super(context);
  }

  protected Map<String, Integer> getImplementedVersions() {
    return IMPLEMENTED_VERSIONS;
  }
}
