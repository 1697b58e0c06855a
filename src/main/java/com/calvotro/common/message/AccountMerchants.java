package com.calvotro.common.message;

import java.util.List;

/**
 * The merchants an account may log in to (/v2/account/{accountId}/merchants).
 */
public class AccountMerchants {
  public List<MerchantInfo> merchants;

  public static class MerchantInfo {
    public String id;
    public String name;
  }
}
