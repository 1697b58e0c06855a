/*
 * Renders the cash advance block of a receipt into the element's container. It prints an optional
 * serial number line and then a blank line. When customer identification is present, it adds a
 * verification heading, the address, the ID number, the issuing country or state, and an optional
 * expiration date. The merchant copy flag decides whether the full or the masked ID number is
 * printed. The ID type decides both the label of the number and whether country or state follows
 * it.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common2.orders.v3.CustomerUtils;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.CashAdvanceCustomerIdentification;
import com.calvotro.sdk.v3.payments.CashAdvanceExtra;
import com.calvotro.sdk.v3.payments.IdType;

class CashAdvanceExtraElement extends ReceiptElement {

  private CashAdvanceExtra cashAdvanceExtra;
  /**
   * True for the merchant's copy, which may show the unmasked ID serial number; the customer's
   * copy never does.
   */
  private boolean isMerchantCopy;

  public CashAdvanceExtraElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator, CashAdvanceExtra cashAdvanceExtra, boolean isMerchantCopy) {
    super(context, merchant, receiptGenerator);
    this.cashAdvanceExtra = cashAdvanceExtra;
    this.isMerchantCopy = isMerchantCopy;
  }

  @Override
  public View generateView() {
    // Cash advance number
    if (!TextUtils.isEmpty(cashAdvanceExtra.getCashAdvanceSerialNum())) {
      // Printed only when the serial number is non-empty; the blank line below is added either
      // way.
      TextView cash_advance_num_view = receiptGenerator.createTextViewNormal(context.getString(R.string.cash_advance_number, cashAdvanceExtra.getCashAdvanceSerialNum()),
          3);
      container.addView(cash_advance_num_view);
    }

    // Skip a line
    container.addView(receiptGenerator.createVerticalSpace(1));

    // Customer identification
    CashAdvanceCustomerIdentification customerIdentification = cashAdvanceExtra.getCashAdvanceCustomerIdentification();
    if (customerIdentification != null) {
      // Verification info
      TextView verification_info_view = receiptGenerator.createTextViewNormal(context.getString(R.string.verification_info), 3);
      container.addView(verification_info_view);

      // Customer address
      String customerAddress = CustomerUtils.addressToString(customerIdentification.getAddressStreet1(), customerIdentification.getAddressStreet2(),
              null, customerIdentification.getAddressCity(), customerIdentification.getAddressState(), customerIdentification.getAddressZipCode(),
              "\n", " ", ", ", "\n");
      // CustomerUtils joins the street lines, city, state and zip into one multi-line string, and
      // the third address field is passed as null.
      TextView customer_address_view = receiptGenerator.createTextViewNormal(customerAddress, 3);
      container.addView(customer_address_view);

      // Id Number
      String id_number;
      // The full serial number is used only on the merchant copy and only when it is non-empty;
      // every other case, including any customer copy, falls back to the masked number.
      if (isMerchantCopy && !TextUtils.isEmpty(customerIdentification.getSerialNumber())) {
        id_number = customerIdentification.getSerialNumber();
      } else {
        id_number = customerIdentification.getMaskedSerialNumber();
      }

      // Any ID type other than PASSPORT, including null, is labelled as a licence number.
      if (customerIdentification.getIdType() == IdType.PASSPORT) {
        id_number = context.getString(R.string.passport_number, id_number);
      } else {
        id_number = context.getString(R.string.licence_number, id_number);
      }

      TextView id_number_view = receiptGenerator.createTextViewNormal(id_number, 3);
      // Gives this line a fixed view ID so it can be found with findViewById on the receipt view.
      id_number_view.setId(R.id.receipt_cashadvance_id_number);
      container.addView(id_number_view);

      // Issuing country | state
      if (customerIdentification.getIdType() == IdType.PASSPORT) {
        // Passports print the issuing country and all other types the issuing state, matching the
        // label choice above.
        container.addView(receiptGenerator.createTextViewNormal(
                context.getString(R.string.issuing_country, customerIdentification.getIssuingCountry()),
                3));
      } else {
        container.addView(receiptGenerator.createTextViewNormal(
                context.getString(R.string.issuing_state, customerIdentification.getIssuingState()),
                3));
      }

      // Expiration date
      String expire_date = customerIdentification.getExpirationDate();
      if (!TextUtils.isEmpty(expire_date)) {
        // An eight-character value is split into characters 0-1, 2-3 and 4-7, which are passed
        // separately to the formatted string; any other length is printed unchanged.
        if (expire_date.length() == 8) {
          // format ddMMyyyy to dd/MM/yyyy
          String date = expire_date.substring(0, 2);
          String month = expire_date.substring(2, 4);
          String year = expire_date.substring(4);

          container.addView(
                  receiptGenerator.createTextViewNormal(
                          context.getString(R.string.expiration_formatted, date, month, year),
                          3));
        } else {
          container.addView(receiptGenerator.createTextViewNormal(
                  context.getString(R.string.expiration, expire_date),
                  3));
        }
      }
    }
    // Returns the container even when only the blank line was added.
    return container;
  }
}
