package com.calvotro.common.util;

import android.content.Context;
import android.content.Intent;

import com.calvotro.sdk.util.Platform;

public class LoadKey {
  public static void start(Context context, String merchantId, boolean force) {
    Intent intent = new Intent("com.calvotro.intent.action.LOAD_KEY");
    intent.putExtra("merchantId", merchantId);
    intent.putExtra("force", force);
    // Naming the package makes the service intent explicit, which startService requires on newer
    // Android.
    intent.setPackage("com.calvotro.engine");
    // A station's own reader (Yj1) takes its key through MsrLoadKeyService, USB readers through LoadKeyService.
    if (Platform.isCloverStation()) {
      intent.setClassName("com.calvotro.engine", "com.calvotro.engine.msr.MsrLoadKeyService");
    }
    context.startService(intent);
  }
}
