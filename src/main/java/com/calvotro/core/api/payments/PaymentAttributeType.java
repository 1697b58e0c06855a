/*
 * Maps payment attribute types to their database names and back.
 */
package com.calvotro.core.api.payments;

public enum PaymentAttributeType {

    SOURCE_TYPE("source_type"),
    C_TOKEN("c_token");

    protected final String dbEnumName;

    private PaymentAttributeType(String dbEnum) {
        this.dbEnumName = dbEnum;
    }

    public String getDbEnumName() {
        return dbEnumName;
    }

    /**
     * Looks up the constant by database name ignoring case, so "C_TOKEN" or "c_token" gives
     * C_TOKEN; an unmatched string makes valueOf throw IllegalArgumentException, and null makes it
     * throw NullPointerException.
     */
    public static PaymentAttributeType fromString(String str)
        throws IllegalArgumentException {
        if (str != null) {
            for (PaymentAttributeType e : PaymentAttributeType.values()) {
                if (str.equalsIgnoreCase(e.dbEnumName)) {
                    return e;
                }
            }
        }
        return PaymentAttributeType.valueOf(str);
    }
}
