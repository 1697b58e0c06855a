/*
 * Opens a cash drawer from an intent on the IntentService worker thread. It needs an account extra
 * and takes an optional printer, plus an OPEN_ANY flag and a drawer number read as Serializable
 * Boolean and Integer values. Without a printer it uses the only receipt printer, asks the user
 * through a selection activity when several exist, or tries a printerless drawer when none do. The
 * chosen printer's driver class is instantiated reflectively and run on a single-thread executor
 * of its own.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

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

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@Deprecated
public class OpenCashDrawerService extends IntentService {
	/**
	 * Single worker thread for this class, separate from CashDrawerProvider's, so tasks queued
	 * here run one at a time in order.
	 */
	private static final Executor EXEC =
	         Executors.newSingleThreadExecutor(new NamingThreadFactory(OpenCashDrawerService.class.getName()));


  public OpenCashDrawerService() {
    super(OpenCashDrawerService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Account account = intent.getParcelableExtra("clover.intent.extra.ACCOUNT");
    if (account == null) {
      ALog.w(this, "no account extra");
      return;
    }

    Printer printer = intent.getParcelableExtra("clover.intent.extra.PRINTER");
    Boolean openAny = (Boolean)intent.getSerializableExtra("clover.intent.extra.OPEN_ANY");
    Integer cashDrawerNum = (Integer)intent.getSerializableExtra("clover.intent.extra.CASH_DRAWER_NUMBER");
    
    ALog.i(this, "open any printer/cashdrawer %b", openAny);

    // An explicit drawer number forces Any true; otherwise a missing OPEN_ANY counts as false.
    // Example: three printers with drawer number 2 use the first printer and drawer 2.
    Boolean Any = (null != cashDrawerNum) ? true:((null == openAny) ? false: openAny);

    // if no printer then query, if only 1 go with it, otherwise let user select which printer
    if (null == printer) {
      List<Printer> printers = new PrinterServiceImpl(this, account).get(Category.RECEIPT);
      if (printers.isEmpty()) {
        ALog.w(this, "OpenCashDrawerService found no printers");
        openGoldenOakCashDrawerWithoutPrinter(this, account);
        return;
      } else {
        printer = printers.get(0);
        if (printers.size() > 1 && !Any) {
          // show the select printer app.
          showSelectPrinter(account);
          return;
        }
      }
    }

    open(account, printer, cashDrawerNum != null ? cashDrawerNum : 1);
  }

  /**
   * Queues a task only for types whose LegacyType supports a cash drawer; unrecognised types are
   * logged and unsupported ones are skipped without a message.
   */
  static void open(Context context, Account account, Printer printer, int cashDrawerNum) {
    try {
      if (LegacyType.fromType(printer.getType()).supportsCashDrawer) {
        execOpenCashDrawerTask(context, account, printer,LegacyType.fromType(printer.getType()), cashDrawerNum);
      	
      }
    } catch (UnknownTypeException e) {
      ALog.w(OpenCashDrawerService.class, "Unable to open cash drawer for type %s", printer.getType());
    }
  }

  private void open(Account account, Printer printer, int cashDrawerNum) {
	    open(this, account, printer, cashDrawerNum);
  
  }

  private void showSelectPrinter(Account account) {
    Intent intent = new Intent("com.calvotro.intent.action.START_SELECT_OPEN_CASHDRAWER");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("account", account);
    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service context.
    startActivity(intent);
  }

  /**
   * Only runs when the Platform station check passes, then uses the ACORN_USB driver with a null
   * printer and drawer 1.
   */
  private static void openGoldenOakCashDrawerWithoutPrinter(Context context, Account account) {
      // special case, kick the cash drawer without a printer.
  	if (!Platform.isCloverStation2018()) {
		return;
	}
  	
  	int drawerNum = 1;
  	ALog.w(context, "Opening printerless GOAK cash drawer...");

  	
  	execOpenCashDrawerTask(context, account, null,LegacyType.ACORN_USB, drawerNum);
      
   }
   
  /**
   * The merchant is looked up before the task is queued, on the intent worker thread; the task
   * runs openPrinter, openCashDrawer and closePrinter in order and prints the stack trace of any
   * exception.
   */
  private static void execOpenCashDrawerTask(Context context, Account account, Printer printer, 
		  final LegacyType legacyType, final int drawerNum ) {
	  
	  	final Context theContext = context;
	  	final Printer thePrinter = printer;
	  	
	      final EngineMerchantImpl merchant = MerchantFactory.getByAccount(context, account);

  	EXEC.execute(new Runnable() {
  		
        @Override
        public void run() {
            try {
            	PrinterIntentService printerIntentService = (PrinterIntentService)Class.forName(legacyType.getDriverClassName(Category.RECEIPT)).newInstance();
            	                   
            	if (printerIntentService != null) {
            		printerIntentService.openPrinter(theContext, merchant, thePrinter);
            		printerIntentService.openCashDrawer(drawerNum);
            		printerIntentService.closePrinter();
                 } 
              } catch (Exception ex) {
            	  ex.printStackTrace();
              }
            }
          });
  }
}
