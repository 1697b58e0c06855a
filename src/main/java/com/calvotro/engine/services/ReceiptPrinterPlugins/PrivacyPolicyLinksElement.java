/*
 * Adds the privacy-policy lines to a receipt as small centred text views in the element's vertical
 * container. The merchant line is optional and depends on a URL supplied by the receipt generation
 * provider, while the second line is always added. Both links are built by the same WebReceiptUrl,
 * which is based on the configured pretty URI.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common2.receipt.WebReceiptUrl;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;

class PrivacyPolicyLinksElement extends ReceiptElement {

    PrivacyPolicyLinksElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator) {
        super(context, merchant, receiptGenerator);
    }

    @Override
    public View generateView() {
        WebReceiptUrl webReceiptUrl = new WebReceiptUrl(context, CloverConfig.instance(context).get(C.uri.pretty).toString());
        // The merchant id is lowercased before the merchant's policy URL is built.
        String merchantPolicyUrl = webReceiptUrl.getMerchantPrivacyPolicy(merchant.getId().toLowerCase());

        String urlPrintedOnMerchantReceipt = receiptGenerator.mReceiptGenerationProvider.getMerchantPrivacyPolicyUrl();
        // The merchant line is added only when the provider's URL passes URLUtil.isValidUrl, so a
        // null or malformed value leaves only the second line. The printed text takes the merchant
        // name and the URL built above.
        if (URLUtil.isValidUrl(urlPrintedOnMerchantReceipt)) {
            container.addView(receiptGenerator.createVerticalSpace(1));
            TextView linkTv = receiptGenerator.createTextViewSmall(context.getString(R.string.merchant_privacy_policy_link,
                    merchant.getName(), merchantPolicyUrl), Gravity.CENTER);
            linkTv.setId(R.id.receipt_merchant_privacy_policy);
            container.addView(linkTv, getReceiptViewContainerLayoutParams());
        }

        // A one-unit vertical space comes before each link line.
        container.addView(receiptGenerator.createVerticalSpace(1));
        String cloverPolicyUrl = webReceiptUrl.getCloverPrivacyPolicy();
        TextView linkTv = receiptGenerator.createTextViewSmall(context.getString(R.string.clover_privacy_policy_link,
                cloverPolicyUrl), Gravity.CENTER);
        linkTv.setId(R.id.receipt_clover_privacy_policy);
        container.addView(linkTv, getReceiptViewContainerLayoutParams());
        // Returns the inherited container. Each call appends to that same layout, so calling this
        // twice would add the lines twice.
        return container;
    }

    /**
     * Gives each added view full width and only the height it needs. A new object is created for
     * each call.
     */
    private LinearLayout.LayoutParams getReceiptViewContainerLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
