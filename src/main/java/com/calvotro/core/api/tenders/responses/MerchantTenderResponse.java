/*
 * Response body that carries a single MerchantTender under the field tender.
 */
package com.calvotro.core.api.tenders.responses;

import com.calvotro.core.api.tenders.MerchantTender;

public class MerchantTenderResponse {
  public MerchantTender tender;
}
