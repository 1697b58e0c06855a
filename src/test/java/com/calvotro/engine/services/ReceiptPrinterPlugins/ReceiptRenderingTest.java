/*
 * Prints one job of every print job class through image printers and checks that the receipt
 * generator produced a page for each. A single test registers an image printer for each of the
 * receipt, order and fiscal categories, logs in an employee and stores an order in the engine's
 * order service. It then builds the jobs, from order-id based to static, payload, decline, gift
 * card, token, batch, image, text and test jobs. They are printed one after another, and each
 * yields a line with its new page count, its job state, the first new page's width and whether
 * that page has ink. The JSON constants nest: CARD inside PAYMENT and CREDIT, and both of those
 * inside ORDER.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import static com.calvotro.engine.printer.Printing.activate;
import static com.calvotro.engine.printer.Printing.bundle;
import static com.calvotro.engine.printer.Printing.hasInk;
import static com.calvotro.engine.printer.Printing.job;
import static com.calvotro.engine.printer.Printing.pages;
import static com.calvotro.engine.printer.Printing.printer;
import static com.calvotro.engine.printer.Printing.printerService;
import static com.calvotro.engine.printer.Printing.rows;
import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.calvotro.common2.printer.job.StaticBatchPrintJob;
import com.calvotro.common2.printer.job.StaticCreditDeclinePrintJob;
import com.calvotro.common2.printer.job.StaticDeclinePrintJob;
import com.calvotro.common2.printer.job.StaticPaymentDeclinePrintJob;
import com.calvotro.common2.printer.job.StaticPaymentPayloadPrintJob;
import com.calvotro.engine.EngineRule;
import com.calvotro.provider.PrintJobsContract;
import com.calvotro.sdk.service.IMerchantManager;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IPrinterService;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.job.BalanceInquiryPrintJob;
import com.calvotro.sdk.v1.printer.job.BillPrintJob;
import com.calvotro.sdk.v1.printer.job.CreditPrintJob;
import com.calvotro.sdk.v1.printer.job.GiftCardPrintJob;
import com.calvotro.sdk.v1.printer.job.GiftReceiptPrintJob;
import com.calvotro.sdk.v1.printer.job.ImagePrintJob;
import com.calvotro.sdk.v1.printer.job.ImagePrintJob2;
import com.calvotro.sdk.v1.printer.job.LineItemOrderPrintJob;
import com.calvotro.sdk.v1.printer.job.MultipleImagePrintJob;
import com.calvotro.sdk.v1.printer.job.OrderPrintJob;
import com.calvotro.sdk.v1.printer.job.PaymentPrintJob;
import com.calvotro.sdk.v1.printer.job.PrintJob;
import com.calvotro.sdk.v1.printer.job.ReceiptPrintJob;
import com.calvotro.sdk.v1.printer.job.RefundPrintJob;
import com.calvotro.sdk.v1.printer.job.ReportPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticBillPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticCreditPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticGiftReceiptPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticPaymentPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticReceiptPrintJob;
import com.calvotro.sdk.v1.printer.job.StaticRefundPrintJob;
import com.calvotro.sdk.v1.printer.job.TestFiscalPrintJob;
import com.calvotro.sdk.v1.printer.job.TestOrderPrintJob;
import com.calvotro.sdk.v1.printer.job.TestReceiptPrintJob;
import com.calvotro.sdk.v1.printer.job.TextPrintJob;
import com.calvotro.sdk.v1.printer.job.TokenRequestBasedPrintJob;
import com.calvotro.sdk.v1.printer.job.ViewPrintJob;
import com.calvotro.sdk.v3.order.IOrderService;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.Batch;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.GiftCardResponse;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TokenRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Each kind of print job, rendered by the receipt generator and printed by the image drivers as PNG pages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptRenderingTest {

  /**
   * The card transaction fragment, spliced into the payment, credit, payment request and token
   * request JSON so every card receipt has card details to print.
   */
  private static final String CARD = "\"cardTransaction\":{\"cardType\":\"VISA\",\"last4\":\"1111\",\"entryType\":\"SWIPED\","
      + "\"type\":\"AUTH\",\"authCode\":\"123456\",\"referenceId\":\"R1\",\"state\":\"CLOSED\",\"endBalance\":1500,\"transactionNo\":\"T9\"}";
  /**
   * The amount 1080 is the tea's price 1000 plus tax 80, with a tip of 100 on top. The ids P1 and
   * O1 are what the paymentId bundles and the refund refer to.
   */
  private static final String PAYMENT = "{\"id\":\"P1\",\"amount\":1080,\"tipAmount\":100,\"taxAmount\":80,\"result\":\"SUCCESS\","
      + "\"createdTime\":1700000000000,\"employee\":{\"id\":\"E1\"},\"order\":{\"id\":\"O1\"},"
      + "\"tender\":{\"id\":\"T1\",\"label\":\"Credit Card\",\"labelKey\":\"com.clover.tender.credit_card\"}," + CARD + "}";
  /**
   * C1 is the id the creditId bundles name.
   */
  private static final String CREDIT = "{\"id\":\"C1\",\"amount\":500,\"createdTime\":1700000000000,\"employee\":{\"id\":\"E1\"},"
      + "\"orderRef\":{\"id\":\"O1\"},\"tender\":{\"id\":\"T1\",\"label\":\"Credit Card\"}," + CARD + "}";
  /**
   * An order with one line item in bin "Bin" (the bill jobs ask for that bin), a payment, a credit
   * and a refund F1 against payment P1; its total 1080 equals the payment amount.
   */
  private static final String ORDER = "{\"id\":\"O1\",\"currency\":\"USD\",\"testMode\":false,\"title\":\"7\",\"total\":1080,"
      + "\"createdTime\":1700000000000,\"employee\":{\"id\":\"E1\"},"
      + "\"lineItems\":{\"elements\":[{\"id\":\"L1\",\"name\":\"Tea\",\"price\":1000,\"binName\":\"Bin\",\"printed\":false}]},"
      + "\"payments\":{\"elements\":[" + PAYMENT + "]},\"credits\":{\"elements\":[" + CREDIT + "]},"
      + "\"refunds\":{\"elements\":[{\"id\":\"F1\",\"amount\":1080,\"createdTime\":1700000000000,\"payment\":{\"id\":\"P1\"},"
      + "\"employee\":{\"id\":\"E1\"}}]}}";

  @Rule
  public final EngineRule engine = new EngineRule();

  @Test
  public void eachJobClassPrintsOnce() throws Exception {
    Account account = activate(engine);
    IPrinterService printers = printerService(engine, account);
    // Each job goes to the printer of its own getPrinterCategory(), so its expected width depends
    // only on that category.
    Map<Category, Printer> printerOf = new LinkedHashMap<>();
    printerOf.put(Category.RECEIPT, printers.setPrinter(printer(LegacyType.IMAGE_576, Category.RECEIPT), new ResultStatus()));
    printerOf.put(Category.ORDER, printers.setPrinter(printer(LegacyType.IMAGE_576, Category.ORDER), new ResultStatus()));
    // The fiscal printer uses the 384-wide image type and the other two the 576-wide type,
    // matching the widths expected below.
    printerOf.put(Category.FISCAL, printers.setPrinter(printer(LegacyType.IMAGE_384, Category.FISCAL), new ResultStatus()));
    // the owner logs in, as the lock screen does, and serves the card and gift card customers
    IMerchantManager.Stub.asInterface(engine.android.bind(new Intent("com.calvotro.intent.action.MERCHANT_SERVICE")
        .setPackage(engine.app.getPackageName()))).setActiveEmployee("M1", "E1");
    // the order the deprecated jobs name by its id, kept by the engine's order service
    String orderId = IOrderService.Stub.asInterface(engine.android.bind(new Intent("com.calvotro.intent.action.ORDER_SERVICE_V3")
        .setPackage(engine.app.getPackageName()).putExtra("clover.intent.extra.ACCOUNT", account)))
        .createOrder(new Order(ORDER), new ResultStatus()).getId();
    // an image another app rendered, wider than the paper
    File image = new File(engine.app.getCacheDir(), "view.png");
    // The image is 800 wide, yet the image jobs are still expected to print 576 wide, so the
    // driver fits it to the paper.
    Bitmap bitmap = Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888);
    // A solid black fill makes hasInk hold for pages made from this image.
    new Canvas(bitmap).drawColor(Color.BLACK);
    try (FileOutputStream out = new FileOutputStream(image)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // A one-path list that every image-list job below shares.
    ArrayList<String> images = new ArrayList<>(Arrays.asList(image.getPath()));
    Order order = new Order(ORDER);
    Payment payment = new Payment(PAYMENT);
    Credit credit = new Credit(CREDIT);
    // A failed payment request against order O1, used by the payment payload and decline jobs.
    PaymentRequest request = new PaymentRequest("{\"amount\":1080,\"taxAmount\":80,\"result\":\"FAIL\",\"employee\":{\"id\":\"E1\"},"
        + "\"order\":{\"id\":\"O1\"}," + CARD + "}");

    // Insertion order lets the printed report and the expected report line up line by line.
    Map<String, PrintJob> jobs = new LinkedHashMap<>();
    // The deprecated jobs carry only the order id, so they print from the order stored above
    // through the order service.
    jobs.put("receipt", job(ReceiptPrintJob.CREATOR, bundle("orderId", orderId)));
    jobs.put("bill", job(BillPrintJob.CREATOR, bundle("orderId", orderId), bundle("binName", "Bin")));
    jobs.put("payment", job(PaymentPrintJob.CREATOR, bundle("orderId", orderId), bundle("paymentId", "P1")));
    jobs.put("credit", job(CreditPrintJob.CREATOR, bundle("orderId", orderId), bundle("creditId", "C1")));
    jobs.put("refund", job(RefundPrintJob.CREATOR, bundle("orderId", orderId), bundle("refundId", "F1")));
    jobs.put("gift receipt", job(GiftReceiptPrintJob.CREATOR, bundle("orderId", orderId), bundle()));
    jobs.put("order", job(OrderPrintJob.CREATOR, bundle("orderId", orderId)));
    jobs.put("line item order", job(LineItemOrderPrintJob.CREATOR, bundle("orderId", orderId), bundle()));
    jobs.put("static receipt", job(StaticReceiptPrintJob.CREATOR, bundle("order", order), bundle("reason", "copy")));
    jobs.put("static payment", job(StaticPaymentPrintJob.CREATOR, bundle("order", order), bundle(),
        bundle("paymentId", "P1", "payment", payment)));
    jobs.put("static credit", job(StaticCreditPrintJob.CREATOR, bundle("order", order), bundle(),
        bundle("creditId", "C1", "credit", credit)));
    jobs.put("static refund", job(StaticRefundPrintJob.CREATOR, bundle("order", order), bundle("refundId", "F1")));
    jobs.put("static bill", job(StaticBillPrintJob.CREATOR, bundle("order", order), bundle(), bundle("binName", "Bin")));
    jobs.put("static gift receipt", job(StaticGiftReceiptPrintJob.CREATOR, bundle("order", order), bundle(), bundle()));
    jobs.put("static order", job(StaticOrderPrintJob.CREATOR, bundle("order", order), bundle()));
    // The short keys "b", "p" and "r" are the job's own bundle keys, holding the bin name, the
    // payment request and the reason.
    jobs.put("payment request", job(StaticPaymentPayloadPrintJob.CREATOR, bundle("order", order), bundle("b", "Bin", "p", request)));
    jobs.put("decline", job(StaticDeclinePrintJob.CREATOR, bundle("order", order), bundle("b", "Bin", "r", "declined", "p", request), bundle()));
    jobs.put("payment decline", job(StaticPaymentDeclinePrintJob.CREATOR, bundle("order", order), bundle("reason", "declined"),
        bundle("paymentId", "P1", "payment", payment), bundle()));
    jobs.put("credit decline", job(StaticCreditDeclinePrintJob.CREATOR, bundle("order", order), bundle("reason", "declined"),
        bundle("creditId", "C1", "credit", credit), bundle()));
    jobs.put("gift card", job(GiftCardPrintJob.CREATOR, bundle("giftCardResponse", new GiftCardResponse("{\"txType\":\"LOAD\","
        + "\"accountNumber\":\"6011000000001111\",\"begBal\":2000,\"endBal\":2500,\"requestAmount\":500,\"transactionId\":\"T9\",\"authCode\":\"A1\"}"))));
    jobs.put("balance inquiry", job(BalanceInquiryPrintJob.CREATOR, bundle("payment", payment)));
    jobs.put("token request", job(TokenRequestBasedPrintJob.CREATOR, bundle("tokenRequest", new TokenRequest("{\"id\":\"K1\","
        + "\"type\":\"VERIFICATION\",\"result\":\"SUCCESS\",\"createdTime\":1700000000000,\"employee\":{\"id\":\"E1\"}," + CARD + "}"),
        "reason", "verified")));
    jobs.put("batch report", job(StaticBatchPrintJob.CREATOR, bundle("b", new Batch("{\"id\":\"B1\",\"createdTime\":1700000000000,"
        + "\"batchDetails\":{\"batchTotals\":{\"sales\":{\"count\":1,\"total\":1080},\"refunds\":{\"count\":0,\"total\":0},"
        + "\"net\":{\"count\":1,\"total\":1080},\"tips\":{\"count\":1,\"total\":100},\"tax\":{\"count\":1,\"total\":80}},"
        + "\"cardTotals\":[],\"serverTotals\":[],\"deviceTotals\":[]}}"), "t", "TOTAL_REPORT")));
    jobs.put("view", job(ViewPrintJob.CREATOR, bundle("imageFiles", images)));
    jobs.put("image 2", job(ImagePrintJob2.CREATOR, bundle("imageFiles", images), bundle()));
    jobs.put("image", job(ImagePrintJob.CREATOR, bundle("imageFile", image.getPath())));
    jobs.put("multiple images", job(MultipleImagePrintJob.CREATOR, bundle("uriStrings", images)));
    jobs.put("report", job(ReportPrintJob.CREATOR, bundle("imageFiles", images), bundle("type", "TAXES")));
    jobs.put("text", job(TextPrintJob.CREATOR, bundle("lines", new ArrayList<>(Arrays.asList("Hello", "World")))));
    // The test jobs take no bundle and print their built-in sample content.
    jobs.put("test receipt", job(TestReceiptPrintJob.CREATOR));
    jobs.put("test order", job(TestOrderPrintJob.CREATOR));
    jobs.put("test fiscal", job(TestFiscalPrintJob.CREATOR));
    // the nexo and the German receipt formats of a card payment
    jobs.put("nexo payment", job(StaticPaymentPrintJob.CREATOR, bundle("order", order), bundle(), bundle("paymentId", "P1",
        "payment", new Payment(PAYMENT.replace("\"result\"", "\"transactionInfo\":{\"txFormat\":\"NEXO\"},\"result\"")))));
    jobs.put("German payment", job(StaticPaymentPrintJob.CREATOR, bundle("order", order), bundle(), bundle("paymentId", "P1",
        "payment", new Payment(PAYMENT.replace("\"result\"", "\"germanInfo\":{\"terminalID\":\"T77\",\"traceNumber\":\"42\","
            + "\"receiptNumber\":\"7\",\"transactionTypeGermany\":\"PURCHASE\"},\"result\"")))));

    List<String> printed = new ArrayList<>();
    for (Map.Entry<String, PrintJob> entry : jobs.entrySet()) {
      Printer printer = printerOf.get(entry.getValue().getPrinterCategory());
      // pages() returns every page the image drivers have produced so far, so the growth in its
      // size is what this one job printed.
      int before = pages().size();
      entry.getValue().print(engine.app, account, printer);
      engine.android.runStartedServices();
      List<Bitmap> pages = pages();
      // Sorting by "_id DESC" puts the newest job, the one just printed, in row 0.
      String state = rows(engine.app.getContentResolver().query(PrintJobsContract.PrintJob.contentUriWithAccount(account),
          null, null, null, "_id DESC"), "state").get(0);
      // A line reads, for example, "receipt: 1 page, state 2, 576 wide". ", blank" is added when
      // the first new page has no ink, and width and ink are omitted when no page was added.
      printed.add(entry.getKey() + ": " + (pages.size() - before) + " page, state " + state
          + (pages.size() > before ? ", " + pages.get(before).getWidth() + " wide" + (hasInk(pages.get(before)) ? "" : ", blank") : ""));
    }

    List<String> expected = new ArrayList<>();
    for (Map.Entry<String, PrintJob> entry : jobs.entrySet()) {
      // The expected line for each job is one page in state 2, 384 wide for fiscal jobs and 576
      // for the rest.
      expected.add(entry.getKey() + ": 1 page, state 2, "
          + (entry.getValue().getPrinterCategory() == Category.FISCAL ? 384 : 576) + " wide");
    }
    // The reports are joined before comparing, so a failure shows every job's line at once.
    assertEquals(String.join("\n", expected), String.join("\n", printed));
  }

  @Test
  public void giftReceiptPrintsForAnOrderWithoutTestMode() throws Exception {
    Account account = activate(engine);
    Printer printer = printerService(engine, account).setPrinter(printer(LegacyType.IMAGE_576, Category.RECEIPT), new ResultStatus());
    int before = pages().size();

    // Removing the "testMode":false, field gives an order JSON with no testMode key at all, and
    // that order must still print one gift receipt page.
    job(StaticGiftReceiptPrintJob.CREATOR, bundle("order", new Order(ORDER.replace("\"testMode\":false,", ""))), bundle(), bundle())
        .print(engine.app, account, printer);
    engine.android.runStartedServices();

    assertEquals(before + 1, pages().size());
  }
}
