package com.calvotro.common.metrics;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

/**
 * Writes to and reads from another app's provider without being taken down when that app's process
 * dies: a write that meets a dead provider is tried once more on a fresh client, and a provider that is
 * missing or fails gives the caller's default result (null for queries).
 */
public class UnstableContentResolverClient {
  private static final String TAG = "UnstableResolverClient";

  private final ContentResolver contentResolver;
  private final Uri uri;

  public UnstableContentResolverClient(ContentResolver contentResolver, Uri uri) {
    this.contentResolver = contentResolver;
    this.uri = uri;
  }

  public Uri insert(final ContentValues values, Uri defaultResult) {
    return run(new Op<Uri>() {
      @Override
      public Uri apply(ContentProviderClient client) throws RemoteException {
        return client.insert(uri, values);
      }
    }, "insert", defaultResult);
  }

  public int update(final ContentValues values, final String selection, final String[] selectionArgs, int defaultResult) {
    return run(new Op<Integer>() {
      @Override
      public Integer apply(ContentProviderClient client) throws RemoteException {
        return client.update(uri, values, selection, selectionArgs);
      }
    }, "update", defaultResult);
  }

  /** The cursor stays usable after the client is released; null when the provider is missing or fails. */
  public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    try {
      return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    } catch (RuntimeException e) {
      Log.w(TAG, "query failed on " + uri, e);
      return null;
    }
  }

  private interface Op<T> {
    T apply(ContentProviderClient client) throws RemoteException;
  }

  private <T> T run(Op<T> op, String name, T defaultResult) {
    for (int attempt = 0; attempt < 2; attempt++) {
      ContentProviderClient client = contentResolver.acquireUnstableContentProviderClient(uri);
      if (client == null) {
        Log.w(TAG, "no provider for " + uri);
        return defaultResult;
      }
      try {
        return op.apply(client);
      } catch (DeadObjectException e) {
        Log.w(TAG, "provider died during " + name + " on " + uri, e);
      } catch (RemoteException e) {
        Log.w(TAG, name + " failed on " + uri, e);
        return defaultResult;
      } finally {
        client.close();
      }
    }
    return defaultResult;
  }
}
