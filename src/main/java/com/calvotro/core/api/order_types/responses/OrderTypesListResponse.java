/*
 * Response wrapping a list of order types.
 */
package com.calvotro.core.api.order_types.responses;

import com.calvotro.core.api.order_types.OrderType;

import java.util.List;

public class OrderTypesListResponse {
    public List<OrderType> types;

    public OrderTypesListResponse() {
    }

    /**
     * Factory that stores the given list as is, without copying it or checking for null.
     */
    public static OrderTypesListResponse createInstance(List<OrderType> orderTypes) {
        OrderTypesListResponse orderTypesListResponse = new OrderTypesListResponse();
        orderTypesListResponse.types = orderTypes;

        return orderTypesListResponse;
    }
}
