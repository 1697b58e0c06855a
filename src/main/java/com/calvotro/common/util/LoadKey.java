package com.calvotro.common.util;

import android.content.Context;
import android.content.Intent;

public class LoadKey {
  public static void start(Context context, String merchantId, boolean force) {
    Intent intent = new Intent("com.calvotro.intent.action.LOAD_KEY");
    intent.putExtra("merchantId", merchantId);
    intent.putExtra("force", force);
    // Naming the package makes the service intent explicit, which startService requires on newer
    // Android.
    intent.setPackage("com.calvotro.engine");
    context.startService(intent);
  }
}
