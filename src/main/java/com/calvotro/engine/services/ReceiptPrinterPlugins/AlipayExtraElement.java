/*
 * Adds one normal-weight line showing the Alipay transaction id when that id is present. It always
 * returns the container, which is empty when the id is null or empty.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common.util.Utils;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;

class AlipayExtraElement extends ReceiptElement {
    private final AlipayExtra alipayExtra;

    protected AlipayExtraElement(Context pContext, Merchant m, ReceiptGenerator pRG, AlipayExtra alipayExtra) {
        super(pContext, m, pRG);
        this.alipayExtra = alipayExtra;
    }

    @Override
    public View generateView() {
        // nullOrEmpty skips both a missing id and a blank one, so no label is printed without a
        // value.
        if (!Utils.nullOrEmpty(alipayExtra.getAliPayTransId())) {
            TextView tid = receiptGenerator.createTextViewNormal(context.getString(R.string.alipay_trans_id, alipayExtra.getAliPayTransId()), 3);
            container.addView(tid);
        }
        return container;
    }
}
