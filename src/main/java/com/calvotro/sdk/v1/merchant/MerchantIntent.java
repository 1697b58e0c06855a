package com.calvotro.sdk.v1.merchant;

import com.calvotro.sdk.v1.Intents;

/**
 * Bind actions of the engine's merchant and tender services, and the account and version extras they read.
 */
public class MerchantIntent extends Intents {

  public static final String ACTION_MERCHANT_SERVICE = "com.calvotro.sdk.merchant.intent.action.MERCHANT_SERVICE";
  public static final String ACTION_TENDER_SERVICE = "com.calvotro.sdk.tender.intent.action.TENDER_SERVICE";

  private MerchantIntent() {
  }
}
