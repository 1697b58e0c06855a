package com.calvotro.sdk.v1.printer.job;

import android.net.Uri;

/**
 * The engine's print queue provider (com.calvotro.printjobs); the engine's own contract extends this one
 * with its printjob table.
 */
public class PrintJobsContract {

  public static final String AUTHORITY = "com.calvotro.printjobs";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  protected PrintJobsContract() {
  }
}
