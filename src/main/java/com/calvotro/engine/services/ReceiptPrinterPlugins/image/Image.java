/*
 * Image printer plugin that draws each receipt kind as a View through ReceiptGenerator, wraps it
 * in a bitmap provider and writes it with printToFile at the generator's page width. openPrinter
 * must run first, because it fixes receiptWidth from the printer type, and every generator and
 * page width depends on that value. Status is always OK, and support is gated by the enable flag
 * kept by EnableImagePrintService.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.image;

import android.content.Context;
import android.view.View;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.FilesBitmapProvider;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.common2.printer.ViewBitmapProvider;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.engine.services.BitmapPrinterIntentService;
import com.calvotro.engine.services.ReceiptPrinterPlugins.ReceiptGenerator;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.printers.PrinterStatus;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.UnknownTypeException;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.GiftCardResponse;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TokenRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Image extends BitmapPrinterIntentService {

  private Context context;
  private Merchant merchant;
  private Printer printer = null;
  /**
   * Width in dots taken from the legacy printer type; 0 until openPrinter runs.
   */
  private int receiptWidth;

  @Override
  public boolean openPrinter(Context context, EngineMerchantImpl merchant, Printer printer) {
    this.context = context;
    this.printer = printer;
    this.merchant = merchant;
    try {
      // A type that does not map to a legacy type is logged and falls back to the IMAGE_384 width.
      receiptWidth = LegacyType.fromType(printer.type).numDotsWidth;
    } catch(UnknownTypeException np) {
      ALog.e(this, "Unable to get receipt width from printer: %s", printer);
      receiptWidth = LegacyType.IMAGE_384.numDotsWidth;
    }
    ALog.d(this, "opened printer: %s", printer);
    return true;
  }

  @Override
  public void closePrinter() {
    ALog.d(this, "closed printer: %s", printer);
    this.printer = null;
  }

  @Override
  public ReceiptGenerator getReceiptGenerator() {
      return new ReceiptGenerator(this, this, receiptWidth, 100);
  }

  @Override
  public boolean printReceipt(Merchant merchant, int p_copies, String receiptKey, PrintData printData) {
    ReceiptGenerator generator = getReceiptGenerator();
    View view = generator.createPaymentView(merchant, p_copies, receiptKey, printData);
      // View to bitmap provider to file, the same path every receipt method below takes.
      return printImageFiles(getBitmapProvider(view));
  }

  @Override
  public boolean printPaymentRequest(Merchant merchant, Order order, PaymentRequest pr, String receiptKey, String employeeName, int p_copies) {
    ReceiptGenerator generator = getReceiptGenerator();
    View view = generator.createPaymentView(merchant, order, pr, receiptKey, employeeName, p_copies, null);
    return printImageFiles(getBitmapProvider(view));
  }

  @Override
  public boolean printGiftReceipt(Merchant merchant, Order order, int p_copies) {
    ReceiptGenerator generator = getReceiptGenerator();
    View view = generator.createGiftView(merchant, order, p_copies);
    return printImageFiles(getBitmapProvider(view));
  }

  @Override
  public boolean printOrderReceipt(Merchant merchant, Order order, List<String> paymentIds, int p_copies) {
    ReceiptGenerator generator = getReceiptGenerator();
    View view = generator.createOrderView(merchant, order, paymentIds, p_copies);
    return printImageFiles(getBitmapProvider(view));
  }

  @Override
  public boolean printGiftCardReceipt(Merchant merchant, GiftCardResponse response, int nbCopies) {
    // Uses the three-argument generator, without the extra 100 that getReceiptGenerator passes.
    ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, receiptWidth);
    View view = receiptGenerator.createGiftCardView(merchant, response, nbCopies);
    return printImageFiles(getBitmapProvider(view));
  }

  @Override
  public boolean printBalanceInquiryReceipt(Merchant merchant, Payment payment, int p_copies) {
    ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, receiptWidth);
    View view = receiptGenerator.createBalanceInquiryView(merchant, payment, p_copies);
    return printImageFiles(getBitmapProvider(view));
  }

  @Override
  public boolean printTokenRequestBasedReceipt(Merchant merchant, TokenRequest authTokenRequest, int nbCopies, String localImagePath) {
    ReceiptGenerator receiptGenerator = new ReceiptGenerator(this, this, receiptWidth);
    View view = receiptGenerator.createTokenRequestBasedView(merchant, authTokenRequest, nbCopies, localImagePath);
    return printImageFiles(getBitmapProvider(view));
  }

  @Override
  public boolean printText(List<String> lines, int paperCut) {
    // Null or empty input prints nothing and still reports success.
    if (lines != null && lines.size() > 0) {
      ReceiptGenerator generator = getReceiptGenerator();
      View view = generator.createTextListView(lines, paperCut);
      return printImageFiles(getBitmapProvider(view));
    }
    return true;
  }


  /**
   * Every view is wrapped the same way, with the fixed arguments 2048 and false whatever the
   * receipt width.
   */
  @Override
  public PrinterBitmapProvider getBitmapProvider(View view) {
    // TODO should be limited by view's size
    return new ViewBitmapProvider(view, 2048, false);
  }

  @Override
  public boolean printImageFiles(ArrayList<String> imageFiles) {
    // Image files are loaded with the base context at receiptWidth and then go through the
    // provider overload, so all output ends in printToFile.
    return printImageFiles(new FilesBitmapProvider(imageFiles, getBaseContext(), receiptWidth));
  }

  @Override
  public boolean printImageFiles(PrinterBitmapProvider provider) {
    // The page width comes from a newly built generator, so it follows the current receiptWidth.
    return printToFile(provider, getReceiptGenerator().getPageWidth());
  }

  /**
   * The printer argument is ignored; the result is the same fixed status as the static method.
   */
  @Override
  public List<PrinterStatus> getStatus(Printer printer) {
    return getStatus(this);
  }

  /**
   * False whenever EnableImagePrintService.isEnabled is false, which it always is on production
   * configurations.
   */
  public static boolean isSupported(Context context) {
    return EnableImagePrintService.isEnabled(context);
  }

  public static List<PrinterStatus> getStatus(Context context) {
    // An immutable single-element list, so callers cannot add to it.
    return Collections.singletonList(PrinterStatus.OK);
  }

  /**
   * ImageOrder overrides this to return true.
   */
  @Override
  public boolean isOrderPrinter() {
    return false;
  }

  @Override
  public void openCashDrawer(int cd) {
    // not implemented
  }
}
