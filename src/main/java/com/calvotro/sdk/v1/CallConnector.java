package com.calvotro.sdk.v1;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.sdk.internal.util.UnstableCallClient;

/**
 * Base of the connectors that talk to a provider through its call() method, on the provider's authority uri.
 */
public class CallConnector {

  protected final Context context;
  protected final Uri authorityUri;

  public CallConnector(Context context, Uri authorityUri) {
    this.context = context;
    this.authorityUri = authorityUri;
  }

  /** The provider's answer to method, or null when the provider is missing or fails. */
  protected Bundle call(String method, Bundle extras) {
    return new UnstableCallClient(context.getContentResolver(), authorityUri).call(method, null, extras, null);
  }
}
