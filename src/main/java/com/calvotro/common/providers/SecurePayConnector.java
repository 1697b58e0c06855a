/*
 * Asks the secure pay data provider to increment its transaction sequence counter and return the
 * new value. It calls incrementAndGetTSC with securePayDataName set to TransactionSequenceCounter
 * through UnstableCallClient. A null result bundle returns null.
 */
package com.calvotro.common.providers;

import android.content.Context;
import android.os.Bundle;

import com.calvotro.sdk.internal.util.UnstableCallClient;

/**
 * Handles all interaction with the secure pay service.
 */
public class SecurePayConnector {

  public static String incrementAndGetTransactionSequenceCounter(Context context) {
    Bundle extras = new Bundle();
    extras.putString("securePayDataName", "TransactionSequenceCounter");
    UnstableCallClient callClient = new UnstableCallClient(context.getContentResolver(),
        SecurePayDataContract.AUTHORITY_URI);
    Bundle result = callClient.call("incrementAndGetTSC", null, extras, null);
    if (result != null) {
      return result.getString("resultIncrementedTSC");
    }
    return null;
  }
}
