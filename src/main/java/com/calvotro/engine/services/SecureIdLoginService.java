/*
 * Creates a merchant from the activation code carried by each intent through
 * MerchantFactory.createMerchant, then announces it with two broadcasts in order. SETUP_UPDATE
 * carries the name, account name, contact details, token and PIN flag, and SETUP_DONE follows with
 * the merchant id. If creation yields no merchant, nothing is broadcast.
 */
package com.calvotro.engine.services;

import android.app.IntentService;
import android.content.Intent;

import com.calvotro.common.http.Result;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;

public class SecureIdLoginService extends IntentService {

  public static String TAG = SecureIdLoginService.class.getSimpleName();
  String activationCode;

  public SecureIdLoginService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // When the extra is absent, null is passed on to createMerchant.
    activationCode = intent.getStringExtra("activation_code");
    Result<EngineMerchantImpl> result = MerchantFactory
        .createMerchant(this, activationCode, null, null);
    if (result != null && result.result != null) {
      // broadcast SETUP_UPDATE with the new merchant's details
      Intent i = new Intent("com.calvotro.intent.action.SETUP_UPDATE");
      i.putExtra("merchantName", result.result.getName());
      i.putExtra("accountName", result.result.getAccountName());
      // Local properties fall back to an empty string, or to false for csIsPinSet, when the
      // merchant has none stored.
      i.putExtra("csContactInfo", result.result.getStringLocalProperty("csContactInfo", ""));
      i.putExtra("csMerchantPhone", result.result.getStringLocalProperty("csMerchantPhone", ""));
      i.putExtra("merchantToken", result.result.getToken());
      i.putExtra("accountHasPin", result.result.getBooleanLocalProperty("csIsPinSet", false));
      sendBroadcast(i);

      // broadcast SETUP_DONE with the merchant id
      i = new Intent("com.calvotro.intent.action.SETUP_DONE");
      // The merchant id is sent under the key merchantAccountName.
      i.putExtra("merchantAccountName", result.result.getId());
      sendBroadcast(i);
    }
  }
}
