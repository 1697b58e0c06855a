/*
 * Holds a cash advance customer's identity document details: name, postal address, expiry, issuing
 * country and state, the serial number in plain, masked and encrypted forms, and the document type
 * from IdType.
 */
package com.calvotro.core.api.payments;

public class CashAdvanceCustomerIdentification {

    public enum IdType {
        DRIVERS_LICENSE,
        PASSPORT
    }

    public String customerName;
    public String addressStreet1;
    public String addressStreet2;
    public String addressCity;
    public String addressState;
    public String addressZipCode;
    public String addressCountry;
    public String expirationDate;
    public String serialNumber;
    public String maskedSerialNumber;
    public String encryptedSerialNumber;
    public String issuingCountry;
    public String issuingState;
    public IdType idType;
}
