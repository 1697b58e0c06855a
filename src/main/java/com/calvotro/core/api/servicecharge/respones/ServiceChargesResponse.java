/*
 * Response body that carries a list of ServiceCharge records.
 */
package com.calvotro.core.api.servicecharge.respones;

import com.calvotro.core.api.servicecharge.ServiceCharge;

import java.util.List;

public class ServiceChargesResponse {
  public List<ServiceCharge> serviceCharges;
}
