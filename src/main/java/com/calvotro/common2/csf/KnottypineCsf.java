/*
 * Tells the CallCsf superclass which named calls this variant supports and the integer version
 * tied to each, by returning a fixed read-only table from getImplementedVersions; the constructor
 * only passes the Context upward.
 */
package com.calvotro.common2.csf;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class KnottypineCsf extends CallCsf {

  /**
   * Built once at class load by double-brace initialization and then wrapped read-only, so any put
   * on the returned map throws UnsupportedOperationException.
   */
  private static final Map<String, Integer> IMPLEMENTED_VERSIONS = Collections.unmodifiableMap(new HashMap<String, Integer>() {{
    put("writeBarcodereaderUsbIds", 3);
    put("sendDebug", 3);
    put("setApplicationEnabledSetting", 3);
    put("setComponentEnabledSetting", 3);
    put("setUsbWhitelistEnabled", 3);
    put("changeTarget", 3);
    put("exec", 3);
    put("swipeUnlockSupported", 4);
    put("writeCrashConfigs", 6);
  }});

  KnottypineCsf(Context ctx) {
    super(ctx);
  }

  @Override
  protected Map<String, Integer> getImplementedVersions() {
    return IMPLEMENTED_VERSIONS;
  }

}
