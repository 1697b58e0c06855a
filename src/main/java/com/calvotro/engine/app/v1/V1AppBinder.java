package com.calvotro.engine.app.v1;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.RemoteException;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.AndroidAppInfo;
import com.calvotro.common.updater.UpdaterUtils;
import com.calvotro.core.internal.Objects;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.TaskIntentService;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.internal.util.Strings;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.app.AppNotification;
import com.calvotro.sdk.v1.app.IAppService;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * This class handles requests to an in-app {@link com.calvotro.sdk.v1.app.IAppService}. The various operations
 * are currently handled via the {@link com.calvotro.engine.io.TaskIntentService}
 */
public class V1AppBinder extends IAppService.Stub {

  private final Merchant merchant;
  private final Context context;

  /**
   * The merchant is resolved once, from the account of the bind, and serves every call on this
   * binder.
   */
  public V1AppBinder(final Context context, final Account account) {
    this.context = context;
    this.merchant = MerchantFactory.getByAccount(context, account);
  }

  @Override
  public void notify(AppNotification appNotification, ResultStatus result) throws RemoteException {

    int payloadSize = Strings.nullToEmpty(appNotification.payload).length();
    // A null payload counts as length 0; anything over 4096 characters is refused with 413 before
    // the caller is looked up.
    if (payloadSize > 4096) {
      String msg = "Payload length " + payloadSize + " exceeded limit of " + 4096;
      ALog.w(this, "%s", msg);
      result.setStatus(HttpURLConnection.HTTP_ENTITY_TOO_LARGE, msg);
      return;
    }

    PackageManager pm = context.getPackageManager();
    // The caller is identified by the Binder calling uid mapped to a package name, so this must
    // run on the incoming binder call.
    String packageName = pm.getNameForUid(Binder.getCallingUid());
    String appUuid = lookupAppUuid(packageName);
    // A package missing from the updater's app list gets 401 and nothing is queued.
    if (appUuid == null) {
      ALog.w(this, "Cannot find app %s", packageName);
      result.setStatus(HttpURLConnection.HTTP_UNAUTHORIZED, packageName + " has not been deployed");
      return;
    }

    ALog.i(this, "Sending %s to %s, appUuid=%s, merchantId=%s", appNotification, packageName, appUuid, merchant.getId());
    com.calvotro.core.api.AppNotification.SendRequest request = new com.calvotro.core.api.AppNotification.SendRequest(
        new com.calvotro.core.api.AppNotification(appNotification.appEvent, appNotification.payload));
    String url = "/v2/merchant/" + merchant.getId() + "/apps/" + appUuid + "/notifications";
    // The send only goes on the task queue, so the 200 status below means queued, not delivered.
    // queued as the engine, like the app table's read: the calling app may not read the merchant
    long ident = Binder.clearCallingIdentity();
    try {
      TaskIntentService.queueTask(context, merchant, url, request, false, 0, null);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
    result.setStatus(HttpURLConnection.HTTP_OK, "Notification sent to merchant " + merchant.getId() + ", app " + appUuid);
  }


  /**
   * Scans the updater's app list and returns the uuid of the first entry with a matching package
   * name, or null when none matches.
   */
  private String lookupAppUuid(String packageName) {
    String appUuid = null;
    // the app table is read as the engine: it refuses the calling app itself
    long ident = Binder.clearCallingIdentity();
    List<AndroidAppInfo> apps;
    try {
      apps = UpdaterUtils.getAppsInfo(context.getContentResolver(), null, null);
    } finally {
      Binder.restoreCallingIdentity(ident);
    }
    for (AndroidAppInfo app : apps) {
      if (Objects.equal(packageName, app.packageName)) {
        appUuid = app.uuid;
        break;
      }
    }
    return appUuid;
  }
}
