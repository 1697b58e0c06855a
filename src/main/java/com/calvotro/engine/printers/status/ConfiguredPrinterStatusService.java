package com.calvotro.engine.printers.status;

import android.accounts.Account;
import android.content.Intent;

import com.calvotro.engine.printer.PrinterServiceImpl;
import com.calvotro.sdk.v1.printer.Printer;

import java.util.Collections;
import java.util.List;

/**
 * Check the printer status for those printers that show up in the configuration screen
 */
public class ConfiguredPrinterStatusService extends PrintersStatusService {
  @Override
  protected List<Printer> getPrinters(Intent intent) {
    Account account = intent.getParcelableExtra("account");
    // Without an account there are no configured printers to look up, so an empty list is returned
    // and nothing gets checked.
    if (account == null) {
      return Collections.emptyList();
    }
    return new PrinterServiceImpl(this, account).get();
  }
}
