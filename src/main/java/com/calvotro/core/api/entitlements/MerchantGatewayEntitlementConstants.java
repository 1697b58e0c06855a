/*
 * Names the gateway entitlements a merchant can hold, as card brands and feature flags, plus plan
 * codes and single-letter service types. getEntitlementNames gives the full recognized list and
 * getFeatureEntitlements the feature subset. isValidEntitlement checks membership in the first,
 * and isCardBrand treats anything outside the second as a brand. getSynonomousName maps an
 * alternate spelling to its canonical constant before such checks, and the brand predicates
 * compare exact strings.
 */
package com.calvotro.core.api.entitlements;

import java.util.HashMap;
import java.util.Map;

public class MerchantGatewayEntitlementConstants {

    public static final String MASTERCARD = "MASTERCARD";
    public static final String MAESTRO = "MAESTRO";
    public static final String GLOBAL_ALT_MOPS = "GLOBAL ALTERNATIVE METHOD OF PAYMENTS";

    public static final String ALIPAY_PLAN_CODE = "004";
    public static final String WECHAT_PLAN_CODE = "005";

    public static final String VISA = "VISA";
    public static final String WRIGHT_EXPRESS = "WRIGHT EXPRESS";
    public static final String VOYAGER = "VOYAGER";
    public static final String FLEETCOR = "FLEETCOR";
    public static final String FLEETONE = "FLEETONE";
    public static final String DISCOVER = "DISCOVER";
    public static final String DINERS_CLUB = "DINERS CLUB";
    public static final String DINERSCLUB = "DINERSCLUB";

    /**
     * Maps alternate spelling to canonical name; it is filled once in the static block and only
     * read afterwards.
     */
    private static Map<String, String> SYNONYMS = new HashMap<String,String>();
    static {
        SYNONYMS.put(DINERSCLUB, DINERS_CLUB);
    }
    /**
     * Returns the canonical name or the input unchanged, e.g. DINERSCLUB becomes DINERS CLUB while
     * VISA stays VISA; a null input returns null.
     */
    public static String getSynonomousName(String mcgName) {
        String name = SYNONYMS.get(mcgName);
        if (name != null) {
            return name;
        }
        return mcgName;
    }

    public static final String AMEX = "AMEX";
    public static final String AMEX_OB = "AMEX OPT BLUE";
    public static final String EDS = "EDS";
    public static final String TELECHECK = "TELECHECK";
    public static final String PURCHASE_CARD = "PURCHASE CARD";
    public static final String EBT = "EBT";
    public static final String UNFUNDED_STORED_VALUE = "UNFUNDED STORED VALUE";
    public static final String JCB = "JCB";
    public static final String DCC = "DCC";

    //Feature Entitlements
    public static final String MANUAL_CARD_ENTRY = "MANUAL ENTRY";
    public static final String MOTO = "MOTO";
    public static final String CASHBACK = "CASHBACK";
    public static final String SNAP = "SNAP";
    public static final String MANUAL_REFUND = "MANUAL_REFUND";
    public static final String SIGNATURE_DEBIT = "SIGNATURE DEBIT";
    public static final String PREAUTH = "PREAUTH";
    public static final String SERVICE_TYPE_FULL_SERVICE = "F";
    public static final String SERVICE_TYPE_REVERSE_PIP = "R";
    public static final String SERVICE_TYPE_INFO_ONLY = "I";
    public static final String SERVICE_TYPE_AUTH_ONLY = "A";
    public static final String SERVICE_TYPE_MEMO_POST = "M";
    public static final String SERVICE_TYPE_DEPOSIT_AUTH = "D";
    public static final String SERVICE_TYPE_NONE = "N";

    /**
     * Builds a new array on each call, so callers may change it without effect here. DINERSCLUB,
     * SNAP, SIGNATURE_DEBIT, the plan codes and the service types are not in it.
     */
    public static String[] getEntitlementNames() {
        String[] retArray = new String[] {
          MASTERCARD, MAESTRO, VISA, DISCOVER, DINERS_CLUB, AMEX, JCB,
          AMEX_OB, EDS, TELECHECK, PURCHASE_CARD, EBT, MANUAL_CARD_ENTRY, UNFUNDED_STORED_VALUE,
          VOYAGER, WRIGHT_EXPRESS, FLEETCOR, FLEETONE, MOTO, CASHBACK, MANUAL_REFUND, DCC, PREAUTH
        };
        return retArray;
    }

    /**
     * Returns the feature subset; every entry here also appears in getEntitlementNames.
     */
    public static String[] getFeatureEntitlements() {
        String[] retArray = new String[] {
                MOTO, CASHBACK, MANUAL_CARD_ENTRY, MANUAL_REFUND, DCC, PREAUTH
        };
        return retArray;
    }

    /**
     * cardBrand must be non-null because equals is called on it, and the match is exact and
     * case-sensitive.
     */
    public static boolean isFDGiftCard(String cardBrand) {
        if (cardBrand.equals(UNFUNDED_STORED_VALUE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same non-null and exact-match rule as isFDGiftCard, against EDS.
     */
    public static boolean isPINDebit(String cardBrand) {
        if (cardBrand.equals(EDS)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same non-null and exact-match rule, against EBT.
     */
    public static boolean isEBT(String cardBrand) {
        if (cardBrand.equals(EBT)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans the names linearly. A null argument returns false, and DINERSCLUB is false unless
     * first passed through getSynonomousName.
     */
    public static boolean isValidEntitlement(String entitlement) {
        String[] entitlements = getEntitlementNames();

        for (String merchantGatewayEntitlement : entitlements ) {
            if (merchantGatewayEntitlement.equals(entitlement)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is not a membership test: any non-null string outside the feature list returns true,
     * even an unknown one. A null argument throws because equals is called on it.
     */
    public static boolean isCardBrand(String entitlement) {
        String[] featureEntitlements = getFeatureEntitlements();

        for (String featureEntitlement : featureEntitlements) {
            if (entitlement.equals(featureEntitlement)) {
                return false;
            }
        }
        return true;
    }
}
