/*
 * Request carrying a list of order types, with only the default constructor.
 */
package com.calvotro.core.api.order_types.requests;

import com.calvotro.core.CoreBaseRequest;
import com.calvotro.core.api.order_types.OrderType;

import java.util.List;

public class OrderTypesListRequest extends CoreBaseRequest {
    public List<OrderType> types;
}
