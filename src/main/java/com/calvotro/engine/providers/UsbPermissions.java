/*
 * Decides whether an app package may use a USB device, and which packages should open the app
 * market for a device, by querying a content provider whose URI and column names subclasses
 * supply. newInstance picks the concrete subclass: the class name in the USB_PERMISSIONS_IMPL
 * setting if it is non-empty, else AppsUsbPermissions, built by reflection through a Context
 * constructor. Both queries take the same path: build a WhereClause, clear the Binder calling
 * identity, query, then restore the identity and close the cursor in a finally block.
 */
package com.calvotro.engine.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.metrics.Counters;
import com.calvotro.core.SettingName;
import com.calvotro.engine.WhereClause;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses need a constructor taking only a Context, since newInstance looks it up by
 * reflection; getDeclaredConstructor also finds a non-public one.
 */
public abstract class UsbPermissions {
  protected final Context context;

  /**
   * The setting is read on every call, so a changed value affects the next instance; a missing
   * setting or empty value keeps the default class name.
   */
  public static synchronized UsbPermissions newInstance(Context context) {
    String clazz = getDefaultAppsUsbPermissionsClass();
    Setting setting = getAppUsbPermissionsImplSetting(context);
    if (setting != null) {
      String settingValue = setting.getValue();
      if (!TextUtils.isEmpty(settingValue)) {
        clazz = settingValue;
      }
    }

    return newInstance(context, clazz);
  }

  /**
   * Any exception from loading the class, finding the constructor, constructing or casting falls
   * back to AppsUsbPermissions, so this never returns null; a class that does not extend
   * UsbPermissions fails at the cast and falls back too.
   */
  static synchronized UsbPermissions newInstance(Context context, String clazz) {
    UsbPermissions instance;
    try {
      Class<?> forName = Class.forName(clazz);
      Constructor<?> ctor = forName.getDeclaredConstructor(Context.class);
      instance = (UsbPermissions) ctor.newInstance(context);
      ALog.i(UsbPermissions.class, "New USB permissions instance: %s", instance);
    } catch (Exception e) {
      ALog.e(UsbPermissions.class, e, "Unable to instantiate USB permissions instance for class: %s", clazz);
      // fall back to the default implementation
      instance = new AppsUsbPermissions(context);
    }

    // Counts the class actually used, e.g. the key UsbPermissions.instance.AppsUsbPermissions
    // after a fallback.
    Counters.instance(context).increment(UsbPermissions.class.getSimpleName() + ".instance." + instance.getClass().getSimpleName());
    return instance;
  }

  private static String getDefaultAppsUsbPermissionsClass() {
    return AppsUsbPermissions.class.getName();
  }

  private static Setting getAppUsbPermissionsImplSetting(Context context) {
    SettingsConnector service = new SettingsConnector(context);
    return service.getSetting(SettingName.USB_PERMISSIONS_IMPL.name());
  }

  protected UsbPermissions(Context context) {
    this.context = context;
  }

  /**
   * Checks whether the given package is allowed to use the given USB device.
   */
  public boolean isAllowed(String packageName, UsbDevice device) {
    return isAllowed(packageName, device.getVendorId(), device.getProductId());
  }

  /**
   * Checks whether the given package is allowed to use the USB device with the given vendor and product ids.
   */
  boolean isAllowed(String packageName, int usbDeviceVID, int usbDevicePID) {
    // A row matches only if package, vendor id and product id are all equal.
    WhereClause whereClause = WhereClause
        .equal(getAppPackageColumnName(), packageName)
        .and(WhereClause.equal(getVendorIdColumnName(), usbDeviceVID)).and(WhereClause.equal(getProductIdColumnName(), usbDevicePID));

    boolean result = false;
    // Runs the query under this process's own identity instead of the IPC caller's; the finally
    // block restores it even if the query throws.
    long token = Binder.clearCallingIdentity();
    Cursor cursor = null;
    try {
      ContentResolver resolver = context.getContentResolver();
      cursor = resolver.query(getUri(), null, whereClause.where, whereClause.whereArgs, null);
      ALog.i(this, "Checking URI: %s", getUri());
      // A null cursor or no rows leave result false; once moveToFirst succeeds the count is at
      // least one, so this is true.
      if (cursor != null && cursor.moveToFirst()) {
        result = (cursor.getCount() > 0);
      }
      ALog.i(this, "Package name: %s, USB device: %d,%d, allowed? %b", packageName, usbDeviceVID, usbDevicePID, result);
    } finally {
      Binder.restoreCallingIdentity(token);
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  protected abstract Uri getUri();

  protected abstract String getAppPackageColumnName();

  protected abstract String getVendorIdColumnName();

  protected abstract String getProductIdColumnName();

  /**
   * Returns the packages for the given USB device that are marked to open the app market if not installed.
   */
  public List<String> getOpenAppMarketPackageNames(UsbDevice device) {
    return getOpenAppMarketPackageNames(device.getVendorId(), device.getProductId());
  }

  /**
   * Returns the packages for the USB device with the given vendor and product ids that are marked to
   * open the app market if not installed.
   */
  List<String> getOpenAppMarketPackageNames(int usbDeviceVID, int usbDevicePID) {
    List<String> result = new ArrayList<>();
    // Matches both ids and a market flag greater than zero, with no filter on package.
    WhereClause whereClause = WhereClause
        .equal(getVendorIdColumnName(), usbDeviceVID)
        .and(WhereClause.equal(getProductIdColumnName(), usbDevicePID).and(WhereClause.greater(getOpenAppMarkedIfNotInstalledColumnName(), 0)));
    long token = Binder.clearCallingIdentity();
    Cursor cursor = null;
    try {
      ContentResolver resolver = context.getContentResolver();
      cursor = resolver.query(getUri(), null, whereClause.where, whereClause.whereArgs, null);
      ALog.i(this, "Checking URI: %s", getUri());
      // Collects the package column from every row in cursor order, keeping duplicates; a null or
      // empty cursor yields an empty list.
      if (cursor != null && cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          result.add(cursor.getString(cursor.getColumnIndex(getAppPackageColumnName())));
          cursor.moveToNext();
        }
      }
      ALog.i(this, "For USB device: %d,%d, got package names: %s", usbDeviceVID, usbDevicePID, result);
    } finally {
      Binder.restoreCallingIdentity(token);
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  protected abstract String getOpenAppMarkedIfNotInstalledColumnName();
}
