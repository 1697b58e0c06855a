package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

/**
 * Exchanges an account token for a merchant token (/v2/merchant/{merchantId}/auth).
 */
public class MerchantAuthToken {
  public String token;

  public static class Request extends CoreBaseRequest {
    public String token;
  }
}
