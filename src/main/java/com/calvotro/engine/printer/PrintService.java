/*
 * Receives print requests as intents, checks them and sends each job to a printer queue, on the
 * IntentService worker thread. onHandleIntent reads the account, job and optional printer from
 * extras and looks up the merchant. A reprint the active employee may not make is diverted to an
 * authentication screen carrying a copy of the request with reprint allowed. Without a given
 * printer, one is chosen from the job's printer category or the user is asked. doEnqueue then
 * queues the job, counts it, marks line items printed when asked and shows a toast on the main
 * thread.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.Toast;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.engine.employee.AuthenticateEmployeeActivity;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.StaticBillPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PrintService extends IntentService
{
  /**
   * Bound to the main looper because onHandleIntent and doEnqueue run off the main thread, and the
   * toast must be shown from it.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper());

  public PrintService() {
    // IntentService uses this name for its worker thread.
    super(PrintService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Account account = null;
    PrintJob printJob = null;
    Printer printer = null;

    // A failed unparcel leaves the remaining extras null, so the account or job checks below end
    // the request.
    try {
      // Unparcel...
      account = intent.getParcelableExtra("clover.intent.extra.ACCOUNT");
      printJob = intent.getParcelableExtra("clover.intent.extra.PRINT_JOB");
      printer = intent.getParcelableExtra("clover.intent.extra.PRINTER");
    } catch(Throwable t) {
      // unable to unparcel
      ALog.e(this, "unable to unparcel extras");
    }

    if (account == null) {
      ALog.w(this, "no account extra");
      return;
    }

    if (printJob == null) {
      ALog.w(this, "no print job extra");
      return;
    }

    Merchant merchant = MerchantFactory.getByAccount(this, account);
    if(merchant == null) {
      ALog.e(this, "unable to obtain merchant for account: %s", account);
      return;
    }

    // A missing employee is only logged; the reprint check then treats the caller as having the
    // EMPLOYEE role.
    Employee employee = merchant.getActiveEmployee();
    if (employee == null) {
      ALog.d(this, "no active employee for account: %s", account);
    }

    // Permissions check for reprint
    if(isReprint(printJob) && !isReprintAllowed(printJob)) {
      // For example, no active employee and a merchant whose receipt settings require a manager
      // for reprints gives role EMPLOYEE, so the request goes to authentication instead of
      // printing.
      Employee.Role role = employee != null ? employee.getRole() : Employee.Role.EMPLOYEE;
      if (role == Employee.Role.EMPLOYEE && merchant.getReceiptProperties().isReprintRequiresManager()) {
        Intent authEmployeeI = new Intent(this, AuthenticateEmployeeActivity.class);
        authEmployeeI.putExtra("clover.intent.extra.ACCOUNT", account);
        // the activity asks for a manager (or admin) when CHECK_ROLE is set
        authEmployeeI.putExtra("clover.intent.extra.CHECK_ROLE", true);
        authEmployeeI.putExtra("clover.intent.extra.REASON", getString(R.string.manager_approval_to_reprint));
        // The cast holds because isReprint is true only for StaticOrderPrintJob. The copy has
        // reprintAllowed set, and it replaces the job in the original intent, so if that intent
        // returns to this service, isReprintAllowed is true and this gate is skipped.
        printJob = new StaticOrderPrintJob.Builder().staticOrderPrintJob((StaticOrderPrintJob)printJob).reprintAllowed(true).build();
        intent.putExtra("clover.intent.extra.PRINT_JOB", printJob);
        authEmployeeI.putExtra("com.calvotro.intent.action.SERVICE_SUCCESS_INTENT", intent);
        authEmployeeI.putExtra("clover.intent.extra.SHOW_CANCEL_BUTTON", true);
        // Needed because the activity is started from a service context, which has no task of its
        // own.
        authEmployeeI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(authEmployeeI);
        return;
      }
    }

    // Example of the printer choice: zero printers in the category drops the job with a warning,
    // one is used directly, and three use the first only when printToAny is set, else the
    // selection screen is shown and this request ends.
    if (printer == null) {
      PrinterServiceImpl client = new PrinterServiceImpl(this, account);
      List<Printer> printers = client.get(printJob.getPrinterCategory());

      switch(printers.size()) {
      case 0:
        ALog.w(this, "no printers to handle print job: %s", printJob);
        return;
      case 1:
        printer = printers.get(0);
        break;
      default:
        if (printJob.printToAny) {
          printer = printers.get(0);
        } else {
          showSelectPrinter(account, printJob);
          return;
        }
        break;
      }
    }

    doEnqueue(this, account, printer, printJob);
  }

  /**
   * Returns the queue id from PrintQueueHandler.queue(), or null when no handler can be built for
   * this printer and job, in which case nothing is counted, marked or shown.
   */
  public static String doEnqueue(final Context context, Account account, Printer printer, PrintJob printJob) {
    final PrintQueueHandler printQueueHandler = PrintQueueHandlerFactory.buildPrintQueueHandler(context, account, printer, printJob);

    if (printQueueHandler == null) {
      ALog.e(PrintService.class, "unable to build print queue handler for print job: %s", printJob);
      return null;
    }

    String id = printQueueHandler.queue();

    // Counted after queueing, so the metric reflects jobs handed to a queue.
    recordEnqueue(context, printer);

    ArrayList<String>itemIds = null;
    Order order = null;
    boolean markPrinted = false;

    // Only these two job types carry markPrinted, order and itemIds; any other job keeps
    // markPrinted false and no order is touched.
    if(printJob instanceof StaticOrderPrintJob) {
      StaticOrderPrintJob sopj = (StaticOrderPrintJob)printJob;
      markPrinted = sopj.markPrinted;
      order = sopj.order;
      itemIds = sopj.itemIds;
    } else if(printJob instanceof StaticBillPrintJob) {
      StaticBillPrintJob sbpj = (StaticBillPrintJob)printJob;
      markPrinted = sbpj.markPrinted;
      order = sbpj.order;
      itemIds = sbpj.itemIds;
    }

    if(markPrinted) {
      // A non-empty itemIds marks only those line items; a null or empty list marks every line
      // item of the order.
      if(itemIds != null && itemIds.size()>0) {
        OrderUtils.setLineItemsPrinted(order, itemIds, true);
      } else {
        OrderUtils.setLineItemsPrinted(order, true);
      }
      // Writes the changed line items back to the order. A failure only prints a stack trace,
      // since the job is already queued; the connector is disconnected in every case.
      OrderConnector oc = new OrderConnector(context, account, null);
      try {
        oc.updateLineItems(order.getId(), order.getLineItems());
      } catch(Exception e){
        e.printStackTrace();
      } finally {
        oc.disconnect();
      }
    }

    // The message comes from the queue handler built above, so it is resolved for this printer and
    // job.
    handler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, printQueueHandler.getMessageId(), Toast.LENGTH_LONG).show();
      }
    });

    return id;
  }

  /**
   * Returns true if the print job is a static order print job containing at least one already-printed line item
   * included in the itemIds list (or any line item if itemIds is null).
   *
   * @param printJob the print job to check
   * @return true if reprint
   */

  public static final boolean isReprint(PrintJob printJob) {
    //Only StaticOrderPrintJob can be reprints
    if(!(printJob instanceof StaticOrderPrintJob)) {
      return false;
    }

    // The job's order and its line items may each be null, and then the job is not a reprint.
    StaticOrderPrintJob staticOrderPrintJob = (StaticOrderPrintJob)printJob;

    if(staticOrderPrintJob.order != null && staticOrderPrintJob.order.getLineItems() != null) {
      for(LineItem li : staticOrderPrintJob.order.getLineItems()) {
        // Example: itemIds ["A"] with line items A not printed and B printed gives false, because
        // B is outside the list; with itemIds null, B alone makes it true.
        if (staticOrderPrintJob.itemIds == null || staticOrderPrintJob.itemIds.contains(li.getId())) {

          // Already printed line item
          if (li.getPrinted()) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Jobs of other types always pass, so together with isReprint only StaticOrderPrintJob is ever
   * held back for approval.
   */
  public static final boolean isReprintAllowed(PrintJob printJob) {
    boolean isReprintAllowed = true;

    // Only StaticOrderPrintJob has the reprintAllowed flag
    if(!(printJob instanceof StaticOrderPrintJob)) {
      isReprintAllowed = true;
    } else {
      isReprintAllowed = ((StaticOrderPrintJob) printJob).reprintAllowed;
    }

    return isReprintAllowed;
  }

  /**
   * Hands the choice to the activity for the START_SELECT_PRINT action, passing the job, account
   * and category. If the device is in lock task mode or app switches are paused, the activity is
   * not started and the job is dropped with only a warning.
   */
  private void showSelectPrinter(Account account, PrintJob printJob) {
    Intent selectPrinterI = new Intent("com.calvotro.intent.action.START_SELECT_PRINT");
    selectPrinterI.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    selectPrinterI.putExtra("printJob", printJob);
    selectPrinterI.putExtra("account", account);
    selectPrinterI.putExtra("category", (Parcelable) printJob.getPrinterCategory());

    // A failure to read the state counts as not locked, so the selection screen is still launched.
    boolean isLockTaskModeEnabled = false;
    try {
      isLockTaskModeEnabled = isLockTaskModeEnabled();
     } catch (Exception e) {
       ALog.e(this, e, "failed to retrieve the lock task mode state");
    }
    if (isLockTaskModeEnabled) {
      ALog.w(this, "showSelectPrinter: lock task");
      return;
    }

    boolean isStopAppSwitchesEnabled = false;
    try {
      // Only a positive uid counts as paused; the -1 returned on any reflection failure lets the
      // launch go ahead.
      isStopAppSwitchesEnabled = getStopAppSwitchesRequestingUid() > 0;
     } catch (Exception e) {
       ALog.e(this, e, "failed to retrieve the UID of the app that has requested pause app switches");
    }
    if (isStopAppSwitchesEnabled) {
      ALog.w(this, "showSelectPrinter: stop app switches");
      return;
    }
    startActivity(selectPrinterI);
  }

  /*
   * Checks whether Lock task mode is currently enabled
   *
   * @return true if in lock task mode false otherwise
   */
  private boolean isLockTaskModeEnabled() {
    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    boolean is_in_lock_task_mode = false;
    // API 23 and up report the mode as a state, where anything but NONE counts; API 21 and 22 use
    // the older boolean call; older releases always return false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //api23
      is_in_lock_task_mode = (activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);

    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //api21
      is_in_lock_task_mode = activityManager.isInLockTaskMode();
    }
    return is_in_lock_task_mode;
  }

  /*
   * This method uses a reflection hack to run a AM functionality
   * @return the uid of stop app switches pauser or -1 if invalid
   */
  private int getStopAppSwitchesRequestingUid() {
    // Stays -1 when the native manager is unavailable or the call throws.
    Integer stopAppSwitchesRequestingUid = -1;
    try {
      Object amn = getActivityManagerNative();
      if (amn != null) {
        // Called by reflection because the method is looked up by name on the object's runtime
        // class; a missing method lands in the catch below.
        Method m = amn.getClass().getMethod("getStopAppSwitchesRequestingUid");
        stopAppSwitchesRequestingUid = (Integer) m.invoke(amn);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return stopAppSwitchesRequestingUid;
  }

  /*
   * Obtains the default ActivityManagerNative instance via reflection, or null if unavailable
   */
  private Object getActivityManagerNative() {
    try {
      // The class is loaded by name and getDefault is static, so the class object passed to invoke
      // is ignored. Any failure is logged at info level and null is returned.
      Class<?> activityManagerNative = getClassLoader().loadClass("android.app.ActivityManagerNative");
      Method getDefault = activityManagerNative.getMethod("getDefault");
      return getDefault.invoke(activityManagerNative);
    } catch (ClassNotFoundException e) {
      ALog.i(this, "No Such Class Found Exception%s", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
    } catch (Exception e) {
      ALog.i(this, "General Exception occurred%s", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
    }
    return null;
  }

  private void recordEnqueue(Printer printer) {
    recordEnqueue(this, printer);
  }

  public static void recordEnqueue(Context context, Printer printer) {
    // The printer type's enum name is lower-cased into the metric; a type constant named ABC gives
    // print.job.enqueue.abc.
    String metric = "print.job.enqueue." + printer.getType().name().toLowerCase();
    Counters.instance(context).increment(metric);
  }
}
