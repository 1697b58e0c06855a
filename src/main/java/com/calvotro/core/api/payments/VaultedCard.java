/*
 * Stored card reference with partial digits, cardholder name, token and an extra map.
 */
package com.calvotro.core.api.payments;

import java.util.Map;

public class VaultedCard {

    public String first6;
    public String last4;
    public String cardholderName;
    public String token;
    public Map<String, String> extra;
    public boolean isAuth;

    /**
     * Check if a vaulted card is well defined
     */
    public static boolean isValid(VaultedCard vaultedCard) {
        // Needs a non-null card; the result is true only when token, first6 and last4 are non-null
        // and extra holds an "exp" key, whatever its value.
        return vaultedCard.token != null &&
                vaultedCard.first6 != null &&
                vaultedCard.last4 != null &&
                vaultedCard.extra != null &&
                !vaultedCard.extra.isEmpty() &&
                vaultedCard.extra.containsKey("exp");
    }
}
