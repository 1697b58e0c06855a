/*
 * Wraps one MerchantTender as a request body under the field tender; createInstance stores the
 * given reference without checking or copying it.
 */
package com.calvotro.core.api.tenders.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.tenders.MerchantTender;

public class UpdateMerchantTenderRequest extends CoreBaseRequest {
  public MerchantTender tender;

  public static UpdateMerchantTenderRequest createInstance(MerchantTender tender) {
    UpdateMerchantTenderRequest request = new UpdateMerchantTenderRequest();
    request.tender = tender;
    return request;
  }
}
