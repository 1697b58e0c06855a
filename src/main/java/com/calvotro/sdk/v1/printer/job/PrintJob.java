package com.calvotro.sdk.v1.printer.job;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.v1.Intents;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.Printer;

/**
 * A print job, handed to the engine's print service, which queues it for a printer of its category. In a
 * parcel each class of a job writes one bundle with its own fields after its parent's state (a class with
 * no fields writes none).
 */
public abstract class PrintJob implements Parcelable {

  private static final String ENGINE_PACKAGE = "com.calvotro.engine";
  private static final String PRINT_SERVICE = "com.calvotro.engine.printer.PrintService";

  /** With several printers of the category, print on the first instead of asking which. */
  public final boolean printToAny;
  public final int flags;

  protected PrintJob(boolean printToAny, int flags) {
    this.printToAny = printToAny;
    this.flags = flags;
  }

  protected PrintJob(Parcel in) {
    Bundle extra = readExtra(in);
    printToAny = extra.getBoolean("a");
    flags = extra.getInt("f");
  }

  /** Reads a class's bundle, with the class loader that knows the models it holds. */
  protected static Bundle readExtra(Parcel in) {
    return in.readBundle(PrintJob.class.getClassLoader());
  }

  public abstract Category getPrinterCategory();

  /** Prints on a printer of the job's category. */
  public void print(Context context, Account account) {
    print(context, account, null);
  }

  public void print(Context context, Account account, Printer printer) {
    Intent intent = new Intent().setClassName(ENGINE_PACKAGE, PRINT_SERVICE);
    intent.putExtra(Intents.EXTRA_ACCOUNT, account);
    intent.putExtra("clover.intent.extra.PRINT_JOB", this);
    if (printer != null) {
      intent.putExtra("clover.intent.extra.PRINTER", printer);
    }
    context.startService(intent);
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Bundle extra = new Bundle();
    extra.putBoolean("a", printToAny);
    extra.putInt("f", this.flags);
    out.writeBundle(extra);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
