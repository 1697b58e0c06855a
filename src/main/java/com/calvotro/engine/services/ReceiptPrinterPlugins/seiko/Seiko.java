/*
 * Prints receipts on a Seiko printer through a PrintClient, rendering each receipt as an Android
 * view first. Each receipt method asks a ReceiptGenerator for a view and wraps it in a
 * SeikoViewBitmapProvider that cuts it into bitmap chunks. It then passes the provider to
 * printImageFiles, which lets the parent service try first and otherwise hands it to the
 * PrintClient. openPrinter must run before any hardware call, because it creates the PrintClient
 * that closePrinter later clears.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.seiko;

import android.content.Context;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.FilesBitmapProvider;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.engine.services.BitmapPrinterIntentService;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerator;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.GiftCardResponse;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TokenRequest;
import com.calvotro.seiko.lib.PrintClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Seiko extends BitmapPrinterIntentService {
  /**
   * Dot width taken from the legacy Seiko USB printer type and given to every ReceiptGenerator and
   * FilesBitmapProvider built here.
   */
  public static final int RECEIPT_WIDTH = LegacyType.SEIKO_USB.numDotsWidth;
  /**
   * Created in openPrinter and set to null in closePrinter; printing, status, discovery and the
   * cash drawer all dereference it.
   */
  private PrintClient printClient;

  protected Printer printer = null;
  protected Context context;

  @Override
  public boolean openPrinter(Context context, EngineMerchantImpl engineMerchant, Printer printer) {
    this.printer = printer;
    this.context = context;
    printClient = new PrintClient(context);
    ALog.d(this, "opened printer: %s", printer);

    return true;
  }

  @Override
  public void closePrinter() {
    ALog.d(this, "closed printer: %s", printer);
    printer = null;
    // From here on, hardware calls fail until openPrinter runs again and builds a new client.
    printClient = null;
  }

  @Override
  public ReceiptGenerator getReceiptGenerator() {
    // Most print methods use this generator; the gift card, balance inquiry and token request
    // receipts build their own with the three-argument constructor.
    return new ReceiptGenerator(this,this, RECEIPT_WIDTH, 100);
  }

  @Override
  public boolean printReceipt(Merchant merchant, int orderNumber, String employeeName, PrintData printData) {
    return printImageFiles(getBitmapProvider(getReceiptGenerator().createPaymentView(
            merchant, orderNumber, employeeName, printData)));
  }

  @Override
  public boolean printPaymentRequest(Merchant merchant, Order order, PaymentRequest request, String title, String employeeName, int orderNumber ) {
    return printImageFiles(getBitmapProvider(getReceiptGenerator().createPaymentView(
            merchant, order, request, title, employeeName, orderNumber, null)));
  }

  @Override
  public boolean printGiftReceipt(Merchant merchant, Order order, int orderNumber) {
    return printImageFiles(getBitmapProvider(getReceiptGenerator().createGiftView(
            merchant, order, orderNumber)));
  }

  @Override
  public boolean printOrderReceipt(Merchant merchant, Order order, List<String> groupIds, int orderNumber) {
    return printImageFiles(getBitmapProvider(getReceiptGenerator().createOrderView(
            merchant, order, groupIds, orderNumber)));
  }

  @Override
  public boolean printGiftCardReceipt(Merchant engineMerchant,
                                      GiftCardResponse card,
                                      int orderNumber) {
    return printImageFiles(getBitmapProvider(
        new ReceiptGenerator(this,this, RECEIPT_WIDTH).createGiftCardView(
            engineMerchant, card, orderNumber)));
  }

  @Override
  public boolean printBalanceInquiryReceipt(Merchant merchant, Payment payment, int orderNumber) {
    return printImageFiles(getBitmapProvider(
        new ReceiptGenerator(this,this, RECEIPT_WIDTH).createBalanceInquiryView(
            merchant, payment, orderNumber)));
  }

  @Override
  public boolean printTokenRequestBasedReceipt( Merchant engineMerchant, TokenRequest tokenRequest, int orderNumber, String title ){
    return printImageFiles(getBitmapProvider(
        new ReceiptGenerator(this,this, RECEIPT_WIDTH).createTokenRequestBasedView(
            engineMerchant, tokenRequest, orderNumber, title )));
  }

  @Override
  public boolean printText(List<String> stringsToPrint, int numCopies) {
    // A null or empty list prints nothing and still reports success.
    if(stringsToPrint!=null && stringsToPrint.size()>0)
      return printImageFiles(getBitmapProvider(getReceiptGenerator().createTextListView(stringsToPrint, numCopies)));

    return true;
  }

  /** Get a Seiko bitmap provider given a view */
  @Override
  protected PrinterBitmapProvider getBitmapProvider(View view) {
    // Chunks are at most 2048 pixels high, and the Seiko provider pads the first one with an extra
    // row.
    return new SeikoViewBitmapProvider(view,2048);
  }

  /** Hack to have a single print method used by public methods.*/
  @Override
  public boolean printImageFiles(ArrayList<String> images) {
    // Reverses the caller's list in place, so files print in the opposite order from how they were
    // listed, and the caller sees the reordered list.
    Collections.reverse(images);
    return printImageFiles(new FilesBitmapProvider(images,getBaseContext(), RECEIPT_WIDTH));
  }

  /** Base print function.  All other print methods must eventually funnel into this method*/
  @Override
  public boolean printImageFiles(PrinterBitmapProvider bitmapProvider) {
    // The parent service gets the first chance at the job; when it returns true the PrintClient is
    // never used.
    if (super.printImageFiles(bitmapProvider)) {
      return true;
    }

    return printClient.print(bitmapProvider);
  }

  @Override
  public List<PrinterStatus> getStatus(Printer p) {
    // The printer argument is ignored; status always comes from the client made in openPrinter.
    return getStatus();
  }

  @Override
  public boolean isOrderPrinter() {
    return false;
  }

  @Override
  public void openCashDrawer(int pinNumber) {
    // The pin number is ignored.
    printClient.openCashDrawer();
  }

  protected List<Printer> discover() {
    return printClient.discover();
  }

  protected List<PrinterStatus> getStatus() {
    return printClient.getStatus();
  }

}
