package com.calvotro.engine.entitlements;

import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.simplesync.SimpleSyncProvider;
import com.calvotro.sdk.MerchantGateway;
import com.calvotro.sdk.v3.entitlements.EntitlementPlanCode;
import com.calvotro.sdk.v3.entitlements.Entitlements;
import com.calvotro.sdk.v3.entitlements.MerchantGatewayEntitlement;

import java.util.List;
import java.util.Map;

public class EntitlementsSyncProvider extends SimpleSyncProvider {

  public static final String AUTHORITY = "com.calvotro.entitlements";

  /**
   * These features are granted without a stored entitlement. Only a gateway that is known to be
   * outside the US denies them.
   */
  private String[] usOverrides = { "MANUAL ENTRY", "MOTO", "CASHBACK" };

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // if the method is "isAllowed", then we need to check to see if the
    // feature id is present
    if ("isAllowed".equals(method)) {
      Bundle result = new Bundle();
      // The result starts as denied. A missing feature id, missing entitlement data or an
      // unmatched plan code all leave it false.
      result.putBoolean("allowed", false);

      String featureId = extras.getString("entitlement");

      if (featureId == null) {
        return result;
      }

      // The synced entitlements are read through the base "get" call, using the caller's arg and
      // extras.
      Bundle entitlementsResult = super.call("get", arg, extras);
      // Without entitlement data, even the override features are denied.
      if (entitlementsResult != null && entitlementsResult.containsKey("data")) {
        Map<String, MerchantGatewayEntitlement> entitlements = Entitlements.parseEntitlements(entitlementsResult.getByteArray("data"));
        if (entitlements.containsKey(featureId)) {
          // the entitlement is allowed but it may not be allowed on the
          // present plan code
          String planCode = extras.getString("planCode");
          if(planCode != null) { // if a planCode is specified then we must verify the planCode is defined
            List<EntitlementPlanCode> allowedPlanCodes = entitlements.get(featureId).getPlanCodes();
            // An entitlement that lists no plan codes denies any request that names a plan code.
            if (allowedPlanCodes != null && !allowedPlanCodes.isEmpty()) {
              for (EntitlementPlanCode planCode1 : allowedPlanCodes) {
                if (planCode.equals(planCode1.getCode())) {
                  result.putBoolean("allowed", true);
                  break;
                }
              }
            }
          } else { // if a planCode is not specified then we've already verified the entitlement is defined so return true
            result.putBoolean("allowed", true);
          }
        } else {
          // The entitlement is not present.  See if this is one of the USA overrides
          if(isOverridePresent(featureId)) {
            result.putBoolean("allowed", true);
          }
        }
      }
      return result;

    } else {
      // delegate the request to the base implementation
      return super.call(method, arg, extras);
    }
  }

  /**
   * The override is granted to US merchants, and also when no merchant or gateway is found or the
   * lookup throws.
   */
  private boolean isOverridePresent(String featureId){
    for(String entitlementId : usOverrides){
      if(entitlementId.equals(featureId)){
        try {
          EngineMerchantImpl engineMerchant = MerchantFactory.getActive(getContext());
          if (engineMerchant != null) {
            MerchantGateway mgateway = engineMerchant.getMerchantGateway();
            if (mgateway != null && !mgateway.isUS()) {
              // Entitlement is not for US so don't return true
              // Allow this to return false
              return false;
            }
          }
        } catch (Exception e) {
          ALog.e(this, e, "Error checking overrides");
          // let it return true
        }

        // Allowing US merchants or all
        return true;
      }
    }
    return false;
  }

  @Override
  protected String getAuthority() {
    return AUTHORITY;
  }

}
