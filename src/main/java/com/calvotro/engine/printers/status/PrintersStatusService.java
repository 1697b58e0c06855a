/*
 * Each intent carrying an "account" extra makes the service fetch a printer list from the
 * subclass's getPrinters, pick a status worker for each printer by its type, and run those workers
 * on a shared cached thread pool. Every worker blocks on a shared start latch that is released
 * only after all of them have been submitted, then asks its printer for status and writes the
 * result into the status provider. The service waits up to 30 seconds for a done latch that each
 * printer counts down exactly once, whether it is handled, filtered out or unsupported. It then
 * cancels any workers still running and sets an alarm to run the same service again an hour later.
 */
package com.calvotro.engine.printers.status;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.printers.status.PrinterStatusContract;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.engine.services.ReceiptPrinterPlugins.Star.PrinterFunctions;
import com.calvotro.engine.services.ReceiptPrinterPlugins.Star.StarPrinter;
import com.calvotro.engine.services.ReceiptPrinterPlugins.bayleaf.Bayleaf;
import com.calvotro.engine.services.ReceiptPrinterPlugins.figleaf.Figleaf;
import com.calvotro.engine.services.ReceiptPrinterPlugins.goldenoak.Goldenoak;
import com.calvotro.engine.services.ReceiptPrinterPlugins.hasar.Hasar1GenUSB;
import com.calvotro.engine.services.ReceiptPrinterPlugins.hasar.Hasar2GenEthernet;
import com.calvotro.engine.services.ReceiptPrinterPlugins.hasar.Hasar2GenUSB;
import com.calvotro.engine.services.ReceiptPrinterPlugins.image.Image;
import com.calvotro.engine.services.ReceiptPrinterPlugins.seiko.SeikoMini;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;
import com.calvotro.sdk.v1.printer.UnknownTypeException;
import com.calvotro.seiko.lib.PrintClient;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Given a list of {@link com.calvotro.sdk.v1.printer.Printer printers} issue ASYNC report status
 * requests and wait for the response, store with timestamp
 *
 */
public abstract class PrintersStatusService extends IntentService {

  /**
   * Check every hour
   */
  protected static final long SCHEDULE_INTERVAL = 1000 * 60 * 60;

  private static final String EXTRA_STAGE = "stage";
  /**
   * Static, so all service instances share one pool; a cached pool adds a thread for each
   * concurrent worker, and the threads are named after this class.
   */
  private static final ExecutorService exec = Executors.newCachedThreadPool(
      new NamingThreadFactory(PrintersStatusService.class.getName()));

  /**
   * Must return a non-null list, because its size sets the count of doneSignal.
   */
  protected abstract List<Printer> getPrinters(Intent intent);

  public PrintersStatusService() {
    // The name passed to IntentService names its worker thread.
    super(PrintersStatusService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    List<Future<?>> futures = new ArrayList<Future<?>>();

    Account account = intent.getParcelableExtra("account");
    if (account == null) {
      // Returning before the try block skips the finally, so no alarm is set and the hourly cycle
      // stops until start is called again.
      return;
    }
    try {
      List<Printer> printers = getPrinters(intent);
      // the main await and countdown are used to coordinate 2 things, the editLatch to coordinate the printers
      // and the doneSignal that is switched when the last printer is done processing.  This is regardless
      // of success or failure.
      CountDownLatch editLatch = new CountDownLatch(1);
      // Holds one count per printer, so each printer that gets no worker must count down here in
      // the loop; for example, with three printers, one filtered out and one of an unknown type,
      // two counts are removed in the loop and one by the remaining worker.
      CountDownLatch doneSignal = new CountDownLatch(printers.size());

      Type queryPrinterType = intent.getParcelableExtra("printerTypes");
      for (Printer printer : printers) {
        // The optional "printerTypes" extra restricts the run to printers of that one type;
        // without it every printer is checked.
        if (queryPrinterType != null && !queryPrinterType.equals(printer.getType())) {
          doneSignal.countDown();
          continue;
        }
        Runnable worker = getStatusWorker(this, printer, editLatch, doneSignal);
        if (worker != null) {
          futures.add(exec.submit(worker));
        } else {
          doneSignal.countDown();
        }
      }

      // Releases all submitted workers at once, only after the submission loop has finished.
      editLatch.countDown();
      try {
        // The timeout result is ignored; after 30 seconds the method proceeds whether or not every
        // printer has reported.
        doneSignal.await(30, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // don't care
      }
    } finally {
      for (Future<?> future : futures) {
        // cancel(true) interrupts workers still running and stops queued ones from starting;
        // finished futures are unaffected.
        future.cancel(true);
      }
      // Rescheduling sits in the finally, so it also happens when getPrinters or the loop throws.
      this.schedule();
    }
  }

  /**
   * Maps a printer's type to a worker that shares the given latches; it returns null when no
   * worker fits, and the caller must then count jobDone down itself.
   */
  public static Runnable getStatusWorker(Context context, Printer p, CountDownLatch editLatch, CountDownLatch jobDone) {
    try {
      LegacyType type = LegacyType.fromType(p.getType());
      switch (type) {
        case HASAR_2GEN_USB:
        case HASAR_1GEN_USB:
        case HASAR_2GEN_ETH:
          return new HasarPrinterStatusWorker(context, p, editLatch, jobDone);
        case STAR_TSP100_USB:
        case STAR_TSP100_ETHERNET:
        case STAR_TSP700_ETHERNET:
          return new StarPrinterStatusWorker(context, p, editLatch, jobDone);
        case SEIKO_USB:
          return new SeikoPrinterStatusWorker(context, p, editLatch, jobDone);
        case FIGLEAF_BT:
          return new FigleafPrinterStatusWorker(context, p, editLatch, jobDone);
        case SEIKO_MINI_USB:
          return new SeikoMiniPrinterStatusWorker(context, p, editLatch, jobDone);
        case BAYLEAF_USB:
          return new BayleafPrinterStatusWorker(context, p, editLatch, jobDone);
        case GOLDEN_OAK_USB:
        case ACORN_USB:
          return new GoldenoakPrinterStatusWorker(context, p, editLatch, jobDone);
        case IMAGE_384:
        case IMAGE_576:
          return new ImagePrinterStatusWorker(context, p, editLatch, jobDone);
        default:
          // This branch covers a type that LegacyType recognises but that has no worker here; the
          // catch below covers a type that fromType rejects.
          ALog.e(PrintersStatusService.class, "unhandled printer type: %s", p.getType());
          break;
      }
    } catch (UnknownTypeException e) {
      ALog.w(PrintersStatusService.class, e, "unhandled printer type: %s", p.getType());
    }
    return null;
  }

  /**
   * Starts the configured-printers subclass at once with the device's current account, which
   * begins the hourly cycle.
   */
  public static void start(Context context) {
    Intent i = new Intent(context, ConfiguredPrinterStatusService.class);
    i.putExtra("account", CloverAccount.getAccount(context));
    context.startService(i);
  }

  protected void schedule() {
    AlarmManager alarmManager = ((AlarmManager) this.getSystemService(ALARM_SERVICE));
    // Uses the concrete class, so the alarm restarts whichever subclass is running.
    Intent i = new Intent(this, this.getClass());
    i.putExtra("account", CloverAccount.getAccount(this));

    // Request code 0 with the same intent matches any existing PendingIntent, so set replaces the
    // previous alarm instead of adding another one.
    PendingIntent pending = PendingIntent.getService(this, 0, i,
        PendingIntent.FLAG_UPDATE_CURRENT);
    // Fires 3,600,000 ms after now on the elapsed clock and wakes the device if it is asleep.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SCHEDULE_INTERVAL,
        pending);
  }

  /**
   * Runnable base for all printer workers: it waits for the start latch, runs getStatus, and
   * always counts down the done latch.
   */
  private abstract static class StatusWorker implements Runnable {
    protected final Context context;
    protected final Printer printer;
    protected final CountDownLatch startSignal;
    protected final CountDownLatch doneSignal;

    StatusWorker(Context context, Printer printer, CountDownLatch startSignal, CountDownLatch doneSignal) {
      // Keeps the application context, so pool threads do not hold on to the service instance
      // after it has stopped.
      this.context = context.getApplicationContext();
      this.printer = printer;
      this.startSignal = startSignal;
      this.doneSignal = doneSignal;
    }

    protected abstract void getStatus();

    @Override
    public final void run() {
      try {
        // An interrupted wait is ignored and the worker goes on to query the printer anyway.
        this.startSignal.await();
      } catch (InterruptedException e) {
        // don't care
      }
      try {
        this.getStatus();
      } finally {
        // The count-down in finally keeps doneSignal accurate when getStatus throws; in that case
        // no row is written for the printer.
        this.doneSignal.countDown();
      }
    }

    /**
     * Writes one row through the provider; its replace-on-conflict insert keeps only the newest
     * status for the printer's id.
     */
    protected void updateStatus(List<PrinterStatus> statusCodes, Printer printer) {
      ContentValues values = new ContentValues();
      values.put("printer_id", PrinterStatusContract.getPrinterId(printer));
      values.put("statuses", PrinterStatus.toStringList(statusCodes));
      // Timestamp.toString gives a local time as yyyy-mm-dd hh:mm:ss.fffffffff.
      values.put("updated", new Timestamp(System.currentTimeMillis()).toString());
      context.getContentResolver().insert(PrinterStatusContract.PrinterStatus.CONTENT_URI, values);
    }
  }

  private static final class HasarPrinterStatusWorker extends StatusWorker {
    HasarPrinterStatusWorker(Context context, Printer printer, CountDownLatch startSignal, CountDownLatch doneSignal) {
      super(context, printer, startSignal, doneSignal);
    }

    @Override
    protected void getStatus() {
      ALog.d(this, "starting getting printer status for printer: %s", printer);
      List<PrinterStatus> statuses;
      try {
        LegacyType printType = LegacyType.fromType(printer.type);
        switch (printType) {
          case HASAR_1GEN_USB:
            statuses = Hasar1GenUSB.getPrinterStatus(context, printer);
            break;
          case HASAR_2GEN_USB:
            statuses = Hasar2GenUSB.getPrinterStatus(context, printer);
            break;
          case HASAR_2GEN_ETH:
            statuses = Hasar2GenEthernet.getPrinterStatus(context, printer);
            break;
          default:
            // Thrown into the catch below, so the printer is recorded with CONNECT_FAILURE.
            throw new UnsupportedOperationException("Unable to handle printer type " + printer.type);
        }
      } catch (Exception e) {
        //Unexpected errors from printer api
        ALog.i(this, "unable to retrieve status from printer: %s, exception: %s", printer, e.toString());
        // Every exception becomes a single CONNECT_FAILURE status, so a row is still written for
        // an unreachable printer.
        statuses = new ArrayList<PrinterStatus>(Arrays.asList(PrinterStatus.CONNECT_FAILURE));
      }
      updateStatus(statuses, printer);
      ALog.d(this, "finished getting printer status for printer: %s, statuses: %s", printer, statuses);
    }
  }

  private static final class StarPrinterStatusWorker extends StatusWorker {
    StarPrinterStatusWorker(Context context, Printer printer, CountDownLatch startSignal, CountDownLatch doneSignal) {
      super(context, printer, startSignal, doneSignal);
    }

    @Override
    protected void getStatus() {
      ALog.d(this, "starting getting printer status for printer: %s", printer);
      // A printer without a mac is addressed as "USB:"; otherwise the prefix is "TCP:" followed by
      // the printer's ip.
      String prefix = printer.mac == null ? "USB:" : "TCP:" + printer.ip;
      List<PrinterStatus> statuses;
      try {
        statuses = StarPrinter.toPrinterStatus(PrinterFunctions.CheckStatus(context, prefix, ""));
      } catch (Exception e) {
        //Unexpected errors from printer api
        ALog.i(this, "unable to retrieve status from printer: %s, exception: %s", printer, e.toString());
        statuses = new ArrayList<PrinterStatus>(Arrays.asList(PrinterStatus.CONNECT_FAILURE));
      }
      updateStatus(statuses, printer);
      ALog.d(this, "finished getting printer status for printer: %s, statuses: %s", printer, statuses);
    }
  }

  private static final class SeikoPrinterStatusWorker extends StatusWorker {
    SeikoPrinterStatusWorker(Context context, Printer printer, CountDownLatch startSignal, CountDownLatch doneSignal) {
      super(context, printer, startSignal, doneSignal);
    }

    @Override
    protected void getStatus() {
      ALog.d(this, "starting getting printer status for printer: %s", printer);
      // There is no catch here, so a failing client call ends the worker with no row written,
      // although doneSignal is still counted down.
      List<PrinterStatus> statuses = new ArrayList<PrinterStatus>(
          new PrintClient(context).getStatus()
      );
      updateStatus(statuses, printer);
      ALog.d(this, "finished getting printer status for printer: %s, statuses: %s", printer, statuses);
    }
  }

  private static final class ImagePrinterStatusWorker extends StatusWorker {
    ImagePrinterStatusWorker(Context context, Printer printer, CountDownLatch startSignal, CountDownLatch doneSignal) {
      super(context, printer, startSignal, doneSignal);
    }

    @Override
    protected void getStatus() {
      ALog.d(this, "starting getting printer status for printer: %s", printer);
      List<PrinterStatus> statuses;

      // Exceptions from Image propagate to run, leaving the previous row in place.
      statuses = Image.getStatus(context);
      updateStatus(statuses, printer);
      ALog.d(this, "finished getting printer status for printer: %s, statuses: %s", printer, statuses);
    }
  }

  public static final class FigleafPrinterStatusWorker extends StatusWorker {
    FigleafPrinterStatusWorker(Context context, Printer printer, CountDownLatch startSignal, CountDownLatch doneSignal) {
      super(context, printer, startSignal, doneSignal);
    }

    @Override
    protected void getStatus() {
      ALog.d(this, "starting getting printer status for printer: %s", printer);
      // The result is copied into a new list before it is stored; an exception skips the write.
      List<PrinterStatus> statuses = new ArrayList<PrinterStatus>(Figleaf.getStatus(context, printer));
      updateStatus(statuses, printer);
      ALog.d(this, "finished getting printer status for printer: %s, statuses: %s", printer, statuses);
    }
  }

  public static final class SeikoMiniPrinterStatusWorker extends StatusWorker {
    SeikoMiniPrinterStatusWorker(Context context, Printer printer, CountDownLatch startSignal, CountDownLatch doneSignal) {
      super(context, printer, startSignal, doneSignal);
    }

    @Override
    protected void getStatus() {
      ALog.d(this, "starting getting printer status for printer: %s", printer);
      // As with the other workers that have no catch, an exception here means no status row is
      // written for this run.
      List<PrinterStatus> statuses = SeikoMini.getStatus(context);
      updateStatus(statuses, printer);
      ALog.d(this, "finished getting printer status for printer: %s, statuses: %s", printer, statuses);
    }
  }

  public static final class BayleafPrinterStatusWorker extends StatusWorker {
    BayleafPrinterStatusWorker(Context context, Printer printer, CountDownLatch startSignal, CountDownLatch doneSignal) {
      super(context, printer, startSignal, doneSignal);
    }

    @Override
    protected void getStatus() {
      ALog.d(this, "starting getting printer status for printer: %s", printer);
      // The status comes from the context alone; the printer object is used only as the row key.
      List<PrinterStatus> statuses = Bayleaf.getStatus(context);
      updateStatus(statuses, printer);
      ALog.d(this, "finished getting printer status for printer: %s, statuses: %s", printer, statuses);
    }
  }

  public static final class GoldenoakPrinterStatusWorker extends StatusWorker {
    GoldenoakPrinterStatusWorker(Context context, Printer printer, CountDownLatch startSignal, CountDownLatch doneSignal) {
      super(context, printer, startSignal, doneSignal);
    }

    @Override
    protected void getStatus() {
      ALog.d(this, "starting getting printer status for printer: %s", printer);
      // The same Goldenoak call serves both the GOLDEN_OAK_USB and ACORN_USB types.
      List<PrinterStatus> statuses = Goldenoak.getStatus(context);
      updateStatus(statuses, printer);
      ALog.d(this, "finished getting printer status for printer: %s, statuses: %s", printer, statuses);
    }
  }
}
