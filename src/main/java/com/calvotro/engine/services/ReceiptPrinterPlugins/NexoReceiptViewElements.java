/*
 * Builds the on-screen receipt for one payment result in the nexo layout by stacking vertical
 * sections into one shared container. Each generate method creates its own LinearLayout section
 * from receiptData and the current transaction, and returns it so that generateView or
 * generateTokenRequestBasedView can append it in print order. Some sections also write back into
 * receiptData (response code and message, CVM text, the clarification flag), so code that runs
 * after them sees those values. Much of the text is built in a ReceiptStringBuffer, and a line is
 * added only when its append call reports success or the buffer is non-empty.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.payments.CvmHelper;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.engine.R;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Nexo-specific receipt sections. The fields context, trans, merchant, container and receiptData
 * are not declared here, so they come from DefaultReceiptViewElements.
 */
class NexoReceiptViewElements extends DefaultReceiptViewElements {

  NexoReceiptViewElements(ReceiptGenerator receiptGenerator, ReceiptData receiptData) {
    super(receiptGenerator, receiptData);
  }

  @Override
  public View generateView() {
    container.addView(generateHeaderLogoView());
    container.addView(generateHeaderView());
    container.addView(generatePropritaryHeaderView());
    container.addView(generateTransactionAndCardDataView());
    container.addView(generateTransactionDateAndTimeView());
    container.addView(generateAdditionalTransactionAndCardDataView());
    container.addView(generateAmountServiceAndTipView());
    container.addView(generateReceiptExtraDataView());
    container.addView(generateTipSignatureView());
    container.addView(generateFooterView());
    container.addView(generatePrivacyPolicyLinks());
    return container;
  }

  @Override
  public View generateTokenRequestBasedView() {
    container.addView(generateHeaderLogoView());
    container.addView(generateHeaderView());
    container.addView(generatePropritaryHeaderView());
    container.addView(generateTransactionAndCardDataView());
    container.addView(generateTransactionDateAndTimeView());
    container.addView(generateAdditionalTransactionAndCardDataView());
    ReceiptStringBuffer receiptStringBuffer = new ReceiptStringBuffer();
    if (receiptStringBuffer.append(ReceiptGeneratorUtils.getTenderAndTransactionType(context, trans, null), "\n")) {
      container.addView(receiptGenerator.createTextViewNormal(receiptStringBuffer.getString(), Gravity.CENTER));
    }
    // The token is printed only on the merchant copy.
    if (receiptData.isMerchantCopy) {
      if (receiptStringBuffer.append(context.getString(R.string.nexo_token), " ", trans.getToken(), "\n")) {
        container.addView(receiptGenerator.createTextViewNormal(receiptStringBuffer.getString(), Gravity.START));
      }
    }
    if (receiptStringBuffer.append(receiptData.selectedServiceString, " ", receiptData.transactionResultString, "\n")) {
      container.addView(receiptGenerator.createTextViewTitle(receiptStringBuffer.getString(), Gravity.CENTER));
    }

    String receiptTypeString = receiptData.getReceiptType();
    if (receiptTypeString != null && receiptStringBuffer.append(receiptTypeString.toUpperCase(), "\n")) {
      container.addView(receiptGenerator.createTextViewTitle(receiptStringBuffer.getString(), Gravity.CENTER));
    }
    container.addView(generateReceiptExtraDataView());
    container.addView(generateTipSignatureView());
    container.addView(generateFooterView());
    container.addView(generatePrivacyPolicyLinks());

    return container;
  }

  @Override
  public View generateHeaderView() {
    ReceiptStringBuffer receiptStringBuffer = new ReceiptStringBuffer();

    LinearLayout container = generateReceiptViewContainer();
    container.addView(receiptGenerator.createTextViewTitle(receiptData.merchantNameLocation, Gravity.CENTER),
        getReceiptViewContainerLayoutParams());
    container.addView(receiptGenerator.createVerticalSpace(1));

    receiptStringBuffer.append(receiptData.merchantId, "\n");
    receiptStringBuffer.append(context.getString(R.string.receipt_terminalID), " ", receiptData.terminalId, "\n");
    if (!receiptStringBuffer.isEmpty()) {
      container.addView(receiptGenerator.createTextViewNormal(receiptStringBuffer.getString(), Gravity.START),
          getReceiptViewContainerLayoutParams());
    }

    return container;
  }

  @Override
  public View generateTransactionAndCardDataView() {
    ReceiptStringBuffer receiptStringBuffer = new ReceiptStringBuffer();
    //Transaction and Card data

    LinearLayout container = generateReceiptViewContainer();

    if (trans != null) {
      receiptStringBuffer.append(trans.getAid(), "\n");
      receiptStringBuffer.append(trans.getApplicationLabel(context), "\n");
      receiptStringBuffer.append(receiptData.cardPan, " ");
      receiptStringBuffer.append(receiptData.getApplicationPanSequenceNumber());
      receiptStringBuffer.append("\n");
      if (!receiptStringBuffer.isEmpty()) {
        container.addView(receiptGenerator.createTextViewNormal(receiptStringBuffer.getString(), Gravity.LEFT),
            getReceiptViewContainerLayoutParams());
      }
    }

    return container;
  }

  @Override
  public View generateTransactionDateAndTimeView() {
    LinearLayout container = generateReceiptViewContainer();
    if (!TextUtils.isEmpty(receiptData.strTxTime) && !TextUtils.isEmpty(receiptData.strTxDate)) {
      container.addView(receiptGenerator.createTwoColumn(
          receiptGenerator.createTextViewNormal(receiptData.strTxDate, Gravity.START),
          receiptGenerator.createTextViewNormal(receiptData.strTxTime, Gravity.END), receiptGenerator.mPriceMinWidth));
    }

    final String transactionSequenceCounter = receiptData.getTransactionSequenceCounter();
    if (!TextUtils.isEmpty(transactionSequenceCounter)) {
      ReceiptStringBuffer rsb = new ReceiptStringBuffer();
      rsb.append(context.getString(R.string.ger_transactionCounter), " ", transactionSequenceCounter);
      if (!rsb.isEmpty()) {
        container.addView(receiptGenerator.createTextViewNormal(rsb.getString(), Gravity.START), getReceiptViewContainerLayoutParams());
      }
    }
    return container;
  }

  @Override
  public View generateAdditionalTransactionAndCardDataView() {
    String strorigid = null;
    String electronoc_ref_number = "";
    String strautharesp = null;
    ArrayList<AbstractTransaction> allTransactions = new ArrayList<AbstractTransaction>();

    LinearLayout container = generateReceiptViewContainer();

    // Only one of the two lines is possible. When an original sequence counter exists, the
    // reference number is shown and the auth code is suppressed. Otherwise the auth code is taken
    // from trans, and there is no reference text to join it to.
    if (TextUtils.isEmpty((strorigid = receiptData.getOrigTransactionSequenceCounter()))) {
      strorigid = null;
      strautharesp = (trans != null) ? trans.getAuthCode() : null;
    } else {
      strautharesp = null;
    }
    if (!TextUtils.isEmpty(strorigid)) {
      electronoc_ref_number = context.getString(R.string.ref_number, strorigid);
    }
    if (!TextUtils.isEmpty(strautharesp)) {
      if (!TextUtils.isEmpty(electronoc_ref_number)) {
        switch (receiptGenerator.getWidthClass()) {
          case SMALL:
            electronoc_ref_number += "\n";
            break;
          default:
            electronoc_ref_number += " | ";
            break;

        }
      }
      // strautharesp can only be non-empty when it came from trans.getAuthCode(), so trans is
      // non-null here. Approved transactions label the code as an auth number, and all others
      // label it as a response number.
      if (trans.isApproved()) {
        electronoc_ref_number += context.getString(R.string.auth_number, strautharesp);
      } else {
        electronoc_ref_number += context.getString(R.string.resp_number, strautharesp);
      }
    }
    if (!TextUtils.isEmpty(electronoc_ref_number)) {
      container.addView(receiptGenerator.createTextViewNormal(electronoc_ref_number, Gravity.START));
    }

    // These are cleared first so that they end up holding the values of the last non-refund
    // transaction in the loop below. For bills and refunds, the loop never sets them.
    receiptData.responseCode = null;
    receiptData.responseMessage = null;
    if (!receiptData.isBill) {
      if (trans != null) {
        allTransactions.add(trans);
      }
      else if ((receiptData.order != null) && (receiptData.order.isNotNullPayments() || receiptData.order.isNotNullPreAuths())) {
        for (Payment p : OrderUtils.getPaymentsAndPreAuths(receiptData.order)) {
          PaymentTransaction payment = new PaymentTransaction(merchant, p);
          allTransactions.add(payment);
        }
      }
      List<TextView> numbers = new ArrayList<TextView>();
      for (AbstractTransaction t : allTransactions) {
        String recpt = t.getReceiptNumber();
        String batch = t.getBatchNumber();
        // For refunds, the first refund that carries both a receipt number and a batch number
        // replaces the transaction's own numbers. A refund with only one of the two is skipped.
        if (receiptData.isRefund) {
          for (Refund r : t.getRefunds()) {
            if (r.hasTransactionInfo() && !Utils.nullOrEmpty(r.getTransactionInfo().getReceiptNumber()) &&
                !Utils.nullOrEmpty(r.getTransactionInfo().getBatchNumber())) {
              recpt = r.getTransactionInfo().getReceiptNumber();
              batch = r.getTransactionInfo().getBatchNumber();
              break;
            }
          }
        }
        // A pair is printed only when both numbers are present. The resource string is HTML, so it
        // goes through Html.fromHtml before it becomes a text view.
        if (!Utils.nullOrEmpty(recpt) && !Utils.nullOrEmpty(batch)) {
          Spanned s = Html.fromHtml(context.getString(R.string.arg_receipt_and_batch_number, batch, recpt));
          numbers.add(receiptGenerator.createTextViewNormal(s, Gravity.START));
        }
        if (!receiptData.isRefund) {
          receiptData.responseCode = t.getResponseCode();
          receiptData.responseMessage = t.getResponseMessage();
        }
      }
      // The lines are collected first, so the spacer above them is added only when at least one
      // number line exists.
      if (!numbers.isEmpty()) {
        container.addView(receiptGenerator.createVerticalSpace(1));
        for (TextView t : numbers) {
          container.addView(t);
        }
      }
    }
    if (receiptData.dccPrint) {
      doDcc(trans, container, receiptData.currency, receiptData.merchantName);
      container.addView(receiptGenerator.createVerticalSpace(1));
    }
    // The response line needs both code and message. It reads the values left in receiptData by
    // the loop above, and a leading newline sets it off from the text before it.
    if (!TextUtils.isEmpty(receiptData.responseCode) && !TextUtils.isEmpty(receiptData.responseMessage)) {
      String strResponse = context.getString(R.string.nexo_response_code_and_message, receiptData.responseCode,
          receiptData.responseMessage);
      container.addView(receiptGenerator.createTextViewNormal("\n" + strResponse, Gravity.CENTER),
          getReceiptViewContainerLayoutParams());
    }
    // The CVM and entry-method lines always close this section, even when everything above it is
    // empty.
    container.addView(generateShowCVMView());
    return container;
  }

  @Override
  public View generateAmountServiceAndTipView() {
    ReceiptStringBuffer receiptStringBuffer = new ReceiptStringBuffer();
    LinearLayout container = generateReceiptViewContainer();

    final String currencySymbol = (receiptData.currency != null) ? receiptData.currency.getCurrencyCode() : null;

    //TransactionType and Amount
    if (trans != null && currencySymbol != null) {
      if (receiptStringBuffer.append(CurrencyUtils.longToAmountStringNoSymbol(receiptData.currency, receiptData.isTotal), " ", currencySymbol)) {
        container.addView(receiptGenerator.createTwoColumn(
            receiptGenerator.createTextViewTitle(context.getString(R.string.nexo_Msg01_amount), Gravity.START),
            receiptGenerator.createTextViewTitle(receiptStringBuffer.getString(),Gravity.END),
            receiptGenerator.mPriceMinWidth));
      }

      // The cashback row appears only when the selected service string equals the
      // PAYMENT_WITH_CASHBACK enum name and the transaction reports a cashback amount.
      if (NexoReceiptData.Service.PAYMENT_WITH_CASHBACK.name().equals(receiptData.selectedServiceString) &&
          trans.getCashbackAmount() != null &&
          receiptStringBuffer.append(CurrencyUtils.longToAmountStringNoSymbol(receiptData.currency, trans.getCashbackAmount()), " ", currencySymbol)) {
        container.addView(receiptGenerator.createTwoColumn(
            receiptGenerator.createTextViewNormal(context.getString(R.string.nexo_Msg04_cashback), Gravity.START),
            receiptGenerator.createTextViewNormal(receiptStringBuffer.getString(),Gravity.END),
            receiptGenerator.mPriceMinWidth));
      }

      // The tip row is skipped for zero or negative tips.
      if (receiptData.tip > 0 && receiptStringBuffer.append(CurrencyUtils.longToAmountStringNoSymbol(receiptData.currency, receiptData.tip), " ", currencySymbol)) {
        container.addView(receiptGenerator.createTwoColumn(
            receiptGenerator.createTextViewNormal(context.getString(R.string.nexo_Msg02_tip), Gravity.START),
            receiptGenerator.createTextViewNormal(receiptStringBuffer.getString(),Gravity.END),
            receiptGenerator.mPriceMinWidth));
      }

      if (currencySymbol != null) {
        for (Calc.TaxSummary taxSummary : receiptData.getSortedTaxSummeryItems()) {
          // A tax row is skipped when any part is missing, when the rate is zero, or when there is
          // no positive tax amount. A rate of 0 therefore never prints, even if tax cents exist.
          if (taxSummary != null && taxSummary.taxRate != null && taxSummary.taxRate.getRate() != null &&
              taxSummary.tax != null && !Decimal.ZERO.equals(taxSummary.taxRate.getRate()) && taxSummary.tax.getCents() > 0) {
            // Flat taxes print with no percentage. Other rates use two decimals and a percent
            // sign: a rate of 19 formats as "19.00 %" with English-locale separators.
            String percent = ReceiptGeneratorUtils.checkIfTaxRateIsFlatTax(taxSummary.taxRate) ? "" : new DecimalFormat("#,##0.00 '%'").format(taxSummary.taxRate.getRate());
            receiptStringBuffer.append(context.getString(R.string.nexo_Msg03_vat), " ", percent);
            // The label and the amount are each read from the buffer right after their own append.
            // The row is added only when both are non-empty.
            String desc = receiptStringBuffer.getString();
            receiptStringBuffer.append(CurrencyUtils.longToAmountString(receiptData.currency, taxSummary.tax.getCents()), " ", currencySymbol);
            String amount = receiptStringBuffer.getString();
            if (!TextUtils.isEmpty(desc) && !TextUtils.isEmpty(amount)) {
              container.addView(receiptGenerator.createTwoColumn(
                  receiptGenerator.createTextViewNormal(desc, Gravity.START),
                  receiptGenerator.createTextViewNormal(amount, Gravity.END),
                  receiptGenerator.mPriceMinWidth));
            }
          }
        }
      }

      // The service and result title starts with a blank line to separate it from the amount rows
      // above.
      if (receiptStringBuffer.append("\n", receiptData.selectedServiceString, " ", receiptData.transactionResultString, "\n")) {
        container.addView(receiptGenerator.createTextViewTitle(receiptStringBuffer.getString(), Gravity.CENTER));
      }

      // The balance is shown only on the customer side. It requires an end balance and a result
      // that is neither ABORTED nor DECLINED, with the result matched by enum name against
      // transactionResultString.
      if (currencySymbol != null && trans.getEndBalance() != null && !receiptData.isMerchantCopy &&
          !(NexoReceiptData.Result.ABORTED.name().equals(receiptData.transactionResultString) ||
              NexoReceiptData.Result.DECLINED.name().equals(receiptData.transactionResultString)) &&
          receiptStringBuffer.append(context.getString(R.string.nexo_balance), "\n", CurrencyUtils.longToAmountStringNoSymbol(receiptData.currency, trans.getEndBalance()), " ", currencySymbol)) {

        container.addView(receiptGenerator.createTwoColumn(
            receiptGenerator.createTextViewNormal(context.getString(R.string.nexo_balance), Gravity.START),
            receiptGenerator.createTextViewNormal(receiptStringBuffer.getString(), Gravity.END),
            receiptGenerator.mPriceMinWidth));
      }

      container.addView(receiptGenerator.createVerticalSpace(1));

      // Reprints get a centred duplicate marker above the receipt type.
      if (receiptData.isReprint) {
        container.addView(receiptGenerator.createTextViewTitle(context.getString(R.string.nexo_Msg31_duplicate), Gravity.CENTER));
      }

      // The receipt type is upper-cased, and skipped when getReceiptType returns null.
      String receiptTypeString = receiptData.getReceiptType();
      if (receiptTypeString != null && receiptStringBuffer.append(receiptTypeString.toUpperCase(), "\n")) {
        container.addView(receiptGenerator.createTextViewTitle(receiptStringBuffer.getString(), Gravity.CENTER));
      }

      container.addView(receiptGenerator.createVerticalSpace(1));
    }
    return container;
  }

  @Override
  public View generateReceiptExtraDataView() {
    LinearLayout container = generateReceiptViewContainer();
    if(!TextUtils.isEmpty(receiptData.receiptExtraData)) {
      container.addView(receiptGenerator.createTextViewNormal(receiptData.receiptExtraData, Gravity.LEFT),
                        getReceiptViewContainerLayoutParams());
    }
    return container;
  }

  @Override
  public View generateHeaderLogoView() {
    LinearLayout container = generateReceiptViewContainer();
    if (trans != null && receiptData.isContactless(trans)) {
      ImageView brandIcon = new ImageView(context);
      brandIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      LinearLayout layout = null;
      try {
        layout = new LinearLayout(context);
        layout.setLayoutParams(getReceiptViewContainerLayoutParams());
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        final Drawable brandImage = receiptGenerator.loadBrandImage(trans.getCardType(), trans.getCardTypeLabel());
        if (brandImage != null) {
          brandIcon.setImageDrawable(brandImage);
          layout.addView(brandIcon);
        }
        container.addView(layout);
        container.addView(receiptGenerator.createVerticalSpace(1));
      } catch (Exception e) {
        ALog.w(this, e, "failed getting brand logo");
        container.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.nexo_contactless), Gravity.CENTER_HORIZONTAL));
      }

    }
    return container;
  }


  @Override
  public View generateTipSignatureView() {
    LinearLayout container = generateReceiptViewContainer();
    if (receiptData.isForceSignature) {
      LinearLayout signatureLayout = new LinearLayout(context);
      signatureLayout.setPadding(10, 0, 10, 0);
      signatureLayout.setOrientation(LinearLayout.VERTICAL);
      // LayoutParams sizes are in pixels, so each label is a fixed 1024 px wide and centred in the
      // padded column.
      LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(1024, ViewGroup.LayoutParams.WRAP_CONTENT);
      layoutparams.gravity = Gravity.CENTER;

      signatureLayout.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_signature_line), Gravity.CENTER), layoutparams);
      if (receiptData.isCustomerCopy) {

        String labelMerchant = context.getString(R.string.nexo_signature_merchant);
        String signature =  null;
        if ((receiptData.trans != null) && !TextUtils.isEmpty(receiptData.trans.getEmployeeName())) {
          signature = receiptData.trans.getEmployeeName();
        }
        if (TextUtils.isEmpty(signature)) {
          receiptData.shouldEnterClarification = true;
          signatureLayout.addView(receiptGenerator.createTextViewNormal(labelMerchant, Gravity.CENTER), layoutparams);
        } else {
          signatureLayout.addView(receiptGenerator.createTextViewNormal(signature, Gravity.CENTER), layoutparams);
        }

      } else if (receiptData.isMerchantCopy) {
        signatureLayout.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.nexo_signature_cardholder), Gravity.CENTER),
            layoutparams);

      }
      container.addView(signatureLayout);
    }
    return container;
  }

  @Override
  public View generateFooterReceiptInfoView() {
    LinearLayout container = generateReceiptViewContainer();
    if (receiptData.order != null && Boolean.TRUE.equals(receiptData.order.getTestMode())) {
      container.addView(receiptGenerator.createTextViewLarge(context.getString(R.string.L_engine__n____TEST_TRANSACTION_____n), Gravity.CENTER),
                        getReceiptViewContainerLayoutParams());
    }
    return container;
  }

  @Override
  public View generateShowCVMView() {
    LinearLayout container = generateReceiptViewContainer();
    // When showing CVM on failed transactions is enabled and a reason is set, any non-PIN result
    // replaces cvmResultString with the no-verification text. That value stays in receiptData
    // afterwards.
    if (receiptGenerator.mReceiptGenerationProvider.isShowCVMOnFailedTransactionsEnabled()
        && receiptData.reason != null && !CvmHelper.isPin(trans.getCvmResult())) {
        receiptData.cvmResultString = context.getString(R.string.cvm_no_cardholder_verification);
    }

    if (!TextUtils.isEmpty(receiptData.cvmResultString)) {
      String cvmString = receiptData.cvmResultString;
      TextView tv = receiptGenerator.createTextViewNormal(cvmString, Gravity.START);
      // The fixed view id lets other code find the CVM line within the layout.
      tv.setId(R.id.receipt_CVM_line);
      container.addView(tv);
    }

    // The method starts as the unknown-entry text, and a known card entry type replaces it. The
    // method line is dropped only if getMethodString returns null. In that case a spacer is still
    // added when a CVM line was shown.
    String paymentString = context.getString(R.string.entry_type_unknown);
    CardEntryType cardType = (trans != null) ? trans.getCardEntryType() : null;
    if (cardType != null) {
      paymentString = OrderUtils.getMethodString(context, cardType);
    }
    if (paymentString != null) {
      container.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_method) + " " + paymentString, Gravity.START));
      container.addView(receiptGenerator.createVerticalSpace(1));
    } else if (!TextUtils.isEmpty(receiptData.cvmResultString)) {
      container.addView(receiptGenerator.createVerticalSpace(1));
    }

    return container;
  }


}
