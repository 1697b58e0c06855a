/*
 * Holds terminal settings as strings keyed by Param and turns them into two outputs: a key/value
 * text built from the keys table, and a binary EMV parameter packet. toEmvParams first removes
 * block-listed AIDs from values, which changes this object. It then fills three tag lists: ordered
 * EMV tags, terminal tags (custom settings plus the grouped contact AIDs) and grouped contactless
 * CPE tags. toEmvPacket writes these lists behind a six-byte length header. Per-AID settings live
 * in numbered Param members, found by building the member name from a slot or pair number. The
 * accessors parse leniently, giving false or null where the text is not a number.
 */
package com.calvotro.core.api.terminal.fd40;

import com.calvotro.core.external.tlv.clover.ByteUtils;
import com.calvotro.core.external.tlv.emv.GenericTag;
import com.calvotro.core.external.tlv.emv.GenericTagCollection;
import com.calvotro.core.external.tlv.emv.Tag;
import com.calvotro.core.external.tlv.emv.TagCollection;
import com.calvotro.core.external.tlv.emv.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a map of terminal parameters and methods to merge them into terminal format.
 * To get the merged terminal parameters use {@code generateMergedParams}.
 */
public class TerminalParams implements Serializable {

    /**
     * An enum that lists the parameters that can be configured.
     */
    public enum Param {
        /**
         * Only members that appear in keys are written by generateMergedParams, and toEmvParams
         * reads a different subset, so a member may reach neither output.
         */
        MIN_SALE_AMOUNT,
        MAX_SALE_AMOUNT,
        MIN_REFUND_AMOUNT,
        MAX_REFUND_AMOUNT,
        MAX_CASHBACK_AMOUNT,
        MAX_TIP_AMOUNT,
        MERCH_CAT_CODE,
        ACQUIRER_ID,
        CURRENCY_CODE,
        MERCHANT_LANGUAGE,
        TERMINAL_COUNTRY,
        FALLBACK_ALLOWED,
        PIN_BYPASS_ALLOWED,

        PIN_BYPASS_NO_PROMPT,

        TRANSARMOR_KEY,

        /**
         * A '^' delimited group of seven EMV acquirer data fields, numbered in sequence from 0:
         * 0 - Random transaction threshold (decimal)
         * 1 - Random transaction target percentage (decimal)
         * 2 - Random transaction maximum target percentage (decimal)
         * 3 - Terminal type (hex)
         * 4 - Merchant category code (hex)
         * 5 - Terminal capabilities (hex)
         * 6 - Additional terminal capabilities (hex)
         */
        EMV_ACQUIRER_DATA,
        MERCHANT_ID,
        MERCHANT_NAME,
        POSTAL_CODE,
        ENABLE_CONTACTLESS,

        /**
         * Supported contactless AIDs, delimited by '^'. Entries come in pairs and the AID is the first
         * element of each pair.
         */
        SUPPORTED_AIDS,
        MAX_CONTACTLESS_AMOUNT,
        MSD_CVM_LIMITS,
        DRL_1,
        DRL_2,
        DRL_3,
        DRL_4,
        SALE_ALLOWED,
        REFUND_ALLOWED,
        ADMIN_PIN,
        ADMIN_PUK,
        SERVICE_PUK,
        GDS_DLDID,
        DAYLIGHT_CONFIG,
        SERVICE_PIN,

        CASHBACK_ALLOWED,
        DEBIT_ALLOWED,
        DECLINE_ON_COMMS_FAILURE,
        SIMULATE_DECLINE_ON_COMMS_FAIL,
        CVM_MASK,
        EMV_FALLBACK_DISABLE_ICC,
        EMV_FALLBACK_MSR_LIMIT,
        MSR_BLOCKED_SERVICECODES,
        FORCE_COMMON_AID,

        /**
         * Contact AID config, a '^' delimited list of eight attributes:
         * AID, floor limit (decimal), DDOL, TDOL, TAC default, TAC denial, TAC online and application version
         * number (its last character is dropped).
         */
        AID_1,
        AID_2,
        AID_3,
        AID_4,
        AID_5,
        AID_6,
        AID_7,
        AID_8,
        AID_9,
        AID_10,
        AID_11,
        AID_12,
        AID_13,
        AID_14,
        AID_15,
        AID_16,
        AID_17,
        AID_18,
        AID_19,
        AID_20,
        AID_TAG_1,
        AID_TAG_2,
        AID_TAG_3,
        AID_TAG_4,
        AID_TAG_5,
        AID_TAG_6,
        AID_TAG_7,
        AID_TAG_8,
        AID_TAG_9,
        AID_TAG_10,
        /**
         * Contactless per-pair settings. The number N is the Nth pair in SUPPORTED_AIDS, counted
         * from 1 and including pairs whose AID was blanked by the block list, not the AID's slot
         * among the surviving AIDs.
         */
        AID_CL_1,
        AID_CL_2,
        AID_CL_3,
        AID_CL_4,
        AID_CL_5,
        AID_CL_6,
        AID_CL_7,
        AID_CL_8,
        AID_CL_9,
        AID_CL_10,
        AID_CL_11,
        AID_CL_12,
        AID_CL_13,
        AID_CL_14,
        AID_CL_15,
        AID_CL_16,
        AID_CL_17,
        AID_CL_18,
        AID_CL_19,
        AID_CL_20,
        /**
         * The _1 to _20 suffixes of this and the other per-AID groups are found by building the
         * name from a number and calling valueOf. Renaming, renumbering or dropping a member makes
         * that lookup throw IllegalArgumentException.
         */
        AID_OPTIONAL_1,
        AID_OPTIONAL_2,
        AID_OPTIONAL_3,
        AID_OPTIONAL_4,
        AID_OPTIONAL_5,
        AID_OPTIONAL_6,
        AID_OPTIONAL_7,
        AID_OPTIONAL_8,
        AID_OPTIONAL_9,
        AID_OPTIONAL_10,
        AID_OPTIONAL_11,
        AID_OPTIONAL_12,
        AID_OPTIONAL_13,
        AID_OPTIONAL_14,
        AID_OPTIONAL_15,
        AID_OPTIONAL_16,
        AID_OPTIONAL_17,
        AID_OPTIONAL_18,
        AID_OPTIONAL_19,
        AID_OPTIONAL_20,
        AID_TAG_FILTER_1,
        AID_TAG_FILTER_2,
        AID_TAG_FILTER_3,
        AID_TAG_FILTER_4,
        AID_TAG_FILTER_5,
        AID_TAG_FILTER_6,
        AID_TAG_FILTER_7,
        AID_TAG_FILTER_8,
        AID_TAG_FILTER_9,
        AID_TAG_FILTER_10,
        AID_TAG_FILTER_11,
        AID_TAG_FILTER_12,
        AID_TAG_FILTER_13,
        AID_TAG_FILTER_14,
        AID_TAG_FILTER_15,
        AID_TAG_FILTER_16,
        AID_TAG_FILTER_17,
        AID_TAG_FILTER_18,
        AID_TAG_FILTER_19,
        AID_TAG_FILTER_20,
        AID_CL_FILTER_1,
        AID_CL_FILTER_2,
        AID_CL_FILTER_3,
        AID_CL_FILTER_4,
        AID_CL_FILTER_5,
        AID_CL_FILTER_6,
        AID_CL_FILTER_7,
        AID_CL_FILTER_8,
        AID_CL_FILTER_9,
        AID_CL_FILTER_10,
        AID_CL_FILTER_11,
        AID_CL_FILTER_12,
        AID_CL_FILTER_13,
        AID_CL_FILTER_14,
        AID_CL_FILTER_15,
        AID_CL_FILTER_16,
        AID_CL_FILTER_17,
        AID_CL_FILTER_18,
        AID_CL_FILTER_19,
        AID_CL_FILTER_20,
        AID_EXCLUDE_1,
        AID_EXCLUDE_2,
        AID_EXCLUDE_3,
        AID_EXCLUDE_4,
        AID_EXCLUDE_5,
        AID_EXCLUDE_6,
        AID_EXCLUDE_7,
        AID_EXCLUDE_8,
        AID_EXCLUDE_9,
        AID_EXCLUDE_10,
        AID_EXCLUDE_11,
        AID_EXCLUDE_12,
        AID_EXCLUDE_13,
        AID_EXCLUDE_14,
        AID_EXCLUDE_15,
        AID_EXCLUDE_16,
        AID_EXCLUDE_17,
        AID_EXCLUDE_18,
        AID_EXCLUDE_19,
        AID_EXCLUDE_20,
        AID_PARTIAL_1,
        AID_PARTIAL_2,
        AID_PARTIAL_3,
        AID_PARTIAL_4,
        AID_PARTIAL_5,
        AID_PARTIAL_6,
        AID_PARTIAL_7,
        AID_PARTIAL_8,
        AID_PARTIAL_9,
        AID_PARTIAL_10,
        AID_PARTIAL_11,
        AID_PARTIAL_12,
        AID_PARTIAL_13,
        AID_PARTIAL_14,
        AID_PARTIAL_15,
        AID_PARTIAL_16,
        AID_PARTIAL_17,
        AID_PARTIAL_18,
        AID_PARTIAL_19,
        AID_PARTIAL_20,

        /**
         * The CVM mask of AIDs.
         */
        AID_CVM_MASK_1,
        AID_CVM_MASK_2,
        AID_CVM_MASK_3,
        AID_CVM_MASK_4,
        AID_CVM_MASK_5,
        AID_CVM_MASK_6,
        AID_CVM_MASK_7,
        AID_CVM_MASK_8,
        AID_CVM_MASK_9,
        AID_CVM_MASK_10,
        AID_CVM_MASK_11,
        AID_CVM_MASK_12,
        AID_CVM_MASK_13,
        AID_CVM_MASK_14,
        AID_CVM_MASK_15,
        AID_CVM_MASK_16,
        AID_CVM_MASK_17,
        AID_CVM_MASK_18,
        AID_CVM_MASK_19,
        AID_CVM_MASK_20,
        AID_TAG_PARTIAL_1,
        AID_TAG_PARTIAL_2,
        AID_TAG_PARTIAL_3,
        AID_TAG_PARTIAL_4,
        AID_TAG_PARTIAL_5,
        AID_TAG_PARTIAL_6,
        AID_TAG_PARTIAL_7,
        AID_TAG_PARTIAL_8,
        AID_TAG_PARTIAL_9,
        AID_TAG_PARTIAL_10,
        AID_TAG_PARTIAL_11,
        AID_TAG_PARTIAL_12,
        AID_TAG_PARTIAL_13,
        AID_TAG_PARTIAL_14,
        AID_TAG_PARTIAL_15,
        AID_TAG_PARTIAL_16,
        AID_TAG_PARTIAL_17,
        AID_TAG_PARTIAL_18,
        AID_TAG_PARTIAL_19,
        AID_TAG_PARTIAL_20,

        /**
         * The cashback CVM mask of AIDs.
         */
        AID_CASHBACK_CVM_MASK_1,
        AID_CASHBACK_CVM_MASK_2,
        AID_CASHBACK_CVM_MASK_3,
        AID_CASHBACK_CVM_MASK_4,
        AID_CASHBACK_CVM_MASK_5,
        AID_CASHBACK_CVM_MASK_6,
        AID_CASHBACK_CVM_MASK_7,
        AID_CASHBACK_CVM_MASK_8,
        AID_CASHBACK_CVM_MASK_9,
        AID_CASHBACK_CVM_MASK_10,
        AID_CASHBACK_CVM_MASK_11,
        AID_CASHBACK_CVM_MASK_12,
        AID_CASHBACK_CVM_MASK_13,
        AID_CASHBACK_CVM_MASK_14,
        AID_CASHBACK_CVM_MASK_15,
        AID_CASHBACK_CVM_MASK_16,
        AID_CASHBACK_CVM_MASK_17,
        AID_CASHBACK_CVM_MASK_18,
        AID_CASHBACK_CVM_MASK_19,
        AID_CASHBACK_CVM_MASK_20,

        /**
         * Disable cashback for an AID. When set to 1, cashback will be disabled for that AID.
         */
        AID_DISABLE_CASHBACK_1,
        AID_DISABLE_CASHBACK_2,
        AID_DISABLE_CASHBACK_3,
        AID_DISABLE_CASHBACK_4,
        AID_DISABLE_CASHBACK_5,
        AID_DISABLE_CASHBACK_6,
        AID_DISABLE_CASHBACK_7,
        AID_DISABLE_CASHBACK_8,
        AID_DISABLE_CASHBACK_9,
        AID_DISABLE_CASHBACK_10,
        AID_DISABLE_CASHBACK_11,
        AID_DISABLE_CASHBACK_12,
        AID_DISABLE_CASHBACK_13,
        AID_DISABLE_CASHBACK_14,
        AID_DISABLE_CASHBACK_15,
        AID_DISABLE_CASHBACK_16,
        AID_DISABLE_CASHBACK_17,
        AID_DISABLE_CASHBACK_18,
        AID_DISABLE_CASHBACK_19,
        AID_DISABLE_CASHBACK_20,

        /**
         * Additional tags for an AID, as hex encoded modified TLV.
         */
        AID_ADDITIONAL_1,
        AID_ADDITIONAL_2,
        AID_ADDITIONAL_3,
        AID_ADDITIONAL_4,
        AID_ADDITIONAL_5,
        AID_ADDITIONAL_6,
        AID_ADDITIONAL_7,
        AID_ADDITIONAL_8,
        AID_ADDITIONAL_9,
        AID_ADDITIONAL_10,
        AID_ADDITIONAL_11,
        AID_ADDITIONAL_12,
        AID_ADDITIONAL_13,
        AID_ADDITIONAL_14,
        AID_ADDITIONAL_15,
        AID_ADDITIONAL_16,
        AID_ADDITIONAL_17,
        AID_ADDITIONAL_18,
        AID_ADDITIONAL_19,
        AID_ADDITIONAL_20,

        /**
         * The AIDs that are allowed PIN bypass while PIN_BYPASS_ALLOWED is not enabled.
         */
        ALLOW_PIN_BYPASS_OVERRIDE_AIDS,
        ENC_TYPE_SRED,
        ENC_FORMAT_SRED,
        BDKID_SRED,
        BDKID_PIN,
        MAC_TX_META_DATA,
        BDK_ID_TX_META,
        FORCE_RKI,
        MSR_CASHBACK_ALLOWED,
        MERCHANT_PAYMENT_OPERATION_MODE,
        TRANSACTION_OPERATION_MODE,
        TERMINAL_ID,
        CVV_SKIP_DISABLED,
        RND_PINPAD_ENABLED,
        DENY_COMPROMISED_TX,

        USE_AUTH_SERVER,
        AUTH_SERVER_PRIMARY,
        AUTH_SERVER_SECONDARY,
        USE_AUTH_AS_COS_FALLBACK,
        TERMINAL_CAPABILITIES_OVERRIDE,
        FORCED_ACCEPTANCE_ENABLED,
        FORCED_ACCEPTANCE_FILTER_ARC,
        TAG_DEFAULTS,
        TERMINAL_CONFIG_REGION,
        TX_TYPE_OVERRIDE,
        GIFT_CARD_BIN_WHITELIST,
        GIFT_CARD_BIN_WHITELIST_SIG,
        ALLOW_EXTERNAL_PED,
        DISALLOW_OFFLINE_PIN,
        DISALLOW_LIMP_MODE,
        OFFLINE_PAYMENTS_AVAILABLE,
        OFFLINE_PAYMENTS_DEFAULT_LIMIT,
        OFFLINE_PAYMENTS_DEFAULT_PROMPT_THRESHOLD,
        OFFLINE_PAYMENTS_MAX_DAYS_ALLOWED_OFFLINE,
        OFFLINE_PAYMENTS_TOTAL_PAYMENTS_LIMIT,
        OFFLINE_PAYMENTS_TOTAL_TRANSACTION_COUNT,
        OFFLINE_PAYMENTS_MAX_LIMIT,
        OFFLINE_PAYMENTS_MAX_TOTAL_PAYMENTS_LIMIT,

        OFFLINE_PAYMENTS_SF_MODE_ALLOWED,
        OFFLINE_PAYMENTS_SF_TRY_ONLINE,
        OFFLINE_PAYMENTS_ENTITLEMENT_CHECK_ENABLED,
        RKI_PROTOCOL_VERSION,
        ONLINE_PIN_FORMAT,
        SPA_CONNECT_TIMEOUT,
        SPA_READ_TIMEOUT,
        SPA_ADDITIONAL_LOGOS,
        DCC_ALLOWED_ICC,
        DCC_ALLOWED_MS,
        DEBIT_KEY_CODE,
        CONTACTLESS_PROCESS_APP_CANDIDATES_ENABLED,
        SPA_PROFILING,
        LANGUAGE_SELECTION_ENABLED,
        VISA_CAID_PIN_MASK_ENABLED,
        ALLOW_ICC_DISABLE,
        DISABLE_MANUAL_CARD_ENTRY,
        TIP1_PERCENTAGE,
        TIP2_PERCENTAGE,
        TIP3_PERCENTAGE,

        SPA_OPTIMIZE_SECURE_TOUCH,
        TRANSACTION_MAC,

        SWIPE_CVV_ENTRY_ENABLED,
        SWIPE_LAST_FOUR_ENTRY_ENABLED,
        PRINTED_MERCHANT_RECEIPT_LOGO_ENABLED,
        CERTIFICATION_MESSAGING,
        FISCAL_INVOICE_NUMBER_ENTRY_ENABLED,

        /**
         * Comma delimited hex AIDs that should use cashback.
         */
        ENFORCE_CASHBACK_AIDS,
        APPLICATION_PREFERENCE_OVERRIDE,
        INSTALLMENTS_ENTRY_ENABLED,
        MSR_SERVICE_CODE_ENABLED,
        ACCOUNT_SELECTION_FOR_MAESTRO_ENABLED,
        DISABLE_CARD_LOGOS,
        ALWAYS_REQUIRE_SIGNATURE,
        BLOCK_PAYMENTS_PAYMENT_CARD_CONFIG_UNAVAILABLE,

        GREETING_MESSAGE_ON_PRINTED_RECEIPT,
        CLIENT_STAN_RANGE,
        STAN_RANGE_LOWER,
        STAN_RANGE_UPPER,
        REQUIRED_NATIONAL_DOCUMENT_ID_ENABLED,
        OFFLINE_DISABLED_CARD_TYPES,
        CARD_PRESENT_REFUND_CARD_TYPES,
        ENFORCE_ONLINE_CARD_TYPES,
        VOIDING_TIMEFRAME_MS,
        NO_MSR_FALLBACK_CARD_TYPES,
        LIMIT_CARD_TYPE_ENTRY_TYPES,
        INTERAC_APPLICATION_SELECTION,
        ENABLE_PAYMENT_CARD_CONFIG,
        ALLOW_PIN_DISABLE,
        MSR_INCLUDE_TRACK1_AND_TRACK2_SRED,
        MANUAL_ENTRY_FALLBACK_ENABLED,
        IS_COMBINED_CONFIG_ENABLED,
        TERMINAL_TAG_DB,

        MSR_REJECT_TRANSACTION_ON_TRACK2_ERROR,
        PREAUTH_SUPPORTS_CVM,
        PAYMENT_PLATFORM_REPORT_ENABLED,

        INVOICE_ID_REGEX,

        PAYMENT_APP_NAME,
        MGMT_PLAN_DOWNLOAD_TIME,
        MGMT_PLAN_DOWNLOAD_WINDOW,
        MTM_UUID,
        VOID_OF_REFUNDS_ENABLED,
        INCREMENTAL_PREAUTH,
        CAPTURE_PREAUTH_ONLY_SMALLER_OR_EQUAL_TO_ORIGINAL_AMOUNT,

        NEXO_REQUEST_CONTAINERS_ENABLED,
        PRIVACY_POLICY,
        NEXO_CONFIG,

        MGMT_PLAN,

        DEBIT_REFUNDS_ENABLED,

        EXTERNAL_AUTH_SERVICE_WHITELIST,

        /**
         * '^' delimited AIDs that are removed before the EMV parameters are built.
         */
        AID_BLOCK_LIST,
        QUICK_CHIP_DEFAULT_AMOUNT,

        MAX_PURCHASE_LIMIT,
        DISALLOW_ALL_CARD_TRANSACTIONS,

        SEND_TERMINAL_ID_TO_GATEWAY,

        STANDARDS_COMPLIANCE_DATA,

        TERMINAL_RKI_REGION,

        TSC_CURRENT,
        TSC_INCREMENT,
        TSC_LOWER_BOUND,
        TSC_UPPER_BOUND,
        TRANSACTION_RISK_MONITORING_ENABLED,

        /**
         * List of AIDs that should be treated as "QuickChip" AIDs.
         */
        QUICK_CHIP_AIDS,
        QUICK_PAY_IDLE_TIMEOUT,
        MAX_TIP_PERCENTAGE,
        GENERATE_CANADA_REVERSAL_REF_NUM,

    }

    /**
     * Maps each Param that has a merged-text key to its four-character key. The LinkedHashMap
     * keeps insertion order, and generateMergedParams writes lines in that order, not in numeric
     * key order (0150 is written before 0110, for example). The map is wrapped unmodifiable, so
     * the table cannot change at runtime.
     */
    public static final Map<Param, String> keys;
    static {
        Map<Param, String> gMap = new LinkedHashMap<>();

        gMap.put(Param.MIN_SALE_AMOUNT, "0001");
        gMap.put(Param.MAX_SALE_AMOUNT, "0002");
        gMap.put(Param.MIN_REFUND_AMOUNT, "0003");
        gMap.put(Param.MAX_REFUND_AMOUNT, "0004");
        gMap.put(Param.MAX_CASHBACK_AMOUNT, "0008");
        gMap.put(Param.MAX_TIP_AMOUNT, "0010");
        gMap.put(Param.SALE_ALLOWED, "0017");
        gMap.put(Param.REFUND_ALLOWED, "0018");
        gMap.put(Param.CURRENCY_CODE, "0035");
        gMap.put(Param.MERCHANT_NAME, "0049");
        gMap.put(Param.POSTAL_CODE, "0053");
        gMap.put(Param.ADMIN_PIN, "0054");
        gMap.put(Param.ADMIN_PUK, "0055");
        gMap.put(Param.MERCHANT_LANGUAGE, "0056");
        gMap.put(Param.FALLBACK_ALLOWED, "0059");
        gMap.put(Param.PIN_BYPASS_ALLOWED, "0060");
        gMap.put(Param.TERMINAL_COUNTRY, "0062");
        gMap.put(Param.CASHBACK_ALLOWED, "0068");
        gMap.put(Param.MERCH_CAT_CODE, "0100");
        gMap.put(Param.SERVICE_PIN, "0101");
        gMap.put(Param.SERVICE_PUK, "0102");
        gMap.put(Param.SUPPORTED_AIDS, "0150");
        gMap.put(Param.MAX_CONTACTLESS_AMOUNT, "0110");
        gMap.put(Param.MSD_CVM_LIMITS, "0111");
        gMap.put(Param.ENABLE_CONTACTLESS, "0112");
        gMap.put(Param.AID_TAG_1, "0121");
        gMap.put(Param.AID_TAG_2, "0122");
        gMap.put(Param.AID_TAG_3, "0123");
        gMap.put(Param.AID_TAG_4, "0124");
        gMap.put(Param.AID_TAG_5, "0125");
        gMap.put(Param.AID_TAG_6, "0126");
        gMap.put(Param.AID_TAG_7, "0127");
        gMap.put(Param.AID_TAG_8, "0128");
        gMap.put(Param.AID_TAG_9, "0129");
        gMap.put(Param.AID_TAG_10, "0130");
        gMap.put(Param.TIP1_PERCENTAGE, "0181");
        gMap.put(Param.TIP2_PERCENTAGE, "0182");
        gMap.put(Param.TIP3_PERCENTAGE, "0183");
        gMap.put(Param.DRL_1, "0131");
        gMap.put(Param.DRL_2, "0132");
        gMap.put(Param.DRL_3, "0133");
        gMap.put(Param.DRL_4, "0134");
        gMap.put(Param.GDS_DLDID, "0207");
        gMap.put(Param.DAYLIGHT_CONFIG, "0208");
        gMap.put(Param.EMV_ACQUIRER_DATA, "E000");
        gMap.put(Param.AID_1, "E001");
        gMap.put(Param.AID_2, "E002");
        gMap.put(Param.AID_3, "E003");
        gMap.put(Param.AID_4, "E004");
        gMap.put(Param.AID_5, "E005");
        gMap.put(Param.AID_6, "E006");
        gMap.put(Param.AID_7, "E007");
        gMap.put(Param.AID_8, "E008");
        gMap.put(Param.AID_9, "E009");
        gMap.put(Param.AID_10, "E010");
        gMap.put(Param.AID_11, "E011");
        gMap.put(Param.AID_12, "E012");
        gMap.put(Param.AID_13, "E013");
        gMap.put(Param.AID_14, "E014");
        gMap.put(Param.AID_15, "E015");
        gMap.put(Param.AID_16, "E016");
        gMap.put(Param.AID_17, "E017");
        gMap.put(Param.AID_18, "E018");
        gMap.put(Param.AID_19, "E019");
        gMap.put(Param.AID_20, "E020");
        gMap.put(Param.MERCHANT_ID, "F001");
        gMap.put(Param.ACQUIRER_ID, "F002");

        keys = Collections.unmodifiableMap(gMap);
    }

    /**
     * Appended after every key/value pair in generateMergedParams, including the last one, so
     * non-empty output always ends with this pair of characters.
     */
    public static final String FD40_PAR_SEPARATOR = "\r\n";

    /**
     * Text values for ENC_TYPE_SRED and ENC_FORMAT_SRED, which addCustomConfigTags converts from
     * hex to bytes. Different settings share the text 01, so compare each constant only against
     * its own Param.
     */
    public static final String ENC_TYPE_SRED_TRANSARMOR = "01";
    public static final String ENC_FORMAT_NEXO = "01";
    public static final String ENC_TYPE_SRED_DUKPT = "00";
    /**
     * Written as the single byte of SRED_CONTAINERS_FORMAT by addCustomConfigTags when
     * NEXO_REQUEST_CONTAINERS_ENABLED is 1.
     */
    public static final int SRED_CONTAINERS_FORMAT_NEXO = 1;

    /**
     * Upper bound of the numbered AID_n slots scanned by toEmvParams and removeContactAids.
     * Raising it needs matching Param members, or the built name makes valueOf throw.
     */
    public static final int MAX_AID_CONFIGS = 20;
    public static final int MAX_AID_CONTACTLESS_CONFIGS = 20;

    /**
     * Joined with a slot number to name a Param; AID_PREFIX + 3 gives AID_3.
     */
    public static final String AID_PREFIX = "AID_";
    public static final String AID_DISABLE_CASHBACK_PREFIX = "AID_DISABLE_CASHBACK_";
    /**
     * Tag width passed to GenericTagCollection when the quick-chip tag is spliced into contactless
     * config data. The same four-character step is hard-coded in insertMask.
     */
    public static final int CONTACTLESS_TAG_LENGTH = 4;
    /**
     * Separator for SUPPORTED_AIDS, the AID_n attributes and AID_BLOCK_LIST. It is a regex
     * metacharacter, so every split call escapes it with a backslash.
     */
    public static final String AID_SEPARATOR = "^";

    public enum PrivacyPolicy {
        EU_GDPR_RCPT_NO_PERSONAL_DATA,
        EU_GDPR_DIG_RCPT,
        EU_GDPR_FLEX,
        US_HIPAA;
    }

    /**
     * The only state. It is public and final, so callers can edit entries directly, and
     * toEmvParams itself removes or rewrites entries when AID_BLOCK_LIST is set. An entry holding
     * null still counts as present for containsKey.
     */
    public final HashMap<Param, String> values;

    public TerminalParams() {
        values = new HashMap<>();
    }

    /**
     * HashMap.clone is shallow, but String values are immutable, so later setParam or removeParam
     * calls on either object do not affect the other.
     */
    public TerminalParams(TerminalParams terminalParams) {
        values = (HashMap<Param, String>) terminalParams.values.clone();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Each flag selects part of the packet. Currency and country codes go into orderedTags when
     * emvTags or contactlessAids is set. Acquirer data, decline-on-comms and the CVM mask go there
     * only with emvTags. Custom tags and contact AID groups go into terminalTags, and contactless
     * groups go into cpeCombined. With every flag false the result is just the six-byte header
     * with zero lengths.
     */
    public byte[] toEmvParams(boolean customTags, boolean emvTags, boolean contactAids, boolean contactlessAids) {

        // toEmvPacket writes the three lists in the order ordered, CPE, terminal, whatever order
        // they are filled here.
        List<Tag> orderedTags = new LinkedList<>();
        LinkedList<Tag> terminalTags = new LinkedList<>();
        List<Tag> cpeCombined = new LinkedList<>();

        // Block lists are applied before any AID is read, so a blocked AID never produces tags.
        // The removal persists in values after this method returns, so a second call sees the
        // reduced set.
        if (contactAids) {
            applyAidBlockList(true);
        }

        if (contactlessAids) {
            applyAidBlockList(false);
        }

        // Both codes become two-byte BCD through intToBcd, so 840 gives 0x08 0x40. Non-numeric
        // text makes Integer.parseInt throw out of this method.
        if (emvTags || contactlessAids) {
            if (values.containsKey(Param.CURRENCY_CODE)) {
                orderedTags.add(new Tag(Type.TRANSACTION_CURRENCY_CODE, intToBcd(Integer.parseInt(getParam(Param.CURRENCY_CODE)))));
            }

            if (values.containsKey(Param.TERMINAL_COUNTRY)) {
                orderedTags.add(new Tag(Type.TERMINAL_COUNTRY_CODE, intToBcd(Integer.parseInt(getParam(Param.TERMINAL_COUNTRY)))));
            }
        }

        if (emvTags) {
            if (values.containsKey(Param.EMV_ACQUIRER_DATA)) {

                // split drops trailing empty strings, so a value ending in '^' yields fewer than
                // seven parts, and the whole group is then skipped.
                String[] data = getParam(Param.EMV_ACQUIRER_DATA).split("\\^");
                if (data != null && data.length == 7) {

                    // Values after the first unparsable one stay unset
                    Integer minCents = null;
                    Integer randomPct = null;
                    Integer maxTargetPct = null;

                    try {
                        minCents = Integer.parseInt(data[0]);
                        randomPct = Integer.parseInt(data[1]);
                        maxTargetPct = Integer.parseInt(data[2]);
                    } catch (NumberFormatException ignored) {
                    }

                    if (minCents != null) {
                        // Each of these values is written as four big-endian bytes; 2500 becomes
                        // 00 00 09 C4.
                        orderedTags.add(new Tag(Type.RANDOM_TX_THRESHOLD, ByteUtils.intToByteArray4(minCents, ByteUtils.Endian.BIG)));
                    }
                    if (randomPct != null) {
                        orderedTags.add(new Tag(Type.RANDOM_TX_TARGET_PERCENTAGE, ByteUtils.intToByteArray4(randomPct, ByteUtils.Endian.BIG)));
                    }
                    if (maxTargetPct != null) {
                        orderedTags.add(new Tag(Type.RANDOM_TX_MAX_TARGET_PERCENTAGE, ByteUtils.intToByteArray4(maxTargetPct, ByteUtils.Endian.BIG)));
                    }

                    // The four hex fields are written even when none of the decimal fields parsed.
                    orderedTags.add(new Tag(Type.TERMINAL_TYPE, Type.hexStringToByteArray(data[3])));
                    orderedTags.add(new Tag(Type.MERCHANT_CATEGORY_CODE, Type.hexStringToByteArray(data[4])));
                    orderedTags.add(new Tag(Type.TERMINAL_CAPABILITIES, Type.hexStringToByteArray(data[5])));
                    orderedTags.add(new Tag(Type.ADDITIONAL_TERMINAL_CAPABILITIES, Type.hexStringToByteArray(data[6])));
                }
            }

            // Decline On Communications Failure
            if (values.containsKey(Param.DECLINE_ON_COMMS_FAILURE)) {
                orderedTags.add(new Tag(Type.TAA_DECLINE_ON_COMMS_FAIL, Type.hexStringToByteArray(getParam(Param.DECLINE_ON_COMMS_FAILURE))));
            }

            if (values.containsKey(Param.CVM_MASK)) {
                orderedTags.add(new Tag(Type.APPLICATION_CVM_MASK, Type.hexStringToByteArray(getParam(Param.CVM_MASK))));
            }
        }

        // Custom tags enter terminalTags before the contact AID groups, so they come first in the
        // terminal section.
        if (customTags) {
            addCustomConfigTags(terminalTags);
        }

        if (contactAids) {
            // Each AID adds one tag to each of these three lists. They are later written group by
            // group, so the Nth tag of every group belongs to the same AID.
            List<Tag> aidTags = new LinkedList<>();
            List<Tag> aidCfgTags = new LinkedList<>();
            List<Tag> partialTags = new LinkedList<>();
            int count = 0;
            // Slots 1 to 20 are scanned in order, and gaps are allowed. count includes only slots
            // whose value splits into exactly eight attributes.
            for(int i = 1; i <= MAX_AID_CONFIGS; i++) {
                Param param = Param.valueOf(AID_PREFIX + i);

                if (values.containsKey(param)) {
                    String[] attributes = values.get(param).split("\\" + AID_SEPARATOR);
                    // Entries with any other attribute count are skipped without notice. Because
                    // split drops trailing empty strings, an empty last attribute also makes the
                    // entry skip.
                    if (attributes != null && attributes.length == 8) {

                        // The AID goes into the list group here, and again as the first TLV inside
                        // its own config blob below.
                        aidTags.add(new Tag(Type.AIDS_LIST, Type.hexStringToByteArray(attributes[0])));

                        ByteArrayOutputStream aidCfgOutputStream = new ByteArrayOutputStream();
                        try {
                            // An unparsable floor limit is sent as 0 rather than skipping the AID.
                            int floorLimit = 0;
                            try {
                                floorLimit = Integer.parseInt(attributes[1]);
                            } catch (NumberFormatException ignored) {
                            }
                            aidCfgOutputStream.write(new Tag(Type.APPLICATION_IDENTIFIER_AID_TERMINAL, Type.hexStringToByteArray(attributes[0])).toModifiedTLV());
                            aidCfgOutputStream.write(new Tag(Type.TERMINAL_FLOOR_LIMIT, ByteUtils.intToByteArray4(floorLimit)).toModifiedTLV());
                            aidCfgOutputStream.write(new Tag(Type.DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST_DDOL, Type.hexStringToByteArray(attributes[2])).toModifiedTLV());
                            aidCfgOutputStream.write(new Tag(Type.TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST_TDOL, Type.hexStringToByteArray(attributes[3])).toModifiedTLV());
                            aidCfgOutputStream.write(new Tag(Type.TERMINAL_ACTION_CODE_DEFAULT, Type.hexStringToByteArray(attributes[4])).toModifiedTLV());
                            aidCfgOutputStream.write(new Tag(Type.TERMINAL_ACTION_CODE_DENIAL, Type.hexStringToByteArray(attributes[5])).toModifiedTLV());
                            aidCfgOutputStream.write(new Tag(Type.TERMINAL_ACTION_CODE_ONLINE, Type.hexStringToByteArray(attributes[6])).toModifiedTLV());
                            // The last character of the version attribute is dropped before hex
                            // conversion, so 00020 gives 0002 and the bytes 00 02.
                            aidCfgOutputStream.write(new Tag(Type.APPLICATION_VERSION_NUMBER,
                                    Type.hexStringToByteArray(attributes[7].substring(0, attributes[7].length() - 1))).toModifiedTLV());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Add AID CVM Mask
                        Param cvmParam = Param.valueOf(Param.AID_CVM_MASK_1.name().replace("1", String.valueOf(i)));
                        if (cvmParam != null && values.containsKey(cvmParam)) {
                            try {
                                aidCfgOutputStream.write(
                                        new Tag(Type.APPLICATION_CVM_MASK, ByteUtils.fromHexString(values.get(cvmParam))).toModifiedTLV());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Add AID cashback CVM Mask
                        cvmParam = Param.valueOf(Param.AID_CASHBACK_CVM_MASK_1.name().replace("1", String.valueOf(i)));
                        if (cvmParam != null && values.containsKey(cvmParam)) {
                            try {
                                aidCfgOutputStream.write(
                                        new Tag(Type.AIDS_CASHBACK_CVM_MASK, ByteUtils.fromHexString(values.get(cvmParam))).toModifiedTLV());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        //check if Pin Bypass flag is settable
                        processApplicationSpecificPinBypassAllowed(attributes[0], aidCfgOutputStream);

                        // Cashback
                        Param disableCashbackParam = Param.valueOf(AID_DISABLE_CASHBACK_PREFIX + i);
                        if (disableCashbackParam != null && values.containsKey(disableCashbackParam)) {
                            try {
                                int disableCashback = 0;
                                try {
                                    disableCashback = Integer.parseInt(values.get(disableCashbackParam));
                                } catch (NumberFormatException ignored) {
                                }
                                aidCfgOutputStream.write(new Tag(Type.CASHBACK_ALLOWED, new byte[]{(byte) (disableCashback == 1 ? 0 : 1)}).toModifiedTLV());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Add Additional Tags
                        Param additionalParam = Param.valueOf("AID_ADDITIONAL_" + i);
                        if (additionalParam != null && values.containsKey(additionalParam)) {
                            try {
                                TagCollection tags = TagCollection.fromBufferModifiedTLV(
                                        Type.hexStringToByteArray(values.get(additionalParam)),
                                        2);
                                for(Tag tag : tags.getTagsEmv()) {
                                    aidCfgOutputStream.write(tag.toModifiedTLV());
                                }

                                for(Tag tag : tags.getTagsCustom()) {
                                    aidCfgOutputStream.write(tag.toModifiedTLV());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Matching uses indexOf, so an AID that appears anywhere inside the
                        // QUICK_CHIP_AIDS text counts as listed, even as part of a longer value.
                        if (this.values.containsKey(Param.QUICK_CHIP_AIDS)) {
                            String quickChipAids = this.values.get(Param.QUICK_CHIP_AIDS);
                            if (quickChipAids != null && quickChipAids.indexOf(attributes[0]) > -1) {
                                try {
                                    aidCfgOutputStream.write(new Tag(Type.QUICK_CHIP_TX, new byte[] { 1 }).toModifiedTLV());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // All TLVs for this AID must be written before this point, because the
                        // blob is frozen into one AIDS_CONFIG tag here.
                        aidCfgTags.add(new Tag(Type.AIDS_CONFIG, aidCfgOutputStream.toByteArray()));

                        // Add AID Partial
                        byte partialValue = 1;
                        Param partialParam = Param.valueOf(Param.AID_PARTIAL_1.name().replace("1", String.valueOf(i)));
                        if (partialParam != null && values.containsKey(partialParam)) {
                            Integer partialInt = null;
                            try {
                                partialInt = Integer.parseInt(values.get(partialParam));
                            } catch (NumberFormatException ignored) {
                            }
                            partialValue = (partialInt != null && partialInt == 0) ? (byte)0 : (byte)1;
                        }
                        partialTags.add(new Tag(Type.AIDS_PARTIAL, new byte[] {partialValue}));
                        count++;
                    }
                }
            }

            // The count byte leads the section, followed by the list, config and partial groups.
            // If no slot was valid, nothing is added, not even a zero count.
            if (count > 0) {
                terminalTags.add(new Tag(Type.AIDS_LENGTH, new byte[] { (byte) count }));

                for (Tag tag : aidTags) {
                    terminalTags.add(tag);
                }

                for (Tag tag : aidCfgTags) {
                    terminalTags.add(tag);
                }

                for (Tag tag : partialTags) {
                    terminalTags.add(tag);
                }
            }
        }

        if (contactlessAids) {
            // The config-type tag goes into terminalTags even when SUPPORTED_AIDS is missing or
            // empty.
            terminalTags.add(new Tag(Type.CONFIG_TYPE, Type.ConfigType.CONTACTLESS.getValue()));

            if (values.containsKey(Param.SUPPORTED_AIDS)) {
                String supportedAids = getParam(Param.SUPPORTED_AIDS);
                // Entries come in pairs; only the even positions (0, 2, 4…) are AIDs, and each odd
                // companion entry is never read in this loop.
                String[] aids = supportedAids.split("\\" + AID_SEPARATOR);
                if (aids.length > 0) {
                    // Counts non-blank AIDs only, so the tag arrays hold just the surviving AIDs.
                    // AIDs blanked by removeContactlessAids are left out, and the count byte
                    // written below matches the array length.
                    int aidsCount = getAidCount(aids);

                    // The tags are written group by group, each group holding one entry per AID
                    cpeCombined.add(new Tag(Type.AIDS_LENGTH, true, new byte[] { (byte) aidsCount })); // Number of AIDS in the package

                    Tag[] aidTags = new Tag[aidsCount];
                    Tag[] aidConfigTags = new Tag[aidsCount];
                    Tag[] aidPartialTags = new Tag[aidsCount];
                    Tag[] aidTxTypeFilterTags = new Tag[aidsCount];
                    Tag[] aidFilterMaskTags = new Tag[aidsCount];
                    Tag[] aidOptionalTags = new Tag[aidsCount];
                    Tag[] aidExcludeTags = new Tag[aidsCount];

                    // iAidGroup walks the split array two entries at a time, and iArrayLen is the
                    // next free slot in the compacted arrays. For AA^x^^y^CC^z, aidsCount is 2: AA
                    // takes slot 0 with pair number 1, and CC takes slot 1 with pair number 3.
                    int iAidGroup = 0, iArrayLen = 0;
                    boolean doExcludes = false;
                    while (iAidGroup < aids.length) {
                        String aid = aids[iAidGroup];
                        if (aid.trim().length() != 0) {
                            aidTags[iArrayLen] = new Tag(Type.AIDS_LIST, true, Type.hexStringToByteArray(aid));
                            // Config and optional tags start empty and are filled only when their
                            // per-pair Param exists, so every slot holds a tag and the group
                            // counts stay equal.
                            Tag tag = new Tag(Type.AIDS_CONFIG, true, new byte[]{});
                            Tag optional_tag = new Tag(Type.AIDS_OPTIONAL, true, new byte[]{});
                            aidConfigTags[iArrayLen] = tag;

                            // Pair number used to pick AID_CL_i and the related per-pair Params;
                            // index 0 gives 1 and index 4 gives 3.
                            int i = iAidGroup / 2 + 1;
                            int aid_quickchip_tag_index = -1;

                            Param aidTagParam = Param.valueOf(Param.AID_CL_1.name().replace("1", String.valueOf(i)));
                            if (aidTagParam != null && values.containsKey(aidTagParam)) {
                                byte[] aidTagBytes = Type.hexStringToByteArray(values.get(aidTagParam));
                                if (values.containsKey(Param.QUICK_CHIP_AIDS)) {
                                    String quickChipAids = values.get(Param.QUICK_CHIP_AIDS);
                                    if (quickChipAids != null && quickChipAids.indexOf(aid) > -1) {
                                        // Parses the config as modified TLV with four-character
                                        // tags, appends QUICK_CHIP_TX with value 1, re-encodes it,
                                        // and records the new tag's position. The optional and
                                        // filter strings are widened at that position so they keep
                                        // one entry per tag.
                                        GenericTagCollection tagCollection = GenericTagCollection.fromModifiedTlv(aidTagBytes, CONTACTLESS_TAG_LENGTH);
                                        tagCollection.addTag(new GenericTag(Type.QUICK_CHIP_TX.getValue(), new byte[]{ 1 }));
                                        aidTagBytes = tagCollection.toModifiedTLV(CONTACTLESS_TAG_LENGTH);
                                        aid_quickchip_tag_index = tagCollection.getFirstTagPostion(Type.QUICK_CHIP_TX.getValue());
                                    }
                                }

                                tag.setData(aidTagBytes);
                            }

                            aidOptionalTags[iArrayLen] = optional_tag;
                            Param aidOptionalParam = Param.valueOf(Param.AID_OPTIONAL_1.name().replace("1", String.valueOf(i)));
                            if (aidOptionalParam != null && values.containsKey(aidOptionalParam)) {
                                String opstring = values.get(aidOptionalParam);
                                // Inserts four zero characters at the quick-chip position. With
                                // index -1, when no quick-chip tag was added, the string is
                                // unchanged.
                                opstring = insertMask(opstring, aid_quickchip_tag_index, "0000");
                                optional_tag.setData(Type.hexStringToByteArray(opstring));
                            }

                            // Partial defaults to 1, and only a value that parses to exactly 0
                            // replaces the default tag with 0.
                            byte partialMask = 1;
                            aidPartialTags[iArrayLen] = new Tag(Type.AIDS_PARTIAL, true, new byte[] {partialMask});
                            Param aidPartialParam = Param.valueOf(Param.AID_TAG_PARTIAL_1.name().replace("1", String.valueOf(i)));
                            if (aidPartialParam != null && values.containsKey(aidPartialParam)) {
                                Integer partialInt = null;
                                try {
                                    partialInt = Integer.parseInt(values.get(aidPartialParam));
                                } catch (NumberFormatException ignored) {
                                }
                                partialMask = (partialInt != null && partialInt == 0) ? (byte)0 : (byte)1;
                                aidPartialTags[iArrayLen] = new Tag(Type.AIDS_PARTIAL, true, new byte[] {partialMask});
                            }

                            // fill in the txType filter tag item
                            byte txtypeMask = 00;
                            Param aidTxTypeFilterParam = Param.valueOf(Param.AID_TAG_FILTER_1.name().replace("1", String.valueOf(i)));
                            if (aidTxTypeFilterParam != null && values.containsKey(aidTxTypeFilterParam)) {
                                String aidTxTypeFilterString = values.get(aidTxTypeFilterParam);
                                if (aidTxTypeFilterString.length() == 2) {    // a single hex byte
                                    txtypeMask = ByteUtils.fromHexString(aidTxTypeFilterString)[0];
                                }
                            }
                            aidTxTypeFilterTags[iArrayLen] = new Tag(Type.AIDS_TXTYPE_FILTER, true, new byte[]{txtypeMask});

                            // fill in the tag Mask tag item
                            Tag filterTag = new Tag(Type.AIDS_FILTER, true, new byte[]{});
                            Param aidFilterParam = Param.valueOf(Param.AID_CL_FILTER_1.name().replace("1", String.valueOf(i)));
                            if (aidFilterParam != null && values.containsKey(aidFilterParam)) {
                                String filterString = values.get(aidFilterParam);
                                if (filterString.length() > 0) {
                                    filterString = insertMask(filterString, aid_quickchip_tag_index, "0000");
                                    filterTag.setData(ByteUtils.fromHexString(filterString));
                                }
                            }
                            aidFilterMaskTags[iArrayLen] = filterTag;

                            // fill in the exclude tag item
                            Param aidExcludeParam = Param.valueOf(Param.AID_EXCLUDE_1.name().replace("1", String.valueOf(i)));
                            if (aidExcludeParam != null && values.containsKey(aidExcludeParam)) {
                                String exclude = values.get(aidExcludeParam);
                                if (exclude.length() % 2 == 0) {
                                    byte[] excludeBytes = ByteUtils.fromHexString(exclude);
                                    aidExcludeTags[iArrayLen] = new Tag(Type.AIDS_EXCLUDE_FILTER, true, excludeBytes);
                                    doExcludes = true;
                                }
                            }

                            iArrayLen++;
                        }
                        iAidGroup += 2;
                    }

                    // Groups are written in a fixed order: AIDs, configs, partials, tx-type
                    // filters and filter masks, then the optional and exclude groups when present.
                    for(int i = 0; i < aidsCount; i++) {
                        cpeCombined.add(aidTags[i]);
                    }

                    for(int i = 0; i < aidsCount; i++) {
                        cpeCombined.add(aidConfigTags[i]);
                    }

                    for(int i = 0; i < aidsCount; i++) {
                        cpeCombined.add(aidPartialTags[i]);
                    }

                    for(int i = 0; i < aidsCount; i++) {
                        cpeCombined.add(aidTxTypeFilterTags[i]);
                    }

                    for(int i = 0; i < aidsCount; i++) {
                        cpeCombined.add(aidFilterMaskTags[i]);
                    }

                    // The optional group is written only if every AID's optional data has one
                    // two-byte entry per contactless tag in its config. A single mismatch drops
                    // the whole group.
                    if (validateOptional(aidConfigTags, aidOptionalTags)) {
                        // put the optional tags after the config tag list
                        for(int i = 0; i < aidsCount; i++) {
                            cpeCombined.add(aidOptionalTags[i]);
                        }
                    }

                    // The exclude group is all or nothing, so that its tag count matches the other
                    // groups whenever it appears.
                    if (doExcludes) {   //only include exclude filter if at least one group is not null
                        for(int i = 0; i < aidsCount; i++) {
                            //if null, then substitute an empty tag to preserve item count
                            if (aidExcludeTags[i] != null) {
                                cpeCombined.add(aidExcludeTags[i]);
                            } else {
                                cpeCombined.add(new Tag(Type.AIDS_EXCLUDE_FILTER, true, new byte[]{}));
                            }
                        }
                    }
                }
            }
        }

        byte[] results = toEmvPacket(orderedTags, terminalTags, cpeCombined);

        return results;
    }

    /**
     * Inserts mask before the tag at tagIndex in a string of four-character entries. For
     * "9F029F03", index 1 and "0000", insertIndex is 4 and the result is "9F0200009F03". A
     * negative index or a null orig returns orig unchanged.
     */
    public static String insertMask(String orig, int tagIndex, String mask) {
        if (tagIndex >= 0 && orig != null) {
            int insertIndex = tagIndex * 4; // each tag takes 4 characters
            // If the string is shorter than the insert point, it is returned unchanged. Equal
            // length appends the mask at the end.
            if (orig.length() >= insertIndex) {
                StringBuilder builder = new StringBuilder();
                builder.append(orig.substring(0, insertIndex));
                builder.append(mask);
                if (orig.length() > insertIndex) {
                    builder.append(orig.substring(insertIndex));
                }
                orig = builder.toString();
            }
        }
        return orig;
    }

    /**
     * Writes PIN_BYPASS_ALLOWED = 1 into this AID's config only when the terminal-wide
     * PIN_BYPASS_ALLOWED is not 1 and the AID text appears anywhere in
     * ALLOW_PIN_BYPASS_OVERRIDE_AIDS. When the global flag is 1, or the override list is unset,
     * nothing is written.
     */
    public void processApplicationSpecificPinBypassAllowed(String aid, ByteArrayOutputStream aidCfgOutputStream) {
        // When PIN bypass is not enabled, allow it for the AIDs listed in ALLOW_PIN_BYPASS_OVERRIDE_AIDS
        if (!isParamTrue(Param.PIN_BYPASS_ALLOWED)) {
            String pinBypassAllowedAids = values.get(Param.ALLOW_PIN_BYPASS_OVERRIDE_AIDS);
            if (pinBypassAllowedAids != null && pinBypassAllowedAids.indexOf(aid) > -1) {
                try {
                    aidCfgOutputStream.write(new Tag(Type.PIN_BYPASS_ALLOWED, new byte[] { 1 }).toModifiedTLV());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the AIDs listed in AID_BLOCK_LIST from the configured AIDs.
     * @param contact true to remove contact AIDs, false to remove contactless AIDs
     */
    public void applyAidBlockList(boolean contact) {

        if (values.containsKey(Param.AID_BLOCK_LIST)) {

            // The set compares whole AID strings, unlike the substring checks used for quick chip
            // and PIN bypass.
            String[] blockListedAids = values.get(Param.AID_BLOCK_LIST).split("\\" + AID_SEPARATOR);
            Set<String> blockListSet = new HashSet<>(Arrays.asList(blockListedAids));

            if (contact) {
                removeContactAids(blockListSet);
            } else {
                removeContactlessAids(blockListSet);
            }
        }
    }

    /**
     * Blanks each blocked AID at an even position but keeps its companion entry, then rejoins with
     * '^'. Pair positions, and with them the pair numbers used for AID_CL_n and the related
     * Params, therefore stay the same. Returns with no change when SUPPORTED_AIDS is unset.
     */
    public void removeContactlessAids(Set<String> blockListSet) {
        String supportedAids = getParam(Param.SUPPORTED_AIDS);
        if (supportedAids == null) {
            return;
        }
        String[] supportedAidsArray = supportedAids.split("\\" + AID_SEPARATOR);

        // Mark any blocked AIDs with "" so they don't appear in the string
        for (int i = 0; i < supportedAidsArray.length; i += 2)  {
            if (blockListSet.contains(supportedAidsArray[i]))  {
                supportedAidsArray[i] = "";
            }
        }

        // Example: AA^x^BB^y with BB blocked becomes AA^x^^y, which getAidCount later counts as
        // one AID.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < supportedAidsArray.length; i ++) {
            sb.append(supportedAidsArray[i]);
            if (i + 1 != supportedAidsArray.length) {
                sb.append(AID_SEPARATOR);
            }
        }

        String updatedSupportedAids = sb.toString();
        setParam(Param.SUPPORTED_AIDS, updatedSupportedAids);
    }

    /**
     * Removes each AID_n whose first attribute exactly matches a blocked AID. The slot's other
     * Params, such as AID_CVM_MASK_n, stay in values, but toEmvParams reads them only for slots
     * whose AID_n remains.
     */
    public void removeContactAids(Set<String> blockListSet) {

        for(int i = 1; i <= MAX_AID_CONFIGS; i++) {
            Param param = Param.valueOf(AID_PREFIX + i);

            if (values.containsKey(param)) {
                String[] attributes = values.get(param).split("\\" + AID_SEPARATOR);
                if (attributes != null && attributes.length > 0){
                    if (blockListSet.contains(attributes[0])) {
                        removeParam(param);
                    }
                }
            }
        }

    }

    /**
     * Appends terminal-wide tags in a fixed order, and that order becomes their order in the
     * terminal section. Each tag is added only when its Param is present. SRED_CONTAINERS_FORMAT
     * also needs NEXO_REQUEST_CONTAINERS_ENABLED to be exactly 1.
     */
    public void addCustomConfigTags(LinkedList<Tag> configTags) {

        addBooleanTagFromParam(configTags, Param.DEBIT_ALLOWED, Type.MSR_DEBIT_ENABLED);
        addBooleanTagFromParam(configTags, Param.CASHBACK_ALLOWED, Type.CASHBACK_ALLOWED);
        addBooleanTagFromParam(configTags, Param.MSR_CASHBACK_ALLOWED, Type.MSR_CASHBACK_ALLOWED);

        if (values.containsKey(Param.ENC_TYPE_SRED)) {
            configTags.add(new Tag(Type.SRED_ENC_TYPE, Type.hexStringToByteArray(getParam(Param.ENC_TYPE_SRED))));
        }

        if (values.containsKey(Param.ENC_FORMAT_SRED)) {
            configTags.add(new Tag(Type.SRED_ENC_FORMAT, Type.hexStringToByteArray(getParam(Param.ENC_FORMAT_SRED))));
        }

        if (values.containsKey(Param.BDKID_SRED)) {
            configTags.add(new Tag(Type.BDK_ID_SRED, Type.hexStringToByteArray(getParam(Param.BDKID_SRED))));
        }

        if (values.containsKey(Param.BDKID_PIN)) {
            configTags.add(new Tag(Type.BDK_ID_PIN, Type.hexStringToByteArray(getParam(Param.BDKID_PIN))));
        }

        if (values.containsKey(Param.TX_TYPE_OVERRIDE)) {
            configTags.add(new Tag(Type.TX_TYPE_OVERRIDE, Type.hexStringToByteArray(getParam(Param.TX_TYPE_OVERRIDE))));
        }

        addBooleanTagFromParam(configTags, Param.PIN_BYPASS_ALLOWED, Type.PIN_BYPASS_ALLOWED);
        addBooleanTagFromParam(configTags, Param.PIN_BYPASS_NO_PROMPT, Type.PIN_BYPASS_NO_PROMPT);

        addBooleanTagFromParam(configTags, Param.MAC_TX_META_DATA, Type.TX_META_MAC_ENABLE);

        if (values.containsKey(Param.BDK_ID_TX_META)) {
            configTags.add(new Tag(Type.BDK_ID_META, Type.hexStringToByteArray(getParam(Param.BDK_ID_TX_META))));
        }

        if (values.containsKey(Param.TRANSACTION_OPERATION_MODE)) {
            configTags.add(new Tag(Type.TX_OPERATION_MODE, Type.hexStringToByteArray(getParam(Param.TRANSACTION_OPERATION_MODE))));
        }

        if (values.containsKey(Param.TERMINAL_ID)) {
            // TERMINAL_ID is sent as the raw bytes of its text in the platform default charset,
            // not decoded from hex like its neighbours.
            configTags.add(new Tag(Type.TERMINAL_ID, getParam(Param.TERMINAL_ID).getBytes()));
        }

        if (values.containsKey(Param.TERMINAL_CAPABILITIES_OVERRIDE)) {
            configTags.add(new Tag(Type.TERMINAL_CAPABILITIES_OVERRIDE, Type.hexStringToByteArray(getParam(Param.TERMINAL_CAPABILITIES_OVERRIDE))));
        }

        addBooleanTagFromParam(configTags, Param.RND_PINPAD_ENABLED, Type.RND_PINPAD_ENABLED);
        addBooleanTagFromParam(configTags, Param.DENY_COMPROMISED_TX, Type.DENY_COMPROMISED_TX);
        addBooleanTagFromParam(configTags, Param.DISALLOW_OFFLINE_PIN, Type.DISALLOW_OFFLINE_PIN);
        addBooleanTagFromParam(configTags, Param.DISALLOW_LIMP_MODE, Type.DISALLOW_LIMP_MODE);
        addBooleanTagFromParam(configTags, Param.OFFLINE_PAYMENTS_AVAILABLE, Type.OFFLINE_PAYMENTS_AVAILABLE);

        addBooleanTagFromParam(configTags, Param.DCC_ALLOWED_ICC, Type.DCC_ALLOWED_ICC);
        addBooleanTagFromParam(configTags, Param.DCC_ALLOWED_MS, Type.DCC_ALLOWED_MS);
        addBooleanTagFromParam(configTags, Param.LANGUAGE_SELECTION_ENABLED, Type.LANGUAGE_SELECTION_ENABLED);
        addBooleanTagFromParam(configTags, Param.ALLOW_ICC_DISABLE, Type.ALLOW_ICC_DISABLE);

        addIntegerTagFromParam(configTags, Param.RKI_PROTOCOL_VERSION, Type.RKI_PROTOCOL_VERSION);
        // Comma-separated hex AIDs, with each comma turned into the byte 0xFF by
        // addHexStringTagFromParam.
        addHexStringTagFromParam(configTags, Param.ENFORCE_CASHBACK_AIDS, Type.ENFORCE_CASHBACK_AIDS);
        addIntegerTagFromParam(configTags, Param.ONLINE_PIN_FORMAT, Type.ONLINE_PIN_FORMAT);
        addBooleanTagFromParam(configTags, Param.MSR_SERVICE_CODE_ENABLED, Type.MSR_SERVICE_CODE_ENABLED);
        addBooleanTagFromParam(configTags, Param.BLOCK_PAYMENTS_PAYMENT_CARD_CONFIG_UNAVAILABLE, Type.BLOCK_PAYMENTS_PAYMENT_CARD_CONFIG_UNAVAILABLE);
        addBooleanTagFromParam(configTags, Param.INTERAC_APPLICATION_SELECTION, Type.INTERAC_APPLICATION_SELECTION);
        addBooleanTagFromParam(configTags, Param.MSR_INCLUDE_TRACK1_AND_TRACK2_SRED, Type.INCLUDE_TRACK1_AND_TRACK2_SRED);
        addBooleanTagFromParam(configTags, Param.MSR_REJECT_TRANSACTION_ON_TRACK2_ERROR, Type.REJECT_TRANSACTION_ON_TRACK2_ERROR);

        if (isParamTrue(Param.NEXO_REQUEST_CONTAINERS_ENABLED)) {
            addByteTag(configTags, Type.SRED_CONTAINERS_FORMAT, SRED_CONTAINERS_FORMAT_NEXO);
        }
    }

    /**
     * Counts non-blank entries at even positions only. For AA^x^^y^CC^z it returns 2; an empty
     * array returns 0.
     */
    private int getAidCount(String[] aids) {
        int aidCount = 0;
        for (int i = 0; i < aids.length; i += 2) {
            if (aids[i].trim().length() > 0) {
                aidCount++;
            }
        }
        return aidCount;
    }

    /**
     * Checks that, for each AID, the optional tag data matches the number of contactless tags in its config.
     * @param aidTags the config tag of each AID
     * @param aidOptionalTags the optional tag of each AID
     * @return true if every AID matches, false otherwise
     */
    public boolean validateOptional(Tag[] aidTags, Tag[] aidOptionalTags) {
        boolean result = false;
        if (aidTags.length == aidOptionalTags.length) {
            for (int i = 0; i < aidTags.length; i++) {
                byte[] dataBytes = aidTags[i].getData();

                // wrap the config data in a container so that its tags can be parsed
                ByteBuffer buf = ByteBuffer.wrap(new byte[2 + 2 + 2 + dataBytes.length]);
                buf.putShort((short) dataBytes.length);
                buf.putShort((short) 0);
                buf.putShort((short) dataBytes.length);
                buf.put(dataBytes);
                TagCollection tagCollection = new TagCollection(buf.array());
                List<Tag> tagList = tagCollection.getTagsContactless();
                // Each optional entry is two bytes (four hex characters), so the data length
                // halved must equal the tag count; three tags need 6 bytes.
                int firstTagList = aidOptionalTags[i].getData().length / 2;
                if (firstTagList != tagList.size()) {
                    return result; //length mismatch.  incompatible tags and parameters
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Whenever the Param is present, a one-byte tag is written: 1 only for text that parses to 1,
     * and 0 for anything else, including non-numeric text. An explicit 0 therefore still sends the
     * tag, while an absent Param sends none.
     */
    public void addBooleanTagFromParam(LinkedList<Tag> configTags, Param param, Type tagType) {
        if (values.containsKey(param)) {
            byte[] results = new byte[1];
            try {
                results[0] = Integer.parseInt(getParam(param)) == 1 ? (byte) 1 : (byte) 0;
            } catch (NumberFormatException e) {
                results[0] = (byte)0;
            }
            configTags.add(new Tag(tagType, results));
        }
    }

    /**
     * Sends only the low byte of the parsed value, so 300 becomes 0x2C. Text that does not parse
     * adds no tag.
     */
    private void addIntegerTagFromParam(List<Tag> configTags, Param param, Type tagType) {
        if (values.containsKey(param)) {
            Integer result = null;
            try {
                result = Integer.valueOf(getParam(param));
            } catch (NumberFormatException e) {
            }
            if (result != null) {
                configTags.add(new Tag(tagType, new byte[] {(byte) (result & 0xFF)}));
            }
        }
    }

    /**
     * The int overload masks to the low byte and delegates to the byte overload, which always
     * appends one single-byte tag.
     */
    private void addByteTag(List<Tag> configTags, Type tagType, int bytevalue)
    {
        addByteTag(configTags, tagType, (byte)(bytevalue & 0xff));
    }

    private void addByteTag(List<Tag> configTags, Type tagType, byte bytevalue)
    {
        configTags.add(new Tag(tagType, new byte[] { bytevalue }));
    }

    /**
     * Replaces each delimiter with the hex text of delimiterMask, then decodes the whole string as
     * hex. With "," and 0xFF, "A1B2,C3" becomes A1 B2 FF C3. Blank input gives an empty array.
     */
    public static byte[] delimitedHexStringToByteArray(String hexNumberString, String delimiter, byte delimiterMask) {
        String cleansed = hexNumberString.trim();
        if (cleansed == null || cleansed.length() == 0) {
            return new byte[0];
        }
        String mask = ByteUtils.byte2Hex(delimiterMask);
        cleansed = cleansed.replace(delimiter, mask);
        byte[] results = ByteUtils.fromHexString(cleansed);
        return results;
    }

    /**
     * Comma-delimited hex with 0xFF marking each comma, as used for ENFORCE_CASHBACK_AIDS.
     */
    private void addHexStringTagFromParam(List<Tag> configTags, Param param, Type tagType) {
        addDelimitedStringTagFromParam(configTags, param, tagType, true, ",", (byte) 0xFF);
    }

    /**
     * With hex false the text is sent as US-ASCII bytes, and the delimiter arguments are ignored.
     */
    private void addDelimitedStringTagFromParam(List<Tag> configTags, Param param, Type tagType, boolean hex, String delimiter, byte delimiterMask) {
        if (values.containsKey(param)) {
            String v = getParam(param);
            if (v != null) {
                if (hex) {
                    byte[] results = delimitedHexStringToByteArray(v, delimiter, delimiterMask);
                    configTags.add(new Tag(tagType, results));
                } else {
                    byte[] results = v.getBytes(StandardCharsets.US_ASCII);
                    configTags.add(new Tag(tagType, results));
                }
            }
        }
    }

    /**
     * The header is written as zeros first and patched once the section sizes are known. Byte
     * pairs hold, big-endian: the total tag length, the ordered-tag length and the CPE length. The
     * terminal section's length is left for the reader to derive as total minus the other two.
     * Example: ordered 20, CPE 30 and terminal 50 bytes give 00 64, 00 14, 00 1E.
     */
    public static byte[] toEmvPacket(List<Tag> orderedTags, List<Tag> terminalTags, List<Tag> cpeCombinedTags) {

        int terminalTagsLength = 0;
        int configTagsLength = 0;
        int tagsLength = 0;

        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        try {
            // First + Second Bytes = total length of all tags
            // Third + Fourth Bytes = length of the ordered tags
            // Fifth + Sixth Bytes = length of the CPE tags
            byte[] bytes = new byte[6];
            bytes[0] = 0;
            bytes[1] = 0;
            bytes[2] = 0;
            bytes[3] = 0;
            bytes[4] = 0;
            bytes[5] = 0;
            outstream.write(bytes);

            // Write Ordered Tags
            for (Tag orderedTag : orderedTags) {
                outstream.write(orderedTag.toModifiedTLV());
            }

            // Here configTagsLength ends up holding the ordered-tag length and terminalTagsLength
            // the CPE length, matching the header comments rather than the variable names.
            configTagsLength = outstream.size() - 6; // 6 is for the 6 header bytes

            // Write CPE Tags
            for (Tag cpeTag : cpeCombinedTags) {
                outstream.write(cpeTag.toModifiedTLV());
            }
            terminalTagsLength = outstream.size() - configTagsLength - 6; // 6 is for the 6 header bytes

            // Write Terminal Tags
            for (Tag tTag : terminalTags) {
                outstream.write(tTag.toModifiedTLV());
            }
            tagsLength = outstream.size() - 6; // 6 is for the 6 header bytes

        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] tagarray = outstream.toByteArray();
        // Each length keeps only its low 16 bits, so a section over 65535 bytes would be recorded
        // modulo 65536.
        byte bytelen = (byte) (tagsLength >> 8 & 0xFF);
        tagarray[0] = bytelen;
        bytelen = (byte) (tagsLength & 0xFF);
        tagarray[1] = bytelen;
        // Write the Third and Fourth Bytes - length of the ordered tags
        bytelen = (byte) (configTagsLength >> 8 & 0xFF);
        tagarray[2] = bytelen;
        bytelen = (byte) (configTagsLength & 0xFF);
        tagarray[3] = bytelen;
        // Write the Fifth and Sixth Bytes - length of the CPE tags
        bytelen = (byte) (terminalTagsLength >> 8 & 0xFF);
        tagarray[4] = bytelen;
        bytelen = (byte) (terminalTagsLength & 0xFF);
        tagarray[5] = bytelen;

        return tagarray;
    }

    /**
     * Packs 0 to 9999 into two BCD bytes, one decimal digit per nibble. For 840, thousands 0 and
     * hundreds 8 give 0x08, and tens 4 with units 0 give 0x40. Out-of-range input returns null.
     */
    public static byte[] intToBcd(int number)  {
        // Out of range - return null
        if (number > 9999 || number < 0)
            return null;

        // First Byte
        int thousands = number / 1000;
        number = number - (thousands * 1000);
        int hundreds = number / 100;
        int thousandsAndHundreds = (thousands << 4) | hundreds;

        // Second Byte
        number = number - (hundreds * 100);
        int tens = number / 10;
        int tensAndUnits = (tens << 4) | (number - (tens * 10));

        byte bthousandsAndHundreds = (byte) thousandsAndHundreds;
        byte btensAndUnits = (byte) tensAndUnits;

        // Format to two-byte BCD
        byte[] retval = new byte[2];
        retval[0] = bthousandsAndHundreds; //1000, 100
        retval[1] = btensAndUnits;         //10, 1

        return retval;
    }

    /**
     * Walks keys in insertion order and, for each Param present in values, appends the
     * four-character key, the value and CRLF. CURRENCY_CODE = 840 gives "0035840" plus CRLF. A
     * null value writes only the key, and Params without a key are never written.
     */
    public String generateMergedParams() {
        StringBuffer mergedParamsString = new StringBuffer();
        Set<Param> set = keys.keySet();
        for( Param key : set ) {
            if (!values.containsKey(key)) {
                continue;
            }
            String realKey = keys.get(key);
            if (realKey == null) {
                continue;
            }
            String value = values.get(key);
            if (value == null || value.isEmpty()) {
                value = "";
            }

            mergedParamsString.append(realKey).append(value).append(FD40_PAR_SEPARATOR);
        }

        return mergedParamsString.toString();
    }

    public String getParam(Param key) {
        return values.get(key);
    }

    public boolean hasParam(Param key) {
        return values.containsKey(key);
    }

    /**
     * True only when the text parses as an int equal to 1, so "1" and "01" are true. " 1", "true",
     * null, an absent Param and any other number are all false.
     */
    public boolean isParamTrue(Param param) {
        boolean result = false;
        if (hasParam(param)) {
            String valueString = getParam(param);
            if (valueString != null) {
                Integer value = Integer.valueOf(0);
                try {
                    value = Integer.valueOf(Integer.parseInt(valueString));
                } catch (NumberFormatException e) {
                    result = false;
                }
                if (value != null && value.intValue() == 1) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns null when the Param is absent, holds null, or is not a valid long; otherwise the
     * parsed value.
     */
    public Long getLongParam(Param param) {
        Long value = null;
        if (hasParam(param)) {
            String valueString = getParam(param);
            if (valueString != null) {
                try {
                    value = Long.parseLong(valueString);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return value;
    }

    /**
     * Same as getLongParam but for int, so text beyond the int range also returns null.
     */
    public Integer getIntegerParam(Param param) {
        Integer value = null;
        if (hasParam(param)) {
            String valueString = getParam(param);
            if (valueString != null) {
                try {
                    value = Integer.parseInt(valueString);
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return value;
    }
    
    /**
     * A null value is stored as a present entry: hasParam then returns true, while isParamTrue and
     * the number getters treat it as unset.
     */
    public void setParam(Param key, String value) {
        values.put(key, value);
    }

    public void removeParam(Param key) {
        values.remove(key);
    }
}
