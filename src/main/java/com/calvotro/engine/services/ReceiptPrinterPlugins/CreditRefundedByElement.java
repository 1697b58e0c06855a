/*
 * Prints who issued a credit refund and when, looking the employee up in the merchant's employee
 * list to get a display name. Output appears only when the refund has an employee, the merchant
 * knows that employee, and the merchant's receipt properties include the server name. Otherwise
 * the empty container is returned and the element prints nothing.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common2.orders.v3.DateTimeUtils;
import com.calvotro.engine.R;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.CreditRefund;

import java.util.Date;

class CreditRefundedByElement extends ReceiptElement {
  private final CreditRefund creditRefund;

  protected CreditRefundedByElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator, CreditRefund creditRefund) {
    super(context, merchant, receiptGenerator);
    this.creditRefund = creditRefund;
  }

  @Override
  public View generateView() {
    if (null == creditRefund.getEmployee()){
      //If there's no employee tied to the refund
      //Don't print anything.
      return container;
    }
    String employeeName = null;
    // The refund holds only an employee reference; a name exists only if the merchant still has an
    // employee with that ID.
    Employee e = merchant.getEmployee(creditRefund.getEmployee().getId());
    if (null != e) {
      employeeName = e.getDisplayName();
    }

    if (merchant.getReceiptProperties().isIncludeServerName() && null != employeeName) {
      TextView nameView = receiptGenerator.createTextViewNormal(context.getString(R.string.refunded_by, employeeName), 3);
      TextView timeView = receiptGenerator.createTextViewNormal(DateTimeUtils.formatPrinterDateTime(context, new Date(creditRefund.getCreatedTime())), 3);
      // SMALL receipts stack the name and time on separate lines in the container; every other
      // width class puts them side by side in a two-column row.
      switch (receiptGenerator.getWidthClass()) {
        case SMALL:
          container.addView(nameView);
          container.addView(timeView);
          return container;
        default:
          return receiptGenerator.createTwoColumn(nameView, timeView, receiptGenerator.mPriceMinWidth);
      }
    }
    return container;
  }
}
