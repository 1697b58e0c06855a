/*
 * Answers USB access questions through ContentProvider.call, the only operation it supports;
 * query, getType, insert, update and delete all throw. hasPermission maps the uid in the extras to
 * a package name and asks isAllowed. isAllowed grants access when the sys.usb.whitelist_enabled
 * property is false or the package is on a fixed name list, and otherwise defers to
 * UsbPermissions. requestPermission grants every request. Results come back as a boolean under
 * Intent.EXTRA_RETURN_RESULT.
 */
package com.calvotro.engine.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.SystemProperties;

public class UsbPermissionProvider extends ContentProvider {

  public static final String AUTHORITY = "com.calvotro.usbpermission";
  /**
   * Method names are matched with equals, so matching is case-sensitive.
   */
  private static final String CALL_METHOD_REQUEST_PERMISSION = "requestPermission";
  private static final String CALL_METHOD_HAS_PERMISSION = "hasPermission";

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    ALog.i(this, "+call method: %s", method);
    // A null or empty method throws; any other unknown name falls through and returns null.
    if (TextUtils.isEmpty(method)) {
      throw new UnsupportedOperationException("Must pass a valid method");

    }

    Bundle bundle = new Bundle();

    if (CALL_METHOD_HAS_PERMISSION.equals(method)) {
      // A missing uid reads as 0. Both branches read extras directly, so a call with null extras
      // fails.
      int uid = extras.getInt(Intent.EXTRA_UID, 0);
      UsbDevice usbDevice = extras.getParcelable("device");
      // The package name may be null when the uid has no packages; isAllowed then skips the name
      // list and asks UsbPermissions.
      String packageName = getPackageNameForUid(uid);
      boolean result = isAllowed(packageName, usbDevice);
      ALog.i(this, "device: %s, package: %s (%d), allowed? %b", usbDevice, packageName, uid, result);
      bundle.putBoolean(Intent.EXTRA_RETURN_RESULT, result);
      return bundle;
    } else if(CALL_METHOD_REQUEST_PERMISSION.equals(method)) {
      // A missing package reads as the empty string.
      String packageName = extras.getString("package", "");
      UsbDevice usbDevice = extras.getParcelable("device");
      boolean result = requestPermission(packageName, usbDevice);
      bundle.putBoolean(Intent.EXTRA_RETURN_RESULT, result);
      return bundle;
    }

    return null;
  }


  /**
   * Check if the package may access the attached USB device.
   *
   * @return true if USB white listing is turned off or the package is one of the pre-defined
   *         apps, otherwise whatever UsbPermissions reports for the package and device.
   */
  private boolean isAllowed(String packageName, UsbDevice usbDevice) {
    ALog.i(this, "Package name: %s, USB device: %s", packageName, usbDevice);
    // When the property is unset it reads as true, so whitelisting is on unless it is turned off
    // explicitly.
    boolean usbWhitelistEnabled = SystemProperties.getBoolean("sys.usb.whitelist_enabled", true);

    if (!usbWhitelistEnabled) {
      // Everything is allowed if the whitelisting feature is turned off.
      return true;
    } else if (packageName != null &&
        (packageName.startsWith("com.calvotro.") ||
         packageName.startsWith("com.sevenspaces.") ||
         packageName.equals("us.appheaven.wap") ||
         packageName.equals("com.merchantech.app.displaypole") ||
         packageName.equals("com.telecheck.clovertelecheck") ||
         packageName.startsWith("com.telecheck.clovertelecheck.") ||
         packageName.equals("com.idealss.IdealMobilePOS") ||
         packageName.startsWith("com.bypassmobile.") ||
         packageName.startsWith("com.bypasslane.") ||
         packageName.equals("com.nolostcalls.intelligentcallrecording"))) {

      ALog.i(this, "Returning allowed for pre-defined apps (this is deprecated)");
      return true;
    }

    // A new UsbPermissions is created on every check.
    return UsbPermissions.newInstance(getContext()).isAllowed(packageName, usbDevice);
  }

  /**
   * Device connected, app wishes to request temporary access. Always granted.
   */
  private boolean requestPermission(String packageName, UsbDevice usbDevice) {
    ALog.i(this, "+requestPermission method: %s %s", packageName, usbDevice.toString());
    return true;
  }

  private String getPackageNameForUid(int uid) {
    PackageManager pm = getContext().getPackageManager();
    // A uid shared by several packages yields several names, and only the first one is checked.
    String[] packages = pm.getPackagesForUid(uid);
    if (packages != null && packages.length > 0) {
      return packages[0];
    }
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Query, getType, insert, delete and update all throw, because this provider offers only call.
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not supported");
  }
}
