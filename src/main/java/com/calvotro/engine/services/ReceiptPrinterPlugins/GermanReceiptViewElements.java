/*
 * Lays out a printed receipt for German card and SEPA direct-debit payments by overriding section
 * builders inherited from DefaultReceiptViewElements. generateView stacks the sections into the
 * inherited container in a fixed order. It passes one shared transaction list first to the records
 * section, which fills it, and then to the detailed-info section. Most German fields come from a
 * GermanInfo record, picked from the payment or from its first refund. A two-digit SEPA
 * receipt-format code chooses, per copy, which mandate, pre-notification, note and signature
 * blocks appear.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.core.CardType;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.engine.R;
import com.calvotro.sdk.v3.order.PayType;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.GermanInfo;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each section method returns its own container, even when empty, so generateView can add every
 * result without null checks.
 */
class GermanReceiptViewElements extends DefaultReceiptViewElements {
  /**
   * Both arguments go straight to the parent, which supplies the receiptGenerator, receiptData,
   * trans, context and merchant fields used below.
   */
  GermanReceiptViewElements(ReceiptGenerator rg, ReceiptData rd) {
    super(rg, rd);
  }

  @Override
  public View generateView() {
    // This list starts empty and is filled only by generateTransactionRecordsView, so that call
    // must stay before the detailed-info call that receives the same list.
    ArrayList<AbstractTransaction> trxs = new ArrayList<>();
    // Sections appear on the paper in the order they are added here, so reordering these calls
    // reorders the printed receipt.
    container.addView(generateReasonView());
    container.addView(generateHeaderLogoView());
    container.addView(generateHeaderView());
    container.addView(generatePropritaryHeaderView());
    container.addView(generateTransactionDateAndTimeView());
    container.addView(generateAdditionalTransactionAndCardDataView());
    container.addView(generateAmountServiceAndTipView());
    container.addView(generateTransactionRecordsView(trxs));
    container.addView(generateDetailedTransactionInfoView(trxs));
    container.addView(generateTipSignatureView());
    container.addView(generateVatTableView());
    container.addView(generateFooterView());
    container.addView(generateUuidAndCashadvanceView());
    container.addView(generatePrivacyPolicyLinks());

    return container;
  }

  @Override
  public View generateDetailedTransactionInfoSubView() {
    // Rows are appended top to bottom; each optional row appears only when its source value is
    // present, so a missing field removes its row rather than printing a blank.
    LinearLayout ll = generateReceiptViewContainer();
    ll.addView(receiptGenerator.createVerticalSpace(1));

    String receiptType = receiptData.getReceiptType();
    if (null != receiptType) {
      ll.addView(receiptGenerator.createTextViewLarge(receiptType, Gravity.CENTER));
    }
    ll.addView(receiptGenerator.createVerticalSpace(1));
    // The raw map carries only a card type, and only when the transaction has one, for the
    // provider's personal-data decision.
    Map createOptions = new HashMap<>();
    if (receiptData.trans != null && receiptData.trans.getCardType() != null) {
      // Maps the transaction's card type to the core CardType by constant name; Enum.valueOf
      // throws IllegalArgumentException if no constant has that name.
      CardType cardType = Enum.valueOf(CardType.class, receiptData.trans.getCardType().name());
      createOptions.put("cardType", cardType);
    }
    // The cardholder name is printed only when the provider allows personal data and both the raw
    // name and the printable names are non-empty.
    if (receiptGenerator.mReceiptGenerationProvider.isAllowPersonalDataOnReceipt(createOptions)) {

      if (!TextUtils.isEmpty(trans.getCardholderName(context))) {

        PaymentCardHelper.Names names = ReceiptGeneratorUtils.getPrintableCardHolderNames(context, trans);
        if (!ReceiptGeneratorUtils.isEmpty(names)) {
          TextView cardholder = receiptGenerator.createTextViewNormal(
              context.getString(R.string.cardholder_name, names.first, names.last),
              Gravity.LEFT);
          cardholder.setId(R.id.receipt_card_details_cardholder_name);
          ll.addView(cardholder);
        }
      }
    }


    // germanInfo stays null when no source is found, and most of the German-specific rows below
    // are then skipped.
    GermanInfo germanInfo = null;
    // For refunds the info comes from the first Refund; the first CreditRefund is used only when
    // the refund list is null or empty, so a non-empty refund list whose first entry is null
    // yields no info.
    if (receiptData.isRefund) {
      List<Refund> refunds = trans.getRefunds();
      if (refunds != null && refunds.size() > 0) {
        Refund refundInfo = refunds.get(0);
        if (refundInfo != null) {
          germanInfo = refundInfo.getGermanInfo();
        }
      } else {
        List<CreditRefund> creditRefunds = trans.getCreditRefunds();

        if (creditRefunds != null && creditRefunds.size() > 0) {
          CreditRefund creditRefundInfo = creditRefunds.get(0);
          if (creditRefundInfo != null) {
            germanInfo = creditRefundInfo.getGermanInfo();
          }
        }
      }
    } else {
      germanInfo = trans.getGermanInfo();

    }
    // Holds one digit of the SEPA receipt format, or null when the format is absent or not exactly
    // two characters; later blocks compare it with "1" to "5".
    String receiptPrintOutCopy = null;
    if (null != germanInfo) {
      if (null != germanInfo.getSepaElvReceiptFormat()
          && 2 == germanInfo.getSepaElvReceiptFormat().length()) {
        // first digit applies to the merchant copy, second digit to the customer copy
        if (receiptData.isMerchantCopy) {
          // Example: for format "24" the merchant copy gets "2" and the customer copy gets "4".
          receiptPrintOutCopy = germanInfo.getSepaElvReceiptFormat().substring(0, 1);
        } else {
          receiptPrintOutCopy = germanInfo.getSepaElvReceiptFormat().substring(1, 2);
        }
      }
      // The German receipt type is printed bold under the generic receipt type added above, and
      // both can appear.
      String receiptType1 = germanInfo.getReceiptType();
      if (null != receiptType1) {
        ll.addView(receiptGenerator.createTextViewBold(receiptType1, Gravity.CENTER));
        ll.addView(receiptGenerator.createVerticalSpace(1));
      }
      String productLabel = germanInfo.getConfigProductLabel();
      if (null != productLabel) {
        ll.addView(receiptGenerator.createTextViewNormal(productLabel, Gravity.CENTER));
      }
      // The contactless line depends on receiptData's check of this GermanInfo, not on the card
      // entry type.
      if (receiptData.isContactless(germanInfo)) {
        ll.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.contactless), Gravity.CENTER));
      }
      String appLabel = germanInfo.getSepaElvExtAppLabel();
      if (null != appLabel) {
        ll.addView(receiptGenerator.createTextViewNormal(appLabel, Gravity.CENTER));

      }

    }
    TextView tvAmount, tvPrice;
    // With a tip the amount row uses the title style and the with-tip label; otherwise it uses the
    // large style and the plain amount label.
    if (receiptData.tip > 0) {
      tvAmount = receiptGenerator.createTextViewTitle(context.getString(R.string.ger_amount_with_tip), Gravity.LEFT);
      // The amount text is built from receiptData.currency and receiptData.isTotal through
      // CurrencyUtils in both branches.
      tvPrice = receiptGenerator.createTextViewTitle(
          CurrencyUtils.longToAmountString(receiptData.currency, receiptData.isTotal),
          Gravity.RIGHT);
    } else {
      tvAmount = receiptGenerator.createTextViewLarge(context.getString(R.string.ger_amount), Gravity.LEFT);
      tvPrice = receiptGenerator.createTextViewLarge(
          CurrencyUtils.longToAmountString(receiptData.currency, receiptData.isTotal),
          Gravity.RIGHT);
    }

    // Label left and value right, with the value column at least mPriceMinWidth wide; every
    // label/value row below uses this same layout.
    LinearLayout ll2 = receiptGenerator.createTwoColumn(tvAmount, tvPrice, receiptGenerator.mPriceMinWidth);
    ll.addView(ll2);
    if (null != germanInfo) {
      // The approved-payment SEPA line needs a format digit for this copy and this exact case
      // string; any other case text prints nothing.
      if (null != receiptPrintOutCopy) {
        String caseGermany = germanInfo.getTransactionCaseGermany();
        if ("TRANSACTION_PAYMENT - APPROVED".equals(caseGermany)) {
          ll.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.ger_sepa_cdgm), Gravity.LEFT));
        }

      }
      // The date/time row is added only when germanInfo, the date and the time are all present.
      if (null != receiptData.strTxDate) {
        if (null != receiptData.strTxTime) {

          TextView tvPurchaseDate = receiptGenerator.createTextViewNormal(
              context.getString(R.string.ger_Date) + " " + receiptData.strTxDate,
              Gravity.LEFT);
          TextView tvPurchaseTime = receiptGenerator.createTextViewNormal(
              context.getString(R.string.ger_Time) + " " + receiptData.strTxTime,
              Gravity.RIGHT);

          LinearLayout ll3 = receiptGenerator.createTwoColumn(tvPurchaseDate, tvPurchaseTime, receiptGenerator.mPriceMinWidth);
          ll.addView(ll3);

        }
      }
    }
    // Every row from the terminal ID to the SEPA note lives inside this null check, so a receipt
    // without GermanInfo shows none of them.
    if (null != germanInfo) {
      String terminalID = germanInfo.getTerminalID();
      if (null != terminalID) {
        TextView terminalIDLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_terminalID), Gravity.LEFT);
        TextView terminalIDValue = receiptGenerator.createTextViewNormal(terminalID, Gravity.RIGHT);

        LinearLayout ll4 = receiptGenerator.createTwoColumn(terminalIDLabel, terminalIDValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll4);
      }
      String traceNumber = germanInfo.getTraceNumber();
      if (null != traceNumber) {
        TextView transactionCounterLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_transactionCounter), Gravity.LEFT);
        TextView transactionCounterValue = receiptGenerator.createTextViewNormal(traceNumber, Gravity.RIGHT);

        LinearLayout ll5 = receiptGenerator.createTwoColumn(transactionCounterLabel, transactionCounterValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll5);
      }
      String oldTraceNumber = germanInfo.getOldTraceNumber();
      if (null != oldTraceNumber) {
        TextView oldTransactionCounterLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_oldTransactionCounter), Gravity.LEFT);
        TextView oldTransactionCounterValue = receiptGenerator.createTextViewNormal(oldTraceNumber, Gravity.RIGHT);

        LinearLayout ll6 = receiptGenerator.createTwoColumn(oldTransactionCounterLabel, oldTransactionCounterValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll6);
      }

      String receiptNbr = germanInfo.getReceiptNumber();
      if (null != receiptNbr) {
        TextView receiptNumberLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_receiptNumber), Gravity.LEFT);
        TextView receiptNumberValue = receiptGenerator.createTextViewNormal(receiptNbr, Gravity.RIGHT);

        LinearLayout ll7 = receiptGenerator.createTwoColumn(receiptNumberLabel, receiptNumberValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll7);
      }

      // The PAN is split into bank code and account only when a format digit exists and the PAN
      // has at least 19 characters; otherwise the whole PAN is printed on one row.
      if (null != receiptData.cardPan) {
        if (null != receiptPrintOutCopy && receiptData.cardPan.length() >= 19) {
          // bank code and account number are taken from the card PAN
          String bankCode = receiptData.cardPan.substring(3, 8);
          TextView bankCodeLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_ShortBankCode), Gravity.LEFT);
          TextView bankCodeValue = receiptGenerator.createTextViewNormal(bankCode, Gravity.RIGHT);

          LinearLayout ll8 = receiptGenerator.createTwoColumn(bankCodeLabel, bankCodeValue, receiptGenerator.mPriceMinWidth);
          ll.addView(ll8);

          // The end index 18 is within range because the guard above requires at least 19
          // characters, so neither substring can throw.
          String account = receiptData.cardPan.substring(8, 18);

          TextView bankAccountLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_BankAccount), Gravity.LEFT);
          TextView bankAccountValue = receiptGenerator.createTextViewNormal(account, Gravity.RIGHT);

          LinearLayout ll9 = receiptGenerator.createTwoColumn(bankAccountLabel, bankAccountValue, receiptGenerator.mPriceMinWidth);
          ll.addView(ll9);
        } else {
          TextView panLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_PAN), Gravity.LEFT);
          TextView panValue = receiptGenerator.createTextViewNormal(receiptData.cardPan, Gravity.RIGHT);

          LinearLayout ll8 = receiptGenerator.createTwoColumn(panLabel, panValue, receiptGenerator.mPriceMinWidth);
          ll.addView(ll8);
        }
      }
      String cardSequenceNumber = germanInfo.getCardSequenceNumber();
      if (null != cardSequenceNumber) {
        TextView cardSequenceNumberLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_Card_sequence_nbr), Gravity.LEFT);
        TextView cardSequenceNumberValue = receiptGenerator.createTextViewNormal(cardSequenceNumber, Gravity.RIGHT);

        LinearLayout ll11 = receiptGenerator.createTwoColumn(cardSequenceNumberLabel, cardSequenceNumberValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll11);
      }

      if (null != receiptData.expirationDate) {
        TextView expirationDateLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_exp_date), Gravity.LEFT);
        TextView expirationDateValue = receiptGenerator.createTextViewNormal(receiptData.expirationDate, Gravity.RIGHT);

        LinearLayout ll12 = receiptGenerator.createTwoColumn(expirationDateLabel, expirationDateValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll12);
      }
      // The AID row is shown only when the card description contains "VISA", and the check is
      // case-sensitive.
      String aidValue = ReceiptGeneratorUtils.getCardDescription(context, trans);
      if (null != aidValue && aidValue.contains("VISA")) {
        String aid = germanInfo.getTransactionAID();
        if (null != aid) {
          TextView labelAID = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_emv_aid), Gravity.LEFT);
          // A longer AID is cut to its first 14 characters, so a 16-character AID loses its last
          // two characters.
          if (aid.length() > 14) {
            aid = aid.substring(0, 14);
          }
          TextView valueAID = receiptGenerator.createTextViewNormal(aid, Gravity.RIGHT);
          LinearLayout ll13 = receiptGenerator.createTwoColumn(labelAID, valueAID, receiptGenerator.mPriceMinWidth);
          ll.addView(ll13);
        }
      }

      String merchantId = germanInfo.getConfigMerchantId();
      if (null != merchantId) {
        TextView merchantIDLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_MerchantId), Gravity.LEFT);
        TextView merchantIDValue = receiptGenerator.createTextViewNormal(merchantId, Gravity.RIGHT);

        LinearLayout ll14 = receiptGenerator.createTwoColumn(merchantIDLabel, merchantIDValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll14);
      }
      String authorizationCode = trans.getAuthCode();
      // Utils.nullOrEmpty skips the row when the authorization code is null or empty.
      if (!Utils.nullOrEmpty(authorizationCode)) {
        TextView autorizationCodeLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_auth_code), Gravity.LEFT);
        TextView autorizationCodeValue = receiptGenerator.createTextViewNormal(authorizationCode, Gravity.RIGHT);

        LinearLayout ll15 = receiptGenerator.createTwoColumn(autorizationCodeLabel, autorizationCodeValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll15);
      }
      // The terminal date row is added whenever germanInfo exists, with no check of
      // strDateAtTerminal.
      TextView dateAtTerminalLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_date_at_terminal), Gravity.LEFT);
      TextView dateAtTerminalValue = receiptGenerator.createTextViewNormal(receiptData.strDateAtTerminal, Gravity.RIGHT);

      LinearLayout ll16 = receiptGenerator.createTwoColumn(dateAtTerminalLabel, dateAtTerminalValue, receiptGenerator.mPriceMinWidth);
      ll.addView(ll16);

      String aidPar = germanInfo.getHostResponseAidParBMP53();
      if (null != aidPar) {
        TextView aidParLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_aid_par), Gravity.LEFT);
        TextView aidParValue = receiptGenerator.createTextViewNormal(aidPar, Gravity.RIGHT);

        LinearLayout ll17 = receiptGenerator.createTwoColumn(aidParLabel, aidParValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll17);
      }
      // The customer DOL block is printed only on the customer copy and the merchant DOL block
      // only on the merchant copy, so each copy shows at most one of them.
      String customerDOL = germanInfo.getCustomerTransactionDOLValues();
      if (receiptData.isCustomerCopy && null != customerDOL) {
        // The platform line separator is used both after the heading and between the wrapped
        // 25-character chunks.
        String newLine = System.getProperty("line.separator");
        String customerDOLValue = context.getString(R.string.ger_DOL_Customer) + newLine + getFormattedAdditionalData(customerDOL, newLine);
        TextView customerDOLLabel = receiptGenerator.createTextViewNormal(customerDOLValue, Gravity.LEFT);
        ll.addView(customerDOLLabel);
      }
      String merchantDOL = germanInfo.getMerchantTransactionDOLValues();
      if (receiptData.isMerchantCopy && null != merchantDOL) {
        String newLine = System.getProperty("line.separator");
        String merchantDOLValue = context.getString(R.string.ger_DOL_Merchant) + newLine + getFormattedAdditionalData(merchantDOL, newLine);
        TextView merchantDOLLabel = receiptGenerator.createTextViewNormal(merchantDOLValue, Gravity.LEFT);
        ll.addView(merchantDOLLabel);
      }

      // The creditor ID, mandate ID and IBAN rows reuse the same local names in separate blocks,
      // and each row is added only when its value is non-null.
      String creditorId = germanInfo.getSepaElvCreditorId();
      if (null != creditorId) {
        TextView merchantIDLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_sepa_creditor_id), Gravity.LEFT);
        TextView merchantIDValue = receiptGenerator.createTextViewNormal(creditorId, Gravity.RIGHT);

        LinearLayout ll14 = receiptGenerator.createTwoColumn(merchantIDLabel, merchantIDValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll14);
      }
      String mandateId = germanInfo.getSepaElvMandateId();
      if (null != mandateId) {
        TextView merchantIDLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_sepa_mandate_id), Gravity.LEFT);
        TextView merchantIDValue = receiptGenerator.createTextViewNormal(mandateId, Gravity.RIGHT);

        LinearLayout ll14 = receiptGenerator.createTwoColumn(merchantIDLabel, merchantIDValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll14);
      }
      String iban = germanInfo.getSepaElvIban();
      if (null != iban) {
        TextView ibanLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.ger_sepa_iban), Gravity.LEFT);
        TextView ibanValue = receiptGenerator.createTextViewNormal(iban, Gravity.RIGHT);

        LinearLayout ll14 = receiptGenerator.createTwoColumn(ibanLabel, ibanValue, receiptGenerator.mPriceMinWidth);
        ll.addView(ll14);
      }
      // The host print message is printed as a large first line followed by a normal-size
      // remainder.
      String message = germanInfo.getHostResponsePrintDataBM60();
      if (null != message) {
        ll.addView(receiptGenerator.createVerticalSpace(1));

        // A newline at index 0 is skipped and the next one is used as the split. For "\nAB\nCD"
        // the split is at 3, so line1 is "\nAB" and line2 is "CD".
        int separator = message.indexOf('\n');
        if (0 == separator) {
          separator = message.indexOf('\n', 1);
        }
        String line1, line2;
        if (separator < 0) {
          line1 = message;
          line2 = null;
        } else {
          line1 = message.substring(0, separator);
          // A newline in last position leaves line2 null. For "AB\n" line1 is "AB" and nothing
          // follows.
          if (separator + 1 < message.length()) {
            line2 = message.substring(separator + 1);
          } else {
            line2 = null;
          }
        }
        if (null != line1) {
          ll.addView(receiptGenerator.createTextViewLarge(line1, Gravity.CENTER));
        }

        if (null != line2) {
          ll.addView(receiptGenerator.createTextViewNormal(line2, Gravity.CENTER));
        }
      }
      // The mandate text prints only for format digit "2" or "3" of this copy; the
      // pre-notification below also prints for "4" and "5".
      String sepaMandate = germanInfo.getSepaElvMandate();
      if (null != sepaMandate && null != receiptPrintOutCopy) {
        if (receiptPrintOutCopy.equals("2") || receiptPrintOutCopy.equals("3")) {
          ll.addView(receiptGenerator.createTextViewSmall(sepaMandate, Gravity.CENTER));
        }
      }
      String sepaPreNotification = germanInfo.getSepaElvPreNotification();
      if (null != sepaPreNotification && null != receiptPrintOutCopy) {
        if (receiptPrintOutCopy.equals("2") || receiptPrintOutCopy.equals("3")
            || receiptPrintOutCopy.equals("4") || receiptPrintOutCopy.equals("5")) {
          // The pre-notification is wrapped in newlines to give it a blank line above and below.
          ll.addView(receiptGenerator.createTextViewNormal("\n" + sepaPreNotification + "\n", Gravity.CENTER));
        }
      }

      // Digit "1" together with an approved-payment case adds the SEPA note in title style.
      if (null != receiptPrintOutCopy && receiptPrintOutCopy.equals("1")) {
        String caseGermany = germanInfo.getTransactionCaseGermany();
        if (null != caseGermany) {
          if ("TRANSACTION_PAYMENT - APPROVED".equals(caseGermany)) {
            ll.addView(receiptGenerator.createTextViewTitle(context.getString(R.string.ger_sepa_note_text), Gravity.CENTER));
          }
        }
      }

    }

    // add CVV and AVS for keyed in payments

    Map<String, String> cardExtras = trans.getCardTransactionExtras();
    // CVV and AVS are read from the card extras whether or not germanInfo exists, and null values
    // are turned into empty strings.
    CardEntryType cardEntryType = trans.getCardEntryType();
    if (cardExtras != null) {
      String avs = cardExtras.get("avs");
      if (avs == null) {
        avs = "";
      }
      String cvv = cardExtras.get("cvv");
      if (cvv == null) {
        cvv = "";
      }

      // The line is printed only for keyed entry with at least one value. A CVV of "M" alone gives
      // "CVV: M"; with both values it gives "CVV: M | AVS: Y", and the separator appears only when
      // both are non-empty.
      if (CardEntryType.KEYED == cardEntryType && !(avs.isEmpty() && cvv.isEmpty())) {
        ll.addView(
            receiptGenerator.createTextViewNormal((cvv.isEmpty() ? "" : "CVV: " + cvv)
                + ((cvv.isEmpty() || avs.isEmpty()) ? "" : " | ")
                + (avs.isEmpty() ? "" : "AVS: " + avs), Gravity.LEFT));
      }
    }
    // The available offline spending amount is shown only on the customer copy, and only when the
    // extras hold it with a decimal point.
    if (receiptData.isCustomerCopy) {
      Long availableOfflineSpendingAmount = null;
      if (trans.getCardTransactionExtras() != null) {
        String availableOfflineSpendingAmountString = trans.getCardTransactionExtras().get("availableOfflineSpendingAmount");
        if (availableOfflineSpendingAmountString != null) {
          if (availableOfflineSpendingAmountString.contains(".")) {
            // the amount is only used when given with a decimal point, which is stripped to get minor units
            String availableOfflineSpendingAmountStringParsed = availableOfflineSpendingAmountString.replace(".", "");
            // Removing every dot turns "12.50" into 1250 minor units. new Long throws
            // NumberFormatException if anything other than an optional sign and digits remains.
            availableOfflineSpendingAmount = new Long(availableOfflineSpendingAmountStringParsed);
          }
        }
      }
      if (availableOfflineSpendingAmount != null) {
        String availableOfflineSpentBalVal = CurrencyUtils.longToAmountString(
            receiptData.currency, availableOfflineSpendingAmount.longValue());
        // A formatted amount that comes back empty suppresses the line.
        if (!TextUtils.isEmpty(availableOfflineSpentBalVal)) {
          ll.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.avail_offline_spend_amount, availableOfflineSpentBalVal),
              Gravity.LEFT));
        }
      }
    }

    return ll;
  }

  @Override
  public View generateTransactionRecordsView(ArrayList<AbstractTransaction> trxs) {
    // Nothing is added to the shared list or the view for bills, and for refunds the list is
    // filled but no per-transaction lines are drawn.
    LinearLayout ll = generateReceiptViewContainer();

    if (!receiptData.isBill) {
      if (trans != null) {
        // A single current transaction is used when present; otherwise each payment and pre-auth
        // of the order is wrapped as a PaymentTransaction.
        trxs.add(trans);
      } else {
        // no single transaction: use the order's payments and pre-auths
        List<Payment> payments = OrderUtils.getPaymentsAndPreAuths(receiptData.order);
        for (Payment p : payments) {
          trxs.add(new PaymentTransaction(merchant, p));
        }
      }

      ll.addView(receiptGenerator.createVerticalSpace(1));
      if (!receiptData.isRefund) {
        // The lines drawn for each transaction stay in the list's order.
        for (AbstractTransaction t : trxs) {
          // add a message if this is a split payment
          if (receiptData.order != null
              && receiptData.order.getPayType() == PayType.SPLIT_CUSTOM
              && t != null
              && receiptData.total != t.getAmount()) {
            TextView splitPayment = receiptGenerator.createTextViewNormal(context.getString(R.string.split_payment), Gravity.LEFT);
            splitPayment.setAllCaps(true);
            ll.addView(splitPayment);
          }

          // cash, cashback, balance and total lines are skipped for credits
          if (!t.isCredit()) {
            // Cash tendered and change are printed only when above zero, formatted with the DCC
            // print setting.
            if (t.getCashTendered() > 0) {
              TextView cashTenderedLbl = receiptGenerator.createTextViewNormal(context.getString(R.string.cash_tendered), Gravity.LEFT);
              TextView cashTenderedVal = receiptGenerator.createTextViewNormal(CurrencyUtils.longToAmountString(receiptData.currency,
                  t.getCashTendered(), receiptData.dccPrint), Gravity.RIGHT);

              LinearLayout cashTenderedLL = receiptGenerator.createTwoColumn(cashTenderedLbl, cashTenderedVal, receiptGenerator.mPriceMinWidth);
              ll.addView(cashTenderedLL);
            }

            if (t.getCashChange() > 0) {
              TextView changeLbl = receiptGenerator.createTextViewNormal(context.getString(R.string.change), Gravity.LEFT);
              TextView changeVal = receiptGenerator.createTextViewNormal(CurrencyUtils.longToAmountString(receiptData.currency, t.getCashChange(),
                  receiptData.dccPrint), Gravity.RIGHT);

              LinearLayout changeLL = receiptGenerator.createTwoColumn(changeLbl, changeVal, receiptGenerator.mPriceMinWidth);
              ll.addView(changeLL);
            }

            // The null check must come first, because getCashbackAmount returns a boxed Long and
            // comparing a null value with zero would throw.
            if (t.getCashbackAmount() != null && t.getCashbackAmount() > 0) {
              TextView cashbackLbl = receiptData.isArgentina
                  ? receiptGenerator.createTextViewItalic(context.getString(R.string.cashback), Gravity.LEFT)
                  : receiptGenerator.createTextViewNormal(context.getString(R.string.cashback), Gravity.LEFT);

              TextView cashbackVal = receiptGenerator.createTextViewNormal(
                  CurrencyUtils.longToAmountString(receiptData.currency, t.getCashbackAmount().longValue(), receiptData.dccPrint),
                  Gravity.RIGHT);

              LinearLayout cashbackLL = receiptGenerator.createTwoColumn(cashbackLbl, cashbackVal, receiptGenerator.mPriceMinWidth);
              ll.addView(cashbackLL);

            }
            // The end balance is rendered by a separate EndBalanceElement after a blank spacer
            // line.
            if (t.getEndBalance() != null) {

              ll.addView(receiptGenerator.createVerticalSpace(1));

              EndBalanceElement prepaidEndBalance = new EndBalanceElement(context, merchant, receiptGenerator, receiptData.currency, t);
              View endBalanceView = prepaidEndBalance.generateView();

              ll.addView(endBalanceView);
            }
            // The bold total, which includes tip and cashback, is added only when isArgentina is
            // set, and its value view gets the order-total ID.
            if (receiptData.isArgentina) {
              TextView totalLbl = receiptGenerator.createTextViewBold("\n" + context.getString(R.string.total), Gravity.LEFT);
              TextView totalVal = receiptGenerator.createTextViewBold("\n" + CurrencyUtils.longToAmountString(receiptData.currency, t.getAmountWithTipAndCashback(),
                  receiptData.dccPrint), Gravity.RIGHT);
              totalVal.setId(R.id.receipt_order_total);
              LinearLayout totalLL = receiptGenerator.createTwoColumn(totalLbl, totalVal, receiptGenerator.mPriceMinWidth);
              ll.addView(totalLL);
            }
          }
        }
      }
    }
    return ll;
  }

  @Override
  public View generateTipSignatureView() {
    LinearLayout v = generateReceiptViewContainer();

    // A signature block is considered when the receipt requires a customer signature, or, for
    // non-bills, when the CVM flag is non-null and true.
    if (receiptData.requiresCustomerSignature
        || (!receiptData.isBill && (receiptData.signatureHelper.isCvmRequiresSignature() != null
        && receiptData.signatureHelper.isCvmRequiresSignature()))) {
      String caseGermany = null;
      String caseNbr = null;
      if (null != trans && null != trans.getGermanInfo()) {
        caseGermany = trans.getGermanInfo().getTransactionCaseGermany();
        // Unlike the detailed-info section, this reads info only from the transaction itself and
        // always takes the first digit of the format, the one used for the merchant copy, on every
        // copy.
        if (null != trans.getGermanInfo().getSepaElvReceiptFormat()
            && 2 == trans.getGermanInfo().getSepaElvReceiptFormat().length()) {
          caseNbr = trans.getGermanInfo().getSepaElvReceiptFormat().substring(0, 1);
        }
      }
      if ("TRANSACTION_PAYMENT - APPROVED".equals(caseGermany)) {
        // With no format code only the merchant copy gets the signature line; with a code, digit
        // "3" or "4" prints it on every copy.
        if ((receiptData.isMerchantCopy && null == caseNbr)
            || (null != caseNbr && (caseNbr.equals("4") || caseNbr.equals("3")))) {
          LinearLayout ll2 = new LinearLayout(context);

          ll2.setPadding(10, 0, 10, 0);
          ll2.setOrientation(LinearLayout.VERTICAL);
          // fixed width for the signature line
          LinearLayout.LayoutParams sigLineParam = new LinearLayout.LayoutParams(1024, ViewGroup.LayoutParams.WRAP_CONTENT);
          sigLineParam.gravity = Gravity.CENTER;
          ll2.addView(receiptGenerator.createTextViewNormal(context.getString(R.string.receipt_signature_line), Gravity.CENTER), sigLineParam);
          String sigText = context.getString(R.string.receipt_signature);
          ll2.addView(receiptGenerator.createTextViewNormal(sigText, Gravity.CENTER));

          v.addView(ll2);
        }
      }
    }
    // The tip comment appears only on the merchant copy and only when a tip was given.
    if (receiptData.tip > 0) {
      if (receiptData.isMerchantCopy) {
        TextView tvTipComment = receiptGenerator.createTextViewNormal("\n" + context.getString(R.string.ger_tip_comment), Gravity.CENTER);
        v.addView(tvTipComment);
      }
    }
    return v;
  }

  @Override
  public View generateShowCVMView() {
    // Returns an empty container, so the CVM section adds nothing to the receipt.
    LinearLayout ll = generateReceiptViewContainer();

    return ll;
  }

  @Override
  public View generateReasonView() {
    // Returns an empty container; generateView still adds it first, but it prints nothing.
    LinearLayout ll = generateReceiptViewContainer();
    return ll;
  }

  /**
   * Cuts additionalData into 25-character chunks joined by newLine, with no separator after the
   * last chunk. A 60-character value gives chunks of 25, 25 and 10 characters; a 50-character
   * value gives two chunks with one separator. An empty value returns an empty string, and a null
   * value would throw, so callers check for null first.
   */
  private String getFormattedAdditionalData(String additionalData, String newLine) {
    String formattedData = "";
    int lineLength = 25;
    int startIdx = 0;
    int endIdx = lineLength;
    while (startIdx < additionalData.length()) {
      // When the chunk end reaches or passes the length, the rest is appended without a separator;
      // endIdx then exceeds the length and the loop ends.
      if (endIdx < additionalData.length()) {
        formattedData += additionalData.substring(startIdx, endIdx) + newLine;
      } else {
        formattedData += additionalData.substring(startIdx, additionalData.length());
      }
      startIdx = endIdx;
      endIdx += lineLength;
    }
    return formattedData;
  }
}
