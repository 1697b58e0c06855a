/*
 * Builds the standard, non-German card section of a receipt as rows of text appended to the
 * inherited container. generateView draws on the transaction for account selection, date, amount
 * and entry method, card type and PAN, cardholder name, CVV/AVS for keyed entry, reference and
 * auth numbers, MID, AID, authorizing network, routing indicator and offline spending amount. Each
 * row is added only when its value is present. Text rows all come from
 * receiptGenerator.createTextViewNormal with the same argument 3.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.core.api.payments.PaymentCardHelper;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.AccountType;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardType;

import java.util.Currency;
import java.util.Date;
import java.util.Map;

class DefaultCardDataElement extends CardDataElement {

  private final boolean isCustomerCopy;

  DefaultCardDataElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator,
      Order order, AbstractTransaction trans, boolean isCustomer) {
    super(context, merchant, receiptGenerator, order, trans);
    this.isCustomerCopy = isCustomer;
  }

  @Override
  public View generateView() {
    // The order's currency code takes precedence; without one, the merchant's currency is used for
    // every amount in this section.
    Currency currency;
    if (order != null && order.getCurrency() != null) {
      currency = Currency.getInstance(order.getCurrency());
    } else {
      currency = merchant.getJavaCurrency();
    }

    // Adds a blank line that separates this section from the content above it.
    container.addView(receiptGenerator.createVerticalSpace(1));

    // Non-null only for Interac cards, so other card types print no account row.
    String accountName = getAccountSelectionName();
    if (!Utils.nullOrEmpty(accountName)) {
      TextView accountSelection = receiptGenerator.createTextViewNormal(
          context.getString(R.string.account_selection, accountName), 3);
      accountSelection.setId(R.id.account_selection);
      container.addView(accountSelection);
    }

    TextView tvPaymentDate = receiptGenerator.createTextViewNormal(
        Utils.formatPrinterDateTime(new Date(trans.getCreatedTime())), 3);
    container.addView(tvPaymentDate);

    // The unknown label remains when the transaction has no entry type.
    String method = context.getString(R.string.entry_type_unknown);
    CardEntryType entryType = trans.getCardEntryType();
    if (entryType != null) {
      method = OrderUtils.getMethodString(context, entryType);
    }

    // Prints the amount including tip and cashback, then " | ", the localized method label and the
    // method name.
    TextView tvPaymentTypeAndAmount = receiptGenerator.createTextViewNormal(
        CurrencyUtils.longToAmountString(currency, trans.getAmountWithTipAndCashback()) + " | " +
            context.getString(R.string.receipt_method) + " " + method,
        3);
    container.addView(tvPaymentTypeAndAmount);

    // Alipay transactions skip the card type and PAN row.
    if (!trans.isAlipay()) {
      TextView tvTypeAndMpan = receiptGenerator.createTextViewNormal(trans.getCardTypeAndMpan(context),
          3);
      container.addView(tvTypeAndMpan);
    }

    // The row prints the printable first and last names from ReceiptGeneratorUtils, not the raw
    // cardholder name that decides whether the row appears.
    if (!TextUtils.isEmpty(trans.getCardholderName(context))) {
      PaymentCardHelper.Names names = ReceiptGeneratorUtils.getPrintableCardHolderNames(context, trans);
      TextView tvCardholderName = receiptGenerator.createTextViewNormal(
          context.getString(R.string.cardholder_name, names.first, names.last),
          3);
      container.addView(tvCardholderName);
    }

    Map<String, String> extra = trans.getCardTransactionExtras();

    if (extra != null) {
      // Missing extras are normalized to empty strings so that the isEmpty checks below need no
      // null tests.
      String avs = extra.get("avs");
      if (avs == null) {
        avs = "";
      }

      String cvv = extra.get("cvv");
      if (cvv == null) {
        cvv = "";
      }
      // Prints only for keyed entry. The separator appears only when both values exist; for
      // example, cvv "M" and avs "Y" give the CVV text, " | ", then the AVS text.
      if (CardEntryType.KEYED == entryType && (!avs.isEmpty() || !cvv.isEmpty())) {
        TextView tvCCVAVS = receiptGenerator.createTextViewNormal((!cvv.isEmpty() ?
                context.getString(R.string.CVV_string, cvv) : "") +
                (!cvv.isEmpty() && !avs.isEmpty() ? " | " : "") +
                (!avs.isEmpty() ? context.getString(R.string.AVS_string, avs) : ""),
            3);
        container.addView(tvCCVAVS);
      }
    }

    String refId = trans.getReferenceId();
    String authCode = trans.getAuthCode();

    String refAuth = "";
    if (!TextUtils.isEmpty(refId)) {
      refAuth = context.getString(R.string.ref_number, refId);
    }
    // Wider printers join reference and auth on one row with " | ", while SMALL width moves auth
    // to its own line. When only one of them is present, no separator is added.
    if (!TextUtils.isEmpty(authCode)) {
      if (!TextUtils.isEmpty(refAuth)) {
        switch (receiptGenerator.getWidthClass()) {
          case SMALL:
            refAuth += "\n";
            break;
          default:
            refAuth += " | ";
        }
      }
      refAuth += context.getString(R.string.auth_number, authCode);
    }
    if (!TextUtils.isEmpty(refAuth)) {
      TextView tvRefAuth = receiptGenerator.createTextViewNormal(refAuth,
          3);
      container.addView(tvRefAuth);
    }

    // The masked MID prints only when the merchant has a gateway and getMaskedMid returns
    // non-null.
    if (merchant.getMerchantGateway() != null) {
      String mId = ReceiptGeneratorUtils.getMaskedMid(merchant);
      if (mId != null) {
        TextView tvAgreement = receiptGenerator.createTextViewNormal(
            context.getString(R.string.MID_string, mId), 3);
        container.addView(tvAgreement);
      }
    }

    String aid = trans.getAid();
    if (!TextUtils.isEmpty(aid)) {
      // The AID is formatted through ApplicationIdentifier.getReceiptString before printing.
      TextView tvAID = receiptGenerator.createTextViewNormal(
          context.getString(R.string.AID_string,
              ApplicationIdentifier.getReceiptString(aid)),
          3);
      container.addView(tvAID);
    }

    // auth network and routing info
    if (extra != null) {
      String authNetworkName = extra.get("authorizingNetworkName");
      if (!TextUtils.isEmpty(authNetworkName)) {
        TextView tv = receiptGenerator.createTextViewNormal(
            context.getString(R.string.receipt_athntwknm_label, authNetworkName),
            3);
        tv.setId(R.id.receipt_auth_network_name);
        container.addView(tv);
      }

      String routingIndicator = extra.get("routingIndicator");
      if (!TextUtils.isEmpty(routingIndicator)) {
        // Only C, D and S map to a label; any other indicator leaves the builder empty, so no row
        // is added.
        StringBuilder tvStr = new StringBuilder();
        if ("C".equals(routingIndicator)) {
          tvStr.append(context.getString(R.string.receipt_rtind_label));
          tvStr.append(context.getString(R.string.receipt_rtind_credit));
        } else if ("D".equals(routingIndicator)) {
          tvStr.append(context.getString(R.string.receipt_rtind_label));
          tvStr.append(context.getString(R.string.receipt_rtind_debit));
        } else if ("S".equals(routingIndicator)) {
          tvStr.append(context.getString(R.string.receipt_rtind_label));
          tvStr.append(context.getString(R.string.receipt_rtind_signature_debit));
        }
        if (tvStr.length() > 0) {
          TextView tv = receiptGenerator.createTextViewNormal(
              tvStr.toString(), 3);
          container.addView(tv);
        }
      }
    }

    // Prints only when the transaction gives a non-empty offline spending amount in this section's
    // currency.
    String aosa = trans.getAvailOfflineSpendingAmountString(currency);
    if (!TextUtils.isEmpty(aosa)) {
      TextView tvAID = receiptGenerator.createTextViewNormal(
          context.getString(R.string.avail_offline_spend_amount, aosa), 3);
      container.addView(tvAID);
    }

    // Returns the inherited container with the rows appended.
    return container;
  }

  /**
   * Only Interac cards carry an account selection.
   */
  private boolean hasAccountSelection() {
    return trans.getCardType() == CardType.INTERAC;
  }

  private String getAccountSelectionName() {
    if (!hasAccountSelection()) {
      return null;
    }

    // Contactless Interac always prints the default account label, whatever getAccountSelection
    // holds.
    if (trans.getCardEntryType() == CardEntryType.EMV_CONTACTLESS) {
      return context.getString(R.string.account_default);
    }

    if (trans.getAccountSelection() == AccountType.CHECKING) {
      return context.getString(R.string.account_checking);
    } else if (trans.getAccountSelection() == AccountType.SAVINGS) {
      return context.getString(R.string.account_savings);
    }

    // An Interac card whose account type is neither checking nor savings gets no account row.
    return null;
  }
}
