/*
 * Turns a print job into a PrintQueueHandler by first filling a PrintData record from the job's
 * fields and then passing context, account, printer, job and data to the handler constructor.
 * buildPrintData dispatches on the job's exact runtime class. Each branch sets a numeric type code
 * and a completion message resource, then copies only the identifiers or payload objects that job
 * kind carries. An unrecognised class is logged, and a null data result makes the factory return
 * null instead of a handler.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.printer.job.StaticBatchPrintJob;
import com.calvotro.common2.printer.job.StaticCreditDeclinePrintJob;
import com.calvotro.common2.printer.job.StaticDeclinePrintJob;
import com.calvotro.common2.printer.job.StaticPaymentDeclinePrintJob;
import com.calvotro.common2.printer.job.StaticPaymentPayloadPrintJob;
import com.calvotro.engine.R;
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
import com.calvotro.sdk.v3.payments.TokenRequestType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods; the private constructor below keeps callers from creating instances.
 */
class PrintQueueHandlerFactory {
  private PrintQueueHandlerFactory() {
  }

  /**
   * Builds the data before the handler. If the job's class has no branch below, there is no data
   * and no handler: the job fails and nothing is queued.
   */
  static PrintQueueHandler buildPrintQueueHandler(Context context, Account account, Printer printer, PrintJob job) {
    // Data is built first so that an unsupported job never reaches the PrintQueueHandler
    // constructor.
    PrintData data = buildPrintData(job);
    // Callers must handle a null result, which means the job class had no branch in
    // buildPrintData.
    return data == null ? null : new PrintQueueHandler(context, account, printer, job, data);
  }

  // Maps a print job to its print data; data.type holds the numeric print category code.
  private static PrintData buildPrintData(PrintJob job) {
    // Matching uses equals on the runtime class, not instanceof, so a subclass of any job type
    // listed here falls through to the unhandled branch. Because each test is exact, the order of
    // the branches does not change which one runs.
    Class<? extends PrintJob> c = job.getClass();
    // A single PrintData is created before dispatch; each branch sets only the fields its job kind
    // uses and leaves the rest at whatever PrintData defaults to.
    PrintData data = new PrintData();
    // Several job classes share a type code: 1 is used by the receipt, bill, credit, payment and
    // refund jobs, while most of their static counterparts use 14. The messageId and the copied
    // ids are what distinguish them.
    if (c.equals(ReceiptPrintJob.class)) {
      ReceiptPrintJob j = (ReceiptPrintJob) job;
      data.type = 1;
      data.messageId = R.string.receipt_print_complete;
      data.orderId = j.orderId;
    } else if (c.equals(StaticReceiptPrintJob.class)) {
      StaticReceiptPrintJob j = (StaticReceiptPrintJob) job;
      data.type = 14;
      data.messageId = R.string.receipt_print_complete;
      data.reason = j.reason;
      data.order = j.order;
      // Footer URIs are copied only when the list is non-null and non-empty. For two URIs the loop
      // produces a two-element list of their toString values, and otherwise data.footerUris is
      // left untouched.
      if (j.footerUris != null && !j.footerUris.isEmpty()) {
        List<String> stringUris = new ArrayList<String>(j.footerUris.size());
        for (int i = 0; i < j.footerUris.size(); i++) {
          stringUris.add(j.footerUris.get(i).toString());
        }
        data.footerUris = stringUris;
      }
    } else if (c.equals(OrderPrintJob.class)) {
      OrderPrintJob j = (OrderPrintJob) job;
      data.type = 5;
      data.messageId = R.string.order_print_complete;
      data.orderId = j.orderId;
    } else if (c.equals(LineItemOrderPrintJob.class)) {
      LineItemOrderPrintJob j = (LineItemOrderPrintJob) job;
      data.type = 5;
      data.messageId = R.string.order_print_complete;
      data.orderId = j.orderId;
    } else if (c.equals(BillPrintJob.class)) {
      BillPrintJob j = (BillPrintJob) job;
      data.type = 1;
      data.messageId = R.string.bill_print_complete;
      data.orderId = j.orderId;
      data.binName = j.binName;
    } else if (c.equals(StaticBillPrintJob.class)) {
      StaticBillPrintJob j = (StaticBillPrintJob) job;
      data.type = 14;
      data.messageId = R.string.bill_print_complete;
      data.binName = j.binName;
      data.order = j.order;
      if (j.footerUris != null && !j.footerUris.isEmpty()) {
        List<String> stringUris = new ArrayList<String>(j.footerUris.size());
        for (int i = 0; i < j.footerUris.size(); i++) {
          stringUris.add(j.footerUris.get(i).toString());
        }
        data.footerUris = stringUris;
      }
    } else if (c.equals(CreditPrintJob.class)) {
      CreditPrintJob j = (CreditPrintJob) job;
      data.type = 1;
      data.messageId = R.string.credit_print_complete;
      data.creditId = j.creditId;
      data.orderId = j.orderId;
    } else if (c.equals(StaticCreditPrintJob.class)) {
      StaticCreditPrintJob j = (StaticCreditPrintJob) job;
      data.type = 14;
      data.messageId = R.string.credit_print_complete;
      data.reason = j.reason;
      data.creditId = j.creditId;
      data.order = j.order;
      data.credit = j.credit;
      if (j.footerUris != null && !j.footerUris.isEmpty()) {
        List<String> stringUris = new ArrayList<String>(j.footerUris.size());
        for (int i = 0; i < j.footerUris.size(); i++) {
          stringUris.add(j.footerUris.get(i).toString());
        }
        data.footerUris = stringUris;
      }
    } else if (c.equals(PaymentPrintJob.class)) {
      PaymentPrintJob j = (PaymentPrintJob) job;
      data.type = 1;
      data.messageId = R.string.payment_print_complete;
      data.orderId = j.orderId;
      data.paymentId = j.paymentId;
    } else if (c.equals(StaticPaymentPrintJob.class)) {
      StaticPaymentPrintJob j = (StaticPaymentPrintJob) job;
      data.type = 14;
      data.messageId = R.string.payment_print_complete;
      data.reason = j.reason;
      data.order = j.order;
      data.paymentId = j.paymentId;
      data.paymentResponse = j.payment;
      if (j.footerUris != null && !j.footerUris.isEmpty()) {
        List<String> stringUris = new ArrayList<String>(j.footerUris.size());
        for (int i = 0; i < j.footerUris.size(); i++) {
          stringUris.add(j.footerUris.get(i).toString());
        }
        data.footerUris = stringUris;
      }
    } else if (c.equals(RefundPrintJob.class)) {
      // The refund id is stored in the paymentId field, because PrintData has no separate refund
      // id.
      RefundPrintJob j = (RefundPrintJob) job;
      data.type = 1;
      data.messageId = R.string.refund_print_complete;
      data.orderId = j.orderId;
      data.paymentId = j.refundId;
    } else if (c.equals(StaticRefundPrintJob.class)) {
      StaticRefundPrintJob j = (StaticRefundPrintJob) job;
      data.type = 14;
      data.messageId = R.string.refund_print_complete;
      data.order = j.order;
      data.paymentId = j.refundId;
    } else if (c.equals(GiftReceiptPrintJob.class)) {
      GiftReceiptPrintJob j = (GiftReceiptPrintJob) job;
      data.type = 4;
      data.messageId = R.string.gift_print_complete;
      data.orderId = j.orderId;
    } else if (c.equals(StaticGiftReceiptPrintJob.class)) {
      StaticGiftReceiptPrintJob j = (StaticGiftReceiptPrintJob) job;
      data.type = 15;
      data.messageId = R.string.gift_print_complete;
      data.reason = j.reason;
      data.order = j.order;
      if (j.footerUris != null && !j.footerUris.isEmpty()) {
        List<String> stringUris = new ArrayList<String>(j.footerUris.size());
        for (int i = 0; i < j.footerUris.size(); i++) {
          stringUris.add(j.footerUris.get(i).toString());
        }
        data.footerUris = stringUris;
      }
    } else if (c.equals(ViewPrintJob.class)) {
      ViewPrintJob j = (ViewPrintJob) job;
      data.type = 7;
      data.messageId = R.string.view_print_complete;
      data.imageUrls = j.imageFiles;
    } else if (c.equals(ImagePrintJob2.class)) {
      ImagePrintJob2 j = (ImagePrintJob2) job;
      data.type = 7;
      data.messageId = R.string.view_print_complete;
      data.imageUrls = j.imageFiles;
    } else if (c.equals(ImagePrintJob.class)) {
      ImagePrintJob j = (ImagePrintJob) job;
      data.type = 7;
      data.messageId = R.string.image_print_complete;
      ArrayList<String> imageList = new ArrayList<String>();
      imageList.add(j.imageFile.toString());
      data.imageUrls = imageList;
    } else if (c.equals(MultipleImagePrintJob.class)) {
      MultipleImagePrintJob j = (MultipleImagePrintJob) job;
      data.type = 7;
      data.messageId = R.string.image_print_complete;
      data.imageUrls = j.uriStrings;
    } else if (c.equals(ReportPrintJob.class)) {
      ReportPrintJob j = (ReportPrintJob) job;
      switch(j.type) {
      case PAYMENTS:
        data.type = 8;
        break;
      case ITEMS:
        data.type = 9;
        break;
      case TAXES:
        data.type = 11;
        break;
      case DISCOUNTS:
        data.type = 10;
        break;
      default:
        data.type = 7;
      }
      data.messageId = R.string.report_print_complete;
      data.imageUrls = j.imageFiles;
    } else if (c.equals(TestReceiptPrintJob.class)) {
      TestReceiptPrintJob j = (TestReceiptPrintJob) job;
      data.type = 0;
      data.messageId = R.string.test_print_complete;
    } else if (c.equals(TestOrderPrintJob.class)) {
      TestOrderPrintJob j = (TestOrderPrintJob) job;
      data.type = 0;
      data.messageId = R.string.test_print_complete;
    } else if (c.equals(TextPrintJob.class)) {
      TextPrintJob j = (TextPrintJob) job;
      data.type = -1;
      data.messageId = R.string.text_print_complete;
      data.stringList = j.lines;
    } else if (c.equals(StaticPaymentPayloadPrintJob.class)) {
      StaticPaymentPayloadPrintJob j = (StaticPaymentPayloadPrintJob) job;
      data.type = 16;
      data.messageId = R.string.payment_print_complete;
      if (j.payment != null) {
        data.payment = j.payment;
        data.order = j.order;
        data.binName = j.binName;
        data.reason = j.reason;
      } else {
        data.order = j.order;
      }
    } else if (c.equals(StaticBatchPrintJob.class)) {
      StaticBatchPrintJob j = (StaticBatchPrintJob) job;
      switch (j.type) {
      case BATCH_DETAILS:
        data.type = 18;
        break;
      case CARD_DETAILS:
        data.type = 19;
        break;
      case SERVER_DETAILS:
        data.type = 21;
        break;
      case DEVICE_DETAILS:
        data.type = 24;
        break;
      case DEVICE_CARD_DETAILS:
        data.type = 25;
        break;
      default:
        data.type = 20;
        break;
      }
      data.messageId = R.string.batch_print_complete;
      data.batch = j.batch;
    } else if (c.equals(StaticDeclinePrintJob.class)) {
      StaticDeclinePrintJob j = (StaticDeclinePrintJob) job;
      data.type = 16;
      data.messageId = R.string.payment_print_complete;
      if (j.payment != null) {
        data.payment = j.payment;
        data.order = j.order;
        data.binName = j.binName;
        data.reason = j.reason;
      } else {
        data.order = j.order;
      }
    } else if (c.equals(StaticOrderPrintJob.class)) {
      StaticOrderPrintJob j = (StaticOrderPrintJob) job;
      data.type = 13;
      data.messageId = R.string.order_print_complete;
      data.itemIds = j.itemIds;
      data.order = j.order;
    } else if (c.equals(GiftCardPrintJob.class)) {
      GiftCardPrintJob j = (GiftCardPrintJob) job;
      data.type = 17;
      data.messageId = R.string.gift_card_print_complete;
      data.giftCard = j.giftCardResponse;
    } else if (c.equals(StaticPaymentDeclinePrintJob.class)) {
      StaticPaymentDeclinePrintJob j = (StaticPaymentDeclinePrintJob) job;
      data.type = 14;
      data.messageId = R.string.payment_print_complete;
      data.order = j.order;
      data.paymentId = j.paymentId;
      data.paymentResponse = j.payment;
      data.reason = j.reason;
    } else if (c.equals(StaticCreditDeclinePrintJob.class)) {
      StaticCreditDeclinePrintJob j = (StaticCreditDeclinePrintJob) job;
      data.type = 14;
      data.messageId = R.string.credit_print_complete;
      data.reason = j.reason;
      data.creditId = j.creditId;
      data.order = j.order;
      data.credit = j.credit;
      data.reason = j.reason;
    } else if (c.equals(BalanceInquiryPrintJob.class)) {
      BalanceInquiryPrintJob j = (BalanceInquiryPrintJob) job;
      data.type = 22;
      data.messageId = R.string.balance_inquiry_print_complete;
      data.paymentResponse = j.payment;
    } else if (c.equals(TokenRequestBasedPrintJob.class)) {
      TokenRequestBasedPrintJob j = (TokenRequestBasedPrintJob) job;
      data.type = 23;
      data.reason = "";
      data.tokenRequest = j.tokenRequest;
      if (TokenRequestType.VERIFICATION.equals(data.tokenRequest.getType())) {
        data.messageId = R.string.card_verification_print_complete;
        data.reason = j.reason;
      } else {
        data.messageId = R.string.token_request_print_complete;
      }
    } else if (c.equals(TestFiscalPrintJob.class)) {
      data.type = 0;
      data.messageId = R.string.test_print_complete;
    } else {
      ALog.e(PrintQueueHandlerFactory.class, "unhandled print job instance: %s", job);
      return null;
    }
    return data;
  }
}
