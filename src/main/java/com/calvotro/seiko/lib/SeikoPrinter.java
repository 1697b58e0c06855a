/*
 * Serializes a process's access to the Seiko CAPD247 printer through a lazily created singleton
 * that holds the application context. Each operation checks SeikoCapd247's connection up to TRIES
 * times, sleeping WAIT ms between checks (about 2.5 s at most), and then makes one attempt. A
 * failed print is returned rather than retried.
 */
package com.calvotro.seiko.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.seiko.lib.board.Command;
import com.calvotro.seiko.lib.board.IFDx01Command;
import com.calvotro.seiko.lib.printer.SeikoCapd247;

class SeikoPrinter {

  private static final int WAIT = 250;
  private static final int TRIES = 10;
  private static SeikoPrinter instance = null;

  private final Context context;

  public static SeikoPrinter instance(Context context) {
    if (instance == null) {
      // The application context is stored instead of the caller's, so the long-lived singleton
      // does not hold on to an activity.
      instance = new SeikoPrinter(context.getApplicationContext());
    }
    return instance;
  }

  private SeikoPrinter(Context context) {
    this.context = context;
  }

  public synchronized boolean printBitmap(Bitmap img, boolean feedAndCut) {
    // The loop only repeats while the printer is disconnected, and the first connected pass
    // returns whatever printBitmap reports.
    for (int i = 0; i < TRIES; i++) {
      if (!SeikoCapd247.getInstance(context).isConnected()) {
        SystemClock.sleep(WAIT);
        continue;
      }

      final boolean printed = SeikoCapd247.getInstance(context).printBitmap(img);

      // Feed and cut run only when they are requested and the image printed, so a failed print
      // leaves the paper uncut.
      if (feedAndCut && printed) {
        SeikoCapd247.getInstance(context).lineFeed(4);
        SeikoCapd247.getInstance(context).cutPaper(Command.CUT.PARTIAL);
      }
      return printed;
    }
    return false;
  }

  public synchronized boolean printBitmaps(final PrinterBitmapProvider bmaps) {
    for (int i = 0; i < TRIES; i++) {
      if (!SeikoCapd247.getInstance(context).isConnected()) {
        SystemClock.sleep(WAIT);
        continue;
      }

      final boolean printed = SeikoCapd247.getInstance(context).printBitmaps(bmaps);

      // Unlike printBitmap, this path always feeds four lines and makes a partial cut after a
      // successful print.
      if (printed) {
        SeikoCapd247.getInstance(context).lineFeed(4);
        SeikoCapd247.getInstance(context).cutPaper(Command.CUT.PARTIAL);
      }
      return printed;
    }
    return false;
  }

  public synchronized boolean openCashDrawer() {
    for (int i = 0; i < TRIES; i++) {
      if (SeikoCapd247.getInstance(context).isConnected()) {
        return SeikoCapd247.getInstance(context).getBoard().executeCommand(IFDx01Command.OPEN_DRAWER);
      } else {
        SystemClock.sleep(WAIT);
      }
    }
    return false;
  }

  /**
   * Not synchronized, so it can poll while another thread is printing; it returns false after ten
   * failed checks.
   */
  public boolean isConnected() {
    for (int i = 0; i < TRIES; i++) {
      if (SeikoCapd247.getInstance(context).isConnected()) {
        return true;
      } else {
        SystemClock.sleep(WAIT);
      }
    }
    return false;
  }
}
