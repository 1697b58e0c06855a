package com.calvotro.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.sdk.internal.util.UnstableCallClient;

/**
 * Client of a simple-sync provider (engine/simplesync/SimpleSyncProvider), which keeps one server document
 * for its authority: getData reads the document through the provider's "get" call.
 */
public abstract class SimpleSyncClient {

  protected final Context context;

  public SimpleSyncClient(Context context) {
    this.context = context;
  }

  protected abstract String getAuthority();

  /** The document last synced, or null when there is none or the provider is missing. */
  protected byte[] getData() {
    Uri uri = Uri.parse("content://" + getAuthority());
    Bundle result = new UnstableCallClient(context.getContentResolver(), uri).call("get", null, null, null);
    return result == null ? null : result.getByteArray("data");
  }
}
