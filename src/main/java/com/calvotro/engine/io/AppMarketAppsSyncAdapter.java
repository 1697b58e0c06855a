/*
 * Syncs the app market catalogue for a merchant account. onPerformSync resolves the merchant from
 * the account's auth token, then fetchApps chains two Singles: an HTTP GET of the merchant's apps
 * endpoint whose JSON is parsed into App objects, then a write of that list through
 * AppsProvider.syncApps with the merchant's country. The merchant's syncing flag is set before the
 * chain and cleared on both success and error. The cancel callbacks only log, adding the current
 * stack trace in debug builds.
 */
package com.calvotro.engine.io;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.Result;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.LogConfig;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.providers.AppsProvider;
import com.calvotro.sdk.v3.apps.App;
import com.fasterxml.jackson.databind.util.StdConverter;

import io.reactivex.Single;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class AppMarketAppsSyncAdapter extends AbstractThreadedSyncAdapter {
  /**
   * The single %s is replaced by the merchant id in fetchAppsObservable.
   */
  private static final String APPS_ENDPOINT = "/v3/merchants/%s/apps?expand=availableSubscriptions,currentSubscription,availableMetereds,androidVersion.releaseNote,androidPermissions,deviceTypes,usbDevices,modules,screenshots,appLocales&limit=1000";

  public AppMarketAppsSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  @Override
  public void onSyncCanceled() {
    super.onSyncCanceled();
    showStackTraceLogs("Sync was canceled");
  }

  @Override
  public void onSyncCanceled(Thread thread) {
    super.onSyncCanceled(thread);
    showStackTraceLogs("Sync was canceled on thread: + " + thread.getName());
  }

  @Override
  public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncResult) {
    ALog.i(this, "onPerformSync for %s, called at %s", authority, new Date(System.currentTimeMillis()));
    // A null merchant means no sync work and no change to any syncing flag.
    EngineMerchantImpl merchant = getMerchant(account);
    if (merchant != null) {
      ALog.d(this, "sync apps for app market, merchant id = %s", merchant.getId());
      fetchApps(getContext(), merchant, AccountAuthenticator.getAuthToken(getContext(), account));
    }
  }

  private void fetchApps(final Context context, EngineMerchantImpl merchant, String token) {
    merchant.setSyncing(true);

    // Without subscribeOn, both callables run on the calling sync thread when subscribe is
    // reached, so onPerformSync returns only after the fetch and save finish or fail.
    fetchAppsObservable(context, merchant.getId(), token)
        .flatMap(appList -> saveAppsToDbObservable(context, appList, getMerchantCountry(merchant)))
        .subscribe(x -> merchant.setSyncing(false), t -> {
          // Errors from either step, including the empty-list exception, land here, so the flag is
          // cleared on failure too.
          merchant.setSyncing(false);
          ALog.e(AppMarketAppsSyncAdapter.this, t.getMessage());
        });
  }

  private Single<List<App>> fetchAppsObservable(final Context context, final String merchantId, final String token) {
    return Single.fromCallable(() -> {
      final String path = String.format(Locale.US, APPS_ENDPOINT, merchantId);
      // The device service turns the relative path into a full URL, and the token authorises the
      // GET.
      return parseData(CloverOkHttpClient.instance(context).get(DeviceService.getDeviceService(context).buildUrl(path), token));
    });
  }

  private Single<Boolean> saveAppsToDbObservable(final Context context, List<App> appLis, String country) {
    return Single.fromCallable(() -> {
      // Throwing turns a failed or empty fetch into an error signal, so an empty list never
      // reaches AppsProvider.
      if (appLis == null || appLis.isEmpty()) {
        throw new RuntimeException("failed to fetch apps");
      }
      ALog.i(AppMarketAppsSyncAdapter.this, "fetch apps returned %s apps", appLis.size());
      AppsProvider.syncApps(context, appLis, country);
      return true;
    });
  }

  private List<App> parseData(Result<String> result) {
    // A null or empty body yields null, which saveAppsToDbObservable reports as a fetch failure.
    if (result == null || TextUtils.isEmpty(result.result)) {
      return null;
    } else {
      return Utils.elementsResponseToList(result.result, new StdConverter<JSONObject, App>() {
        @Override
        public App convert(JSONObject jsonObject) {
          // Each element of the response becomes an App; a parse failure is logged and rethrown to
          // the caller.
          try {
            return new App(jsonObject);
          } catch (Exception e) {
            ALog.e(this, "Error parsing json data");
            throw e;
          }
        }
      });
    }
  }

  private String getMerchantCountry(EngineMerchantImpl merchant) {
    // For example, a merchant whose country is null, or no merchant at all, gets "US".
    return (merchant == null || merchant.getCountry() == null) ? "US" : merchant.getCountry();
  }

  private EngineMerchantImpl getMerchant(Account account) {
    String token = AccountAuthenticator.getAuthToken(getContext(), account);
    return MerchantFactory.getByToken(getContext(), token);
  }

  private void showStackTraceLogs(String cause) {
    ALog.d(AppMarketAppsSyncAdapter.class, cause);
    if (LogConfig.DEBUG) {
      for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
        ALog.d(AppMarketAppsSyncAdapter.class, element.toString());
      }
    }
  }
}
