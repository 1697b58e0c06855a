/*
 * Renders a refund's time, and optionally who made the refund, for a receipt. Nothing is shown
 * when the refund has no employee. The employee's display name comes from the merchant's own
 * employee lookup. The name appears only when the receipt properties ask for server names and the
 * lookup finds one. Receipts in the small width class stack the name above the time; wider
 * receipts put both on one two-column row.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common2.orders.v3.DateTimeUtils;
import com.calvotro.engine.R;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.Refund;

import java.util.Date;

class RefundedByElement extends ReceiptElement {

    private final Refund refund;

    protected RefundedByElement(Context context, Merchant merchant,
            ReceiptGenerator receiptGenerator, Refund refund) {
        super(context, merchant, receiptGenerator);
        this.refund = refund;
    }

    @Override
    public View generateView() {
        // Without an employee reference the empty inherited container is returned, so the refund
        // time is not printed either.
        if(refund.getEmployee() == null) {
            return container;
        }

        String employeeName = null;
        // The refund supplies only the employee id; the name comes from the merchant, and stays
        // null if that id is not found there.
        Employee refundEmployee = merchant.getEmployee(refund.getEmployee().getId());
        if(refundEmployee != null) {
            employeeName = refundEmployee.getDisplayName();
        }
        TextView refundTimeView = receiptGenerator.createTextViewNormal(
                DateTimeUtils.formatPrinterDateTime(
                    context, new Date(refund.getCreatedTime())
                ),
                Gravity.LEFT
        );

        if(merchant.getReceiptProperties().isIncludeServerName() && employeeName != null) {
            TextView refundedBy = receiptGenerator.createTextViewNormal(context.getString(R.string.refunded_by, employeeName), Gravity.LEFT);

            switch(receiptGenerator.getWidthClass()) {
                case SMALL:
                    container.addView(refundedBy);
                    container.addView(refundTimeView);
                    break;
                default:
                    // For wide receipts, a new two-column view is returned in place of the
                    // container, so nothing is added to the container on this path.
                    return receiptGenerator.createTwoColumn(refundedBy, refundTimeView, receiptGenerator.mPriceMinWidth);
            }
            return container;
        }

        // Reached when server names are turned off or the employee lookup failed, and then only
        // the time line is shown.
        container.addView(refundTimeView);
        return container;
    }

}
