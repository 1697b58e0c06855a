/*
 * Sync adapter whose download-success hook fetches terminal parameters through
 * TerminalParamsSyncClient. It copies the deny-compromised-transaction value into merchant
 * settings under terminal_param_deny_compromised. getUri supplies the EMV config path to
 * SimpleSyncAdapter.
 */
package com.calvotro.engine.terminalparams;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common2.terminalparams.TerminalParamsSyncClient;
import com.calvotro.core.api.terminal.fd40.TerminalParams;
import com.calvotro.engine.simplesync.SimpleSyncAdapter;
import com.calvotro.settings.CloverSettings;

public class TerminalParamsSyncAdapter extends SimpleSyncAdapter {
  public TerminalParamsSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  public TerminalParamsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
    super(context, autoInitialize, allowParallelSyncs);
  }

  @Override
  protected void onDownloadSuccess(Account account, String authToken) {
    TerminalParamsSyncClient client = new TerminalParamsSyncClient(getContext());
    TerminalParams terminalParams = client.getTerminalParams();

    Integer denyCompromised = terminalParams.getIntegerParam(TerminalParams.Param.DENY_COMPROMISED_TX);

    // A value of 1 is stored as the string "1". When the parameter is absent, null is passed to
    // putString rather than skipping the write.
    CloverSettings.Merchant.putString(getContext().getContentResolver(), "terminal_param_deny_compromised", denyCompromised == null ? null : denyCompromised.toString());
  }

  @Override
  protected String getUri() {
    return "/v2/internal/terminal/emv/config";
  }
}
