package com.calvotro.sdk.v1.printer;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import com.calvotro.sdk.v1.Intents;

/**
 * The engine's print queue: start(...) has the engine's notify service wake the driver of a printer, which
 * then prints the jobs waiting for it.
 */
public final class PrintQueue {

  static final String ENGINE_PACKAGE = "com.calvotro.engine";
  private static final String NOTIFY_SERVICE = "com.calvotro.engine.printer.NotifyService";
  static final String EXTRA_PRINTER = "clover.intent.extra.PRINTER";

  private PrintQueue() {
  }

  public static void start(Context context, Account account, Printer printer) {
    Intent intent = new Intent().setClassName(ENGINE_PACKAGE, NOTIFY_SERVICE);
    intent.putExtra(Intents.EXTRA_ACCOUNT, account);
    intent.putExtra(EXTRA_PRINTER, printer);
    context.startService(intent);
  }
}
