/*
 * Key name and allowed values for an additional gateway result detail.
 */
package com.calvotro.core.api.payments;

public class GatewayResultAdditionalDetail {

    public static final String GW_RESULT_ADDITIONAL_DETAIL = "gwResultAdditionalDetail";

    public enum Values {
        INCORRECT_PIN
    }
}
