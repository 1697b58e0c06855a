/*
 * Keeps stored network printer addresses current. Each saved printer for the account is matched by
 * MAC address to a freshly discovered one, and when the IP differs the printer is saved again with
 * the new IP. The printer status service is then started, and each printer whose address changed
 * gets its print queue started. Runs are throttled to one per two minutes across all intents this
 * process handles.
 */
package com.calvotro.engine.printers;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.printer.PrinterServiceImpl;
import com.calvotro.engine.printers.status.PrintersStatusService;
import com.calvotro.sdk.v1.printer.PrintQueue;
import com.calvotro.sdk.v1.printer.Printer;

import java.util.ArrayList;
import java.util.List;

public class CoalescePrintersService extends IntentService {

  /**
   * Minimum gap between runs in milliseconds, which is two minutes.
   */
  private static final long RUN_INTERVAL = 120000L;
  /**
   * Static and volatile so the throttle holds across service instances in the same process and
   * each thread reads the latest value; -1 means no run has happened yet.
   */
  private static volatile long last = -1L;

  public CoalescePrintersService() {
    super(CoalescePrintersService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    long now = System.currentTimeMillis();
    // Example: after a run at t=1000, an intent at t=60000 logs 61000 ms left and returns, while
    // one at t=121000 or later runs.
    if (last != -1 && (last + RUN_INTERVAL) > now) {
      ALog.i(this, "called too frequently, %dms until next run allowed", (last + RUN_INTERVAL) - now);
      return;
    }

    // The time is recorded before the account check, so an intent without an account still starts
    // the two-minute wait.
    last = System.currentTimeMillis();

    Account account = intent.getParcelableExtra("account");
    if (account == null) {
      return;
    }

    PrinterServiceImpl printerService = new PrinterServiceImpl(this, account);

    List<Printer> merchantPrinters = printerService.get();
    List<Printer> discoveredPrinters = new Discoverer(this).discover();

    List<Printer> restartQueues = new ArrayList<Printer>();

    for (Printer merchantPrinter : merchantPrinters) {
      // Saved printers without a MAC cannot be matched and are left as they are.
      if (merchantPrinter.mac == null) {
        continue;
      }

      for (Printer discoveredPrinter : discoveredPrinters) {
        // The first discovered printer with the same MAC decides; the break ends the scan whether
        // or not its IP differed.
        if (equals(merchantPrinter.mac, discoveredPrinter.mac)) {
          if (!equals(merchantPrinter.ip, discoveredPrinter.ip)) {
            Printer p = new Printer.Builder()
                .printer(merchantPrinter)
                .ip(discoveredPrinter.ip)
                .build();
            restartQueues.add(p);
            printerService.set(p);
            ALog.i(this, "re-assigned IP for printer: %s (%s --> %s)", p, merchantPrinter.ip, discoveredPrinter.ip);
          }

          break;
        }
      }
    }

    if (!restartQueues.isEmpty()) {
      PrintersStatusService.start(this);
    }

    for (Printer p : restartQueues) {
      PrintQueue.start(this, account, p);
      ALog.i(this, "starting print queue for printer: %s", p);
    }
  }

  /**
   * Equality that tolerates null: two nulls match, and one null against a value does not.
   */
  private static boolean equals(Object o1, Object o2) {
    if (o1 == o2) {
      return true;
    }

    if (o1 == null || o2 == null) {
      return false;
    }

    return o1.equals(o2);
  }
}
