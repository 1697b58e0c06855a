/*
 * Holds raw payment data with its data type and payment network.
 */
package com.calvotro.core.api.payments;

public class CardlessPaymentData {
    public String paymentData;
    public CardlessPaymentDataType paymentType;
    public CardlessPaymentNetwork paymentNetwork;
}
