package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

/**
 * Gives customer support the owner's phone number and name (/v2/internal/account/send_phone_to_cs).
 */
public class SendMerchantPhoneToCS {
  public static class Request extends CoreBaseRequest {
    public String secureId;
    public String phoneNumber;
    public String name;
  }
}
