/*
 * Reads per-transaction settings from the payment flow provider through CallConnector's call
 * method. getTxFlowSetting sends the method getTxSetting with the name under txSetting and returns
 * txSettingResult. A null bundle, or a RuntimeException that gets logged, yields null.
 */
package com.calvotro.common.providers;

import android.content.Context;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.v1.CallConnector;

import java.util.Locale;

/**
 * Handles all interaction with the payment flow service
 */
public class PaymentFlowConnector extends CallConnector {

  public PaymentFlowConnector(Context context) {
    super(context, PaymentFlowContract.AUTHORITY_URI);
  }

  /**
   * The constants are sent by name(), for example "CARDHOLDER_LANGUAGE".
   */
  public enum PaymentFlowTxSettings {
    CARDHOLDER_LANGUAGE,
    RECEIPT_SETTINGS,
    ACTIVE_PRINT_JOB_FLAGS,
    PRINTED_PRINT_JOB_FLAGS
  }

  public String getTxFlowSetting(String settingName) {
    try {
      Bundle extras = new Bundle();
      extras.putString("txSetting", settingName);
      Bundle result = call("getTxSetting", extras);
      if (result != null) {
        return result.getString("txSettingResult");
      }
    } catch (RuntimeException ex) {
      ALog.e(PaymentFlowConnector.class, ex, "Failed to set Tx Flow Setting");
    }
    return null;
  }

  /**
   * "fr_CA" becomes Locale("fr","CA") and "fr" becomes Locale("fr"). A null value, or one with
   * three or more parts such as "a_b_c", falls back to the device default.
   */
  public Locale getCardholderLanguage() {
    String languageCountry = getTxFlowSetting(PaymentFlowTxSettings.CARDHOLDER_LANGUAGE.name());
    if (languageCountry != null) {
      String[] parts = languageCountry.split("_");
      if (parts.length == 1) {
        return new Locale(parts[0]);
      } else if (parts.length == 2) {
        return new Locale(parts[0], parts[1]);
      }
    }
    return Locale.getDefault();
  }
}
