/*
 * Response body holding one app token with its permissions.
 */
package com.calvotro.core.api.auth.responses;

import com.calvotro.core.api.auth.AppToken;

public class AppTokenResponse {
  public AppToken token;
}
