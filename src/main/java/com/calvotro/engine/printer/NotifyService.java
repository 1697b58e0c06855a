/*
 * Wakes printer driver services so they can process queued work for a merchant. onHandleIntent
 * requires an account; with a printer extra it notifies that printer, and without one it notifies
 * every printer the account's printer service returns, of any category. Each notification maps the
 * printer type to a LegacyType and starts the driver service named for the printer's category,
 * passing only the merchant id.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.UnknownTypeException;

import java.util.List;

public class NotifyService extends IntentService {
  public NotifyService() {
    super(NotifyService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Account account = intent.getParcelableExtra("clover.intent.extra.ACCOUNT");
    if (account == null) {
      ALog.w(this, "no account extra");
      return;
    }

    Printer printer = intent.getParcelableExtra("clover.intent.extra.PRINTER");

    // null printer means to query the db and send all printers
    if (null == printer) {
      PrinterServiceImpl printerService = new PrinterServiceImpl(this, account);
      List<Printer> printers = printerService.get();
      for (Printer p : printers) {
        notify(account, p);
      }
    } else {
      notify(account, printer);
    }
  }

  /**
   * Starts this service with only the account, which makes onHandleIntent notify all printers.
   */
  static void notify(Context context, Account account) {
    Intent intent = new Intent(context, NotifyService.class);
    intent.putExtra("clover.intent.extra.ACCOUNT", account);
    context.startService(intent);
  }

  static void notify(Context context, Account account, Printer printer) {
    String merchantId = MerchantFactory.getByAccount(context, account).getId();
    try {
      LegacyType type = LegacyType.fromType(printer.getType());
      // The driver class name serves as the intent action, and setPackage limits resolution to the
      // engine package; an unknown type is logged and no service is started.
      Intent intent = new Intent(type.getDriverClassName(printer.getCategory()));
      intent.setPackage("com.calvotro.engine");
      intent.putExtra("merchantId", merchantId);

      context.startService(intent);
    } catch (UnknownTypeException e) {
      ALog.w(NotifyService.class, "Unable to notify printer for type %s", printer.getType());
    }
  }

  private void notify(Account account, Printer printer) {
    notify(this, account, printer);
  }
}
