package com.calvotro.sdk.internal.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

/**
 * Calls a provider's call() method through an unstable provider client, so the death of the provider's
 * process does not take the caller down: a call that meets a dead provider is tried once more on a fresh
 * client, and a provider that is missing or fails gives the caller's default result.
 */
public class UnstableCallClient {

  private static final String TAG = "UnstableCallClient";

  private final ContentResolver contentResolver;
  private final Uri uri;

  public UnstableCallClient(ContentResolver contentResolver, Uri uri) {
    this.contentResolver = contentResolver;
    this.uri = uri;
  }

  public Bundle call(String method, String arg, Bundle extras, Bundle defaultResult) {
    for (int attempt = 0; attempt < 2; attempt++) {
      ContentProviderClient client = contentResolver.acquireUnstableContentProviderClient(uri);
      if (client == null) {
        Log.w(TAG, "no provider for " + uri);
        return defaultResult;
      }
      try {
        return client.call(method, arg, extras);
      } catch (DeadObjectException e) {
        Log.w(TAG, "provider died during " + method + " on " + uri, e);
      } catch (RemoteException e) {
        Log.w(TAG, "call " + method + " failed on " + uri, e);
        return defaultResult;
      } finally {
        client.close();
      }
    }
    return defaultResult;
  }
}
