/*
 * Reacts to package broadcasts by closing the shared SeikoCapd247 printer instance once the
 * com.calvotro.seiko app is present, and only on devices where Platform.isCloverStation() holds.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.seiko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvotro.sdk.util.Platform;
import com.calvotro.seiko.lib.PrintClient;
import com.calvotro.seiko.lib.printer.SeikoCapd247;

public class SeikoPackageReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Platform.isCloverStation()) {
      return;
    }

    Uri data = intent.getData();
    // Package broadcasts carry a "package:<name>" URI, so the scheme-specific part is the package
    // name; a missing URI yields null, which fails the check below.
    String packageName = data != null ? data.getSchemeSpecificPart() : null;

    if (!"com.calvotro.seiko".equals(packageName)) {
      return;
    }

    // When the Seiko app is installed, close the currently open printer instance.
    if (PrintClient.isSeikoAppInstalled(context)) {
      SeikoCapd247.closeInstance();
    }
  }
}
