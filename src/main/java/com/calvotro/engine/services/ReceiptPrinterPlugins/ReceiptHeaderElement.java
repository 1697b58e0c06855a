/*
 * Builds the header views in order and adds them to the container it inherits from ReceiptElement,
 * creating each view through the receipt generator's factory methods. The merchant name title is
 * added even when the name is missing, while the address, phone and website lines are added only
 * when their text is non-empty. The address line is laid out in one of two field orders chosen
 * from the merchant's country code, and a one-unit vertical space closes the header.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common2.orders.v3.CustomerUtils;
import com.calvotro.engine.R;
import com.calvotro.sdk.Merchant;

// Builds the receipt header: merchant name, address, phone number and website.
public class ReceiptHeaderElement extends ReceiptElement {

  private static final String GERMANY_COUNTRY_CODE = "DE";

  protected ReceiptHeaderElement(Context context, Merchant merchant, ReceiptGenerator receiptGenerator) {
    super(context, merchant, receiptGenerator);
  }

  @Override
  public View generateView() {
    // A null name is turned into an empty string, so the title view with its id is added in every
    // case.
    String merchantName = merchant.getName() != null ? merchant.getName() : "";
    TextView merchantNameTextView = receiptGenerator.createTextViewTitle(merchantName, Gravity.CENTER);
    merchantNameTextView.setId(R.id.receipt_merchant_info);
    container.addView(merchantNameTextView);

    String merchantAddress = getAddressString(merchant);
    if (!TextUtils.isEmpty(merchantAddress)) {
      TextView addressView = receiptGenerator.createTextViewNormal(merchantAddress, Gravity.CENTER);
      addressView.setId(R.id.receipt_address_info);
      container.addView(addressView);
    }

    // Phone and website each get their own centered line, and empty or null values produce no view
    // at all.
    String merchantPhoneNumber = merchant.getActivePhoneNumber();
    if (!TextUtils.isEmpty(merchantPhoneNumber)) {
      TextView phoneView = receiptGenerator.createTextViewNormal(merchantPhoneNumber, Gravity.CENTER);
      phoneView.setId(R.id.receipt_phone_info);
      container.addView(phoneView);
    }

    String merchantURL = merchant.getWebsite();
    if (!TextUtils.isEmpty(merchantURL)) {
      TextView webView = receiptGenerator.createTextViewNormal(merchantURL, Gravity.CENTER);
      webView.setId(R.id.receipt_website_info);
      container.addView(webView);
    }

    // The same container is returned after the trailing space, so callers get every view added
    // above.
    container.addView(receiptGenerator.createVerticalSpace(1));
    return container;
  }

  /**
   * The match ignores case, so "de" and "DE" both select the German layout, and a null country
   * gives false.
   */
  private static boolean isGermanAddressType(String country) {
    return GERMANY_COUNTRY_CODE.equalsIgnoreCase(country);
  }


  private static String getAddressString(Merchant merchant) {
    String address;
    if (isGermanAddressType(merchant.getCountry())) {
      // German addresses put the zip code before the city
      address = CustomerUtils.addressToString(
          merchant.getAddress1(),
          merchant.getAddress2(),
          merchant.getAddress3(),
          merchant.getZip(),
          merchant.getCity(),
          merchant.getState(),
          ", ",
          ", ",
          " ",
          "\n");
    } else {
      // Outside Germany the fields go city, state, zip, and the two middle separator arguments are
      // swapped relative to the German branch to suit that order.
      address = CustomerUtils.addressToString(
          merchant.getAddress1(),
          merchant.getAddress2(),
          merchant.getAddress3(),
          merchant.getCity(),
          merchant.getState(),
          merchant.getZip(),
          ", ",
          " ",
          ", ",
          "\n");
    }
    return address;
  }
}
