package com.calvotro.common2.cashmanagement;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calvotro.common.message.CashEvent;
import com.calvotro.common2.clover.Clover;
import com.calvotro.sdk.util.Platform2;
import com.calvotro.sdk.v3.cash.CashContract;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CashManagementHelper {
  /**
   * One worker thread, so cash event inserts run one at a time in the order they were submitted.
   */
  private static final ExecutorService sExecutorService = Executors.newFixedThreadPool(1);

    /**
     * Checks whether or not the cash management application is installed.
     * @param context context used to query installed packages
     * @param cmOnUs whether cash management is enabled for the merchant
     * @return true/false
     */
    public static boolean isCashLogInstalled(Context context, boolean cmOnUs) {
      try {
        final String CASH_LOG_PACKAGE_NAME = "com.calvotro.cashmanagement";
        PackageManager pm = context.getPackageManager();

        // Scans every installed package; any exception during the lookup is reported as not
        // installed.
        List<ApplicationInfo> l = pm.getInstalledApplications(0);
        for (ApplicationInfo ai : l) {
          if (!ai.packageName.equals(CASH_LOG_PACKAGE_NAME)) {
            continue;
          }
          // Found it; off Clover devices rely on the merchant's cash management setting
          if (cmOnUs != true && !Platform2.isClover()) {
            break;
          }
          return true;
        }
        return false;
      } catch (Exception e) {
        return false;
      }
    }

    /**
     * Adds a cash event
     * @param context context used to insert the event
     * @param clover this is what is used to calculate if cash management is enabled and who the account is
     * @param eventType type of the event
     * @param amountChange amount the cash changed by
     * @param note note for the event
     * @param employeeId employee id, may be null
     */
    public static void addCashEvent(final Context context, final Clover clover, CashEvent.EventType eventType, long amountChange, String note, String employeeId) {
      // A null Clover, or no cash log app for this merchant, records nothing.
      if (clover == null || !isCashLogInstalled(context, clover.isCashManagementEnabled())) {
        return;
      }

      // Testing sessions never write cash events.
      if (clover.isTesting()) {
        return;
      }

      // create event
      CashEvent event = new CashEvent();
      event.type = eventType;
      event.amountChange = amountChange;
      event.total = 0;
      event.timestamp = System.currentTimeMillis();
      event.employeeId = employeeId;
      event.note = note;

      ContentValues values = new ContentValues();
      values.put("type", event.type.name());
      values.put("timestamp", event.timestamp);
      values.put("amount_change", event.amountChange);
      values.put("total", event.total);
      // The employee_id column is left out instead of being stored as null when there is no
      // employee.
      if(event.employeeId != null) {
        values.put("employee_id", event.employeeId);
      }
      values.put("note", event.note);
      Uri uri = CashContract.CashEvent.contentUriWithAccount(clover.getAccount());

      addCashEvent(context, uri, values);
    }

  /**
   * Create thread to add the cash event in the background to prevent blocking on the main thread.
   * @param uri content uri to insert into
   * @param values values of the event
   */
  private static void addCashEvent(final Context context,
                                   final Uri uri,
                                   final ContentValues values) {
    // The caller returns before the insert runs; the Future is not kept, so an insert exception
    // never reaches the caller.
    sExecutorService.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        context.getContentResolver().insert(uri, values);
        return null;
      }
    });
  }

}
