/*
 * Response wrapping a list of discounts; the no-argument constructor leaves the list null.
 */
package com.calvotro.core.api.happyhour.responses;

import com.calvotro.core.api.happyhour.Discount;

import java.util.List;

public class DiscountListResponse {
    public List<Discount> discounts;

    public DiscountListResponse() {
    }

    public DiscountListResponse(List<Discount> discounts) {
        this.discounts = discounts;
    }
}
