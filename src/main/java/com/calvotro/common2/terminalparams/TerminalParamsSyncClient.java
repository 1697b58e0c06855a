package com.calvotro.common2.terminalparams;

import android.content.Context;
import android.net.Uri;

import com.calvotro.common.analytics.ALog;
import com.calvotro.core.api.terminal.fd40.TerminalParams;
import com.calvotro.sdk.SimpleSyncClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * The terminal (EMV) parameters synced from /v2/internal/terminal/emv/config: a JSON object of parameter
 * name to value, e.g. {"MIN_SALE_AMOUNT":"100","DENY_COMPROMISED_TX":"1"}.
 */
public class TerminalParamsSyncClient extends SimpleSyncClient {
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.terminal.emv.config");

  public TerminalParamsSyncClient(Context context) {
    super(context);
  }

  @Override
  protected String getAuthority() {
    return AUTHORITY_URI.getAuthority();
  }

  /**
   * Empty when nothing was synced yet or the data cannot be read; names this app does not know are
   * skipped.
   */
  public TerminalParams getTerminalParams() {
    TerminalParams params = new TerminalParams();
    byte[] data = getData();
    if (data == null) {
      return params;
    }
    try {
      JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
      for (Iterator<String> names = json.keys(); names.hasNext(); ) {
        String name = names.next();
        try {
          params.setParam(TerminalParams.Param.valueOf(name), json.isNull(name) ? null : json.getString(name));
        } catch (IllegalArgumentException e) {
          ALog.d(this, "unknown terminal param %s", name);
        }
      }
    } catch (JSONException e) {
      ALog.e(this, e, "failed reading terminal params");
    }
    return params;
  }
}
