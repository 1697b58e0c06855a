/*
 * Builds a SyncApi for an account as a chain of layers. An AndroidHttpClient with user agent
 * "NSync" is wrapped in DefaultHttpApi. That is handed, with the shared Dispatch routes, to
 * HttpSync, which JsonSync wraps. getHttpClient and getHttpApi are public, non-final steps, so a
 * subclass can replace the client or the API layer.
 */
package com.calvotro.content.sync;

import android.accounts.Account;
import android.content.Context;
import android.net.http.AndroidHttpClient;

import org.apache.http.client.HttpClient;

public class DefaultSyncFactory implements SyncApi.Factory {
  private final Dispatch mDispatch;

  public DefaultSyncFactory(Dispatch dispatch) {
    mDispatch = dispatch;
  }

  public Dispatch getDispatch() {
    return mDispatch;
  }

  public HttpClient getHttpClient(Context context, Account account) {
    return AndroidHttpClient.newInstance("NSync", context);
  }

  public HttpSync.HttpApi getHttpApi(Context context, Account account) {
    return new DefaultHttpApi(getHttpClient(context, account));
  }

  @Override
  public SyncApi getSyncApi(Context context, Account account) {
    final HttpSync.HttpApi httpApi = getHttpApi(context, account);
    final HttpSync httpSync = new HttpSync(context, account, httpApi, mDispatch);
    return new JsonSync(httpSync);
  }
}
