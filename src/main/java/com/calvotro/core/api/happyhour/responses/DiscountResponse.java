/*
 * Wraps one discount in a package-private field, with no getter here.
 */
package com.calvotro.core.api.happyhour.responses;

import com.calvotro.core.api.happyhour.Discount;

public class DiscountResponse {
    Discount discount;

    public DiscountResponse(Discount discount) {
        this.discount = discount;
    }
}
