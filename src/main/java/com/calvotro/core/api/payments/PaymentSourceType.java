/*
 * Maps payment source types to their database names and back.
 */
package com.calvotro.core.api.payments;

public enum PaymentSourceType {

	ECOMM("ecomm"),
	S2P("s2p");

	protected final String dbEnumName;

	private PaymentSourceType(String dbEnum) {
		this.dbEnumName = dbEnum;
	}

	public String getDbEnumName() {
		return dbEnumName;
	}

	/**
	 * Finds the constant by database name ignoring case, so "ECOMM" or "ecomm" gives ECOMM; any
	 * other string, or null, makes valueOf throw.
	 */
	public static PaymentSourceType fromString(String str)
			throws IllegalArgumentException {
		if (str != null) {
			for (PaymentSourceType e : PaymentSourceType.values()) {
				if (str.equalsIgnoreCase(e.dbEnumName)) {
					return e;
				}
			}
		}
		return PaymentSourceType.valueOf(str);
	}
}
