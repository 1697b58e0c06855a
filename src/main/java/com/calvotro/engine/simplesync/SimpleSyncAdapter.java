/*
 * Sync adapter that moves one opaque payload between the local content provider and a REST
 * endpoint named by the subclass's getUri. onPerformSync routes by extras: upload with itemId
 * posts one item, upload without it posts the whole stored blob, and otherwise the server copy is
 * downloaded and stored through the provider's "put" call. Each path marks the account's merchant
 * as syncing while it runs, broadcasts a content change on success, and records failures in
 * SyncResult through handleSyncException. The provider's "update" call is what requests the upload
 * syncs.
 */
package com.calvotro.engine.simplesync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.http.ServiceUnavailableException;
import com.calvotro.sdk.Merchant;

public abstract class SimpleSyncAdapter extends AbstractThreadedSyncAdapter
{
  /**
   * Main-looper handler shared by all instances, so onDownloadSuccess runs on the main thread
   * rather than the sync thread.
   */
  protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public SimpleSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  public SimpleSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
    super(context, autoInitialize, allowParallelSyncs);
  }

  @Override
  @SuppressLint("NewApi")
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
  {
    // Without an "upload" extra the sync is a download; itemId is only looked at when upload is
    // true.
    boolean upload = extras.getBoolean("upload", false);
    if( upload ) {
      if( extras.containsKey("itemId") ) {
        uploadItem(account, extras, authority, provider, syncResult);
      }
      else {
        upload(account, extras, authority, provider, syncResult);
      }
    }
    else {
      download(account, extras, authority, provider, syncResult);
    }
  }

  protected void upload(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    ALog.i(this, "Performing up sync of authority: %s...", authority);
    // The syncing flag is set before the try and cleared in finally, so an early return or an
    // exception cannot leave it on.
    EngineMerchantImpl merchant = MerchantFactory.getByAccount(getContext(), account);
    if( merchant != null ) {
      merchant.setSyncing(true);
    }
    try {
      // Reads the blob the provider holds in memory or on disk; with no data there is nothing to
      // upload, and the method returns without touching syncResult.
      Bundle data = provider.getLocalContentProvider().call("get", null, null);
      if (data == null) {
        return;
      }

      byte[] dataBytes = data.getByteArray("data");
      if (dataBytes == null) {
        return;
      }

      try {
        String url = DeviceService.getDeviceService(getContext()).buildUrl(getUri());
        // Sends the bytes as UTF-8 text with the merchant's token; any exception from building the
        // URL or posting is logged and counted in syncResult.
        CloverOkHttpClient.instance(getContext()).post(url, new String(dataBytes, "UTF-8"), merchant.getToken(), null);
        notifyChange(authority);
        ALog.i(this, "Up sync successful for authority: %s", authority);
      } catch (Exception ex) {
        ALog.e(this, ex, "Up sync failed for authority: %s", authority);
        handleSyncException(authority, syncResult, ex);
      }
    }
    finally {
      if( merchant != null ) {
        merchant.setSyncing(false);
      }
    }
  }

  protected void uploadItem(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    String itemId = extras.getString("itemId");

    ALog.i(this, "Performing up item sync of authority: %s, item ID: %s...", authority, itemId);

    // An empty or missing itemId is logged and ignored before the syncing flag is set.
    if (TextUtils.isEmpty(itemId)) {
      return;
    }

    EngineMerchantImpl merchant = MerchantFactory.getByAccount(getContext(), account);
    if( merchant != null ) {
      merchant.setSyncing(true);
    }
    try {
      // getData must be overridden by subclasses that send item uploads; the base version throws.
      byte[] dataBytes = getData(provider, itemId);
      if (dataBytes == null) {
        return;
      }

      // The item URL is the base path plus "/" and the id, e.g. base "/items" and id "42" give
      // "/items/42" before buildUrl.
      String url = DeviceService.getDeviceService(getContext()).buildUrl(getUri() + "/" + itemId);
      try {
        CloverOkHttpClient.instance(getContext()).post(url, new String(dataBytes, "UTF-8"), merchant.getToken(), null);
        notifyChange(authority);
        ALog.i(this, "Up item sync successful for authority: %s", authority);
      } catch (Exception ex) {
        ALog.e(this, ex, "Up item sync failed for authority: %s", authority);
        handleSyncException(authority, syncResult, ex);
      }
    }
    finally {
      if( merchant != null ) {
        merchant.setSyncing(false);
      }
    }
  }

  protected void download(final Account account, Bundle extras, final String authority, ContentProviderClient provider, SyncResult syncResult) {
    ALog.i(this, "Performing down sync of authority: %s...", authority);
    EngineMerchantImpl merchant = MerchantFactory.getByAccount(getContext(), account);
    if( merchant != null ) {
      merchant.setSyncing(true);
    }
    try {
      // A null result is turned into an exception so it takes the same failure path as a network
      // error.
      final String data = downloadData(merchant);
      if (data != null) {
        Bundle dataBundle = new Bundle();
        dataBundle.putByteArray("data", data.getBytes("UTF-8"));
        // Stores through the provider's "put" call; the callback is posted only after the store
        // and the change notification.
        provider.getLocalContentProvider().call("put", null, dataBundle);
        notifyChange(authority);
        ALog.i(this, "down sync successful for authority: %s", authority);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            onDownloadSuccess(account, data);
          }
        });
      } else {
        throw new RuntimeException("Download data failed");
      }
    }
    catch (Exception ex) {
      ALog.e(this, ex, "Down sync failed for authority: %s", authority);
      handleSyncException(authority, syncResult, ex);
    }
    finally {
      if( merchant != null ) {
        merchant.setSyncing(false);
      }
    }
  }

  /**
   * Hook for subclasses, called on the main thread with the downloaded text; does nothing by
   * default.
   */
  protected void onDownloadSuccess(Account account, String data){

  }

  protected abstract String getUri();

  /**
   * Fetches the endpoint with the merchant's token and returns the response body; subclasses may
   * override this to fetch differently.
   */
  protected String downloadData(Merchant merchant){
    String url = DeviceService.getDeviceService(getContext()).buildUrl(getUri());
    return CloverOkHttpClient.instance(getContext()).get(url, merchant.getToken()).result;
  }

  /**
   * Every failure increments numIoExceptions, which SyncResult counts as a soft error; a
   * ServiceUnavailableException with a retry-after other than -1 also sets delayUntil to that
   * value.
   */
  protected void handleSyncException(String authority, SyncResult syncResult, Exception ex) {
    if (ex instanceof ServiceUnavailableException) {
      ServiceUnavailableException serviceEx = (ServiceUnavailableException)ex;
      if (serviceEx.getRetryAfter() != -1) {
        syncResult.delayUntil = serviceEx.getRetryAfter();
      }
    }
    syncResult.stats.numIoExceptions++;
  }

  protected void notifyChange(String authority) {
    getContext().getContentResolver().notifyChange(Uri.parse("content://" + authority), null, false);
  }

  protected byte[] getData(ContentProviderClient provider, String itemId) {
    throw new UnsupportedOperationException();
  }
}
