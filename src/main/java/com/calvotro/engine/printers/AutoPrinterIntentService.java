/*
 * Fills in missing receipt and order printer assignments for the active merchant account, using
 * printers found at that moment. The work runs on the IntentService's background thread. It reads
 * the account's assigned printers for each category and runs one synchronous discovery only if a
 * category has none. For each empty category it saves the discovered printer whose type comes
 * earliest in that category's preference list. It then broadcasts a discovery action and starts
 * the printer status service, whether or not anything was assigned.
 */
package com.calvotro.engine.printers;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.printer.PrinterServiceImpl;
import com.calvotro.engine.printers.status.PrintersStatusService;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AutoPrinterIntentService extends IntentService {

  public static final String TAG = "AutoPrinterIntentService";

  /**
   * Each list is ordered most preferred first; the receipt and order lists differ both in the type
   * at their head and in which types they include.
   */
  private static final List<LegacyType> RECEIPT_PREFERENCE;
  private static final List<LegacyType> ORDER_PREFERENCE;

  static {
    RECEIPT_PREFERENCE = Collections.unmodifiableList(Arrays.asList(
        LegacyType.ACORN_USB,
        LegacyType.GOLDEN_OAK_USB,
        LegacyType.BAYLEAF_USB,
        LegacyType.SEIKO_MINI_USB,
        LegacyType.SEIKO_USB,
        LegacyType.STAR_TSP100_USB,
        LegacyType.STAR_TSP100_ETHERNET
        ));
    ORDER_PREFERENCE = Collections.unmodifiableList(Arrays.asList(
        LegacyType.STAR_TSP700_ETHERNET,
        LegacyType.ACORN_USB,
        LegacyType.GOLDEN_OAK_USB,
        LegacyType.BAYLEAF_USB,
        LegacyType.SEIKO_USB,
        LegacyType.STAR_TSP100_USB,
        LegacyType.STAR_TSP100_ETHERNET
        ));
  }

  public AutoPrinterIntentService() {
    super("AutoPrinterIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	ALog.d(this, "intent: %s", intent);
	// Require a merchant account to proceed.
	EngineMerchantImpl merchant = MerchantFactory.getActive(this);
	// With no active merchant the service returns without assigning, broadcasting or starting the
	// status service.
	if (merchant == null) {
	  return;
	}

	autoAssignPrinters(merchant);
  }

  private void autoAssignPrinters(Merchant merchant) {
    Account account = merchant.getAccount();

    PrinterServiceImpl printerService = new PrinterServiceImpl(this, account);
  
    List<Printer> currentReceiptPrinters = printerService.get(Category.RECEIPT);
    List<Printer> currentOrderPrinters = printerService.get(Category.ORDER);  
    
    // Discovery is skipped when both categories already have printers, because existing
    // assignments are never replaced.
    if (currentReceiptPrinters.isEmpty() || currentOrderPrinters.isEmpty()) {
      List<Printer> discoveredPrinters = new Discoverer(this).discover();

      if (currentReceiptPrinters.isEmpty()) {
        // Types are walked in preference order and each one scans all discovered printers, so
        // preference decides rather than discovery order; if printers of the second and fifth
        // preferred types are found, in either order, the second is assigned.
        for (LegacyType type : RECEIPT_PREFERENCE) {
          Printer discoveredPrinter = null;
          for (Printer printer : discoveredPrinters) {
            if (type.toType().equals(printer.type)) {
            	ALog.d(this, "autoAssign receipt printer: %s", type.model);
            	// A new printer is built from the discovered one with the category set, so the
            	// discovered object itself is not changed before being saved through set.
            	Printer printer1 = new Printer.Builder().printer(printer).category(Category.RECEIPT).build();
            	printerService.set(printer1);
            	discoveredPrinter = printer;
            	break;
            }
          }
          
          // Stopping at the first match assigns at most one printer to each category.
          if (discoveredPrinter != null) {
            break;
          }
        }
      }

      if (currentOrderPrinters.isEmpty()) {
        // The order search reuses the same discovered list, so the same discovered printer can be
        // passed to set for both categories.
        for (LegacyType type : ORDER_PREFERENCE) {
          Printer discoveredPrinter = null;
          for (Printer printer : discoveredPrinters) {
            if (type.toType().equals(printer.type)) {
            	ALog.d(this, "autoAssign order printer: %s", type.model);
            	Printer printer1 = new Printer.Builder().printer(printer).category(Category.ORDER).build();
            	printerService.set(printer1);
            	discoveredPrinter = printer;
            	break;
            }
          }
          
          if (discoveredPrinter != null) {
            break;
          }
        }
      }
    }
    
    // Reached on every pass with a merchant, even when discovery found nothing or nothing was
    // assigned.
    this.sendBroadcast(new Intent("com.calvotro.intent.action.PRINTER_DISCOVERED"));
    PrintersStatusService.start(this);
  }
}
