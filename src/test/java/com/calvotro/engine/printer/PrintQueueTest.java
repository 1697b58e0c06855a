/*
 * Exercises the print path end to end: a job printed from the client side is queued in the print
 * jobs provider, and the printer's driver drains it when the test runs the started services. Tests
 * check the queue rows, the rendered pages, the printer status table, toasts and the failure
 * notification. They also cover the provider's call methods, the chooser when several printers
 * match, retries scheduled as alarms with a growing backoff, and dropping jobs older than the
 * timeout. Time moves only through the shadow clock and fired alarms, and helpers at the end read
 * the tables as space-joined strings.
 */
package com.calvotro.engine.printer;

import static com.calvotro.engine.printer.Printing.activate;
import static com.calvotro.engine.printer.Printing.hasInk;
import static com.calvotro.engine.printer.Printing.job;
import static com.calvotro.engine.printer.Printing.lines;
import static com.calvotro.engine.printer.Printing.pages;
import static com.calvotro.engine.printer.Printing.printer;
import static com.calvotro.engine.printer.Printing.printerService;
import static com.calvotro.engine.printer.Printing.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.common.printers.status.PrinterStatusContract;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.R;
import com.calvotro.engine.order.OrderService;
import com.calvotro.engine.services.PrintFailedNotificationService;
import com.calvotro.engine.services.PrinterIntentService;
import com.calvotro.provider.PrintJobsContract;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IPrinterService;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v1.printer.job.TextPrintJob;
import com.calvotro.sdk.v3.order.IOrderService;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The print queue: a job from another app, queued for its printer and drained by the printer's driver. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintQueueTest {

  /**
   * This is the prefix of driver service names in servicesRun; a driver is this plus its
   * subpackage and class, such as image.Image.
   */
  private static final String DRIVER = "com.calvotro.engine.services.ReceiptPrinterPlugins.";

  @Rule
  public final EngineRule engine = new EngineRule();

  private Account account;
  private IPrinterService printers;

  @Before
  public void setUp() throws Exception {
    account = activate(engine);
    printers = printerService(engine, account);
  }

  @Test
  public void printsAJobOnItsPrinter() throws Exception {
    // A single 576-dot image printer is the only receipt printer, so the job goes to it without
    // asking.
    Printer printer = printers.setPrinter(printer(LegacyType.IMAGE_576, Category.RECEIPT), new ResultStatus());

    job(TextPrintJob.CREATOR, lines("Hello", "World")).print(engine.app, account);
    // Nothing prints until the started services run: the print service, the image driver and the
    // failure-notification service.
    engine.android.runStartedServices();

    assertTrue(engine.android.servicesRun.toString(), engine.android.servicesRun.containsAll(Arrays.asList(
        "PrintService", DRIVER + "image.Image", "PrintFailedNotificationService")));
    // There is one queue row, with state 2, the state the provider test reads back for a job that
    // has run.
    assertEquals(Arrays.asList(printer.uuid + " -1 2"), jobs("printer_uuid", "type", "state"));
    List<Bitmap> pages = pages();
    assertEquals(1, pages.size());
    // The page is as wide as the printer type's dots, and hasInk shows it is not blank.
    assertEquals(576, pages.get(0).getWidth());
    assertTrue(hasInk(pages.get(0)));
    // The status table has a row for the printer's USB interface.
    assertEquals("USB OK", status("USB"));
    assertEquals(engine.app.getString(R.string.text_print_complete), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void orderTicketMarksItsItemsPrinted() throws Exception {
    printers.setPrinter(printer(LegacyType.IMAGE_576, Category.ORDER), new ResultStatus());
    // Binding by intent reaches the engine's own order service, so the job reads and updates the
    // same order that getOrder returns.
    Intent bind = new Intent("com.calvotro.intent.action.ORDER_SERVICE_V3").setPackage(engine.app.getPackageName())
        .putExtra("clover.intent.extra.ACCOUNT", account);
    IBinder binder = engine.android.bind(bind);
    // the engine's own order connector reaches the order service
    shadowOf(engine.app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(engine.app, OrderService.class), binder);
    IOrderService orders = IOrderService.Stub.asInterface(binder);
    // Both items start unprinted.
    Order order = orders.createOrder(new Order("{\"currency\":\"USD\",\"testMode\":false,\"lineItems\":{\"elements\":["
        + "{\"id\":\"L1\",\"name\":\"Tea\",\"price\":250,\"printed\":false},"
        + "{\"id\":\"L2\",\"name\":\"Cake\",\"price\":400,\"printed\":false}]}}"), new ResultStatus());

    // Only L1 is named, and markPrinted asks that the printed item be flagged.
    new StaticOrderPrintJob.Builder().order(order).itemIds(Collections.singletonList("L1")).markPrinted(true).build()
        .print(engine.app, account);
    engine.android.runStartedServices();

    assertEquals(1, pages().size());
    List<String> printed = new ArrayList<>();
    for (LineItem item : orders.getOrder(order.getId(), new ResultStatus()).getLineItems()) {
      printed.add(item.getId() + " " + item.getPrinted());
    }
    // Only the named item is flagged; L2 stays unprinted.
    assertEquals(Arrays.asList("L1 true", "L2 false"), printed);
    assertEquals(engine.app.getString(R.string.order_print_complete), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void severalPrintersAskWhichOne() throws Exception {
    // Two receipt printers of different widths make the category ambiguous.
    printers.setPrinter(printer(LegacyType.IMAGE_576, Category.RECEIPT), new ResultStatus());
    printers.setPrinter(printer(LegacyType.IMAGE_384, Category.RECEIPT), new ResultStatus());

    job(TextPrintJob.CREATOR, lines("Hello")).print(engine.app, account);
    engine.android.runStartedServices();

    // Instead of printing, the engine starts a chooser for the receipt category, and nothing is
    // queued.
    Intent select = shadowOf(engine.app).getNextStartedActivity();
    assertEquals("com.calvotro.intent.action.START_SELECT_PRINT", select.getAction());
    assertEquals(Category.RECEIPT, select.getParcelableExtra("category"));
    assertEquals(new ArrayList<String>(), jobs("uuid"));
  }

  @Test
  public void providerQueuesAndReportsStates() throws Exception {
    Printer printer = printers.setPrinter(printer(LegacyType.IMAGE_384, Category.RECEIPT), new ResultStatus());
    // The print call takes the printer and the job as parcelables and returns the new job's id
    // under the method's own name as its key.
    Bundle extras = new Bundle();
    extras.putParcelable("printer", printer);
    extras.putParcelable("printJob", job(TextPrintJob.CREATOR, lines("Hi")));
    String id = engine.app.getContentResolver().call(PrintJobsContract.AUTHORITY_URI, "print", null, extras).getString("print");
    assertNotNull(id);
    engine.android.runStartedServices();

    Bundle state = new Bundle();
    state.putString("printerId", printer.uuid);
    // Once the job has run, getState reports 2 for the printer, and getPrintJobIds for state 2
    // lists just this job.
    assertEquals(2, engine.app.getContentResolver().call(PrintJobsContract.AUTHORITY_URI, "getState", null, state).getInt("getState"));
    Bundle done = new Bundle();
    done.putInt("printJobState", 2);
    assertEquals(Arrays.asList(id), engine.app.getContentResolver().call(PrintJobsContract.AUTHORITY_URI, "getPrintJobIds", null, done)
        .getStringArrayList("getPrintJobIds"));

    // a job of a class the engine does not print fails without queueing anything, as does a job with no printer
    extras.putParcelable("printJob", new UnknownPrintJob());
    // The same extras are reused, so the printer stays set while only the job class changes.
    assertNull(engine.app.getContentResolver().call(PrintJobsContract.AUTHORITY_URI, "print", null, extras).getString("print"));
    // This time only the printer is missing, and the job is valid again.
    extras.remove("printer");
    extras.putParcelable("printJob", job(TextPrintJob.CREATOR, lines("Hi")));
    assertNull(engine.app.getContentResolver().call(PrintJobsContract.AUTHORITY_URI, "print", null, extras).getString("print"));
    // Only the row from the first call remains, so neither refusal queued anything.
    assertEquals(1, jobs("uuid").size());
  }

  @Test
  public void failedJobIsRetriedWithBackoffAndDroppedAfterAnHour() throws Exception {
    // a Star USB printer with no Star device attached: its status cannot be read
    Printer printer = printers.setPrinter(printer(LegacyType.STAR_TSP100_USB, Category.RECEIPT), new ResultStatus());
    job(TextPrintJob.CREATOR, lines("Hello")).print(engine.app, account);
    engine.android.runStartedServices();

    // The job stays queued with state 3 and the failure status, and the printer's status row
    // records the same failure.
    assertEquals(Arrays.asList(printer.uuid + " 3 CONNECT_FAILURE"), jobs("printer_uuid", "state", "status"));
    assertEquals("USB CONNECT_FAILURE", status("USB"));
    // The first retry is an alarm with a 5000 ms backoff.
    assertEquals(5000L, retry().getLongExtra("retryBackoff", 0));

    // Moving the clock by the backoff makes that alarm due; firing it reruns the job, which fails
    // again and sets the next backoff to 5000 * 1.25 = 6250.
    ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
    engine.android.fireDueAlarms();
    engine.android.runStartedServices();
    assertEquals(6250L, retry().getLongExtra("retryBackoff", 0));
    // The job is still queued in the failed state.
    assertEquals(Arrays.asList("3"), jobs("state"));

    ContentValues queuedLongAgo = new ContentValues();
    // With no selection, every queued job of the account is backdated one ms past JOB_TIMEOUT, so
    // the next retry drops it instead of printing.
    queuedLongAgo.put("timestamp", System.currentTimeMillis() - PrinterIntentService.JOB_TIMEOUT - 1);
    engine.app.getContentResolver().update(PrintJobsContract.PrintJob.contentUriWithAccount(account), queuedLongAgo, null, null);
    ShadowSystemClock.advanceBy(Duration.ofMillis(6250));
    engine.android.fireDueAlarms();
    engine.android.runStartedServices();
    // The queue is now empty.
    assertEquals(new ArrayList<String>(), jobs("uuid"));
  }

  @Test
  public void failedJobsShowOneNotification() throws Exception {
    printers.setPrinter(printer(LegacyType.STAR_TSP100_USB, Category.RECEIPT), new ResultStatus());
    job(TextPrintJob.CREATOR, lines("Hello")).print(engine.app, account);
    job(TextPrintJob.CREATOR, lines("World")).print(engine.app, account);
    engine.android.runStartedServices();
    // One second on the clock lets the notification be posted, and await waits for it.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    Notification failed = engine.android.await(this::printNotification);
    // The title names the connect failure through the status's display string.
    assertEquals(engine.app.getString(R.string.error_printing_title_details,
        engine.app.getString(com.calvotro.sdk.printers.PrinterStatus.CONNECT_FAILURE.displayId)),
        shadowOf(failed).getContentTitle());

    // Deleting every queued job should clear the notification once the refresh runs.
    engine.app.getContentResolver().delete(PrintJobsContract.PrintJob.contentUriWithAccount(account), null, null);
    // the change reaches the service's observer, whose refresh runs a second later
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    engine.android.await(() -> printNotification() == null);
  }

  /** A job of a class the engine has no print data for. */
  static final class UnknownPrintJob extends PrintJob {
    UnknownPrintJob() {
      super(false, 0);
    }

    /**
     * It asks for a receipt printer, so the category alone does not refuse it.
     */
    @Override
    public Category getPrinterCategory() {
      return Category.RECEIPT;
    }

    /**
     * CREATOR lets the job travel in a Bundle; nothing is written, so an empty job is rebuilt.
     */
    public static final Parcelable.Creator<UnknownPrintJob> CREATOR = new Parcelable.Creator<UnknownPrintJob>() {
      @Override
      public UnknownPrintJob createFromParcel(Parcel in) {
        return new UnknownPrintJob();
      }

      @Override
      public UnknownPrintJob[] newArray(int size) {
        return new UnknownPrintJob[size];
      }
    };
  }

  /**
   * Null means no print-error notification is posted under its tag and id 0, which the tests await
   * in both directions.
   */
  private Notification printNotification() {
    NotificationManager manager = (NotificationManager) engine.app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(PrintFailedNotificationService.NOTIFICATION_PRINT_ERROR_TAG, 0);
  }

  /**
   * The retry alarm is found by the retryBackoff extra on its pending intent; other alarms are
   * skipped, and the test fails if none has it.
   */
  private Intent retry() {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) engine.app.getSystemService(Context.ALARM_SERVICE));
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      if (intent.hasExtra("retryBackoff")) {
        return intent;
      }
    }
    throw new AssertionError("no retry alarm");
  }

  /** The print queue's rows, each as its columns' values joined by spaces. */
  private List<String> jobs(String... columns) {
    // Rows come back in _id order.
    return rows(engine.app.getContentResolver().query(PrintJobsContract.PrintJob.contentUriWithAccount(account),
        null, null, null, "_id"), columns);
  }

  /**
   * Reads one printer interface's status row as printer_id and statuses; get(0) fails if there is
   * none.
   */
  private String status(String printerId) {
    return rows(engine.app.getContentResolver().query(PrinterStatusContract.PrinterStatus.CONTENT_URI, null,
        "printer_id=?", new String[] {printerId}, null), "printer_id", "statuses").get(0);
  }
}
