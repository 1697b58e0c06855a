/*
 * Reacts to package broadcasts by taking the package name from the intent data and routing
 * removals and additions separately. A removal that is part of an upgrade is skipped, so the app's
 * token survives the replace. An add or replace triggers an app sync only for the app updater
 * package.
 */
package com.calvotro.engine.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.sdk.util.CloverAccount;

/**
 * Deletes a cached app token when a package is removed and syncs apps when the app updater is
 * added or replaced.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Uri data = intent.getData();
    // The data URI has the form package:<name>, so the scheme-specific part is the bare package
    // name.
    String packageName = data.getSchemeSpecificPart();
    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    ALog.i(this, "Action: %s, data: %s, package: %s, replacing? %b", action, data, packageName, replacing);
    // During an upgrade, REMOVED arrives with EXTRA_REPLACING true and is followed by ADDED and
    // REPLACED; ignoring it in that case keeps the token of an app that is only being updated.
    if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
      onPackageRemoved(context, packageName);
    }
    else if (Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
      onPackageAdded(context, packageName);
    }
  }
  
  private void onPackageAdded(Context context, String packageName) {
    startGetApps(context, packageName);
  }
  
  private void startGetApps(Context context, String packageName) {
    if ("com.calvotro.appupdater".equals(packageName)) {
      ALog.i(this, "Package added: %s, syncing apps", packageName);
      // The GET_APPS intent is pinned to the engine package so the service start is explicit.
      Intent intent = new Intent("com.calvotro.intent.action.GET_APPS").setPackage("com.calvotro.engine");
      context.startService(intent);
    }
  }

  private void onPackageRemoved(Context context, String packageName) {
    removeToken(context, packageName);
  }
  
  private void removeToken(Context context, String packageName) {
    // A non-null return is taken to mean a cached token existed and was removed; null only logs.
    if (AccountAuthenticator.removeAppToken(context, CloverAccount.getAccount(context), packageName) != null) {
      ALog.i(this, "Removed cached app token for package: %s", packageName);
    }
    else {
      ALog.v(this, "No cached app token for package: %s", packageName);
    }
  }

}
