/*
 * Syncs the device's app catalog with the server's app list for the account's merchant, and
 * mirrors it into the app info, permission and USB device content providers. onPerformSync
 * resolves the merchant from the account's auth token and fetches its apps, or takes the base app
 * list when no merchant resolves. It passes the list to checkAppsAndUpdate, which first marks or
 * removes rows for apps missing from the new list and then bulk inserts the new rows through
 * updateApps. updateApps then rebuilds the subscription, permission and USB device data, each step
 * in its own try so one failure does not stop the rest. The merchant's syncing flag brackets the
 * merchant path, and a successful apply ends with a broadcast and an app updater service start.
 */
package com.calvotro.engine.io;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.metrics.Counters;
import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.common2.LogConfig;
import com.calvotro.core.AndroidAppInfo;
import com.calvotro.core.AndroidAppUsbDevice;
import com.calvotro.core.SettingName;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.providers.AppInfoProvider;
import com.calvotro.engine.providers.AppsProvider;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingsConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The framework calls onPerformSync on a background thread it owns, so the provider and network
 * work below never runs on the main thread.
 */
public class AppsSyncAdapter extends AbstractThreadedSyncAdapter {
  
  /**
   * Tags each batch operation so isBatchSuccess knows which result field to check: a count for
   * deletes and updates, a URI for inserts.
   */
  private static enum OpType {
    INSERT,
    UPDATE,
    DELETE
  };
  
  /**
   * checkDeletedApps never marks deleted or removes the app updater and launcher packages, nor
   * this app's own package. The stripes package is the opposite case: its row is deleted rather
   * than flagged even when it is installed.
   */
  public static final String APPUPDATER_PACKAGE_NAME = "com.calvotro.appupdater";
  public static final String LAUNCHER_PACKAGE_NAME = "com.calvotro.launcher";
  public static final String STRIPES_PACKAGE_NAME = "com.calvotro.stripes";

  /**
   * autoInitialize is handed to the framework base class unchanged.
   */
  public AppsSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @Override
  public void onSyncCanceled() {
    super.onSyncCanceled();
    ALog.d(AppsSyncAdapter.class, "Sync was canceled");
    // log stack trace
    if (LogConfig.DEBUG) {
      // In debug builds only, this dumps the stack of the thread running this callback, showing
      // the path that led to the cancel.
      StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
      for (int i = 0; i < stackTraceElements.length; i++) {
        ALog.d(AppsSyncAdapter.class, stackTraceElements[i].toString());
      }
    }
  }

  @Override
  public void onSyncCanceled(Thread thread) {
    super.onSyncCanceled(thread);
    final String threadName = thread.getName();
    ALog.d(AppsSyncAdapter.class, "Sync was canceled on thread: + " + threadName);
    // log stack trace
    if (LogConfig.DEBUG) {
      // The stack dumped is the calling thread's, not that of the thread passed in; its name is
      // only used in the log line above.
      StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
      for (int i = 0; i < stackTraceElements.length; i++) {
        ALog.d(AppsSyncAdapter.class, stackTraceElements[i].toString());
      }
    }
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult) {
    ALog.i(this, "onPerformSync of AppsSyncAdapter called at %s", new Date(System.currentTimeMillis()));
    // The merchant is looked up by the account's auth token. A null result falls back to the base
    // app list, which is applied without setSyncing, token refresh or the update broadcast.
    EngineMerchantImpl engineMerchant = MerchantFactory.getByToken(getContext(), AccountAuthenticator.getAuthToken(getContext(), account));
    if(engineMerchant == null) {
      ALog.i(this, "merchant id = null");
      checkAppsAndUpdate(getContext(), MerchantFactory.getBaseAndroidApps(getContext()));
      return;
    }
    // Stays false if fetching or applying throws before checkAppsAndUpdate returns, so the finally
    // block broadcasts only when a list was actually applied.
    boolean didUpdateApps = false;
    try {
      // Set before any network work and cleared in finally, so the flag is reset on every exit
      // path, including each catch branch.
      engineMerchant.setSyncing(true);
      ALog.i(this, "refreshing apps, merchant id = %s", engineMerchant.getId());
      List<AndroidAppInfo> updatedApps = MerchantFactory.getMerchantApps(getContext(), engineMerchant.getToken());
      didUpdateApps = checkAppsAndUpdate(getContext(), updatedApps);

      // Fetching app tokens is skipped when the LAZY_FETCH_APP_TOKENS setting is enabled
      if (account != null && !isLazyFetchAppTokens()) {
        AccountAuthenticator.refreshAppTokens(getContext(), account);
        Counters counters = com.calvotro.common.metrics.Counters.instance(getContext());
        counters.increment(getClass().getSimpleName() + ".sync." + "tokens" + ".refresh.count");
      } else {
        Counters counters = com.calvotro.common.metrics.Counters.instance(getContext());
        counters.increment(getClass().getSimpleName() + ".sync." + "tokens" + ".norefresh.count");
      }
    } catch (JsonHttpClientException e) {
      ALog.i(this, e, "onPerformSync(): server error, aborting app sync");
      if (e.getRetryAfterSeconds() > 0) {
        // Converts Retry-After into an absolute time in epoch seconds. For example,
        // currentTimeMillis 5,000,000 becomes 5,000 s, and a 60 s retry gives delayUntil 5,060. A
        // zero or negative value leaves delayUntil untouched.
        syncResult.delayUntil = (System.currentTimeMillis() / 1000L) + e.getRetryAfterSeconds();
      }
      // Server and network errors count as I/O exceptions and any other exception as a parse
      // exception; these stats tell the sync framework how the run failed.
      syncResult.stats.numIoExceptions++;
    } catch(NetworkErrorException e) {
      ALog.i(this, e, "network error, aborting sync");
      syncResult.stats.numIoExceptions++;
    } catch (Exception e) {
      ALog.e(this, e, "Exception");
      syncResult.stats.numParseExceptions++;
    } finally {
      if (didUpdateApps) {
        notifyAppsUpdated(getContext());
      }
      engineMerchant.setSyncing(false);
    }
  }

  private boolean checkAppsAndUpdate(Context context, List<AndroidAppInfo> updatedApps) {
    // A null list leaves every table untouched and returns false. An empty but non-null list still
    // runs, so every stored app other than the protected ones goes down checkDeletedApps'
    // flag-or-delete path.
    boolean appsUpdated = (updatedApps != null);
    if (appsUpdated) {
      // Deletions are worked out before the bulk insert, because checkDeletedApps compares the
      // stored rows against the new list and must see the previous set.
      checkDeletedApps(updatedApps);
      updateApps(context, updatedApps);
    }
    return appsUpdated;
  }


  /**
   * Return true if the LAZY_FETCH_APP_TOKENS setting is a positive integer.
   */
  private boolean isLazyFetchAppTokens() {
    // Parsing examples: "3" gives true; "0" or "-1" gives false; a null setting or empty value
    // gives false; a non-numeric value such as "x" is logged and gives false.
    final SettingsConnector sc = new SettingsConnector(this.getContext());
    Setting setting = sc.getSetting(SettingName.LAZY_FETCH_APP_TOKENS.name());
    if (setting != null) {
      String value = setting.getValue();
      if (!TextUtils.isEmpty(value)) {
        try {
          return Integer.valueOf(value) > 0;
        } catch(NumberFormatException e) {
          ALog.e(this, e, "Setting %s not parsable as an integer", SettingName.LAZY_FETCH_APP_TOKENS);
          return false;
        }
      }
    }
    return false;
  }

  private void checkDeletedApps(List<AndroidAppInfo> appInfoList) {
    ContentResolver contentResolver = getContext().getContentResolver();
    // Reads every stored app row and keeps only its package column, as the set of apps known
    // before this sync.
    Cursor cursor = contentResolver.query(AppInfoContract.AppInfo.CONTENT_URI, null, null, null, null);
    List<AndroidAppInfo> deletedApps = null;
    try {
      if (cursor != null && cursor.getCount() > 0) {
        deletedApps = new ArrayList<AndroidAppInfo>(cursor.getCount());
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          AndroidAppInfo appInfo = new AndroidAppInfo();
          appInfo.packageName = cursor.getString(cursor.getColumnIndexOrThrow("package"));
          deletedApps.add(appInfo);
          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    if (deletedApps != null && !deletedApps.isEmpty()) {
      // A set difference: List.remove drops the first stored entry equal to each server app, as
      // judged by AndroidAppInfo's equals, leaving the apps the server no longer lists. For
      // example, stored A, B, C and server A, C leave B.
      List<AndroidAppInfo> actuallyDeletedApps = new ArrayList<AndroidAppInfo>(deletedApps);
      for (AndroidAppInfo addedAppInfo : appInfoList) {
        actuallyDeletedApps.remove(addedAppInfo);
      }
      PackageManager pm = getContext().getPackageManager();
      PackageInfo packageInfo = null;
      String packageName = getContext().getPackageName();
      for (AndroidAppInfo deletedApp : actuallyDeletedApps) {
        // This app, the app updater and the launcher are skipped here, whatever the server list
        // says.
        if (!deletedApp.packageName.equals(packageName) && !deletedApp.packageName.equals(APPUPDATER_PACKAGE_NAME) &&
            !deletedApp.packageName.equals(LAUNCHER_PACKAGE_NAME)) {
          ALog.i(this, "marking app deleted %s", deletedApp.packageName);
          try {
            // packageInfo is reassigned on every pass and reset to null on NameNotFoundException,
            // so one app's result never carries over to the next.
            packageInfo = pm.getPackageInfo(deletedApp.packageName, 0);
          } catch (PackageManager.NameNotFoundException e) {
            ALog.d(this, "%s not installed", deletedApp.packageName);
            packageInfo = null;
          }
          // flag apps that are actually installed as deleted
          if (!(packageInfo == null) && !deletedApp.packageName.equals(STRIPES_PACKAGE_NAME)) {
            ContentValues cv = new ContentValues();
            cv.put("deleted", 1);
            contentResolver.update(AppInfoContract.AppInfo.CONTENT_URI, cv, "package=?", new String[]{deletedApp.packageName});
          } else {
            // app is not installed (or is stripes), remove row from app info
            int deleted = contentResolver.delete(AppInfoContract.AppInfo.CONTENT_URI, "package=?", new String[]{deletedApp.packageName});
            ALog.i(this, "deleteRow (%s) %s", deleted, deletedApp.packageName);
          }
        } else {
          ALog.i(this, "ignoring delete for app: %s", deletedApp);
        }
      }
    }
  }

  private static void updateCurrentSubscriptions(Context context,
      List<AndroidAppInfo> appInfoList) {
    // Only apps with a uuid are passed on, as (package, subscription id) pairs; the subscription
    // id itself may be null.
    List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
    for (AndroidAppInfo info : appInfoList) {
      if (info.uuid != null) {
        list.add(new Pair<String, String>(info.packageName, info.appSubscriptionId));
      }
    }
    AppsProvider.syncAppInstall(context, list);
  }

  public static void notifyAppsUpdated(Context context) {
    ALog.d(context, "broadcast app updates available");
    // The extra tells receivers of GET_APPS_DONE not to start another sync in response to this
    // broadcast.
    context.sendBroadcast(new Intent("com.calvotro.intent.action.GET_APPS_DONE").putExtra("doNotTriggerSync", true));
    Intent appUpdaterCheckIntent = new Intent("com.calvotro.intent.action.APP_UPDATE_CHECK");
    PackageManager pm = context.getPackageManager();
    // The app updater service is found by resolving the action, and the intent is then pinned to
    // that package so startService gets an explicit intent. If nothing resolves, no service is
    // started.
    ResolveInfo resolve = pm.resolveService(appUpdaterCheckIntent, 0);
    if (resolve != null && resolve.serviceInfo != null) {
      appUpdaterCheckIntent.setPackage(resolve.serviceInfo.packageName);
      ComponentName cn = context.startService(appUpdaterCheckIntent);
      ALog.i(context, "start app updater component %s", cn);
    }
  }

  public static void updateApps(Context context, List<AndroidAppInfo> appInfoList) {
    // Used to look up the installed version and launchability of each app
    PackageManager packageManager = context.getPackageManager();

    ContentResolver contentResolver = context.getContentResolver();
    // Sized for every app, but skipped apps leave trailing nulls, and i counts the filled slots.
    // For example, with 5 apps of which 2 lack a package or have a null or zero version, slots 0
    // to 2 are filled and copyOf(values, 3) hands only those to bulkInsert.
    ContentValues[] values = new ContentValues[appInfoList.size()];

    int i = 0;
    for (AndroidAppInfo info : appInfoList) {
      // Apps without a package name, or with a missing or zero version code, are not written; the
      // permission and USB steps apply the same filter.
      if (TextUtils.isEmpty(info.packageName) || info.versionCode == null || info.versionCode == 0) {
        continue;
      }
      values[i] = new ContentValues();
      values[i].put("uuid", info.uuid);
      values[i].put("name", info.name);
      values[i].put("package", info.packageName);
      if (info.date != null) {
        // epoch milliseconds, as the app table's readers take it
        values[i].put("date", info.date.getTime());
      }
      values[i].put("version_code", info.versionCode);
      values[i].put("version_name", info.versionName);
      values[i].put("apk_url", info.apkUrl);
      values[i].put("hash", info.hash);
      values[i].put("details_url", info.detailsUrl);
      values[i].put("sort_order", info.sortOrder);
      // Null flags are stored as false rather than left out of the row.
      values[i].put("system_app", info.systemApp != null ? info.systemApp : false);
      values[i].put("isv_blacklisted", info.isvBlacklisted != null ? info.isvBlacklisted : false);

      // Defaults are version 0 and launchable. If the package is not installed, the version stays
      // 0 and launchable becomes false.
      int currentVersion = 0;
      boolean hasLauncherActivity = true;
      try {
        PackageInfo packageInfo = packageManager.getPackageInfo(info.packageName, PackageManager.GET_META_DATA);
        if (packageInfo == null) {
          hasLauncherActivity = false;
        } else {
          currentVersion = packageInfo.versionCode;

          // Launchable means the package has at least one activity that matches MAIN with the
          // LAUNCHER category.
          Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
          launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
          launcherIntent.setPackage(info.packageName);
          List<ResolveInfo> matchingActivities = packageManager.queryIntentActivities(launcherIntent, 0);
          hasLauncherActivity = !(matchingActivities == null || matchingActivities.isEmpty());
        }
      } catch (PackageManager.NameNotFoundException e) {
        ALog.d(context, "App not found: %s", info.packageName);
        hasLauncherActivity = false;
      }

      values[i].put("current_version_code", currentVersion);
      values[i].put("launchable", hasLauncherActivity);
      values[i].put("developer_id", info.developerUuid);
      values[i].put("support_phone", info.supportPhone);
      values[i].put("support_email", info.supportEmail);
      values[i].put("support_url", info.supportUrl);
      i++;
    }
    contentResolver.bulkInsert(AppInfoContract.AppInfo.CONTENT_URI, Arrays.copyOf(values, i));

    // sync the custom app provider's install flag and current subscription id
    try {
      // Each follow-up step has its own try, so a failure in one is only logged and the next still
      // runs; the app rows inserted above stay in place either way.
      updateCurrentSubscriptions(context, appInfoList);
    } catch (Exception e) {
      ALog.e(context, e, "Error syncing appProvider's install flag and current subscription id");
    }
    
    // sync the permissions for each app
    try {
      updateAppPermissions(context, appInfoList);
    } catch (Exception e) {
      ALog.e(context, e, "Error syncing app permissions");
    }

    // sync the USB device IDs for each app
    try {
      updateUsbDevices(context, appInfoList);
    } catch (Exception e) {
      ALog.e(context, e, "Error syncing app USB devices");
    }
  }

  public static void updateAppPermissions(Context context, List<AndroidAppInfo> appInfoList) {
    // cpo keeps the operations in order, which isBatchSuccess relies on to match results by index;
    // cpoList records each operation's type.
    ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
    Map<ContentProviderOperation, OpType> cpoList = new HashMap<ContentProviderOperation, OpType>();
    
    // Delete all existing permissions since the merchant could have either changed version or
    // decided to remove some permissions (all will be added back in the following code).
    ContentProviderOperation deleteOp = ContentProviderOperation.newDelete(AppInfoContract.AppPermission.CONTENT_URI).build();
    // This delete has no selection and comes first in the batch, clearing every permission row
    // before the inserts; without it, permissions dropped by an app or an older version would
    // remain.
    cpo.add(deleteOp);
    cpoList.put(deleteOp, OpType.DELETE);
    
    // add the permissions to the list
    for (AndroidAppInfo info : appInfoList) {
      if (TextUtils.isEmpty(info.packageName) || info.versionCode == null || info.versionCode == 0 || info.androidPermissions == null) {
        continue;
      }
      
      // One insert per permission string; an app with an empty permission array adds no rows.
      for (String appPermission : info.androidPermissions) {
        ContentProviderOperation p = ContentProviderOperation.newInsert(AppInfoContract.AppPermission.CONTENT_URI)
            .withValue("app_uuid", info.uuid)
            .withValue("app_package", info.packageName)
            .withValue("permission", appPermission)
            .build();
        cpo.add(p);
        cpoList.put(p, OpType.INSERT);
      }
    }
    
    // apply the batch process
    try {
      // The batch runs against the "com.calvotro.apps" authority. A thrown failure is only logged,
      // and the count below is recorded either way.
      ContentProviderResult[] cpr = context.getContentResolver().applyBatch("com.calvotro.apps", cpo);
      // Example: one delete plus four inserts, where one insert returns a null URI, gives
      // failureCount 1, which is added to the failure counter.
      int failureCount = isBatchSuccess(cpo, cpoList, cpr);
      if (failureCount > 0) {
        com.calvotro.common.metrics.Counters counters = com.calvotro.common.metrics.Counters.instance(context);
        counters.increment(AppsSyncAdapter.class.getSimpleName() + ".sync." + "permissions" + ".batch.failure.count", failureCount);
      }
    } catch (Exception e) {
      ALog.e(AppsSyncAdapter.class, e, "Apply batch failed");
    }
    
    // record the current count
    int count = AppInfoProvider.getCount(context, AppInfoContract.AppPermission.CONTENT_URI);
    com.calvotro.common.metrics.Counters counters = com.calvotro.common.metrics.Counters.instance(context);
    counters.set(AppsSyncAdapter.class.getSimpleName() + ".sync." + "permissions" + ".count", count);
  }

  public static void updateUsbDevices(Context context, List<AndroidAppInfo> appInfoList) {
    ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
    Map<ContentProviderOperation, OpType> cpoList = new HashMap<ContentProviderOperation, OpType>();

    // Delete all existing usbdevices since the merchant could have either changed version or
    // decided to remove some usbdevices (all will be added back in the following code).
    ContentProviderOperation deleteOp = ContentProviderOperation.newDelete(AppInfoContract.AppUsbDevice.CONTENT_URI).build();
    // The USB device table is rebuilt the same way: a full delete first, then one insert per
    // device.
    cpo.add(deleteOp);
    cpoList.put(deleteOp, OpType.DELETE);
    
    // add the USB devices to the list
    for (AndroidAppInfo info : appInfoList) {
      if (TextUtils.isEmpty(info.packageName) || info.versionCode == null || info.versionCode == 0 || info.usbDevices == null) {
        continue;
      }
      
      for (AndroidAppUsbDevice device : info.usbDevices) {
        ContentProviderOperation p = ContentProviderOperation.newInsert(AppInfoContract.AppUsbDevice.CONTENT_URI)
            .withValue("app_uuid", info.uuid)
            .withValue("app_package", info.packageName)
            .withValue("vendor_id", device.vendorId)
            .withValue("product_id", device.productId)
            .withValue("open_app_market_if_not_installed",
                Boolean.TRUE.equals(device.openAppMarketIfNotInstalled) ? 1 : 0)
            .build();
        cpo.add(p);
        cpoList.put(p, OpType.INSERT);
      }
    }
    
    // apply the batch process
    try {
      // Uses the same authority as the permission batch; a thrown failure is only logged, and the
      // count below is recorded either way.
      ContentProviderResult[] cpr = context.getContentResolver().applyBatch("com.calvotro.apps", cpo);
      int failureCount = isBatchSuccess(cpo, cpoList, cpr);
      if (failureCount > 0) {
        com.calvotro.common.metrics.Counters counters = com.calvotro.common.metrics.Counters.instance(context);
        counters.increment(AppsSyncAdapter.class.getSimpleName() + ".sync." + "usbdevices" + ".batch.failure.count", failureCount);
      }
    } catch (Exception e) {
      ALog.e(AppsSyncAdapter.class, e, "Apply batch failed");
    }
    
    // record the current count
    int count = AppInfoProvider.getCount(context, AppInfoContract.AppUsbDevice.CONTENT_URI);
    com.calvotro.common.metrics.Counters counters = com.calvotro.common.metrics.Counters.instance(context);
    counters.set(AppsSyncAdapter.class.getSimpleName() + ".sync." + "usbdevices" + ".count", count);
  }

  /**
   * Matches results to operations by index, so both must be in the same order. It returns the
   * number of failed operations rather than a boolean. A delete fails on a null count, an insert
   * on a null URI, and an update on a null or zero count. A delete that removes 0 rows still
   * counts as a success.
   */
  private static int isBatchSuccess(List<ContentProviderOperation> operations, Map<ContentProviderOperation, OpType> operationTypes, ContentProviderResult[] results) {
    int failureCount = 0;
    for (int i = 0; i < results.length; i++) {
      ContentProviderResult result = results[i];
      ContentProviderOperation op = operations.get(i);
      OpType opType = operationTypes.get(op);
      switch (opType) {
        case DELETE:
          if (result.count == null) {
            ALog.v(AppsSyncAdapter.class, "Delete operation at index %d's count was null", i);
            failureCount++;
          }
          break;
        case INSERT:
          if (result.uri == null) {
            ALog.v(AppsSyncAdapter.class, "Insert operation at index %d's URI was null", i);
            failureCount++;
          }
          break;
        case UPDATE:
          if (result.count == null || result.count == 0) {
            ALog.v(AppsSyncAdapter.class, "Update operation at index %d's count was null", i);
            failureCount++;
          }
          break;
      }
    }
    return failureCount;
  }
  
}
