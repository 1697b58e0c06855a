/*
 * Renders the WeChat Pay transaction id as one receipt line. generateView formats the id with the
 * wechat_trans_id string resource and adds it to the inherited container. When Utils.nullOrEmpty
 * rejects the id, it adds nothing.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common.util.Utils;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;

class WeChatExtraElement extends ReceiptElement {

  private final WeChatExtra wechatExtra;

  protected WeChatExtraElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator, WeChatExtra wechatExtra) {
    super(context, merchant, receiptGenerator);
    this.wechatExtra = wechatExtra;
  }

  @Override
  public View generateView() {

    if (!Utils.nullOrEmpty(wechatExtra.getWechatTransId())) {
      TextView tv = receiptGenerator.createTextViewNormal(context.getString(R.string.wechat_trans_id, wechatExtra.getWechatTransId()), 3);
      container.addView(tv);
    }

    // The container is returned even when nothing was added, so the caller always gets a view
    // back.
    return container;
  }
}
