/*
 * Builds one two-column receipt row with a localized refund ID label on the left and the credit
 * refund's ID on the right, using the generator's minimum price-column width.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.CreditRefund;

class CreditRefundIdElement extends ReceiptElement {
  private final CreditRefund creditRefund;

  protected CreditRefundIdElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator, CreditRefund creditRefund) {
    super(context, merchant, receiptGenerator);
    this.creditRefund = creditRefund;
  }

  @Override
  public View generateView() {
    TextView refundLabel = receiptGenerator.createTextViewNormal(context.getString(R.string.L_engine_Refund_ID), 3);
    TextView refundId = receiptGenerator.createTextViewNormal(creditRefund.getId(), 5);
    // Unlike most elements, this returns the row view itself rather than the inherited container.
    return receiptGenerator.createTwoColumn(refundLabel, refundId, receiptGenerator.mPriceMinWidth);
  }
}
