/*
 * Wraps one ServiceCharge as a request body; createInstance stores the given reference unchecked
 * and uncopied, so later changes to that object show in the request.
 */
package com.calvotro.core.api.servicecharge.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.servicecharge.ServiceCharge;

public class UpdateServiceChargeRequest extends CoreBaseRequest {
  public ServiceCharge serviceCharge;

  public static UpdateServiceChargeRequest createInstance(ServiceCharge serviceCharge) {
    UpdateServiceChargeRequest request = new UpdateServiceChargeRequest();
    request.serviceCharge = serviceCharge;
    return request;
  }
}
