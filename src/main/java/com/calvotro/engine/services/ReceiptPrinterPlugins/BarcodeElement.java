/*
 * Renders a CODE_128 barcode image for the receipt. The encoded value is the transaction id when
 * there is one, otherwise the order id. When neither exists, it logs an error and returns the
 * empty container in place of an image. The image width is a percentage of the receipt width, and
 * the image height is fixed.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.barcode.BarcodeEncoder;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.order.Order;
import com.google.zxing.BarcodeFormat;

class BarcodeElement extends ReceiptElement {
    private final Order order;
    private final AbstractTransaction trans;
    private final int receiptWidth;
    private final int barcodeWidthPercent;

    protected BarcodeElement(Context context, Merchant merch, ReceiptGenerator receiptGenerator, Order order, AbstractTransaction trans, int receiptWidth, int barcodeWidthPercent) {
        super(context, merch, receiptGenerator);
        this.order = order;
        this.trans = trans;
        this.receiptWidth = receiptWidth;
        this.barcodeWidthPercent = barcodeWidthPercent;
    }

    @Override
    public View generateView() {
        String input;
        // The transaction id is checked first, so a receipt with both ids encodes the transaction
        // id.
        if (trans != null && !TextUtils.isEmpty(trans.getId())) {
            input = trans.getId();
        } else if (order != null && !TextUtils.isEmpty(order.getId())) {
            input = order.getId();

        } else {
            ALog.e(this, "Failed to generate barcode element for order ID: %s, trans ID: %s",
                    order != null ? order.getId() : "null", trans != null ? trans.getId() : "null");

            return container;
        }

        if (receiptGenerator.getWidthClass() == WidthClass.SMALL) {
            // On SMALL-width receipts, the value encoded is the result of base32ToBase64Cropped
            // with argument 7, not the raw id.
            input = Ids.base32ToBase64Cropped(input, 7);
        }

        // Multiplying before dividing keeps the integer result exact to the pixel. For example,
        // 384 times 80 over 100 gives 307, whereas dividing first would give 0.
        int width = this.receiptWidth * this.barcodeWidthPercent / 100;
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder(context);
        final Bitmap bitmap = barcodeEncoder.encode(input, BarcodeFormat.CODE_128, width, 76);
        ImageView im = new ImageView(context);
        im.setImageBitmap(bitmap);
        return im;
    }

}
