/*
 * Supplies the app info contract's USB device table URI and its column names to the UsbPermissions
 * base class. That class holds the logic that reads these rows; this subclass adds no behaviour of
 * its own.
 */
package com.calvotro.engine.providers;

import android.content.Context;
import android.net.Uri;

import com.calvotro.common.providers.AppInfoContract;

public class AppInfoUsbPermissions extends UsbPermissions {

  protected AppInfoUsbPermissions(Context context) {
    super(context);
  }

  @Override
  protected Uri getUri() {
    return AppInfoContract.AppUsbDevice.CONTENT_URI;
  }

  @Override
  protected String getAppPackageColumnName() {
    return "app_package";
  }

  @Override
  protected String getOpenAppMarkedIfNotInstalledColumnName() {
    return "open_app_market_if_not_installed";
  }

  @Override
  protected String getProductIdColumnName() {
    return "product_id";
  }

  @Override
  protected String getVendorIdColumnName() {
    return "vendor_id";
  }
}
