/*
 * Serves the same printer operations as the pipe-based client, but runs them directly on the
 * in-process SeikoPrinter singleton, looked up from the context on each call.
 */
package com.calvotro.seiko.lib;

import android.content.Context;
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

public class InternalPrintClient extends PrintClient {

  public InternalPrintClient(Context context) {
    super(context);
  }

  @Override
  public boolean openCashDrawer() {
    return SeikoPrinter.instance(context).openCashDrawer();
  }

  @Override
  public List<Printer> discover() {
    List<Printer> printers = new ArrayList<Printer>();

    if (SeikoPrinter.instance(context).isConnected()) {
      // At most one printer is reported, a fixed SEIKO_USB entry named Station, and only while the
      // printer is connected; otherwise the list is empty.
      printers.add(new Printer.Builder().type(new Type("SEIKO_USB")).name("Station").build());
    }

    return printers;
  }

  @Override
  public List<PrinterStatus> getStatus() {
    // Statuses come from SeikoCapd247 and are converted by the package's own PrinterStatus helper
    // before being copied into a new list.
    return new ArrayList<>(com.calvotro.seiko.lib.printer.PrinterStatus.getPrinterStatuses(SeikoCapd247.getPrinterStatuses()));
  }

  @Override
  public boolean print(Bitmap bitmap, boolean cut) {
    return SeikoPrinter.instance(context).printBitmap(bitmap, cut);
  }

  @Override
  public boolean print(PrinterBitmapProvider provider) {
    // elapsedRealtime is monotonic, so the logged duration is not skewed by wall-clock changes
    // during a long print.
    long start = SystemClock.elapsedRealtime();
    boolean result = SeikoPrinter.instance(context).printBitmaps(provider);
    long elapsed = SystemClock.elapsedRealtime() - start;
    ALog.i(this, "time elapsed printing chunk: %dms", elapsed);
    return result;
  }

  public boolean isConnected() {
    return SeikoPrinter.instance(context).isConnected();
  }
}
