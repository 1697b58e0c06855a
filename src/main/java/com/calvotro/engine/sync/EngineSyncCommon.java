/*
 * Holds shared path prefixes and two Dispatch parameters that fill placeholders in sync request
 * URLs. Each parameter returns its package-level override when one is set. Otherwise it returns
 * the configured internal URI or the id of the merchant for the given account.
 */
package com.calvotro.engine.sync;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.content.sync.Dispatch;
import com.calvotro.engine.MerchantFactory;

public final class EngineSyncCommon {
  private EngineSyncCommon() {
  }

  public static final String V2_PREFIX = "v2/merchant/{merchantId}";
  public static final String V3_PREFIX = "v3/merchants/{merchantId}";

  /**
   * Both overrides are read on every getValue call, so setting one changes every later lookup.
   */
  static String BASE_URL_OVERRIDE;
  static String MERCHANT_ID_OVERRIDE;

  public static final Dispatch.Parameter BASE_URL = new Dispatch.Parameter() {
    public String getValue(Context context, Account account) {
      return BASE_URL_OVERRIDE != null ? BASE_URL_OVERRIDE : CloverConfig.instance(context).get(C.uri.internal).toString();
    }
  };

  public static final Dispatch.Parameter MERCHANT_ID = new Dispatch.Parameter() {
    public String getValue(Context context, Account account) {
      return MERCHANT_ID_OVERRIDE != null ? MERCHANT_ID_OVERRIDE : MerchantFactory.getByAccount(context, account).getId();
    }
  };
}
