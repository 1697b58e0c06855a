/*
 * Background service that watches the active merchant's print-job table and shows or clears one
 * error notification for failed jobs. Each start and each table change schedules a query after a
 * one-second debounce. The query runs on a shared single-thread executor and collects status lists
 * by printer. The result returns on the main thread, which either cancels the notification or
 * posts it, with a detailed title when exactly one printer has exactly one status.
 */
package com.calvotro.engine.services;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;
import com.calvotro.provider.PrintJobsContract;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.util.CloverAccount;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PrintFailedNotificationService extends Service {

  /**
   * Tag, always used with id 0, so each post replaces the previous notification and cancel removes
   * it.
   */
  public static final String NOTIFICATION_PRINT_ERROR_TAG = "printers_error";

  /**
   * Static and single-threaded, so queries from any instance run one at a time in order.
   */
  private static final Executor processExec = Executors.newSingleThreadExecutor();

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds the delayed processing runnable; clearing it on each change is what makes the debounce
   * work.
   */
  private final Handler processHandler = new Handler(Looper.getMainLooper());
  /**
   * Non-null exactly while the observer is registered, which guards against registering twice on
   * repeated starts.
   */
  private ContentObserver queueObserver = null;

  private class QueueObserver extends ContentObserver {
    public QueueObserver(Handler h) {
      super(h);
    }

    @Override
    public void onChange(final boolean selfChange) {
      processQueue();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Without an active merchant or its account there is nothing to watch, so the service stops
    // itself and asks not to be restarted.
    if (queueObserver == null) {
      Merchant merchant = MerchantFactory.getActive(this);
      if (merchant == null) {
        stopSelf();
        return START_NOT_STICKY;
      }

      Account account = merchant.getAccount();
      if (account == null) {
        stopSelf();
        return START_NOT_STICKY;
      }

      queueObserver = new QueueObserver(mainHandler);
      ContentResolver cr = getContentResolver();
      cr.registerContentObserver(
          PrintJobsContract.PrintJob.contentUriWithAccount(account),
          false,
          queueObserver);
    }
    // Runs on every start, even when the observer already exists, so an explicit start refreshes
    // the notification.
    processQueue();
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    if (queueObserver != null) {
      getContentResolver().unregisterContentObserver(queueObserver);
      queueObserver = null;
    }
    super.onDestroy();
  }

  private void processQueue() {
    // Pending runs are dropped first, so a burst of changes within one second collapses into a
    // single query one second after the last change.
    processHandler.removeCallbacksAndMessages(null);
    processHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        doProcessQueue();
      }
    }, TimeUnit.SECONDS.toMillis(1));
  }

  private void doProcessQueue() {
    new AsyncTask<Void, Void, Map<String, List<PrinterStatus>>>() {
      @Override
      protected Map<String, List<PrinterStatus>> doInBackground(Void... params) {
        Map<String, List<PrinterStatus>> printerErrors = new HashMap<>();

        Cursor cursor = null;
        try {
          ContentResolver cr = getContentResolver();
          cursor = cr.query(PrintJobsContract.PrintJob.contentUriWithAccount(CloverAccount.getAccount(getApplicationContext())),
              null,
              "state=?",
              new String[]{Integer.toString(3)},
              null);

          if (cursor != null && cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
              // Keyed by printer uuid, so when one printer has several matching rows, the later
              // row's status list overwrites the earlier one.
              printerErrors.put(cursor.getString(cursor.getColumnIndex("printer_uuid")),
                  PrinterStatus.fromStringList(cursor.getString(cursor.getColumnIndex("status"))));
              cursor.moveToNext();
            }
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }

        return printerErrors;
      }

      @Override
      protected void onPostExecute(Map<String, List<PrinterStatus>> printerErrors) {
        doNotification(printerErrors);
      }
    }.executeOnExecutor(processExec);
  }

  private void doNotification(Map<String, List<PrinterStatus>> printerErrors) {
    NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // No matching rows clears any notification that is showing.
    if (printerErrors.isEmpty()) {
      notifications.cancel(NOTIFICATION_PRINT_ERROR_TAG, 0);
    } else {
      Intent intent = new Intent("com.calvotro.intent.action.START_PRINT_QUEUE");
      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

      String title = getString(R.string.error_printing_title);
      // The detailed title is used only for one printer with one status, naming that status's
      // display string; two printers, or one printer with two statuses, keep the generic title.
      if (printerErrors.size() == 1 && printerErrors.get(printerErrors.keySet().iterator().next()).size() == 1) {
        title = getString(R.string.error_printing_title_details,
            getString(printerErrors.get(printerErrors.keySet().iterator().next()).get(0).displayId));
      }
    // setOnlyAlertOnce keeps updates from replaying the sound, which plays on the alarm stream
    // when the notification first appears; tapping opens the print queue activity.
    notifications.notify(NOTIFICATION_PRINT_ERROR_TAG, 0, new Notification.Builder(this)
        .setContentTitle(title)
        .setContentText(getString(R.string.error_printing_details))
        .setSmallIcon(android.R.drawable.stat_notify_error)
        .setContentIntent(pendingIntent)
        .setAutoCancel(false)
        .setOnlyAlertOnce(true)
        .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification), AudioManager.STREAM_ALARM)
        .setPriority(Notification.PRIORITY_DEFAULT)
        .build());
    }
  }
}
