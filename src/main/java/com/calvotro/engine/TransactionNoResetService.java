/*
 * Asks the merchants content provider to reset the transaction number for the device account,
 * running on the IntentService worker thread.
 */
package com.calvotro.engine;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.util.CloverAccount;

public class TransactionNoResetService extends IntentService {

  public TransactionNoResetService() {
    super(TransactionNoResetService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Bundle input = new Bundle();
    input.putParcelable("ACCOUNT", CloverAccount.getAccount(this));
    try {
      // The provider call is wrapped so that any exception is logged instead of ending the
      // service.
      getContentResolver().call(MerchantsContract.AUTHORITY_URI, "RESET_TRANSACTION_NO", null, input);
      ALog.i(this, "reset transaction number successfully");
    } catch (Exception e) {
      ALog.e(this, e, "error resetting transaction number");
    }
  }
}
