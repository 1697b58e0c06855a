/*
 * Maps each payment extra type to its lowercase database name and back.
 */
package com.calvotro.core.api.payments;

public enum ExtraType {

	GERMAN_INFO("german_info"),
	APPLICATION_TRACKING("application_tracking"),
	CASH_ADVANCE_EXTRA("cash_advance_extra"),
	TRANSACTION_INFO("transaction_info"),
	SIGNATURE_DISCLAIMER("signature_disclaimer"),
	// List of associated payments.
	ASSOCIATED_PAYMENTS("associated_payments"),
	// 3DS transaction information.
	THREE_D_SECURE_INFO("three_d_secure_info");

	protected final String dbEnumName;

	private ExtraType(String dbEnum) {
		this.dbEnumName = dbEnum;
	}

	public String getDbEnumName() {
		return dbEnumName;
	}

	/**
	 * Returns the first constant whose database name equals str ignoring case, so
	 * "Transaction_Info" gives TRANSACTION_INFO; an unmatched string falls through to valueOf,
	 * which throws IllegalArgumentException, and for null valueOf throws NullPointerException.
	 */
	public static ExtraType fromString(String str)
			throws IllegalArgumentException {
		if (str != null) {
			for (ExtraType e : ExtraType.values()) {
				if (str.equalsIgnoreCase(e.dbEnumName)) {
					return e;
				}
			}
		}
		return ExtraType.valueOf(str);
	}
}
