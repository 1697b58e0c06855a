package com.calvotro.engine.services.ReceiptPrinterPlugins.image;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.providers.PrintersDiscoveryService;
import com.calvotro.provider.PrintersDiscoverContract;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Type;

import java.util.ArrayList;

/**
 * This service enables the legacy 384-width and 576-width image printing drivers.
 * Note that this intent service must be started using the startService() method.
 */
public class EnableImagePrintService extends IntentService {

  private static final String ACTION_ENABLE = "enable";

  private static final String PREF_ENABLED = "enabled"; // Stores whether the driver should be started or not

  private static final ArrayList<Type> IMAGE_TYPES = new ArrayList<Type>();
  static {
    IMAGE_TYPES.add(LegacyType.IMAGE_384.toType());
    IMAGE_TYPES.add(LegacyType.IMAGE_576.toType());
  }

  public EnableImagePrintService() {
    super(EnableImagePrintService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // On production devices the preference is never written. isEnabled also returns false there,
    // whatever was stored before.
    if (CloverConfig.instance(this).isProd()) {
      ALog.w(this, "Will not enable image printers on production devices");
      return;
    }

    // Any action other than "enable", including a null action, turns the driver off.
    boolean enable = ACTION_ENABLE.equals(intent.getAction());
    ALog.i(this, "Setting image printer driver: %b", enable);
    setEnabled(this, enable);

    // Old entries are removed in both cases. Discovery is started only when enabling, so image
    // printers are re-added only then.
    deleteDiscovered();
    if (enable) {
      startService(new Intent(this, PrintersDiscoveryService.class));
    }
  }

  /**
   * This deletes any discovered printers that have been added and which may have had a stale status.
   * We don't need to add any new ones here, the discovery service will do that if enabled.
   */
  private void deleteDiscovered() {
    Bundle bundle = new Bundle();
    // Both image types are sent with an empty printer list.
    bundle.putParcelableArrayList("type", IMAGE_TYPES);
    bundle.putParcelableArrayList("printers", new ArrayList<>());
    getContentResolver().call(PrintersDiscoverContract.PrintersDiscover.CONTENT_URI, "insertType", null, bundle);
  }

  /**
   * Defaults to false when the preference was never set.
   */
  public static boolean isEnabled(Context context) {
    if (CloverConfig.instance(context).isProd()) {
      return false;
    }
    return context.getSharedPreferences(EnableImagePrintService.class.getName(), MODE_PRIVATE)
        .getBoolean(PREF_ENABLED, false);
  }

  /**
   * apply() writes to disk asynchronously, but the in-memory value changes at once, so isEnabled
   * sees it in the same process.
   */
  private static void setEnabled(Context context, boolean enabled) {
    context.getSharedPreferences(EnableImagePrintService.class.getName(), MODE_PRIVATE)
        .edit()
        .putBoolean(PREF_ENABLED, enabled)
        .apply();
  }
}
