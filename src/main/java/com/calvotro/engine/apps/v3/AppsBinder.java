/*
 * Serves the apps binder interface for one merchant, and every call keys off the calling app. Its
 * UID is mapped to a package name, and getLocalApp looks that name up in the apps content
 * provider. Only when no row matches does it fetch the app from the remote apps service, storing
 * the result through AppsProvider.syncApp so later lookups stay local. Outcomes go to the caller's
 * ResultStatus: 401 for an unknown app, 200 on success and 500 on failure. Provider writes and
 * queued requests run with the binder calling identity cleared, and it is restored afterwards.
 */
package com.calvotro.engine.apps.v3;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Binder;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.Result;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.providers.AppsProvider;
import com.calvotro.impl.MerchantImpl;
import com.calvotro.provider.AppsContract;
import com.calvotro.sdk.internal.util.Strings;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.apps.App;
import com.calvotro.sdk.v3.apps.AppBillingInfo;
import com.calvotro.sdk.v3.apps.AppMetered;
import com.calvotro.sdk.v3.apps.IAppsService;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBinder extends IAppsService.Stub {

  /**
   * Service context, used for the package manager, the content resolver and the HTTP client.
   */
  private final Context context;
  /**
   * Merchant resolved once from the bound account; every call on this binder uses its id and
   * token.
   */
  private final EngineMerchantImpl merchantImpl;

  public AppsBinder(Context context, Account account) {
    this.context = context;
    this.merchantImpl = MerchantFactory.getByAccount(context, account);
  }

  @Override
  public App getApp(ResultStatus resultStatus) {
    // A null status is replaced with a local one so the setStatus calls below have a target.
    if (resultStatus == null) {
      resultStatus = new ResultStatus();
    }

    String appPackageName = context.getPackageManager().getNameForUid(getCallingUid());
    List<App> apps = getLocalApp(context, merchantImpl, appPackageName, null);

    if (apps == null || apps.isEmpty()) {
      ALog.w(this, "Cannot find app %s", appPackageName);
      resultStatus.setStatus(401, appPackageName + " has not been deployed");
      return null;
    }

    // When several rows share the package name, the first one the provider returns is used.
    resultStatus.setStatus(200, "Returning app " + apps.get(0).getId());
    return apps.get(0);
  }

  @Override
  public void logMetered(String meteredId, int eventQty, ResultStatus resultStatus) {

    String appPackageName = context.getPackageManager().getNameForUid(getCallingUid());
    List<App> apps = getLocalApp(context, merchantImpl, appPackageName, null);
    if (apps == null || apps.isEmpty()) {
      ALog.w(this, "Cannot find app %s", appPackageName);
      resultStatus.setStatus(401, appPackageName + " has not been deployed");
      return;
    }

    // Only the first metered whose id matches and that is active is logged; an inactive match is
    // skipped, and if nothing qualifies the loop falls through to the 500 below.
    for (AppMetered metered : apps.get(0).getAvailableMetereds()) {
      if (metered.getId().equals(meteredId) && metered.getActive()) {
        // Locale.US keeps the %d count in ASCII digits whatever the device locale; for example,
        // meteredId m1 and eventQty 3 end the path with /metereds/m1?count=3.
        String endpoint = String.format(Locale.US, "/v3/apps/%s/merchants/%s/metereds/%s?count=%d",
            apps.get(0).getId(), merchantImpl.getId(), meteredId, eventQty);
        // The POST is queued under this process's identity instead of the calling app's; the
        // identity is restored after the try/catch, so it is restored both on success and after a
        // caught exception.
        long ident = Binder.clearCallingIdentity();
        try {
          TaskQueueHelper.addPostBlocking(context, new CoreBaseRequest(), endpoint, 0, null);
          resultStatus.setStatus(200, "Logged " + eventQty + " metered event for metered " + meteredId);
        } catch (Exception e) {
          e.printStackTrace();
          resultStatus.setStatus(500, "App Metered event not logged");
        }
        Binder.restoreCallingIdentity(ident);
        return;
      }
    }

    // Reached when no metered has this id or every one with this id is inactive.
    resultStatus.setStatus(500, "App Metered not found or not active");
  }

  @Override
  public void setSmartReceiptText(String text, ResultStatus resultStatus) {
    String appPackageName = context.getPackageManager().getNameForUid(getCallingUid());
    // The identity stays cleared for the lookup and the provider update; the finally restores it
    // on every return, including the early 401.
    long ident = Binder.clearCallingIdentity();
    try {
      List<App> apps = getLocalApp(context, merchantImpl, appPackageName, null);
      if (apps == null || apps.isEmpty()) {
        ALog.w(this, "Cannot find app %s", appPackageName);
        resultStatus.setStatus(401, appPackageName + " has not been deployed");
        return;
      }
      ContentValues contentValues = new ContentValues();
      // Empty or null text is stored as SQL NULL rather than as an empty string, which clears the
      // stored value.
      contentValues.put("smart_receipt_text", TextUtils.isEmpty(text) ? null : text);
      // Updates the row with the app's id; the updated-row count is not read, so status 200
      // follows whether or not a row changed.
      context.getContentResolver().update(AppsContract.Apps.CONTENT_URI, contentValues, "id=?", new String[] {apps.get(0).getId()});
      resultStatus.setStatus(200, "Updated SmartReceiptText for " + appPackageName + " to " + (TextUtils.isEmpty(text) ? null : text));
      return;
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  @Override
  public void setSmartReceiptUrl(String url, ResultStatus resultStatus) {
    String appPackageName = context.getPackageManager().getNameForUid(getCallingUid());
    long ident = Binder.clearCallingIdentity();
    try {
      List<App> apps = getLocalApp(context, merchantImpl, appPackageName, null);
      if (apps == null || apps.isEmpty()) {
        ALog.w(this, "Cannot find app %s", appPackageName);
        resultStatus.setStatus(401, appPackageName + " has not been deployed");
        return;
      }
      ContentValues contentValues = new ContentValues();
      contentValues.put("smart_receipt_url", TextUtils.isEmpty(url) ? null : url);
      context.getContentResolver().update(AppsContract.Apps.CONTENT_URI, contentValues, "id=?", new String[] {apps.get(0).getId()});
      resultStatus.setStatus(200, "Updated SmartReceiptText for " + appPackageName + " to " + (TextUtils.isEmpty(url) ? null : url));
      return;
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
  }

  @Override
  public AppBillingInfo getAppBillingInfo(ResultStatus resultStatus) {
    String appPackageName = context.getPackageManager().getNameForUid(getCallingUid());
    List<App> apps = getLocalApp(context, merchantImpl, appPackageName, null);
    if (apps == null || apps.isEmpty()) {
      ALog.w(this, "Cannot find app %s", appPackageName);
      resultStatus.setStatus(401, appPackageName + " has not been deployed");
      return null;
    }

    String endpoint = String.format(Locale.US, "/v3/apps/%s/merchants/%s/billing_info", apps.get(0).getId(), merchantImpl.getId());
    try {
      // The GET runs without clearing the calling identity and authenticates with the merchant
      // token; status 200 is set as soon as it returns, before the body is inspected.
      Result<String> result = CloverOkHttpClient.instance(context).get(DeviceService.getDeviceService(context).buildUrl(endpoint), merchantImpl.getToken());
      resultStatus.setStatus(200, "Retrieved AppBillingInfo");
      // A null or empty body, or a JSONException while parsing, returns null with the status still
      // 200; any other exception from the request or the parse sets 500.
      if (result!=null && !Strings.isNullOrEmpty(result.result)) {
        try {
          return AppBillingInfo.JSON_CREATOR.create(new JSONObject(result.result));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      resultStatus.setStatus(500, "GetAppBillingInfo failed");
    }
    return null;
  }

  /**
   * With both filters null, every provider row is returned, and getLocalApp makes no network
   * request in that case.
   */
  public static List<App> getLocalApps(Context context, MerchantImpl merchantImpl) {
    return getLocalApp(context, merchantImpl, null, null);
  }

  /**
   * Returns the first match or null; when no row has this id, the lookup may fetch the app from
   * the server and store it locally first.
   */
  public static App getLocalAppById(Context context, MerchantImpl merchantImpl, String appId) {
    List<App> apps = getLocalApp(context, merchantImpl, null, appId);
    if (apps != null && !apps.isEmpty()) {
      return apps.get(0);
    }
    else {
      return null;
    }
  }

  public static App getLocalAppByPackageName(Context context, MerchantImpl merchantImpl, String packageName) {
    List<App> apps = getLocalApp(context, merchantImpl, packageName, null);
    if (apps != null && !apps.isEmpty()) {
      return apps.get(0);
    }
    else {
      return null;
    }
  }

  /**
   * appId wins over packageName when both are given. The provider is read first, and the remote
   * service is asked only if that yields nothing. When this method returns, the result is never
   * null: a miss or a failed fetch gives an empty list.
   */
  private static List<App> getLocalApp(Context context, MerchantImpl merchantImpl, String packageName, String appId) {
    String endpoint = null;
    List<App> apps = new ArrayList<App>();
    Cursor cursor = null;

    // Check whether we have been pushed any apps and return them
    try {
      if (appId != null) {
        cursor = context.getContentResolver().query(AppsContract.Apps.CONTENT_URI, null, "id=?", new String[]{appId}, null);
      } else if (packageName != null) {
        cursor = context.getContentResolver().query(AppsContract.Apps.CONTENT_URI, null, "package_name=?", new String[]{packageName}, null);
      } else {
        cursor = context.getContentResolver().query(AppsContract.Apps.CONTENT_URI, null, null, null, null);
      }

      // Each row's json_blob column is parsed into an App, and rows with a null blob are skipped;
      // getColumnIndexOrThrow throws if the column is absent, and the finally still closes the
      // cursor.
      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
          String json = cursor.getString(cursor.getColumnIndexOrThrow("json_blob"));
          if (json != null) {
            apps.add(new App(json));
          }
          cursor.moveToNext();
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // Nothing found so far, query the Clover Apps Services
    if(apps.isEmpty()){
      // By id, the server returns one app with the listed fields expanded; by package name, it
      // returns a filtered list. An empty string counts as absent here.
      if (!TextUtils.isEmpty(appId)) {
        endpoint = String.format(Locale.US, "/v3/merchants/%s/apps/%s?expand=%s",
            merchantImpl.getId(),
            appId,
            "availableSubscriptions,currentSubscription,availableMetereds,deviceTypes,androidVersion,androidPermissions,screenshots");
      } else if (!TextUtils.isEmpty(packageName)) {
        endpoint = String.format(Locale.US, "/v3/merchants/%s/apps/?expand=%s&filter=packageName=%s",
            merchantImpl.getId(),
            "availableSubscriptions,currentSubscription,availableMetereds,deviceTypes,androidVersion,androidPermissions,screenshots",
            packageName);
      } else {
        // With neither filter set, the empty local result is returned without a network call.
        return apps;
      }

      try {
        // The single flag follows appId != null and tells handleAppsResult whether the body is one
        // app object or an element list; any exception is logged and the empty list is returned.
        App app = handleAppsResult(context, CloverOkHttpClient.instance(context).get(DeviceService.getDeviceService(context).buildUrl(endpoint),
            merchantImpl.getToken()), merchantImpl.getCountry(), appId != null);
        if (app != null) {
          apps.add(app);
        }
      } catch (Exception e) {
        ALog.e(context, e, "Error getting app for %s", endpoint);
      }
    }

    return apps;
  }

  /**
   * Parses the body and stores the app via AppsProvider.syncApp with the merchant's country. In
   * single mode the whole body is one App; otherwise it is an element list, and only its first
   * entry is kept. The identity is cleared around parsing and syncing so the provider write runs
   * as this process. Errors are logged and null is returned; a null or empty body returns null
   * after printing any exception the Result carried.
   */
  private static App handleAppsResult(Context context, Result<String> appResult, String country, boolean single){
    App app = null;
    if (appResult != null && !Strings.isNullOrEmpty(appResult.result)) {
      List<App> apps = new ArrayList<>();

      long ident = Binder.clearCallingIdentity();
      try {
        if (single) {
          app = new App(appResult.result);
        } else {
          apps = Utils.elementsResponseToList(appResult.result, new StdConverter<JSONObject, App>() {
            @Override
            public App convert(JSONObject jsonObject) {
              return new App(jsonObject);
            }
          });

          if (apps != null && !apps.isEmpty()) {
            app = apps.get(0);
          }
        }

        if (app != null) {
          AppsProvider.syncApp(context, app, country);
        }

      } catch (Exception e){
        ALog.e(context, e, "Error parsing appResult %s", appResult.result);
      } finally {
        Binder.restoreCallingIdentity(ident);
      }
    } else if (appResult != null && appResult.exception != null) {
      appResult.exception.printStackTrace();
    }

    return app;
  }

}
