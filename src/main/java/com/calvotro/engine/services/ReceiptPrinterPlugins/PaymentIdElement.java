/*
 * Produces one centred line that identifies the payment. It prefers the transaction id, falls back
 * to the order id, and returns the empty inherited container when neither is available.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.order.Order;

class PaymentIdElement extends ReceiptElement {

  private final AbstractTransaction trans;
  private final Order order;

  protected PaymentIdElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator, Order order, AbstractTransaction trans) {
    super(context, merchant, receiptGenerator);
    this.order = order;
    this.trans = trans;
  }

  @Override
  public View generateView() {
    // An empty string counts as missing, so a blank transaction id falls through to the order id.
    if (trans != null && !TextUtils.isEmpty(trans.getId())) {
      return receiptGenerator.createTextViewNormal(trans.getId(), Gravity.CENTER);
    }

    if (order != null && !TextUtils.isEmpty(order.getId())) {
      return receiptGenerator.createTextViewNormal(order.getId(), Gravity.CENTER);
    }
    return container;
  }
}
