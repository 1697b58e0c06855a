package com.calvotro.sdk.v3.entitlements;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the merchant gateway entitlements the entitlements sync stores ({"elements": [...]}).
 */
public class Entitlements {

  private Entitlements() {
  }

  /**
   * The entitlements keyed by name (such as VISA or MANUAL ENTRY); a later one of the same name replaces an
   * earlier one. Data that cannot be read is logged and gives the entitlements read before it, so a feature it
   * would have held stays denied.
   */
  public static Map<String, MerchantGatewayEntitlement> parseEntitlements(byte[] data) {
    Map<String, MerchantGatewayEntitlement> entitlements = new HashMap<String, MerchantGatewayEntitlement>();
    try {
      JSONArray elements = new JSONObject(new String(data, StandardCharsets.UTF_8)).optJSONArray("elements");
      for (int i = 0; elements != null && i < elements.length(); i++) {
        MerchantGatewayEntitlement entitlement = new MerchantGatewayEntitlement(elements.getJSONObject(i));
        if (entitlement.getName() != null) {
          entitlements.put(entitlement.getName(), entitlement);
        }
      }
    } catch (JSONException e) {
      Log.w("Entitlements", "invalid entitlements data", e);
    }
    return entitlements;
  }
}
