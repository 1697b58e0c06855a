/*
 * Maps a card-verification code from a named gateway to one of four outcomes, returning null for
 * an unknown gateway or code. getCVVResultByGatewayApi picks fromIpgCode for "IPG" and
 * fromFdcrcCode for "FDCRC" or "FDCRCIP", ignoring case.
 */
package com.calvotro.core;

public enum CVVResult {
	SUCCESS,
	FAILURE,
	NOT_PROCESSED,
	NOT_PRESENT;

	public static CVVResult getCVVResultByGatewayApi(String cvvSignalValue, String gateway) {
		if ("IPG".equalsIgnoreCase(gateway)) {
			return fromIpgCode(cvvSignalValue);
		}
		if ("FDCRC".equalsIgnoreCase(gateway) || "FDCRCIP".equalsIgnoreCase(gateway)) {
			return fromFdcrcCode(cvvSignalValue);
		}
		return null;
	}

	public static CVVResult fromIpgCode(String code) {
		// Only "M" is compared case-sensitively, so "n" gives FAILURE but "m" gives null. A null
		// code matches nothing and returns null.
		if ("M".equals(code)) {
			return SUCCESS;
		} else if ("N".equalsIgnoreCase(code)) {
			return FAILURE;
		} else if ("S".equalsIgnoreCase(code)) {
			return NOT_PRESENT;
		} else if ("P".equalsIgnoreCase(code)) {
			return NOT_PROCESSED;
		} else if ("X".equalsIgnoreCase(code)) {
			return NOT_PROCESSED;
		} else if ("U".equalsIgnoreCase(code)) {
			return NOT_PROCESSED;
		}
		return null;
	}

	public static CVVResult fromFdcrcCode(String code) {
		// Codes are compared ignoring case; three different codes all give NOT_PROCESSED.
		if ("Match".equalsIgnoreCase(code)) {
			return SUCCESS;
		} else if ("NoMtch".equalsIgnoreCase(code)) {
			return FAILURE;
		} else if ("NotPrc".equalsIgnoreCase(code)) {
			return NOT_PROCESSED;
		} else if ("NotPrv".equalsIgnoreCase(code)) {
			return NOT_PRESENT;
		} else if ("NotPrt".equalsIgnoreCase(code)) {
			return NOT_PROCESSED;
		} else if ("Unknwn".equalsIgnoreCase(code)) {
			return NOT_PROCESSED;
		}
		return null;
	}
}
