/*
 * Points the UsbPermissions base class at AppsContract.AppUsbDevice.CONTENT_URI and at fixed
 * column names for the app package, the open-market flag, and the product and vendor IDs. Each
 * override only returns a constant.
 */
package com.calvotro.engine.providers;

import android.content.Context;
import android.net.Uri;

import com.calvotro.provider.AppsContract;

/**
 * Backing implementation for {@link com.calvotro.provider.AppsContract.AppUsbDevice} content provider.
 */
public class AppsUsbPermissions extends UsbPermissions {

    /**
     * The constructor is protected, so instances can only be created from this package or from
     * subclasses.
     */
    protected AppsUsbPermissions(final Context context) {
        super(context);
    }

    @Override
    protected Uri getUri() {
        return AppsContract.AppUsbDevice.CONTENT_URI;
    }

    @Override
    protected String getAppPackageColumnName() {
        return "app_package_name";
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
