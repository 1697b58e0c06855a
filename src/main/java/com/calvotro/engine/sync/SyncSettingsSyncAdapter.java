/*
 * Downloads the merchant's sync settings through the simple sync base, using a path built from the
 * merchant id stored in settings. After a successful download it reschedules the account's syncs.
 * The response body is not read here.
 */
package com.calvotro.engine.sync;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.simplesync.SimpleSyncAdapter;
import com.calvotro.settings.CloverSettings;

public class SyncSettingsSyncAdapter extends SimpleSyncAdapter {
  public SyncSettingsSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  public SyncSettingsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
    super(context, autoInitialize, allowParallelSyncs);
  }

  @Override
  protected String getUri() {
    // For merchant_id "ABC" the path is "/v3/merchants/ABC/sync_settings". A null setting puts
    // "null" into the path.
    return "/v3/merchants/"+ CloverSettings.Merchant.getString(getContext().getContentResolver(), "merchant_id") + "/sync_settings";
  }

  @Override
  protected void onDownloadSuccess(Account account, String response) {
    AccountAuthenticator.scheduleSyncs(getContext(), account);
  }
}
