/*
 * Prints the card's ending balance as one text line, or leaves the element empty when the
 * transaction reports no ending balance. For EBT cards with a known account name, a variant string
 * that includes that name is used instead.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.CardType;

import java.util.Currency;

public class EndBalanceElement extends ReceiptElement {

  private Currency currency;
  private AbstractTransaction trans;

  public EndBalanceElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator, Currency currency, AbstractTransaction trans) {
    super(context, merchant, receiptGenerator);
    this.currency = currency;
    this.trans = trans;
  }

  @Override
  public View generateView() {
    Long endBal = trans.getEndBalance();
    if (endBal == null)
      return container;

    String amountString = CurrencyUtils.longToAmountString(currency, endBal);
    String balStr = context.getString(R.string.ending_balance, amountString);
    // If the EBT account name is null or empty, the plain ending-balance wording is kept.
    if (trans.getCardType() == CardType.EBT){
      String summary = ReceiptGeneratorUtils.getEbtAccountName(context, trans);
      if (!Utils.nullOrEmpty(summary)) {
        balStr = context.getString(R.string.ending_balance_ebt, summary, amountString);
      }
    }
    TextView tv = receiptGenerator.createTextViewNormal(balStr, 3);
    tv.setId(R.id.receipt_ending_balance);
    // Returns the text view directly rather than the container, so the ID set above is on the
    // returned view.
    return tv;
  }
}
