package com.calvotro.stubs.platform;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.calvotro.sdk.JSONifiable;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the transactions app's provider (authority com.calvotro.transactions), for the
 * tests and the start run only (stubs/; not part of the app). It keeps what the engine's
 * TransactionEvents tell it, each by kind and id as JSON: "addPayment" and "updatePayment" keep
 * the "payment", "addRefund" the "refund", "addCredit" and "updateCredit" the "credit",
 * "addCreditRefund" the "credit_refund", and "voidPayment" marks the payment of "paymentId"
 * voided. Each call answers success.
 */
public class TransactionsProvider extends CallProvider {

  public static final String AUTHORITY = "com.calvotro.transactions";

  private final Map<String, String> kept = new ConcurrentHashMap<>();

  /** Installs it as the transactions app would be installed on the device of the running app. */
  public static TransactionsProvider install(Context app) {
    ProviderInfo info = new ProviderInfo();
    info.authority = AUTHORITY;
    info.packageName = "com.calvotro.transactions";
    info.name = TransactionsProvider.class.getName();
    Shadows.shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
    return Robolectric.setupContentProvider(TransactionsProvider.class, AUTHORITY);
  }

  /** The JSON of what the engine told of, by kind (payment, refund, credit, credit_refund, void). */
  public String get(String kind, String id) {
    return kept.get(kind + "/" + id);
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    switch (method) {
      case "addPayment":
      case "updatePayment":
        keep("payment", extras);
        break;
      case "addRefund":
        keep("refund", extras);
        break;
      case "addCredit":
      case "updateCredit":
        keep("credit", extras);
        break;
      case "addCreditRefund":
        keep("credit_refund", extras);
        break;
      case "voidPayment":
        kept.put("void/" + extras.getString("paymentId"), "{\"id\":\"" + extras.getString("paymentId") + "\"}");
        break;
      default:
        throw new IllegalArgumentException("unknown method " + method);
    }
    Bundle result = new Bundle();
    result.putBoolean("success", true);
    return result;
  }

  private void keep(String kind, Bundle extras) {
    extras.setClassLoader(getClass().getClassLoader());
    JSONifiable object = extras.getParcelable(kind);
    String json = object.getJSONObject().toString();
    kept.put(kind + "/" + object.getJSONObject().optString("id"), json);
  }
}
