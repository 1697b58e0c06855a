/*
 * Wraps one MerchantTender as a request body under the field tender; createInstance stores the
 * given reference without checking or copying it.
 */
package com.calvotro.core.api.tenders.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.tenders.MerchantTender;

public class CreateMerchantTenderRequest extends CoreBaseRequest {
  public MerchantTender tender;

  public static CreateMerchantTenderRequest createInstance(MerchantTender tender) {
    CreateMerchantTenderRequest request = new CreateMerchantTenderRequest();
    request.tender = tender;
    return request;
  }
}
