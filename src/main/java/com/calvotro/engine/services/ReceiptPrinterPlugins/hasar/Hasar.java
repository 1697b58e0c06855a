/*
 * Base for fiscal printer plugins that answers printer status and test page requests through
 * FiscalPrinterManager. openPrinter stores the Android context and printer that later calls rely
 * on, and toPrinterStatus turns each fiscal status response into a list of PrinterStatus values.
 * The receipt and text print methods return true and both image methods return false, none of them
 * calling the device. Subclasses supply port settings and may override openPrinter to pick a
 * different sleepTime.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.hasar;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.argentina.printer.fiscal.FiscalPrinterManager;
import com.calvotro.common.argentina.printer.fiscal.response.FiscalPrinterHardwareStatus;
import com.calvotro.common.argentina.printer.fiscal.response.FiscalPrinterLogicStatus;
import com.calvotro.common.argentina.printer.fiscal.response.FiscalPrinterStatusResponse;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.engine.services.PrinterIntentService;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerator;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.GiftCardResponse;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TokenRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Hasar extends PrinterIntentService {

  /**
   * Package-private so the subclasses in this package can assign it in their own openPrinter; it
   * stays null until a printer is opened, and status and test page calls pass it on as is.
   */
  Context context;
  /**
   * Set on open: 500 by the base openPrinter, or the merchant's USB print wait time in the USB
   * subclasses.
   */
  protected int sleepTime;
  /**
   * Each subclass returns its own fixed value; both USB variants return an empty string.
   */
  protected abstract String getPortSettings();

  /**
   * Null before openPrinter and after closePrinter; here it is read only in the test page log
   * message.
   */
  protected Printer printer = null;

  @Override
  public boolean printReceipt(Merchant merchant, int p_copies, String printerId, PrintData printData) {
    return true;
  }

  @Override
  public boolean printGiftReceipt(Merchant merchant, Order order, int p_copies) {
    return true;
  }

  @Override
  public boolean printOrderReceipt(Merchant merchant, Order order, List<String> paymentIds, int p_copies) {
    return true;
  }

  @Override
  public boolean printPaymentRequest(Merchant merchant, Order order, PaymentRequest t, String receiptKey, String employeeName, int p_copies) {
    return true;
  }

  /**
   * Both image overloads report failure, unlike the receipt methods, which report success.
   */
  @Override
  public boolean printImageFiles(ArrayList<String> imageFiles) {
    return false;
  }

  @Override
  public boolean printImageFiles(PrinterBitmapProvider provider) {
    return false;
  }

  @Override
  public boolean printTokenRequestBasedReceipt(Merchant merchant, TokenRequest authTokenRequest, int nbCopies, String localImagePath) {
    return true;
  }

  /**
   * Only the printer reference is cleared; context and sleepTime keep their values until the next
   * open.
   */
  @Override
  public void closePrinter() {
    printer = null;
  }

  /**
   * success turns true only when printTest returns normally; any exception is logged with the
   * stored printer and the method returns false.
   */
  @Override
  public boolean printTestPage(Merchant m) {
    boolean success = false;
    try {
      FiscalPrinterManager.printTest(context);
      success = true;
    } catch (Exception np) {
      ALog.e(this, np, "Unable to print test page for printer: %s", printer);
    }
    return success;
  }

  @Override
  public void openCashDrawer(int cashDrawerNumber) {

  }

  @Override
  public boolean printBalanceInquiryReceipt(Merchant merchant, Payment payment, int nbCopies) {
    return true;
  }

  @Override
  public ReceiptGenerator getReceiptGenerator() {
    // The generator gets this service in both roles and a width of 0, unlike the image plugin,
    // which passes its receipt width.
    return new ReceiptGenerator(this, this, 0);
  }

  /**
   * The printer parameter shadows the field; only the context stored by openPrinter is taken from
   * instance state.
   */
  public List<PrinterStatus> getAutodiscoverStatus(Printer printer, Type printerType) {
    return getPrinterAutodiscoverStatus(context, printer, printerType);
  }

  @Override
  public List<PrinterStatus> getStatus(Printer printer) {
    return getPrinterStatus(context, printer);
  }

  /**
   * The list starts as CONNECT_FAILURE, so any exception from the manager or the mapping leaves
   * that result. printer must be non-null because the failure log reads its name.
   */
  public static List<PrinterStatus> getPrinterStatus(Context context, Printer printer) {
    List<PrinterStatus> status = null;
    // Wrapped in an ArrayList so the caller receives a mutable list on the failure path as well.
    status = new ArrayList(Arrays.asList(PrinterStatus.CONNECT_FAILURE));
    try {
      FiscalPrinterStatusResponse response = FiscalPrinterManager.getStatus(context);
      status = toPrinterStatus(response);
    } catch (Exception e) {
      ALog.w(Hasar.class, "failed to get printer status: %s, exception was: %s", printer.getName(), e.getMessage());
    }
    return status;
  }

  @Override
  public boolean printGiftCardReceipt(Merchant m, GiftCardResponse r, int copies) {
    return true;
  }

  /**
   * Same fallback pattern as getPrinterStatus, but the query is made by printer type, and the
   * printer argument is used only for its name in the log.
   */
  public static List<PrinterStatus> getPrinterAutodiscoverStatus(Context context, Printer printer, Type printerType) {
    List<PrinterStatus> status = null;
    status = new ArrayList(Arrays.asList(PrinterStatus.CONNECT_FAILURE));
    try {
      FiscalPrinterStatusResponse response = FiscalPrinterManager.getAutodiscoveryStatus(context, printerType);
      status = toPrinterStatus(response);
    } catch (Exception e) {
      ALog.w(Hasar.class, "failed to get printer autodiscovery status: %s, exception was: %s", printer.getName(), e.getMessage());
    }
    return status;
  }

  /**
   * A null response, or one missing either status part, yields [OFFLINE]. Otherwise each hardware
   * check compares against a different constant, so at most one of them adds an entry. OK is added
   * only when the logic status is READY and the hardware is ONLINE. For example, LOW_PAPER gives
   * [LOW_PAPER] with no OK, and ONLINE with a non-READY logic status gives an empty list.
   */
  static public ArrayList<PrinterStatus> toPrinterStatus(FiscalPrinterStatusResponse fpsr) {
    ArrayList<PrinterStatus> arrayList = new ArrayList<>();

    if (fpsr == null || fpsr.getFiscalPrinterHardwareStatus() == null || fpsr.getFiscalPrinterLogicStatus() == null) {
      arrayList.add(PrinterStatus.OFFLINE);
    } else {
      if (fpsr.getFiscalPrinterHardwareStatus() == FiscalPrinterHardwareStatus.OUT_OF_PAPER) {
        arrayList.add(PrinterStatus.OUT_OF_PAPER);
      }
      if (fpsr.getFiscalPrinterHardwareStatus() == FiscalPrinterHardwareStatus.LOW_PAPER) {
        arrayList.add(PrinterStatus.LOW_PAPER);
      }
      if (fpsr.getFiscalPrinterHardwareStatus() == FiscalPrinterHardwareStatus.DOOR_OPENED) {
        arrayList.add(PrinterStatus.COVER_OPEN);
      }
      if (fpsr.getFiscalPrinterHardwareStatus() == FiscalPrinterHardwareStatus.OFFLINE) {
        arrayList.add(PrinterStatus.OFFLINE);
      }
      if (fpsr.getFiscalPrinterHardwareStatus() == FiscalPrinterHardwareStatus.ERROR) {
        arrayList.add(PrinterStatus.ERROR);
      }
      if(fpsr.getFiscalPrinterLogicStatus() == FiscalPrinterLogicStatus.READY &&
         fpsr.getFiscalPrinterHardwareStatus() == FiscalPrinterHardwareStatus.ONLINE) {
        arrayList.add(PrinterStatus.OK);
      }
    }
    return arrayList;
  }

  /**
   * Stores the context and printer that later status and test page calls need, with a fixed 500 as
   * sleepTime; the USB subclasses replace this method.
   */
  @Override
  public boolean openPrinter(Context context, EngineMerchantImpl merchant, Printer printer) {
    this.context = context;
    this.printer = printer;
    // TODO make this a parameter
    this.sleepTime = 500;
    return true;
  }

  @Override
  public boolean printText(List<String> lines, int paperCut) {
    return true;
  }

  @Override
  public boolean isOrderPrinter() {
    return false;
  }

}
