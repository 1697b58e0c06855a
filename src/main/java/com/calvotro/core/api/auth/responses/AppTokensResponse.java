/*
 * Response body holding a list of app tokens; the second constructor wraps a given list.
 */
package com.calvotro.core.api.auth.responses;

import com.calvotro.core.api.auth.AppToken;

import java.util.List;

public class AppTokensResponse {
  public List<AppToken> tokens;

  public AppTokensResponse() {
  }

  public AppTokensResponse(List<AppToken> tokens) {
    this.tokens = tokens;
  }
}
