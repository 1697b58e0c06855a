/*
 * Request carrying one boxed taxable flag, which may be null.
 */
package com.calvotro.core.api.order_types.requests;

import com.calvotro.core.CoreBaseRequest;

public class OrderTypeTaxableRequest extends CoreBaseRequest {
    public Boolean taxable;
}
