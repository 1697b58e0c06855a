/*
 * Runs the integrity checks a check_integrity push requests, on the IntentService worker thread.
 * Each authority in the payload's "authorities" array gets a "check_integrity" call on the sync
 * provider URI built for the active merchant's account. The result is logged as a Boolean, or null
 * when the provider returns no bundle. With no merchant or account the run ends quietly; a parse
 * or call failure stops the loop and is logged.
 */
package com.calvotro.engine.push;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.content.sync.SyncProvider;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.Merchant;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrityCheckService extends IntentService {
  /**
   * Package-private key, written by EngineNotificationReceiver.integrityCheck and read in
   * onHandleIntent.
   */
  static final String EXTRA_EVENT_DATA = "eventData";

  public IntegrityCheckService() {
    super(IntegrityCheckService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    integrityCheck(intent.getStringExtra(EXTRA_EVENT_DATA));
  }

  private void integrityCheck(String eventData) {
    try {
      final Merchant merchant = MerchantFactory.getActive(this);
      if (merchant == null) return;
      final Account account = merchant.getAccount();
      if (account == null) return;
      final JSONObject dataObject = new JSONObject(eventData);
      final JSONArray authorities = dataObject.getJSONArray("authorities");
      for (int i = 0; i < authorities.length(); i++) {
        String authority = authorities.getString(i);
        Boolean integrity = null;
        final Uri uri = SyncProvider.contentUri(authority, null, account);
        final Bundle extras = new Bundle();
        extras.putParcelable("account", account);
        // The authority is passed as the call's argument, and the account also travels in the
        // extras under "account".
        final Bundle result = getContentResolver().call(
            uri, "check_integrity", authority, extras);
        if (result != null) {
          // A bundle without "result_check_integrity" counts as false.
          integrity = result.getBoolean("result_check_integrity", false);
        }
        ALog.w(this, "Integrity check on URI: %s, result: %s", uri, integrity);
      }
    } catch (Exception e) {
      ALog.e(EngineNotificationReceiver.class, e, "check_integrity");
    }
  }

}
