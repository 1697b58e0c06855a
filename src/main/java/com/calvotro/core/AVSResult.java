/*
 * Turns an address-verification code from a payment gateway into one of these outcomes.
 * getAVSResultByGatewayAndCard chooses the decoder from the gateway name, ignoring case. "IPG"
 * codes are decoded on their own by fromIpgString. "FDCRC" and "FDCRCIP" codes go to
 * fromFdcrcValueAndCard, which reads the same letter differently for each card network. Both
 * decoders match codes exactly and case-sensitively. The IPG path returns null for null, empty or
 * unknown codes; the FDCRC path returns null only when the code or the card type is null.
 */
package com.calvotro.core;

/**
 * AVS results are returned by Acquirer/Issuers and PaymentGateway as a short code.
 */

public enum AVSResult {

	SUCCESS,
	ZIP_CODE_MATCH,
	ZIP_CODE_MATCH_ADDRESS_NOT_CHECKED,
	ADDRESS_MATCH,
	ADDRESS_MATCH_ZIP_NOT_CHECKED,

	NEITHER_MATCH,
	SERVICE_FAILURE,
	SERVICE_UNAVAILABLE,

	NOT_CHECKED,

	ZIP_CODE_NOT_MATCHED_ADDRESS_NOT_CHECKED,
	ADDRESS_NOT_MATCHED_ZIP_CODE_NOT_CHECKED;

	/**
	 * A null or unrecognized gateway falls through to null; cardType is used only on the FDCRC
	 * path, so for "IPG" it may hold any value.
	 */
	public static AVSResult getAVSResultByGatewayAndCard(String gateway, String cardType, String avsResultString) {
		if ("IPG".equalsIgnoreCase(gateway)) {
			return fromIpgString(avsResultString);
		}
		if ("FDCRC".equalsIgnoreCase(gateway) || "FDCRCIP".equalsIgnoreCase(gateway)) {
			return fromFdcrcValueAndCard(avsResultString, cardType);
		}
		return null;
	}

	/**
	 * The exact codes fromIpgString accepts; each maps to one result, except that PPX, XXU and XPX
	 * all map to NOT_CHECKED.
	 */
	private static final String PPX = "PPX";
	private static final String XXU = "XXU";
	private static final String YYY = "YYY";
	private static final String YNA = "YNA";
	private static final String NYZ = "NYZ";
	private static final String NNN = "NNN";
	private static final String YPX = "YPX";
	private static final String PYX = "PYX";
	private static final String NPX = "NPX";
	private static final String PNX = "PNX";
	private static final String XPX = "XPX";

	public static AVSResult fromIpgString(String val) {
		AVSResult result = null;
		// Null or empty input returns null before any comparison, as does any code not listed
		// below, e.g. "yyy" in lower case.
		if (val == null || val.isEmpty()) {
			return result;
		}
		if (val.equals(PPX) || val.equals(XXU) || val.equals(XPX)) {
			result = NOT_CHECKED;
		} else if (val.equals(YYY)) {
			result = SUCCESS;
		} else if (val.equals(YNA)) {
			result = ADDRESS_MATCH;
		} else if (val.equals(NYZ)) {
			result = ZIP_CODE_MATCH;
		} else if (val.equals(NNN)) {
			result = NEITHER_MATCH;
		} else if (val.equals(YPX)) {
			result = ADDRESS_MATCH_ZIP_NOT_CHECKED;
		} else if (val.equals(PYX)) {
			result = ZIP_CODE_MATCH_ADDRESS_NOT_CHECKED;
		} else if (val.equals(NPX)) {
			result = ADDRESS_NOT_MATCHED_ZIP_CODE_NOT_CHECKED;
		} else if (val.equals(PNX)) {
			result = ZIP_CODE_NOT_MATCHED_ADDRESS_NOT_CHECKED;
		}
		return result;
	}

	/**
	 * The card type is matched against CardType names exactly, e.g. "VISA" but not "Visa". Once
	 * both inputs are non-null a result is always returned: unlisted letters and unlisted card
	 * types fall back to SERVICE_UNAVAILABLE.
	 */
	public static AVSResult fromFdcrcValueAndCard(String val, String cardType) {
		AVSResult result = null;
		if (cardType == null || val == null) {
			return result;
		}
		if (CardType.VISA.name().equals(cardType)) {
			if (val.equals("A") || val.equals("B")) {
				result = ADDRESS_MATCH;
			} else if (val.equals("N") || val.equals("C")) {
				result = NEITHER_MATCH;
			} else if (val.equals("P") || val.equals("Z")) {
				result = ZIP_CODE_MATCH;
			} else if (val.equals("Y")) {
				result = SUCCESS;
			} else if (val.equals("R")) {
				result = SERVICE_FAILURE;
			} else if (val.equals("S") || val.equals("U") || val.equals("D") || val.equals("F") || val.equals("G") || val.equals("I") || val.equals("M")) {
				result = SERVICE_UNAVAILABLE;
			} else {
				result = SERVICE_UNAVAILABLE;
			}
		} else if (CardType.MC.name().equals(cardType)) {
			if (val.equals("A")) {
				result = ADDRESS_MATCH;
			} else if (val.equals("E")) {
				result = SERVICE_FAILURE;
			} else if (val.equals("N")) {
				result = NEITHER_MATCH;
			} else if (val.equals("R")) {
				result = NEITHER_MATCH;
			} else if (val.equals("W")) {
				result = ZIP_CODE_MATCH;
			} else if (val.equals("Z")) {
				result = ZIP_CODE_MATCH;
			} else if (val.equals("X")) {
				result = SUCCESS;
			} else if (val.equals("Y")) {
				result = SUCCESS;
			} else if (val.equals("S") || val.equals("U") ||
					val.equals("B") || val.equals("C") || val.equals("D") ||
					val.equals("F") || val.equals("G") || val.equals("I") ||
					val.equals("M") || val.equals("P")) {
				result = SERVICE_UNAVAILABLE;
			} else {
				result = SERVICE_UNAVAILABLE;
			}
		} else if (CardType.AMEX.name().equals(cardType)) {
			if (val.equals("A") || val.equals("O") || val.equals("F")) {
				result = ADDRESS_MATCH;
			} else if (val.equals("N") || val.equals("W")) {
				result = NEITHER_MATCH;
			} else if (val.equals("R")) {
				result = SERVICE_FAILURE;
			} else if (val.equals("Y") || val.equals("M") || val.equals("E")) {
				result = SUCCESS;
			} else if (val.equals("Z") || val.equals("L") || val.equals("D")) {
				result = ZIP_CODE_MATCH;
			} else if (val.equals("K") || val.equals("S") || val.equals("U")) {
				result = SERVICE_UNAVAILABLE;
			} else {
				result = SERVICE_UNAVAILABLE;
			}
		} else if (CardType.DISCOVER.name().equals(cardType) || CardType.JCB.name().equals(cardType) || CardType.CHINA_UNION_PAY.name().equals(cardType)) {
			// For these networks "A" is SUCCESS and "Y" is ADDRESS_MATCH, the reverse of the Visa
			// branch, so a code cannot be read without its card type.
			if (val.equals("A")) {
				result = SUCCESS;
			} else if (val.equals("N")) {
				result = NEITHER_MATCH;
			} else if (val.equals("R")) {
				result = SERVICE_FAILURE;
			} else if (val.equals("W") || val.equals("X") || val.equals("Z")) {
				result = ZIP_CODE_MATCH;
			} else if (val.equals("Y")) {
				result = ADDRESS_MATCH;
			} else if (val.equals("T") || val.equals("U") || val.equals("S") || val.equals("G")) {
				result = SERVICE_UNAVAILABLE;
			} else {
				result = SERVICE_UNAVAILABLE;
			}
		} else if (CardType.DINERS_CLUB.name().equals(cardType) ||
				CardType.MAESTRO.name().equals(cardType) ||
				CardType.SOLO.name().equals(cardType) ||
				CardType.LASER.name().equals(cardType) ||
				CardType.CHINA_UNION_PAY.name().equals(cardType) ||
				CardType.CARTE_BLANCHE.name().equals(cardType) ||
				CardType.GIFT_CARD.name().equals(cardType)) {
			// These card types get SERVICE_UNAVAILABLE whatever the code value is.
			result = SERVICE_UNAVAILABLE;
		} else {
			// Types not named above, such as UNKNOWN, EBT or OTHER, end here, as does any string
			// that is not a CardType name.
			result = SERVICE_UNAVAILABLE;
		}

		return result;
	}
}
