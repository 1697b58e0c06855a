/*
 * Maps order extra types to their database names and back.
 */
package com.calvotro.core.api.orders;

public enum ExtraType {
    OVERRIDE_INFO("override_info");

    protected final String dbEnumName;

    private ExtraType(String dbEnum) {
        this.dbEnumName = dbEnum;
    }

    public String getDbEnumName() {
        return dbEnumName;
    }

    /**
     * Returns the constant whose database name equals str ignoring case, so "Override_Info" gives
     * OVERRIDE_INFO; an unmatched string reaches valueOf, which throws IllegalArgumentException,
     * and null skips the loop and makes valueOf throw NullPointerException.
     */
    public static ExtraType fromString(String str) throws IllegalArgumentException {
        if (str != null) {
            for (ExtraType extraType : ExtraType.values()) {
                if (str.equalsIgnoreCase(extraType.dbEnumName)) {
                    return extraType;
                }
            }
        }
        return ExtraType.valueOf(str);
    }
}
