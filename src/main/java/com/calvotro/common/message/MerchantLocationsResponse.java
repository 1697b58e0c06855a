/*
 * Wraps the merchant location list returned by a locations request.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.MerchantLocation;

import java.util.List;

public class MerchantLocationsResponse {
  public List<MerchantLocation> locations;
}
