/*
 * Draws one bold row per additional charge, with the charge name on the left and the formatted
 * amount on the right, and appends the rows to the shared container. When the list is null or
 * empty it returns null instead, so no view is added. Each row's text views are tagged with the
 * prefix plus the charge's list index so they can be found later by position.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.AdditionalChargeAmount;
import com.calvotro.sdk.v3.payments.AdditionalChargeType;

import java.util.Currency;
import java.util.List;

public class AdditionalChargesElement extends ReceiptElement {
    /**
     * Joined with the charge's index, so the first charge gets "name_tag_0" and "amount_tag_0".
     */
    public static final String NAME_TAG_PREFIX = "name_tag_";
    public static final String AMOUNT_TAG_PREFIX = "amount_tag_";
    private List<AdditionalChargeAmount> additionalCharges;
    private Order order;

    protected AdditionalChargesElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator, List<AdditionalChargeAmount> additionalCharges, Order order) {
        super(context, merchant, receiptGenerator);
        this.additionalCharges = additionalCharges;
        this.order = order;
    }

    @Override
    public View generateView() {
        if (additionalCharges != null && !additionalCharges.isEmpty()){
            // prefer the order's currency over the merchant's
            Currency currency;
            if (order != null && order.getCurrency() != null) {
                // Currency.getInstance throws IllegalArgumentException if the order holds a code
                // that is not an ISO 4217 currency.
                currency = Currency.getInstance(order.getCurrency());
            } else {
                currency = merchant.getJavaCurrency();
            }
            for (int i = 0; i < additionalCharges.size(); i++) {
                final AdditionalChargeAmount additionalCharge = additionalCharges.get(i);
                final TextView nameText = receiptGenerator.createTextViewBold(getAdditionalChargeName(additionalCharge), 3);
                nameText.setTag(NAME_TAG_PREFIX + i);

                // The amount is passed as a long to longToAmountString together with the chosen
                // currency.
                final TextView amountText = receiptGenerator.createTextViewBold(CurrencyUtils.longToAmountString(currency, additionalCharge.getAmount()), 5);
                amountText.setTag(AMOUNT_TAG_PREFIX + i);

                LinearLayout row = receiptGenerator.createTwoColumn(nameText, amountText, receiptGenerator.mPriceMinWidth);
                container.addView(row);
            }

            return container;
        }
        return null;
    }

    /**
     * Uses the generic additional-charge label when the type is null. Otherwise it uses the
     * surcharge string, filled with the enum name run through humanizeEnum.
     */
    private String getAdditionalChargeName(AdditionalChargeAmount additionalCharge) {
        String ret = context.getString(R.string.additional_charge);
        AdditionalChargeType type = additionalCharge.getType();
        if (type != null) {
            String typeStr = Utils.humanizeEnum(type.name());
            ret = context.getString(R.string.surcharge, typeStr);
        }
        return ret;
    }
}
