package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

/**
 * Device activation by activation code (/v2/internal/activate...): the answer holds the merchant
 * token, the chosen location, the owner's account and the customer-support details.
 */
public class SecureIdAuth {
  public String merchantToken;
  public String merchantName;
  public String merchantPhone;
  public String locationId;
  public String locationName;
  public String accountId;
  public String accountName;
  public String accountEmail;
  public String csContactInfo;
  public boolean isPinSet;
  public boolean callCsEnabled;

  public static class Request extends CoreBaseRequest {
    public String activationCode;
    public String testUri;
  }
}
