/*
 * Renders a refund's id as one two-column row: a localized refund-ID label on the left and the id
 * value from the refund on the right.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.Refund;

class RefundIdElement extends ReceiptElement {

    private final Refund refund;

    protected RefundIdElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator, Refund refund) {
        super(context, merchant, receiptGenerator);
        this.refund = refund;
    }

    @Override
    public View generateView() {
        // The two-column row is returned directly and the inherited container is not used, so this
        // element always yields exactly one row.
        TextView transID = receiptGenerator.createTextViewNormal(context.getString(R.string.L_engine_Refund_ID), Gravity.LEFT);
        TextView transIDVal = receiptGenerator.createTextViewNormal(refund.getId(), Gravity.RIGHT);

        return receiptGenerator.createTwoColumn(transID, transIDVal, receiptGenerator.mPriceMinWidth);
    }

}
