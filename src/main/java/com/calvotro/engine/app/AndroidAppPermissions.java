package com.calvotro.engine.app;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.provider.AppsContract;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * AppPermissions implementation backed by the app permission provider
 */
public class AndroidAppPermissions extends AppPermissions {
  /**
   * Observer callbacks are delivered on the main thread.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private final ContentObserver appsObserver;

  /**
   * Loading a package writes an entry for every Permission value. A missing key therefore means
   * the package has not been loaded since the last clear.
   */
  private final Map<PermissionKey, Boolean> permissions = new HashMap<>();

  protected AndroidAppPermissions(Context context) {
    super(context);

    // Clear the cached permissions whenever app records change
    this.appsObserver = new AppsObserver(context);

    // With notifyForDescendants false, only changes notified on this exact URI clear the cache,
    // not changes on child URIs.
    this.context.getContentResolver().registerContentObserver(AppsContract.Apps.CONTENT_URI, false, appsObserver);
  }

  @Override
  public synchronized boolean isAllowed(final String packageName, final Permission permission) {
    // Bypass permissions check for root and Clover callers
    if (AccountAuthenticator.isCallerRoot() || AccountAuthenticator.isCallerClover(this.context)) {
      return true;
    }

    PermissionKey key = new PermissionKey(packageName, permission);
    // loadPermission stores a value for every Permission of this package, so the get below never
    // unboxes a null.
    if (!this.permissions.containsKey(key)) {
      loadPermission(key.packageName);
    }
    return this.permissions.get(key);
  }

  @Override
  public synchronized boolean isAllowed(final Permission permission) {
    return this.isAllowed(AccountAuthenticator.getCallerPackageName(this.context), permission);
  }

  @Override
  public synchronized void checkAllowed(String packageName, Permission permission) throws SecurityException {
    if (!this.isAllowed(packageName, permission)) {
      throw new SecurityException(String.format(Locale.US, "Package: %s, not allowed permission: %s", packageName, permission));
    }
  }

  @Override
  public synchronized void checkAllowed(Permission permission) throws SecurityException {
    String packageName = AccountAuthenticator.getCallerPackageName(this.context);
    if (!this.isAllowed(packageName, permission)) {
      throw new SecurityException(String.format(Locale.US, "Package: %s, not allowed permission: %s", packageName, permission));
    }
  }

  /**
   * Load the granted permissions for a given package from the app permission provider
   * and cache them, keyed by package name and permission.
   *
   * @param packageName
   */
  private void loadPermission(String packageName) {
    // Set all permissions to false as default, and when we find them we'll
    // flip to true below.
    for (Permission permission : Permission.values()) {
      // Defaults are written first, so any permission without a provider row stays false.
      this.permissions.put(new PermissionKey(packageName, permission), false);
    }

    // The provider query runs with this process's identity instead of the binder caller's. The
    // finally block restores the caller identity even if the query throws.
    long token = Binder.clearCallingIdentity();
    Cursor cursor = null;
    try {
      cursor = this.context.getContentResolver().query(
          AppInfoContract.AppPermission.CONTENT_URI,
          null,
          "app_package=?",
          new String[]{packageName},
          null);
      // A null or empty cursor leaves every permission false.
      if (cursor != null && cursor.moveToFirst()) {
        while(!cursor.isAfterLast()) {
          String permissionString = cursor.getString(cursor.getColumnIndex("permission"));
          try {
            Permission permission = Permission.valueOf(permissionString);
            this.permissions.put(new PermissionKey(packageName, permission), true);
          } catch (IllegalArgumentException e) {
            // A stored permission that isn't defined in Permission is logged and skipped
            ALog.e(this, "Undefined permission: %s", permissionString);
          }
          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      Binder.restoreCallingIdentity(token);
    }
  }

  /**
   * Content observer for changes to an App's record
   */
  private class AppsObserver extends ContentObserver {
    private Context context;

    public AppsObserver(Context context) {
      super(mainHandler);
      this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
      // Clearing makes the next isAllowed reload from the provider.
      synchronized (AndroidAppPermissions.this) {
        // Clear the cache so permissions are reloaded the next time they are needed
        permissions.clear();
      }
    }
  }

  /**
   * Compound key for package permissions
   */
  private static class PermissionKey {
    final String packageName;
    final Permission permission;

    private PermissionKey(String packageName, Permission permission) {
      this.packageName = packageName;
      this.permission = permission;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      PermissionKey key = (PermissionKey) o;

      if (!packageName.equals(key.packageName)) return false;
      if (!permission.equals(key.permission)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // This is consistent with equals. A null packageName makes both equals and hashCode throw.
      return packageName.hashCode() * 31 + permission.hashCode();
    }
  }
}
