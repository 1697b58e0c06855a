/*
 * Base for receipt parts: the constructor creates a full-width, wrap-height vertical LinearLayout,
 * and each subclass fills it and returns it from generateView.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calvotro.sdk.Merchant;

abstract class ReceiptElement {

    /**
     * Created once per element, so every generateView call on the same element adds to the same
     * layout.
     */
    protected LinearLayout container;

    protected final Merchant merchant;

    protected final Context context;

    protected final ReceiptGenerator receiptGenerator;

    protected ReceiptElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator) {
        this.context = context;
        this.merchant = merchant;
        this.receiptGenerator = receiptGenerator;
        container = new LinearLayout(context);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
    }

    public abstract View generateView();
}
