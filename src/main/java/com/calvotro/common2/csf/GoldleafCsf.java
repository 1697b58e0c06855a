/*
 * Devices named "cardhu" use this table to decide which service calls they support: each remote
 * method name maps to the minimum service API version, checked by CallCsf.isImplemented. At
 * version 5, for example, writeCrashConfigs is dispatched but setPlatformLogging (needs 7) is
 * logged as unsupported. The table has no "exec" entry, so a check for that name is false at every
 * version.
 */
package com.calvotro.common2.csf;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class GoldleafCsf extends CallCsf {
  private static final String TAG = GoldleafCsf.class.getSimpleName();

  private static final Map<String, Integer> IMPLEMENTED_VERSIONS = Collections.unmodifiableMap(
      new HashMap<String, Integer>() { {
        put("setRebootTime",                 1);
        put("writeBarcodereaderUsbIds",      1);
        put("sendDebug",                     1);
        put("setApplicationEnabledSetting",  1);
        put("setComponentEnabledSetting",    1);
        put("changeTarget",                  2);
        put("swipeUnlockSupported",          4);
        put("writeCrashConfigs",             5);
        put("setPlatformLogging",            7);

        put("masterClear",                   1);
      } });

  GoldleafCsf(final Context context) {
    super(context);
  }

  protected Map<String, Integer> getImplementedVersions() {
    return IMPLEMENTED_VERSIONS;
  }
}
