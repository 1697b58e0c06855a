/*
 * Opens cash drawers on request through ContentProvider.call, where only POP_CASH_DRAWER_METHOD
 * does anything and the data operations throw. The request bundle must carry an account. A USB
 * device extra is popped directly through APG554aCashDrawerDriver. Otherwise a receipt printer
 * from the bundle or from the account's list is used, and its driver runs on a background thread.
 * With several printers and neither a drawer number nor open-any, a selection activity is started
 * instead, unless lock task mode or stopped app switches forbid it.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.services.PrinterIntentService;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.UnknownTypeException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CashDrawerProvider extends ContentProvider {

  /**
   * One worker thread for the whole process, so queued drawer tasks run one at a time, in order,
   * off the calling thread.
   */
  private static final Executor EXEC =
      Executors.newSingleThreadExecutor(new NamingThreadFactory(CashDrawerProvider.class.getName()));

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(final String method, String arg, final Bundle extras) {
    ALog.d(this, "CashDrawerProvider was invoked for %s method", method);

    if ("POP_CASH_DRAWER_METHOD".equals(method)) {
      openCashDrawer(extras);
    }

    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not implemented");
  }

  private void openCashDrawer(Bundle bundle) {
    // Have to reset to our classloader because of possible marshalling failure
    bundle.setClassLoader(getClass().getClassLoader());

    // Without an account nothing happens, even when a USB device is supplied.
    Account account = bundle.getParcelable("clover.intent.extra.ACCOUNT");
    if (account == null) {
      ALog.w(this, "no account extra");
      return;
    }

    String cashDrawerExtra = bundle.getString("clover.intent.extra.CASH_DRAWER_NUMBER");
    Integer cashDrawerNumber = null;

    // An empty, absent or unparseable string leaves cashDrawerNumber null, which means drawer 1
    // and no explicit choice; "2" gives drawer 2 and allows the first printer to be used without
    // asking.
    if (!TextUtils.isEmpty(cashDrawerExtra)) {
      try {
        cashDrawerNumber = Integer.parseInt(cashDrawerExtra);
      } catch (NumberFormatException e) {
        ALog.d(this, e, "Error parsing cash drawer number or device id");
      }
    }

    UsbDevice device = bundle.getParcelable("USB_DEVICE");
    // A USB device extra takes priority: the printer, drawer number and open-any extras are
    // ignored and the drawer is popped synchronously.
    if (device != null) {
      openUsbCashDrawer(device);
      return;
    }

    Printer printer = bundle.getParcelable("clover.intent.extra.PRINTER");
    Boolean openAny = (Boolean) bundle.getBoolean("clover.intent.extra.OPEN_ANY");
    // getBoolean returns false for a missing key, so Any is true only when a drawer number was
    // parsed or OPEN_ANY is true.
    Boolean Any = (cashDrawerNumber != null) ? true : ((openAny == null) ? false : openAny);

    // if no printer then query, if only 1 go with it, otherwise let user select which printer
    if (null == printer) {
      List<Printer> printers = new PrinterServiceImpl(getContext(), account).get(Category.RECEIPT);
      if (printers.isEmpty()) {
        ALog.w(this, "OpenCashDrawerService found no printers");
        openGoldenOakCashDrawerWithoutPrinter(getContext(), account);
        return;
      }

      printer = printers.get(0);

      // Example: two receipt printers, no drawer number and no OPEN_ANY launch the selection
      // activity; a single printer, or Any true, uses the first one listed.
      if (printers.size() > 1 && !Any) {
        showSelectPrinter(account);
        return;
      }
    }

    open(account, printer, cashDrawerNumber != null ? cashDrawerNumber : 1);
  }

  /**
   * Queues a task only when the printer's LegacyType supports a cash drawer; an unrecognised type
   * is logged and an unsupported one is skipped silently.
   */
  static void open(Context context, Account account, Printer printer, int cashDrawerNumber) {
    try {
      if (LegacyType.fromType(printer.getType()).supportsCashDrawer) {
        execOpenCashDrawerTask(
            context, account, printer, LegacyType.fromType(printer.getType()), cashDrawerNumber);
      }
    } catch (UnknownTypeException e) {
      ALog.w(OpenCashDrawerService.class, "Unable to open cash drawer for type %s", printer.getType());
    }
  }

  private void open(Account account, Printer printer, int cashDrawerNumber) {
    open(getContext(), account, printer, cashDrawerNumber);
  }

  private void showSelectPrinter(Account account) {
    Intent intent = new Intent("com.calvotro.intent.action.START_SELECT_OPEN_CASHDRAWER");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("account", account);
    // The activity is not started in lock task mode or while a positive uid has stopped app
    // switches; if either check throws, the error is logged and treated as not blocking.
    boolean lock_task = false;
    try {
      lock_task = isLockTaskModeEnabled();
    } catch (Exception e) {
      ALog.e(this, e, "failed to retrieve the lock task mode state");
    }
    if (lock_task) {
      ALog.w(this, "showSelectPrinter: lock task");
    } else {
      boolean inStopAppSwitches = false;
      try {
        inStopAppSwitches = (getStopAppSwitchesRequestingUid() > 0);
      } catch (Exception e) {
        ALog.e(this, e, "failed to retrieve the UID of the app that has requested pause app switches");
      }
      if (inStopAppSwitches) {
        ALog.w(this, "showSelectPrinter: stop app switches");
      } else {
        getContext().startActivity(intent);
      }
    }
  }

  /**
   * On M and later any lock task state other than NONE counts, on Lollipop isInLockTaskMode
   * decides, and older releases report false.
   */
  private boolean isLockTaskModeEnabled() {
    Context context = getContext();
    // retrieve the lock task mode state of the device
    Object object = getContext().getSystemService(context.ACTIVITY_SERVICE);
    // ... and check if it is in lock task mode
    boolean isLockTaskKioskModeActive = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (((ActivityManager) object).getLockTaskModeState()
          != ActivityManager.LOCK_TASK_MODE_NONE) {
        isLockTaskKioskModeActive = true;
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (((ActivityManager) object).isInLockTaskMode()) {
        isLockTaskKioskModeActive = true;
      }
    } else {
      isLockTaskKioskModeActive = false;
    }
    return isLockTaskKioskModeActive;
  }

  // use reflection...
  private int getStopAppSwitchesRequestingUid() {
    // Stays -1 when the proxy is unavailable or the reflective call fails, which showSelectPrinter
    // treats as no stop request.
    Object activityManagerProxy = null;
    Integer result = -1;
    try {
      activityManagerProxy = getActivityManagerNative();
      if (activityManagerProxy != null) {
        Class clazz = activityManagerProxy.getClass();
        java.lang.reflect.Method mAppUid =
            clazz.getMethod("getStopAppSwitchesRequestingUid", new Class[] {});
        result = (Integer) mAppUid.invoke(activityManagerProxy, new Object[] {});
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  // use reflection...
  private Object getActivityManagerNative() {
    // Calls the static getDefault of the hidden ActivityManagerNative class, found by name; the
    // class passed to invoke is ignored for a static method, and any failure is logged and yields
    // null.
    try {
      ClassLoader cl = getContext().getClassLoader();
      Class cls = cl.loadClass("android.app.ActivityManagerNative");
      Method m = cls.getMethod("getDefault", new Class[] {});
      Object amn = m.invoke(cls, new Object[] {});
      return amn;
    } catch (ClassNotFoundException e) {
      ALog.i(
          this,
          "No Such Class Found Exception%s",
          (e.getMessage() != null) ? (e.getMessage()) : (e.getClass().getName()));
    } catch (Exception e) {
      ALog.i(
          this,
          "General Exception occurred%s",
          (e.getMessage() != null) ? (e.getMessage()) : (e.getClass().getName()));
    }
    return null;
  }

  /**
   * Returns at once unless the Platform station check passes, then kicks drawer 1 through the
   * ACORN_USB driver with a null printer.
   */
  private static void openGoldenOakCashDrawerWithoutPrinter(Context context, Account account) {
    // special case, kick the cash drawer without a printer.
    if (!Platform.isCloverStation2018()) {
      return;
    }

    int drawerNum = 1;
    ALog.w(context, "Opening printerless GOAK cash drawer...");

    execOpenCashDrawerTask(context, account, null, LegacyType.ACORN_USB, drawerNum);
  }

  /**
   * The merchant is resolved on the calling thread. The task then builds the receipt driver for
   * legacyType through its no-argument constructor and calls openPrinter, openCashDrawer and
   * closePrinter in order. Any exception is logged, so the caller never learns the outcome.
   */
  private static void execOpenCashDrawerTask(
      Context context,
      Account account,
      Printer printer,
      final LegacyType legacyType,
      final int drawerNum) {
    final Context theContext = context;
    final Printer thePrinter = printer;

    final EngineMerchantImpl merchant = MerchantFactory.getByAccount(context, account);

    EXEC.execute(
        new Runnable() {
          @Override
          public void run() {
            try {
              PrinterIntentService printerIntentService =
                  (PrinterIntentService)
                      Class.forName(legacyType.getDriverClassName(Category.RECEIPT)).newInstance();
              if (printerIntentService != null) {
                printerIntentService.openPrinter(context, merchant, thePrinter);
                printerIntentService.openCashDrawer(drawerNum);
                printerIntentService.closePrinter();
              }
            } catch (Exception ex) {
              ALog.e(theContext, ex, "Error opening cash drawer with PrinterIntentService");
            }
          }
        });
  }

  private void openUsbCashDrawer(UsbDevice device) {
    if (device == null) {
      return;
    }

    APG554aCashDrawerDriver.pop(getContext(), device);
  }
}
