/*
 * Maps known payment application identifiers, each given as a hex string, to enum constants that
 * hold the decoded bytes, debit and common flags, and an optional CardType. A lookup starts in
 * fromString, which decodes the hex and passes the bytes to valueOf. valueOf tries each constant's
 * bytes as a prefix, in declaration order, and returns the first match. Because the first match
 * wins, the order of the constants is part of the lookup rules.
 */
package com.calvotro.core.api.terminal;

import com.calvotro.core.CardType;
import com.calvotro.core.external.tlv.emv.Type;

import java.util.Arrays;

public enum ApplicationIdentifier {
    VISA_CREDIT_OR_DEBIT("A0000000031010"),
    VISA_ELECTRON("A0000000032010"),
    VISA_V_PAY("A0000000032020"),
    VISA_PLUS("A0000000038010"),
    VISA_COMMON_DEBIT_AID("A0000000980840", true, true),
    VISA_INTERLINK_DEBIT("A0000000033010", true, false),
    MASTERCARD_CREDIT_OR_DEBIT("A0000000041010", false, false, CardType.MC),
    MASTERCARD_MAESTRO("A0000000043060", true, false, CardType.MAESTRO),
    MASTERCARD_CIRRUS("A0000000046000", false, false, CardType.MC),
    MASTERCARD_MAESTRO_COMMON_DEBIT_AID("A0000000042203", true, true, CardType.MC),
    MASTERCARD_MAESTRO_UK_SWITCH("A0000000050001", false, false, CardType.MC),
    AMERICAN_EXPRESS("A00000002501"),
    LINK_UK_ATM("A0000000291010"),
    CB_FRANCE_CREDIT_OR_DEBIT("A0000000421010"),
    CB_FRANCE_CD_DEBIT_ONLY("A0000000422010"),
    JCB("A0000000651010"),
    DANKORT_DENMARK("A0000001211010"),
    CO_GE_BAN_ITALY("A0000001410001"),
    DINERS_CLUB_DISCOVER("A0000001523010"),
    DISCOVER_COMMON_DEBIT_AID("A0000001524010", true, true),
    BANRISUL_BRAZIL("A0000001544442"),
    GOOD_CARD_BRAZIL("A0000005081214"),
    SPAN2_SAUDI_ARABIA("A00000022820101010"),
    INTERAC_CANADA("A0000002771010", true, false, CardType.INTERAC),
    DISCOVER("A0000003241010"),
    UNION_PAY_DEBIT("A000000333010101", true, false, CardType.CHINA_UNION_PAY),
    UNION_PAY_CREDIT("A000000333010102", CardType.CHINA_UNION_PAY),
    UNION_PAY_QUASI_CREDIT("A000000333010103", CardType.CHINA_UNION_PAY),
    UNION_PAY_ELECTRONIC_CASH("A000000333010106", CardType.CHINA_UNION_PAY),
    UNION_PAY_COMMON_DEBIT("A000000333010108", true, true, CardType.CHINA_UNION_PAY),
    /**
     * ZKA_GERMANY_GIROCARD and EAPS_BANCOMAT_ITALY must stay above EAPS_ZKA_GERMANY_GIROCARD,
     * whose 7 bytes are a prefix of both; if they were moved below it, valueOf could never return
     * them.
     */
    ZKA_GERMANY_GIROCARD("A0000003591010028001"),
    EMV5_ZKA_GERMANY_GIROCARD("D27600002547410100"),
    EAPS_BANCOMAT_ITALY("A00000035910100380"),
    EAPS_ZKA_GERMANY_GIROCARD("A0000003591010"),
    VERVE_NIGERIA("A0000003710001"),
    THE_EXCHANGE_NETWORK_ATM_NETWORK("A0000004391010"),
    RUPAY_INDIA("A0000005241010"),
    PRO100_RUSSIA("A0000004320001");

    private byte[] aid;
    private boolean isDebit;
    private boolean isCommon;
    private CardType cardType;

    /**
     * These constructors chain down to the four-argument one; omitted flags default to false and
     * an omitted CardType stays null, so getCardType returns null for those constants.
     */
    ApplicationIdentifier(String hexValue) {
        this(hexValue, false, false, null);
    }

    ApplicationIdentifier(String hexValue, CardType cardType) {
        this(hexValue, false, false, cardType);
    }

    ApplicationIdentifier(String hexValue, boolean isDebit, boolean isCommon) {
        this(hexValue, isDebit, isCommon, null);
    }

    ApplicationIdentifier(String hexValue, boolean isDebit, boolean isCommon, CardType cardType) {
        // Decoded once per constant at class load, two hex characters per byte, so
        // "A0000000031010" becomes 7 bytes.
        aid = Type.hexStringToByteArray(hexValue);
        this.isDebit = isDebit;
        this.isCommon = isCommon;
        this.cardType = cardType;
    }

    public CardType getCardType() {
        return cardType;
    }

    public static String getReceiptString(String aid) {
        ApplicationIdentifier applicationIdentifier = ApplicationIdentifier.fromString(aid);
        if (applicationIdentifier == null) {
            return aid;
        }
        return aid;
    }

    public static ApplicationIdentifier fromString(String strAid) {
        ApplicationIdentifier rv = null;
        // A null or odd-length string returns null without decoding, since an odd count of hex
        // digits cannot form whole bytes.
        if (strAid != null && (strAid.length() % 2) == 0) {
            rv = ApplicationIdentifier.valueOf(Type.hexStringToByteArray(strAid));
        }
        return rv;
    }

    /**
     * Example: the 10 bytes of A0000003591010028001 match ZKA_GERMANY_GIROCARD first. The 7 bytes
     * of A0000003591010 alone are shorter than that constant and EAPS_BANCOMAT_ITALY, so both are
     * skipped and EAPS_ZKA_GERMANY_GIROCARD matches. Input bytes past the matched prefix are
     * ignored, and a null array throws NullPointerException.
     */
    public static ApplicationIdentifier valueOf(byte[] aid) {
        // Matches on the known AID being a prefix of the given bytes
        for (ApplicationIdentifier appId : values()) {
                // Skipping constants longer than the input also keeps copyOfRange from padding the
                // copy with zero bytes.
                if (aid.length < appId.aid.length) continue;
                if (Arrays.equals(Arrays.copyOfRange(aid, 0, appId.aid.length), appId.aid)) {
                    return appId;
                }
        }
        return null;
    }

    public String getHexValue() {
        return Type.bytesToHexString(aid);
    }

    public byte[] getByteValue() {
        return aid;
    }

    public boolean isDebit() {
        return isDebit;
    }

    public boolean isCommon() {
        return isCommon;
    }
}
