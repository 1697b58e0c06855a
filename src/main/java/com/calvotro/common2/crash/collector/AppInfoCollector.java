/*
 * Records the app's own package name, then its version name and code from the package manager.
 * When an account is found for the app, it also adds the merchant id and name stored in that
 * account's user data.
 */
package com.calvotro.common2.crash.collector;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calvotro.common2.crash.DataMap;
import com.calvotro.sdk.util.CloverAccount;

import java.util.Map;

/**
 * The reporting app (package and version) and the merchant its account belongs to.
 */
public class AppInfoCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    data.put("PACKAGE_NAME", context.getPackageName());
    try {
      // String.valueOf turns a null versionName into the text "null" instead of failing.
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      data.put("APP_VERSION_NAME", String.valueOf(info.versionName));
      data.put("APP_VERSION_CODE", Integer.toString(info.versionCode));
    } catch (PackageManager.NameNotFoundException e) {
      // the app's own package is always there
    }
    // With no account, the merchant keys are left out of the map rather than written empty.
    Account account = CloverAccount.getAccount(context);
    if (account != null) {
      AccountManager am = AccountManager.get(context);
      // A missing user-data value is stored as the text "null", so both keys are present whenever
      // an account is.
      data.put("MERCHANT_ID", String.valueOf(am.getUserData(account, "merchant_id")));
      data.put("MERCHANT_NAME", String.valueOf(am.getUserData(account, "merchant_name")));
    }
    return data;
  }
}
