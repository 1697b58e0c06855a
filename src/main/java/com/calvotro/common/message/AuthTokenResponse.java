/*
 * Public-field holder for an auth reply: token, certificate, device and unique ids, merchant
 * locations and role.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.MerchantLocation;

import java.util.List;

public class AuthTokenResponse {
  public String authToken;
  public String cert;
  public String deviceId;
  public String uniqueId;
  public List<MerchantLocation> locations;
  public String role;
}
