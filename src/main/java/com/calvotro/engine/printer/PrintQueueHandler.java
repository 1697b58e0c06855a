package com.calvotro.engine.printer;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.provider.PrintJobsContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.PrintJob;

/**
 * Turns a PrintData for one printer into a row in the account's print-jobs content provider, then
 * wakes that printer's driver service. queue builds the row from the printer's category and JSON,
 * the data's type and JSON payload, and the job's flags, inserts it and returns the new row's
 * uuid.
 */
public class PrintQueueHandler {
  protected final Account account;
  protected final Printer printer;
  protected final PrintData data;
  protected final Context context;
  protected final PrintJob printJob;

  public PrintQueueHandler(
      Context context, Account account, Printer printer, PrintJob printJob, PrintData data) {
    super();
    // Keeps the application context, so the handler never holds on to an Activity or Service.
    this.context = context.getApplicationContext();
    this.printJob = printJob;
    this.account = account;
    this.printer = printer;
    this.data = data;
  }

  public String queue() {
    if (null == data) {
      ALog.e(this, "Attempted to queue a job with null data");
      return null;
    }

    String uuid = Ids.nextBase32Id();
    // Category code written to the printer column: RECEIPT 0, ORDER 1, FISCAL 2; any other
    // category is logged and falls back to 1.
    int category = 1;

    if (printer.getCategory() == Category.RECEIPT) {
      category = 0;
    } else if (printer.getCategory() == Category.ORDER) {
      category = 1;
    } else if (printer.getCategory() == Category.FISCAL) {
      
      // NOTE: Category.Fiscal is a special case
      category = 2;
    } else {
      ALog.e(this, "Attempted to queue a job with an invalid print category");
    }

    ContentValues cv = new ContentValues();
    cv.put("uuid", uuid);
    cv.put("printer", category);
    cv.put("printer_uuid", printer.getUuid());
    cv.put("printer_object", printer.getJSONObject().toString());
    cv.put("type", data.type);
    cv.put("payload", data.toJson());
    cv.put("timestamp", System.currentTimeMillis());
    cv.put("state", 0);
    cv.put("flags", printJob.flags);
    Uri CONTENT_URI = PrintJobsContract.PrintJob.contentUriWithAccount(account);
    // The row is inserted before the driver service is started, so the job already exists when the
    // driver runs.
    context.getContentResolver().insert(CONTENT_URI, cv);
    NotifyService.notify(context, account, printer);
    return uuid;
  }

  public int getMessageId() {
    return data.messageId;
  }
}
