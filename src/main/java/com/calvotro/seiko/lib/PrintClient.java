/*
 * Exposes the station's Seiko printer through a small facade in which every instance method
 * forwards to the process-wide SeikoPrinter singleton. Several PrintClient objects therefore share
 * one printer and its locking, and calls may block while the connection is polled.
 */
package com.calvotro.seiko.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;
import com.calvotro.seiko.lib.printer.SeikoCapd247;

import java.util.ArrayList;
import java.util.List;

public class PrintClient {

  protected final Context context;

  public PrintClient(Context context) {
    this.context = context;
  }

  /** True when the Seiko printer app, which then owns the station's printer, is installed. */
  public static boolean isSeikoAppInstalled(Context context) {
    // getPackageInfo throws NameNotFoundException when no package of that name is installed, and
    // that exception becomes false.
    try {
      context.getPackageManager().getPackageInfo("com.calvotro.seiko", 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public boolean openCashDrawer() {
    return SeikoPrinter.instance(context).openCashDrawer();
  }

  /**
   * Reports at most one printer, typed SEIKO_USB and named Station, or an empty list when the
   * connection check gives up after its retries.
   */
  public List<com.calvotro.sdk.v1.printer.Printer> discover() {
    List<com.calvotro.sdk.v1.printer.Printer> result = new ArrayList<>();

    if (SeikoPrinter.instance(context).isConnected()) {
      result.add(new com.calvotro.sdk.v1.printer.Printer.Builder()
          .type(new Type("SEIKO_USB"))
          .name("Station")
          .build());
    }

    return result;
  }

  public List<PrinterStatus> getStatus() {
    // Raw statuses from SeikoCapd247 are converted by this library's own PrinterStatus class and
    // then copied into a fresh list of the SDK's PrinterStatus.
    return new ArrayList<>(com.calvotro.seiko.lib.printer.PrinterStatus.getPrinterStatuses(SeikoCapd247.getPrinterStatuses()));
  }

  public boolean print(android.graphics.Bitmap bitmap, boolean feedAndCut) {
    return SeikoPrinter.instance(context).printBitmap(bitmap, feedAndCut);
  }

  public boolean print(final PrinterBitmapProvider bmaps) {
    // elapsedRealtime is monotonic, so wall-clock changes during the print do not affect the
    // logged duration.
    long start = SystemClock.elapsedRealtime();
    final boolean printed = SeikoPrinter.instance(context).printBitmaps(bmaps);
    ALog.d(this, "time elapsed printing chunk: %dms", SystemClock.elapsedRealtime() - start);
    return printed;
  }

  public boolean isConnected() {
    return SeikoPrinter.instance(context).isConnected();
  }
}
