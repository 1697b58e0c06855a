package com.calvotro.core.external.tlv.emv;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Each constant's hex string is parsed once into the bytes that identify the tag, and findByTag
 * maps raw bytes back to a constant. The bytes are the lookup key, not the name, so two constants
 * with equal bytes cannot both be found through findByTag.
 */
public enum Type {

  ACQUIRER_IDENTIFIER("9F01", Category.EMV),
  ADDITIONAL_TERMINAL_CAPABILITIES("9F40", Category.EMV),
  AMOUNT_AUTHORISED_BINARY("81", Category.EMV),
  AMOUNT_AUTHORISED_NUMERIC("9F02", Category.EMV),
  AMOUNT_OTHER_BINARY("9F04", Category.EMV),
  AMOUNT_OTHER_NUMERIC("9F03", Category.EMV),
  AMOUNT_REFERENCE_CURRENCY("9F3A", Category.EMV),
  APPLICATION_CRYPTOGRAM("9F26", Category.EMV),
  APPLICATION_CURRENCY_CODE("9F42", Category.EMV),
  APPLICATION_CURRENCY_EXPONENT("9F44", Category.EMV),
  APPLICATION_DISCRETIONARY_DATA("9F05", Category.EMV),
  APPLICATION_EFFECTIVE_DATE("5F25", Category.EMV),
  APPLICATION_EXPIRATION_DATE("5F24", Category.EMV),
  APPLICATION_FILE_LOCATOR_AFL("94", Category.EMV),
  APPLICATION_IDENTIFIER_AID_CARD("4F", Category.EMV),
  APPLICATION_IDENTIFIER_AID_TERMINAL("9F06", Category.EMV),
  APPLICATION_INTERCHANGE_PROFILE("82", Category.EMV),
  APPLICATION_LABEL("50", Category.EMV),
  APPLICATION_PREFERRED_NAME("9F12", Category.EMV),
  APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN("5A", Category.EMV),
  APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER("5F34", Category.EMV),
  APPLICATION_PRIORITY_INDICATOR("87", Category.EMV),
  APPLICATION_REFERENCE_CURRENCY("9F3B", Category.EMV),
  APPLICATION_REFERENCE_CURRENCY_EXPONENT("9F43", Category.EMV),
  APPLICATION_RELATED_DATA("6E", Category.EMV),
  APPLICATION_TEMPLATE("61", Category.EMV),
  APPLICATION_TRANSACTION_COUNTER_ATC("9F36", Category.EMV),
  APPLICATION_USAGE_CONTROL("9F07", Category.EMV),
  APPLICATION_VERSION_NUMBER_CARD("9F08", Category.EMV),
  APPLICATION_VERSION_NUMBER("9F09", Category.EMV),
  AUTHORISATION_CODE("89", Category.EMV),
  AUTHORISATION_RESPONSE_CODE("8A", Category.EMV),
  BANK_IDENTIFIER_CODE_BIC("5F54", Category.EMV),
  CARD_RISK_MANAGEMENT_DATA_OBJECT_LIST_1_CDOL1("8C", Category.EMV),
  CARD_RISK_MANAGEMENT_DATA_OBJECT_LIST_2_CDOL2("8D", Category.EMV),
  CARDHOLDER_NAME("5F20", Category.EMV),
  CARDHOLDER_NAME_EXTENDED("9F0B", Category.EMV),
  CARDHOLDER_VERIFICATION_METHOD_CVM_LIST("8E", Category.EMV),
  CARDHOLDER_VERIFICATION_METHOD_CVM_RESULTS("9F34", Category.EMV),
  CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX("8F", Category.EMV),
  CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX_2("9F22", Category.EMV),
  COMMAND_TEMPLATE("83", Category.EMV),
  CRYPTOGRAM_INFORMATION_DATA("9F27", Category.EMV),
  DATA_AUTHENTICATION_CODE("9F45", Category.EMV),
  DEDICATED_FILE_DF_NAME("84", Category.EMV),
  DF03_COMMAND_DATA_INTERNAL_AUTH("DF03", Category.EMV),
  DF04_RESPONSE_DATA_INTERNAL_AUTH("DF04", Category.EMV),
  DIRECTORY_DEFINITION_FILE_DDF_NAME("9D", Category.EMV),
  DIRECTORY_DISCRETIONARY_TEMPLATE("73", Category.EMV),
  DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST_DDOL("9F49", Category.EMV),
  EMV_PROPRIETARY_TEMPLATE("70", Category.EMV),
  FILE_CONTROL_INFORMATION_FCI_ISSUER_DISCRETIONARY_DATA("BF0C", Category.EMV),
  FILE_CONTROL_INFORMATION_FCI_PROPRIETARY_TEMPLATE("A5", Category.EMV),
  FILE_CONTROL_INFORMATION_FCI_TEMPLATE("6F", Category.EMV),
  ICC_DYNAMIC_NUMBER("9F4C", Category.EMV),
  INTEGRATED_CIRCUIT_CARD_ICC_PIN_ENCIPHERMENT_PUBLIC_KEY_CERTIFICATE("9F2D", Category.EMV),
  INTEGRATED_CIRCUIT_CARD_ICC_PIN_ENCIPHERMENT_PUBLIC_KEY_EXPONENT("9F2E", Category.EMV),
  INTEGRATED_CIRCUIT_CARD_ICC_PIN_ENCIPHERMENT_PUBLIC_KEY_REMAINDER("9F2F", Category.EMV),
  INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_CERTIFICATE("9F46", Category.EMV),
  INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_EXPONENT("9F47", Category.EMV),
  INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_REMAINDER("9F48", Category.EMV),
  INTERFACE_DEVICE_IFD_SERIAL_NUMBER("9F1E", Category.EMV),
  INTERNATIONAL_BANK_ACCOUNT_NUMBER_IBAN("5F53", Category.EMV),
  ISSUER_ACTION_CODE_DEFAULT("9F0D", Category.EMV),
  ISSUER_ACTION_CODE_DENIAL("9F0E", Category.EMV),
  ISSUER_ACTION_CODE_ONLINE("9F0F", Category.EMV),
  ISSUER_APPLICATION_DATA("9F10", Category.EMV),
  ISSUER_AUTHENTICATION_DATA("91", Category.EMV),
  ISSUER_CODE_TABLE_INDEX("9F11", Category.EMV),
  ISSUER_COUNTRY_CODE("5F28", Category.EMV),
  ISSUER_COUNTRY_CODE_ALPHA2_FORMAT("5F55", Category.EMV),
  ISSUER_COUNTRY_CODE_ALPHA3_FORMAT("5F56", Category.EMV),
  ISSUER_IDENTIFICATION_NUMBER_IIN("42", Category.EMV),
  ISSUER_PUBLIC_KEY_CERTIFICATE("90", Category.EMV),
  ISSUER_PUBLIC_KEY_EXPONENT("9F32", Category.EMV),
  ISSUER_PUBLIC_KEY_REMAINDER("92", Category.EMV),
  ISSUER_SCRIPT_COMMAND("86", Category.EMV),
  ISSUER_SCRIPT_IDENTIFIER("9F18", Category.EMV),
  TOKEN_REQUESTOR_ID("9F19", Category.EMV),
  ISSUER_SCRIPT_TEMPLATE_1("71", Category.EMV),
  ISSUER_SCRIPT_TEMPLATE_2("72", Category.EMV),
  ISSUER_URL("5F50", Category.EMV),
  LANGUAGE_PREFERENCE("5F2D", Category.EMV),
  LAST_ONLINE_APPLICATION_TRANSACTION_COUNTER_ATC_REGISTER("9F13", Category.EMV),
  LOG_ENTRY("9F4D", Category.EMV),
  LOG_FORMAT("9F4F", Category.EMV),
  LOWER_CONSECUTIVE_OFFLINE_LIMIT("9F14", Category.EMV),
  MERCHANT_CATEGORY_CODE("9F15", Category.EMV),
  MERCHANT_IDENTIFIER("9F16", Category.EMV),
  /**
   * A CONTACTLESS constant further down uses the same bytes 9F 4E. Because it is declared later it
   * takes this key in the lookup map, so findByTag for 9F4E does not return this constant.
   */
  MERCHANT_NAME_AND_LOCATION("9F4E", Category.EMV),
  PERSONAL_IDENTIFICATION_NUMBER_PIN_TRY_COUNTER("9F17", Category.EMV),
  POINTOFSERVICE_POS_ENTRY_MODE("9F39", Category.EMV),
  PROCESSING_OPTIONS_DATA_OBJECT_LIST_PDOL("9F38", Category.EMV),
  RESPONSE_MESSAGE_TEMPLATE_FORMAT_1("80", Category.EMV),
  RESPONSE_MESSAGE_TEMPLATE_FORMAT_2("77", Category.EMV),
  SERVICE_CODE("5F30", Category.EMV),
  SHORT_FILE_IDENTIFIER_SFI("88", Category.EMV),
  SIGNED_DYNAMIC_APPLICATION_DATA("9F4B", Category.EMV),
  SIGNED_STATIC_APPLICATION_DATA("93", Category.EMV),
  STATIC_DATA_AUTHENTICATION_TAG_LIST("9F4A", Category.EMV),
  TERMINAL_CAPABILITIES("9F33", Category.EMV),
  TERMINAL_COUNTRY_CODE("9F1A", Category.EMV),
  TERMINAL_FLOOR_LIMIT("9F1B", Category.EMV),
  TERMINAL_IDENTIFICATION("9F1C", Category.EMV),
  TERMINAL_RISK_MANAGEMENT_DATA("9F1D", Category.EMV),
  TERMINAL_TYPE("9F35", Category.EMV),
  TERMINAL_VERIFICATION_RESULTS("95", Category.EMV),
  TRACK_1_DISCRETIONARY_DATA("9F1F", Category.EMV),
  TRACK_2_DISCRETIONARY_DATA("9F20", Category.EMV),
  TRACK_2_EQUIVALENT_DATA("57", Category.EMV),
  TRANSACTION_CERTIFICATE_TC_HASH_VALUE("98", Category.EMV),
  TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST_TDOL("97", Category.EMV),
  TRANSACTION_CURRENCY_CODE("5F2A", Category.EMV),
  TRANSACTION_CURRENCY_EXPONENT("5F36", Category.EMV),
  TRANSACTION_DATE("9A", Category.EMV),
  TRANSACTION_PERSONAL_IDENTIFICATION_NUMBER_PIN_DATA("99", Category.EMV),
  TRANSACTION_REFERENCE_CURRENCY_CODE("9F3C", Category.EMV),
  TRANSACTION_REFERENCE_CURRENCY_EXPONENT("9F3D", Category.EMV),
  TRANSACTION_SEQUENCE_COUNTER("9F41", Category.EMV),
  TRANSACTION_STATUS_INFORMATION("9B", Category.EMV),
  TRANSACTION_TIME("9F21", Category.EMV),
  TRANSACTION_TYPE("9C", Category.EMV),
  UNPREDICTABLE_NUMBER("9F37", Category.EMV),
  UPPER_CONSECUTIVE_OFFLINE_LIMIT("9F23", Category.EMV),
  TRANSACTION_CATEGORY_CODE("9F53", Category.EMV),

  MESSAGE_CONTROL_FIELD("DF4F", Category.EMV),

  // German Terminal specific tags
  ACCOUNT_TYPE("5F57", Category.EMV),
  PAYMENT_ACCOUNT_REFERENCE("9F24", Category.EMV),
  AVAILABLE_OFFLINE_SPENDING_AMOUNT("9F5D", Category.EMV),
  // END German Terminal specific tags
  // Interac Tags
  PUNATC_T2("9F66", Category.EMV),
  THIRD_PARTY_DATA("9F6E", Category.EMV),
  MERCHANT_CUSTOM_DATA("9F7C", Category.EMV),
  DCPOS_ISSUER_SCRIPT_RESULTS("DF01", Category.EMV),
  DCPOS_MID("DF06", Category.EMV),
  GERMAN_CARD_TYPE_ID("DF60", Category.EMV),
  // END Interac Tags
  CONFIG_PRODUCT_DISPLAY_LANGUAGE_SELECTION("DF2A", Category.EMV),
  UNPREDICTABLE_NUMBER_RANGE("DF46", Category.EMV),
  MAXIMUM_TARGET_PERCENTAGE_TO_BE_USED_FOR_BIASED_RANDOM_SELECTION("DF1C", Category.EMV),
  ONLINE_CAPABILITY_PARTIAL_OR_FULL("DF4C", Category.EMV),
  REMOVAL_TIMEOUT("DF48", Category.EMV),
  TARGET_PERCENTAGE_TO_BE_USED_FOR_RANDOM_SELECTION("DF1D", Category.EMV),
  THRESHOLD_VALUE_FOR_BIASED_RANDOM_SELECTION("DF21", Category.EMV),
  VLP_TERMINAL_SUPPORT_INDICATOR("9F7A", Category.EMV),
  TRANSACTION_AMOUNT("D5", Category.EMV),
  EXTENDED_SELECTION("9F29", Category.EMV),
  VLP_ISSUER_AUTHORISATION_CODE("9F74", Category.EMV),
  ISSUER_SCRIPT_RESULTS_EMV("D4", Category.EMV),
  APP_PROFILE_NBR("DF19", Category.EMV),
  APP_SELECTION_REGISTERED_PROPRIETARY_DATA("9F0A", Category.EMV),
  KERNEL_ID("DF38", Category.EMV),
  NOK_REASON("C5", Category.EMV),
  PROCESSING_STATUS("CA", Category.EMV),
  PAN_MASK("DF2C", Category.EMV),
  CONFIGURED_SERVICES("DF13", Category.EMV),
  APP_PROFILE_SET_FOR_CANCELLATION("DF28", Category.EMV),
  SCHEME_IDENTIFIER("DF32", Category.EMV),
  SELECTED_LANGUAGE("CD", Category.EMV),
  FALBACK_PARAMETER_MSR("DF45", Category.EMV),

  ISSUER_SCRIPT_RESULTS("E012", Category.CREDITCALL),
  RANDOM_TX_TARGET_PERCENTAGE("E013", Category.CREDITCALL),
  RANDOM_TX_MAX_TARGET_PERCENTAGE("E014", Category.CREDITCALL),
  RANDOM_TX_THRESHOLD("E015", Category.CREDITCALL),
  ISSUER_SCRIPTS("E030", Category.CREDITCALL),
  TERMINAL_ACTION_CODE_DEFAULT("E001", Category.CREDITCALL),
  TERMINAL_ACTION_CODE_DENIAL("E002", Category.CREDITCALL),
  TERMINAL_ACTION_CODE_ONLINE("E003", Category.CREDITCALL),
  TAA_DECLINE_ON_COMMS_FAIL("EF50", Category.CREDITCALL),
  APPLICATION_CVM_MASK("EF46", Category.CREDITCALL),
  TERMINAL_ENTRY_CAPABILITY("DF02", Category.CREDITCALL),

  // note: numbers never change! append only
  ACTION("CC01", Category.CUSTOM),
  TX_FLAGS("CC02", Category.CUSTOM),
  KEY_ID("CC03", Category.CUSTOM),
  SIGNED_KEY_BLOB("CC04", Category.CUSTOM),
  MASKED_TRACK_1("CC05", Category.CUSTOM),
  MASKED_TRACK_2("CC06", Category.CUSTOM),
  NON_MASKED_TRACK_3("CC07", Category.CUSTOM),
  SRED_PAN("CC08", Category.CUSTOM),
  SRED_DATA_TRACK1("CC09", Category.CUSTOM),
  SRED_DATA_TRACK2("CC0A", Category.CUSTOM),
  SRED_DATA_KSN_1("CC0B", Category.CUSTOM),
  SRED_DATA_KSN_2("CC0C", Category.CUSTOM),
  CA_PUBLIC_KEY_LIST_FOR_EMV_L2_KERNEL("CC0D", Category.CUSTOM),
  APPLICATION_LIST("CC0E", Category.CUSTOM),
  CLOVER_TRANSACTION_HANDLE("CC0F", Category.CUSTOM),
  // For Contactless.  Configures what AIDs to activate to start detecting cards.
  // This is specified as a list (String[]) of hex strings - the data length of the TLV identifies the length of
  // the AID tags.
  // Wildcards can be used to activate a selected set - e.g. "000000000000" activates all AIDs.  "A00000" activates all visa, American Express, Interac, etc...
  ACTIVATE_READERS("CC10", Category.CUSTOM),

  CLOVER_TRANSACTION_STATUS("CC11", Category.CUSTOM),

  AIDS_LENGTH("CC12", Category.CUSTOM),
  AIDS_LIST("CC13", Category.CUSTOM),
  AIDS_CONFIG("CC14", Category.CUSTOM),

  REQUIRED_ACTION("CC15", Category.CUSTOM),
  KEYPRESS_DATA("CC16", Category.CUSTOM),
  SELECTED_APPLICATION("CC17", Category.CUSTOM),

  TX_START_FLOW_VERSION("CC18", Category.CUSTOM),
  NUMPAD_DATA_ACK("CC19", Category.CUSTOM),
  AIDS_FILTER("CC1A", Category.CUSTOM),

  LUHN_CHECK_RESULT("CC1B", Category.CUSTOM),
  PAN_LEN("CC1C", Category.CUSTOM),

  ONLINE_VOICE_REFERRAL("CC1D", Category.CUSTOM),

  PAYMENT_AMOUNT("CC1E", Category.CUSTOM),
  AIDS_OPTIONAL("CC1F", Category.CUSTOM),

  MSR_DEBIT_ENABLED("CC20", Category.CUSTOM),
  MSR_DEBIT_SELECTED("CC21", Category.CUSTOM),

  SRED_PIN_BLOCK("CC22", Category.CUSTOM),
  SRED_PIN_BLOCK_KSN("CC23", Category.CUSTOM),

  RKI_CLEAR_KEYS("CC24", Category.CUSTOM),
  // A non-clear RKI request
  RKI_REQUEST("CC25", Category.CUSTOM),
  // Non-clear RKI response certificate signer
  RKI_RESPONSE_CERT_SIGNER("CC26", Category.CUSTOM),
  // Non-clear RKI response certificate intermediate
  RKI_RESPONSE_CERT_INTERMEDIATE("CC27", Category.CUSTOM),
  // Non-clear RKI response
  RKI_RESPONSE("CC28", Category.CUSTOM),
  IDLE_SECURE_ENTRY("CC29", Category.CUSTOM),
  // Non-encrypted (or just decrypted) track 1 data
  PLAIN_TRACK_1("CC2A", Category.CUSTOM),
  // Non-encrypted (or just decrypted) track 2 data
  PLAIN_TRACK_2("CC2B", Category.CUSTOM),
  CONTACTLESS_INITIALIZED("CC2C", Category.CUSTOM),
  AIDS_TXTYPE_FILTER("CC2D", Category.CUSTOM),
  AIDS_CASHBACK_CVM_MASK("CC2E", Category.CUSTOM),
  AIDS_EXCLUDE_FILTER("CC2F", Category.CUSTOM),
  AIDS_PARTIAL("CC30", Category.CUSTOM),
  // This tag is used to load the CA public key in a form that does not conform to EMV.  This is used for
  // TASC provision to load the TA public key.  In TASC this tag is used to wrap the TA certificate
  TA_KEY_CERT("CC33", Category.CUSTOM),
  TA_KEY_ID("CC34", Category.CUSTOM),
  // This is the certificate header, including the magic number and TA public key parameters.
  TA_KEY_PREFIX("CC35", Category.CUSTOM),
  CA_KEY_RID("CC36", Category.CUSTOM),
  CA_KEY_INDEX("CC37", Category.CUSTOM),
  CA_KEY_EXPONENT("CC38", Category.CUSTOM),
  CA_KEY_MODULUS("CC39", Category.CUSTOM),
  CA_KEY_SERIAL("CC3A", Category.CUSTOM),
  CA_KEY_REVOCATION_CONTAINER("CC3B", Category.CUSTOM),
  CA_KEY_DISABLED("CC3C", Category.CUSTOM),
  // The number of existing CA keys
  CA_KEY_COUNT("CC3D", Category.CUSTOM),
  // Number of entries in the CRL
  CRL_ENTRIES("CC3E", Category.CUSTOM),
  CA_KEY_CLEAR_KEYS("CC3F", Category.CUSTOM),
  CA_KEY_HASH("CC40", Category.CUSTOM),
  CA_KEY_SIGN_ALG("CC41", Category.CUSTOM),
  CA_KEY_HASH_ALG("CC42", Category.CUSTOM),
  // Non-clear root CA public key container
  CA_KEY_CONTAINER("CC43", Category.CUSTOM),
  // Non-clear root CA public key signature
  CA_KEY_SIGNATURE("CC44", Category.CUSTOM),

  // The number of present key bundles
  STATUS_KEY_COUNT("CC45", Category.CUSTOM),
  // Additional status flags reflecting key types for ID in status reports
  STATUS_KEY_TYPE("CC46", Category.CUSTOM),
  CASHBACK_ALLOWED("CC47", Category.CUSTOM),
  CASHBACK_AMOUNT("CC48", Category.CUSTOM),
  CASHBACK_CHOSEN("CC49", Category.CUSTOM),
  // Whether to display extra characters in error messages with diagnostic information
  EXTRA_ERR_CHARS("CC4A", Category.CUSTOM),
  // For displaying the list of the diagnostic information in the status screen
  STATUS_DIAGNOSTICS("CC4B", Category.CUSTOM),
  PIN_LAST_ATTEMPT("CC4C", Category.CUSTOM),
  // Allows devices with MSR to allow cashback transactions
  MSR_CASHBACK_ALLOWED("CC4D", Category.CUSTOM),
  // Whether the CVV blanking key detection is enabled
  CVV_SKIP_DISABLED("CC4E", Category.CUSTOM),
  BACKUP_TSC("CC4F", Category.CUSTOM),

  // PIN/Track SRED Encryption type PIN/Track CreditCall Type
  SRED_ENC_TYPE("CC50", Category.CUSTOM),
  // Base Derivation Key ID for SRED purposes
  BDK_ID_SRED("CC51", Category.CUSTOM),
  // Base Derivation Key ID for PIN block encryption
  BDK_ID_PIN("CC52", Category.CUSTOM),
  // Ding Type : manual entered CVV
  MANUAL_CARD_CVV("CC53", Category.CUSTOM),
  // Ding Type : manual entered postal code
  MANUAL_CARD_POSTAL("CC54", Category.CUSTOM),
  // Ding Type : manual entered expiration date - Format:YYMM
  MANUAL_CARD_EXP("CC55", Category.CUSTOM),
  // Tag for manual entered PAN encrypted
  MANUAL_CARD_PAN_ENC("CC56", Category.CUSTOM),
  // Tag for manual entered FIRST 6 PAN digit
  MANUAL_CARD_PAN_FIRST6("CC57", Category.CUSTOM),
  // Tag for manual entered LAST 4 PAN digit
  MANUAL_CARD_PAN_LAST4("CC58", Category.CUSTOM),
  //Authorized BIN whitelist data and signature
  BIN_WHITELIST_DATA("CC59", Category.CUSTOM),
  BIN_WHITELIST_SIG("CC5A", Category.CUSTOM),
  // When using the Whitelist hints to the payment app, this is the plaintext track 1
  // To be tokenized to TA_TOKEN_T1 and provided back to the FW again when processing the transaction
  WHITELISTED_TRACK1_DATA("CC5B", Category.CUSTOM),
  // When using the Whitelist hints to the payment app, this is the plaintext track 2
  // To be tokenized to TA_TOKEN_T2 and provided back to the FW again when processing the transaction
  WHITELISTED_TRACK2_DATA("CC5C", Category.CUSTOM),
  // Non-masked PAN
  WHITELISTED_PAN("CC5D", Category.CUSTOM),
  PAYMENT_RULES("CC5E", Category.CUSTOM),
  DENY_COMPROMISED_TX("CC5F", Category.CUSTOM),
  CONTACTLESS_UI_MESSAGE("CC60", Category.CUSTOM),
  IS_KEYS_LOADED("CC61", Category.CUSTOM),
  CONTACTLESS_CVM("CC62", Category.CUSTOM),
  PIN_BYPASS_NO_PROMPT("CC63", Category.CUSTOM),
  // Ding Type : voice referral on manual entered credit card
  MANUAL_CARD_VOICE_AUTH("CC64", Category.CUSTOM),
  // Reset user input on screen when showMessage (clear the current screen)
  RESET_USER_INPUT("CC65", Category.CUSTOM),
  CONFIG_TYPE("CC66", Category.CUSTOM),
  ONLINE_SUCCESS("CC67", Category.CUSTOM),
  // Used to communicate online request result with the extra offline result
  ONLINE_RESULT("CC68", Category.CUSTOM),
  IS_CONFIGURED("CC69", Category.CUSTOM),
  PIN_BYPASS_ALLOWED("CC6A", Category.CUSTOM),
  // Defines which MAC key shall be used for SRED Tx Meta MAC
  TX_META_MAC_ENABLE("CC6B", Category.CUSTOM),
  BDK_ID_META("CC6C", Category.CUSTOM),
  TX_META_DATA("CC6D", Category.CUSTOM),
  TX_META_DATA_MAC("CC6E", Category.CUSTOM),
  ONLINE_ARC("CC6F", Category.CUSTOM),
  // The checksum of the EMV configuration
  CREDITCALL_CONFIG_CHECKSUM("CC70", Category.CUSTOM),
  // The checksum of the EMV kernel
  CREDITCALL_KERNEL_CHECKSUM("CC71", Category.CUSTOM),
  // These two tags SRED_MANUAL_DATA and SRED_MANUAL_KSN are responsible for getting info from Clover to firmware
  // Clover encrypts manually entered data via Device SDK and sends it to the firmware.
  SRED_MANUAL_DATA("CC73", Category.CUSTOM),
  SRED_MANUAL_KSN("CC74", Category.CUSTOM),

  DEVICE_STATUS("CC75", Category.CUSTOM),
  PROVISION_STATUS("CC76", Category.CUSTOM),
  AUDIO_VOLUME("CC77", Category.CUSTOM),
  // Key bundle backup slot, such as TASC certificate
  CA_KEY_BACKUP("CC78", Category.CUSTOM),
  RKI_PROTOCOL_VERSION("CC79", Category.CUSTOM),
  ONLINE_PIN_FORMAT("CC7A", Category.CUSTOM),
  RECEIPT_FLAGS("CC7B", Category.CUSTOM),
  CLOVER_PROTOCOL_IS_CONFIGURED("CC7C", Category.CUSTOM),
  SRED_ENC_FORMAT("CC7D", Category.CUSTOM),
  AID_PROFILES_TXTYPES("CC7E", Category.CUSTOM),
  SRED_CONTAINERS_FORMAT("CC7F", Category.CUSTOM),
  //Series of messages for Configuration for German merchant
  CONF_GERMANY_REQ("CC80", Category.CUSTOM),
  CONF_GERMANY_RSP("CC81", Category.CUSTOM),
  TERMINAL_ID("CC82", Category.CUSTOM),
  TX_MAC_KSN("CC83", Category.CUSTOM),
  TX_MAC("CC84", Category.CUSTOM),
  // Messages with clover<->firmware keysplit injection
  INJECT_SPLIT_HEADER("CC85", Category.CUSTOM),
  INJECT_SPLIT_DATA("CC86", Category.CUSTOM),
  // Tags used for Configuration for German merchants
  CONF_GERMANY_TRACE_NUMBER_DATA("CC87", Category.CUSTOM),
  CONF_GERMANY_SIGNATURE("CC88", Category.CUSTOM),
  CONF_GERMANY_NONCE("CC89", Category.CUSTOM),

  TX_MAC_DATA("CC8A", Category.CUSTOM),
  TX_MAC_ANNOTATION("CC8B", Category.CUSTOM),
  GERMAN_EMERGENCY_READ_MODE("CC8C", Category.CUSTOM),
  CONF_GERMANY_ERROR_INFO("CC8D", Category.CUSTOM),
  CONF_GERMANY_RECEIPT_NUMBER("CC8E", Category.CUSTOM),

  TX_OPERATION_MODE("CC90", Category.CUSTOM),
  TERMINAL_CAPABILITIES_OVERRIDE("CC91", Category.CUSTOM),
  FORCED_ACCEPTANCE_INDICATOR("CC92", Category.CUSTOM),
  BUTTON_DISPLAY("CC93", Category.CUSTOM),
  BUTTON_LAYOUT_VERSION("CC94", Category.CUSTOM),
  IS_COMMON_AID("CC95", Category.CUSTOM),
  LANGUAGE_SELECTION_ENABLED("CC96", Category.CUSTOM),
  INCORRECT_ONLINE_PIN("CC97", Category.CUSTOM),

  // CustomerSecureEntryScreenType(CreditCall Type)
  SECURE_ENTRY_SCREEN_TYPE("CC98", Category.CUSTOM),
  SB_FEATURES("CC99", Category.CUSTOM),
  TX_MAC_PAN_POSITION("CC9A", Category.CUSTOM),
  GERMAN_MIF_SELECTION("CC9B", Category.CUSTOM),
  TX_MAC_TYPE("CC9C", Category.CUSTOM),
  KERNEL_RESULT("CC9D", Category.CUSTOM),
  /**
   * EXTERNAL_PED_PAN_ENDING below also uses CC A5. The lookup map keeps that later constant, so
   * findByTag for CCA5 never yields this one.
   */
  TX_TYPE_OVERRIDE("CCA5", Category.CUSTOM),
  // ALLOW_ICC_DISABLE:
  // A configuration flag that allows the merchant to disable the contact card reader. This would effectively disable the use of contact
  // cards on these devices and , due to the assurance that MSR and ICC are on the same read level, disable the use of contactless cards
  // as well. The functionality would need to be implemented on all the devices (at least contactlessly for tender configuration, and
  // entirely for all remaining configuration subsystems). This would be exposed via Device Configuration. It will need to be persistent in
  // case of depletion or reset.
  ALLOW_ICC_DISABLE("CCAD", Category.CUSTOM),

  // Storing Checksum in CLOVER_PROFILES_V2 for calculating available list of applications
  CONFIGURATION_CHECKSUM_SUFFIX("CCAE", Category.CUSTOM),

  //Issuer scripts have been processed
  ISSUER_SCRIPT_PROCESSED("CCAF", Category.CUSTOM),

  // DCC allowed on cashback
  DCC_ALLOWED_ICC("CCB0", Category.CUSTOM),
  // Tag for indicating DCC target currency for using with DCC tx.
  // Equivalent to EMV Tag 5F2A but need different tag in order not to interfere with the general transaction tags
  DCC_CURRENCY_CODE("CCB1", Category.CUSTOM),
  // Tag for indicating DCC target currency exponent.
  // Equivalent to EMV Tag 5F36 but need different tag in order not to interfere with the general transaction tags
  DCC_CURRENCY_EXPONENT("CCB2", Category.CUSTOM),
  // Transaction amount with DCC
  DCC_AMOUNT("CCB3", Category.CUSTOM),
  // Allow DCC for contactless too
  DCC_ALLOWED_MS("CCB4", Category.CUSTOM),
  DCC_ALLOWED_MISSING_CARD_TAGS("CCB5", Category.CUSTOM),

  ENFORCE_CASHBACK_AIDS("CCB6", Category.CUSTOM),
  MSR_SERVICE_CODE_ENABLED("CCB7", Category.CUSTOM),
  MSR_SERVICE_CODE_DIGITS("CCB8", Category.CUSTOM),

  PAYMENT_CARD_ID("CCB9", Category.CUSTOM),
  PAYMENT_CARD_RANGE_LOW("CCBA", Category.CUSTOM),
  PAYMENT_CARD_RANGE_HIGH("CCBB", Category.CUSTOM),
  PAYMENT_CARD_RANGE_LENGTH("CCBC", Category.CUSTOM),
  PAYMENT_CARD_CONFIG_FLAGS("CCBD", Category.CUSTOM),
  PIN_ENTRY_REQUIRED("CCBE", Category.CUSTOM),
  PAYMENT_CARD_CONFIG_LOADED("CCBF", Category.CUSTOM),
  CVV_ENTRY_REQUIRED("CCC0", Category.CUSTOM),
  MANUAL_CARD_EXP_ENTRY_REQUIRED("CCC1", Category.CUSTOM),
  BLOCK_PAYMENTS_PAYMENT_CARD_CONFIG_UNAVAILABLE("CCC2", Category.CUSTOM),
  INTERAC_APPLICATION_SELECTION("CCC3", Category.CUSTOM),
  INCLUDE_TRACK1_AND_TRACK2_SRED("CCC4", Category.CUSTOM),
  REJECT_TRANSACTION_ON_TRACK2_ERROR("CCC5", Category.CUSTOM),

  // Tags for fw packages in provisioning protocol
  PACKAGE_NAME("CCC6", Category.CUSTOM),
  PACKAGE_TYPE("CCC7", Category.CUSTOM),
  PACKAGE_VERSION("CCC8", Category.CUSTOM),
  PACKAGE_CHECKSUM("CCC9", Category.CUSTOM),
  VERSIONS_CONTAINER("CCCA", Category.CUSTOM),

  QUICK_CHIP_TX("CCCB", Category.CUSTOM),
  MANUAL_CARD_EXP_CHECK("CCCC", Category.CUSTOM),

  TX_ERROR("CCFF", Category.CUSTOM),

  TERMINAL_TAG_DB("CCE0", Category.CUSTOM),

  /**
   * The platform only supports parsing certain maximum data length.
   * For applications with general data blobs, the platform provides special treatment:
   * 1. The SEND encode/decode API will look for these empty nexo tags and group them in a TAG_NEXO_CONTAINER structure
   * 2. The recv encode/decode APIs will unbundle the container and ungroup the nexo tag set.
   * 3. Marking the Nexo E tag "empty" removes the limitation parsing the temporarily wrapped data as a normal nexo tag
   **/
  NEXO_E0("00E0", Category.CUSTOM),
  /**
   * The NEXO constants are two bytes with a leading 00, so only the padded form (00 E1 here)
   * resolves to them. A one-byte E1 lookup finds nothing, since the zero-stripping retry only
   * shortens the input.
   */
  NEXO_E1("00E1", Category.CUSTOM),
  NEXO_E2("00E2", Category.CUSTOM),
  NEXO_E3("00E3", Category.CUSTOM),
  NEXO_E4("00E4", Category.CUSTOM),
  NEXO_E5("00E5", Category.CUSTOM),
  NEXO_E6("00E6", Category.CUSTOM),
  NEXO_E7("00E7", Category.CUSTOM),
  NEXO_E8("00E8", Category.CUSTOM),
  NEXO_E9("00E9", Category.CUSTOM),
  NEXO_EA("00EA", Category.CUSTOM),
  NEXO_EB("00EB", Category.CUSTOM),
  NEXO_EC("00EC", Category.CUSTOM),
  NEXO_ED("00ED", Category.CUSTOM),
  NEXO_EE("00EE", Category.CUSTOM),
  NEXO_EF("00EF", Category.CUSTOM),
  NEXO_F0("00F0", Category.CUSTOM),
  NEXO_F1("00F1", Category.CUSTOM),

  //PayPass
  CL_TERMINAL_TYPE("00009F35", Category.CONTACTLESS),
  /**
   * CONTACTLESS constants carry leading 00 bytes so they form keys apart from EMV constants with
   * the same trailing bytes. Here 00 00 5F 2A stays distinct from TRANSACTION_CURRENCY_CODE (5F
   * 2A), and a lookup of bare 5F 2A returns the EMV constant.
   */
  CL_TRANSACTION_CURRENCY_CODE("00005F2A", Category.CONTACTLESS),
  CL_MERCHANT_CATEGORY_CODE("00009F15", Category.CONTACTLESS),
  CL_TERMINAL_COUNTRY_CODE("00009F1A", Category.CONTACTLESS),
  CL_PROGRAM_ID("00009F5A", Category.CONTACTLESS),
  /**
   * This differs from PUNATC_T2 (9F 66) only by the two leading zero bytes. A three-byte lookup of
   * 00 9F 66 misses here and falls back to PUNATC_T2.
   */
  CL_TERMINAL_TRANSACTION_QUALIFIERS("00009F66", Category.CONTACTLESS),
  CL_TERMINAL_CAPABILITIES("00009F33", Category.CONTACTLESS),
  CL_READER_CAPABILITIES("00009F6D", Category.CONTACTLESS),
  CL_ENHANCED_READER_CAPABILITIES("00009F6E", Category.CONTACTLESS),
  CL_TERMINAL_STATUS_CHECK_SUPPORTED("0000DFE1", Category.CONTACTLESS),
  // Use for ID 0x3, 0x4, 0x21, 0x25 in AMEX
  CL_TERMINAL_CONTACTLESS_TRANSACTION_LIMIT("0000DFE2", Category.CONTACTLESS),
  // Use for ID 0x0, 0x3, 0x4, 0x21, 0x25 in AMEX
  CL_TERMINAL_CONTACTLESS_FLOOR_LIMIT("0000DFE3", Category.CONTACTLESS),
  // Use for ID 0x0, 0x4, 0x21 in AMEX
  CL_TERMINAL_CVM_REQUIRED_LIMIT("0000DFE4", Category.CONTACTLESS),
  // Use for ID 0x0, 0x3 in AMEXl; actually boolean - if we need to allow zero amount or not - set as String "1" for true and not "1" for false
  CL_TERMINAL_ZERO_AMOUNT_ALLOWED("0000DFE5", Category.CONTACTLESS),

  CL_DF8104_BALANCE_READ_BEFORE_GEN_AC("00DF8104", Category.CONTACTLESS),
  CL_DF8105_BALANCE_READ_AFTER_GEN_AC("00DF8105", Category.CONTACTLESS),
  CL_DF8129_OUTCOME_PARAMETER_SET("00DF8129", Category.CONTACTLESS),

  // MC specific tags
  CL_DF8115_ERROR_INDICATION("00DF8115", Category.CONTACTLESS),
  CL_DF8116_USER_INTERFACE_REQUEST_DATA("00DF8116", Category.CONTACTLESS),
  CL_DFFFDF04_TERMINAL_CVM_REQUIRED_LIMIT_6B("DFFFDF04", Category.CONTACTLESS),
  CL_DFFFDF4A_FIELD_DEACTIVATION_TIME("DFFFDF4A", Category.CONTACTLESS),
  CL_DFFFDF28_MESSAGE_CODE("DFFFDF28", Category.CONTACTLESS),

  // Proprietary tf Amex EP
  CL_DFFFDF4D_CONFIGURABLE_PROC_RESTRICTIONS("DFFFDF4D", Category.CONTACTLESS),
  CL_TERMINAL_OPTION_STATUS("00009F5E", Category.CONTACTLESS),
  CL_TERMINAL_TRANSACTION_INFORMATION("00009F59", Category.CONTACTLESS),
  CL_DFFFDF42_RETRY_LIMIT("DFFFDF42", Category.CONTACTLESS),

  // Online Only DOL + Online Only Cryptogram
  CL_DF8122_TAC_ONLINE("00DF8122", Category.CONTACTLESS),
  CL_DF8121_TAC_DENIAL("00DF8121", Category.CONTACTLESS),
  /**
   * The key 00 00 9F 5D stays apart from AVAILABLE_OFFLINE_SPENDING_AMOUNT (9F 5D), and a lookup
   * of bare 9F 5D returns that EMV constant.
   */
  CL_9F5D_RECEIPT_REQUIRED_LIMIT("00009F5D", Category.CONTACTLESS), // JVM only

  // CVM Capability
  CL_CVM_CAPABILITY_CVM_REQUIRED("00DF8118", Category.CONTACTLESS),
  CL_CVM_CAPABILITY_NO_CVM_REQUIRED("00DF8119", Category.CONTACTLESS), // JVM only

  CL_HOLD_TIME_VALUE("00DF8130", Category.CONTACTLESS), // JVM only since VP core has 8130 = Status Code
  CL_KERNEL_2_CONFIGURATION("00DF811B", Category.CONTACTLESS),

  CL_MAG_STRIPE_CVM_CAPABILITY__CVM_REQUIRED("00DF811E", Category.CONTACTLESS),
  CL_MAG_STRIPE_CVM_CAPABILITY__NO_CVM_REQUIRED("00DF812C", Category.CONTACTLESS), // JVM only
  CL_MESSAGE_HOLD_TIME("00DF812D", Category.CONTACTLESS), // JVM only since VP core has 0DF812D = UI Recommendation for OID 0x06 Request
  CL_PHONE_MESSAGE_TABLE("00DF8131", Category.CONTACTLESS),

  CL_READER_CONTACTLESS_TRANSACTION_LIMIT_NO_ON_DEVICE_CVM("00DF8124", Category.CONTACTLESS),
  CL_READER_CONTACTLESS_TRANSACTION_LIMIT_ON_DEVICE_CVM("00DF8125", Category.CONTACTLESS),

  CL_READER_CVM_REQUIRED_LIMIT_KERNEL("00DF8126", Category.CONTACTLESS),

  CL_TRANSACTION_MODE("DFFFDF4C", Category.CONTACTLESS),

  //custom tag CFFFFF00
  CL_TAG_CFFFFF00_DATA_RECORD_TAGS_EMV("CFFFFF00", Category.CONTACTLESS),

  //Discover
  CL_TAG_DFFFDF21_ODA_RESULT("DFFFDF21", Category.CONTACTLESS),
  CL_TAG_APPLICATION_SELECTION_INDICATOR("DFFFDF22", Category.CONTACTLESS),

  //Discover specific - Required Data DRL Kernel
  CL_DRL_ZERO_AMOUNT_ALLOWED("DFFFDF45", Category.CONTACTLESS), //Boolean
  CL_DRL_RISK_CHECKS_ENABLED("DFFFDF46", Category.CONTACTLESS),

  //Prefetch
  CL_VISA_OFFLINE_COUNTER_INITIAL_VALUE("9F63", Category.CONTACTLESS),

  //Receipts
  CL_MERCHANT_NAME_AND_LOCATION("9F4E", Category.CONTACTLESS),
  /**
   * This shares the bytes DF FF DF 42 with CL_DFFFDF42_RETRY_LIMIT above. Being declared later,
   * this constant is the one findByTag returns for them.
   */
  CL_DRL_TRANSACTION_LIMIT("DFFFDF42", Category.CONTACTLESS),
  CL_DRL_FLOOR_LIMIT("DFFFDF43", Category.CONTACTLESS),
  CL_DRL_CVM_REQUIRED_LIMIT("DFFFDF44", Category.CONTACTLESS),
  CL_DRL_TRANSACTION_LIMIT_6B("DFFFDF47", Category.CONTACTLESS),
  CL_DRL_FLOOR_LIMIT_6B("DFFFDF48", Category.CONTACTLESS),
  CL_DRL_CVM_REQUIRED_LIMIT_6B("DFFFDF49", Category.CONTACTLESS),
  CL_DRL_ENABLED("CFFF8002", Category.CONTACTLESS),
  CL_ZERO_AMOUNT_MODE("0000DFDE", Category.CONTACTLESS),

  CL_TAG_TERMINAL_CAPABILITIES("DF8301", Category.CONTACTLESS),

  //Randomized PIN Pad
  RND_PINPAD_ENABLED("CCA0", Category.CUSTOM),
  RND_PINPAD_ORIGIN_X("CCA1", Category.CUSTOM),
  RND_PINPAD_ORIGIN_Y("CCA2", Category.CUSTOM),
  KEYPAD_DISPLAYED_TYPE("CCA3", Category.CUSTOM), // normal, round, safenet, safenetround
  IGNORE_SCREEN_TIMEOUT("CCA4", Category.CUSTOM), // 0-disabled - Use CONSTANT 'SCREEN_TIMEOUT_IGNORED' in the capp

  // EMV external PED support
  EXTERNAL_PED_PAN_ENDING("CCA5", Category.CUSTOM), // 0-disabled - Last two digit of PAN - Optional
  EXTERNAL_PED_PIN_RECORDED("CCA6", Category.CUSTOM), // 0/1 - If PIN have prompted to external PED

  DISALLOW_OFFLINE_PIN("CCA7", Category.CUSTOM), // 0-disabled - Flag to say if offline pin is not allowed via CPC profile
  DISALLOW_LIMP_MODE("CCA8", Category.CUSTOM), // 0-disabled - Flag to say if limp mode is not allowed via CPC profile
  OFFLINE_PAYMENTS_AVAILABLE("CCA9", Category.CUSTOM), // flag to indicate if the offline payments are available before REMOVE CARD

  DATA_EXCHANGE_CONTAINER("0000CCAA", Category.CONTACTLESS),
  DATA_EXCHANGE_DEK("0000CCAB", Category.CONTACTLESS),
  DATA_EXCHANGE_DET("0000CCAC", Category.CONTACTLESS),

  // Tags to load Clover VAS configurations/data into platform
  CLOVER_VAS_GET_DATA("CCD0", Category.CUSTOM),
  CLOVER_VAS_PUSH_DATA("CCD1", Category.CUSTOM),
  CLOVER_VAS_MODE("CCD2", Category.CUSTOM),
  CLOVER_VAS_PROTOCOL("CCD3", Category.CUSTOM),
  CLOVER_VAS_CONFIG_COUNT("CCD4", Category.CUSTOM),
  CLOVER_VAS_CONFIG("CCD5", Category.CUSTOM),
  CLOVER_VAS_POS_CAPABILITIES("CCD6", Category.CUSTOM),
  CLOVER_VAS_IS_CONFIGURED("CCD7", Category.CUSTOM),
  CLOVER_VAS_MERCHANT_ID("CCD8", Category.CUSTOM),
  CLOVER_VAS_PROTOCOL_CAPABILITIES("CCD9", Category.CUSTOM),
  CLOVER_VAS_PROTOCOL_URL("CCDA", Category.CUSTOM),
  CLOVER_VAS_GET_DATA_COUNT("CCDB", Category.CUSTOM),
  CLOVER_VAS_PAYLOAD("CCDC", Category.CUSTOM),
  CLOVER_VAS_KEY("CCDD", Category.CUSTOM),
  CLOVER_VAS_KEY_VERSION("CCDE", Category.CUSTOM),
  CLOVER_VAS_OSE_RESPONSE("CCDF", Category.CUSTOM),
  CLOVER_VAS_PAYMENT_PLATFORM("CCF0", Category.CUSTOM),

  // Tags to get stats from Clover for profiling purpose
  PROFILING_EMV_L1("CCE1", Category.CUSTOM),
  PROFILING_EMV_L2("CCE2", Category.CUSTOM),
  PROFILING_NFC_L1("CCE3", Category.CUSTOM),
  PROFILING_NFC_L2("CCE4", Category.CUSTOM),

  CONTACTLESS_DEBUG_DATA("CCE5", Category.CUSTOM),
  CONTACTLESS_DEBUG_SW1SW2("CCE6", Category.CUSTOM),
  CONTACTLESS_ERROR_INDICATOR("CCE7", Category.CUSTOM),

  CLOVER_KERNEL_API_COMMAND("CCE8", Category.CUSTOM),
  CLOVER_KERNEL_API_ACTION("CCE9", Category.CUSTOM),
  CLOVER_KERNEL_API_ERROR("CCEA", Category.CUSTOM),
  CLOVER_KERNEL_API_DATA("CCEB", Category.CUSTOM),
  CLOVER_KERNEL_API_DATA2("CCEC", Category.CUSTOM),
  CLOVER_KERNEL_API_DATA3("CCED", Category.CUSTOM),
  CLOVER_KERNEL_API_DATA4("CCEE", Category.CUSTOM),
  CLOVER_KERNEL_API_DATA5("CCEF", Category.CUSTOM);

  /**
   * One-byte selector values 0 to 3 for the configuration kinds named by the constants.
   */
  public static enum ConfigType {
    CONTACT(new byte[]{0}), /* EMV configuration for Contact Cards, including AIDs to add */
    CONTACTLESS(new byte[]{1}), /* Contactless configuration */
    VAS(new byte[]{2}), /* Data path for VAS */
    CARD_CONFIG(new byte[]{3}); /* Payment Card VPA configuration */

    private final byte[] value;

    ConfigType(byte[] byteValue) {
      this.value = byteValue;
    }

    public byte[] getValue() {
      return this.value;
    }
  }

  /** These are for pre- and post-CRED override **/
  static final public Type[] iccContainerTags = {
      APPLICATION_INTERCHANGE_PROFILE,
      MASKED_TRACK_2,
      PAN_MASK,
      APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER,
      AMOUNT_AUTHORISED_NUMERIC,
      AMOUNT_OTHER_NUMERIC,
      TRANSACTION_CURRENCY_CODE,
      TRANSACTION_CURRENCY_EXPONENT,

      APPLICATION_USAGE_CONTROL,
      ISSUER_ACTION_CODE_DEFAULT,
      ISSUER_ACTION_CODE_DENIAL,
      ISSUER_ACTION_CODE_ONLINE,
      APPLICATION_LABEL,
      APPLICATION_CRYPTOGRAM,
      APPLICATION_IDENTIFIER_AID_CARD,
      APPLICATION_IDENTIFIER_AID_TERMINAL,

      APPLICATION_TRANSACTION_COUNTER_ATC,
      APPLICATION_VERSION_NUMBER,
      CRYPTOGRAM_INFORMATION_DATA,
      CARDHOLDER_VERIFICATION_METHOD_CVM_RESULTS,
      INTERFACE_DEVICE_IFD_SERIAL_NUMBER,
      ISSUER_APPLICATION_DATA,
      POINTOFSERVICE_POS_ENTRY_MODE,
      TERMINAL_CAPABILITIES,

      TERMINAL_COUNTRY_CODE,
      TERMINAL_TYPE,
      TERMINAL_VERIFICATION_RESULTS,
      TRANSACTION_DATE,
      TRANSACTION_STATUS_INFORMATION,
      TRANSACTION_TYPE,
      UNPREDICTABLE_NUMBER,

      TRANSACTION_TIME,
      DEDICATED_FILE_DF_NAME,
      ADDITIONAL_TERMINAL_CAPABILITIES,
      TRANSACTION_CATEGORY_CODE,
      APPLICATION_PREFERRED_NAME,
      ISSUER_CODE_TABLE_INDEX,
      THIRD_PARTY_DATA,

      INTERFACE_DEVICE_IFD_SERIAL_NUMBER,
      TRANSACTION_SEQUENCE_COUNTER,
      PAYMENT_ACCOUNT_REFERENCE,
      TERMINAL_IDENTIFICATION,

      ISSUER_COUNTRY_CODE,
      PAYMENT_ACCOUNT_REFERENCE,
      TOKEN_REQUESTOR_ID,

      CL_TAG_TERMINAL_CAPABILITIES,
  };

  static final public Type[] msrContainerTags = {

      POINTOFSERVICE_POS_ENTRY_MODE,
      TERMINAL_CAPABILITIES,
      THIRD_PARTY_DATA,
      MERCHANT_CUSTOM_DATA,
      CARDHOLDER_VERIFICATION_METHOD_CVM_RESULTS,

      CL_TAG_TERMINAL_CAPABILITIES,
  };

  static final public Type[] certificationIccTags = {
      AMOUNT_AUTHORISED_NUMERIC,
      AMOUNT_OTHER_NUMERIC,
      APPLICATION_CRYPTOGRAM,
      APPLICATION_EFFECTIVE_DATE,   // "Client is not sending this tag for Contact Cards while doing a transaction"
      APPLICATION_INTERCHANGE_PROFILE,
      APPLICATION_PRIORITY_INDICATOR,
      APP_SELECTION_REGISTERED_PROPRIETARY_DATA,
      APPLICATION_TRANSACTION_COUNTER_ATC,
      APPLICATION_VERSION_NUMBER,
      CRYPTOGRAM_INFORMATION_DATA,
      CARDHOLDER_VERIFICATION_METHOD_CVM_RESULTS,
      MERCHANT_CUSTOM_DATA,         // musbt be used to transfer ARQC result to server, so it doenst meant to do so after CRED TA work
      DEDICATED_FILE_DF_NAME,
      THIRD_PARTY_DATA,             // omit ? - no way to send this for FW as it is
      INTERFACE_DEVICE_IFD_SERIAL_NUMBER,
      ISSUER_APPLICATION_DATA,

      KERNEL_ID,
      TERMINAL_CAPABILITIES,

      TERMINAL_COUNTRY_CODE,
      PUNATC_T2,
      TERMINAL_TYPE,
      TERMINAL_VERIFICATION_RESULTS,
      TRANSACTION_CURRENCY_CODE,
      TRANSACTION_DATE,
      TRANSACTION_SEQUENCE_COUNTER,
      TRANSACTION_TYPE,
      UNPREDICTABLE_NUMBER,
      ISSUER_SCRIPT_RESULTS_EMV,

      TRANSACTION_STATUS_INFORMATION,

      // Added by Client
      NOK_REASON,
      PROCESSING_STATUS,

      // From the old list
      APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER,
      TRANSACTION_CURRENCY_EXPONENT,
      APPLICATION_USAGE_CONTROL,
      APPLICATION_LABEL,
      APPLICATION_IDENTIFIER_AID_CARD,
      APPLICATION_IDENTIFIER_AID_TERMINAL,
      POINTOFSERVICE_POS_ENTRY_MODE,

      // From the new list
      TRANSACTION_TIME, // Not mentioned for sending - but no way to remove it as not passed by the Client
      ADDITIONAL_TERMINAL_CAPABILITIES,
      TRANSACTION_CATEGORY_CODE,
      APPLICATION_PREFERRED_NAME,
      ISSUER_CODE_TABLE_INDEX,

      PAYMENT_ACCOUNT_REFERENCE,
      TERMINAL_IDENTIFICATION,

      ISSUER_COUNTRY_CODE,

      SCHEME_IDENTIFIER,
      CL_TRANSACTION_MODE,
      TRACK_1_DISCRETIONARY_DATA,
      TRACK_2_DISCRETIONARY_DATA,
      PAYMENT_ACCOUNT_REFERENCE,
      TOKEN_REQUESTOR_ID,
      AVAILABLE_OFFLINE_SPENDING_AMOUNT,
      CL_VISA_OFFLINE_COUNTER_INITIAL_VALUE,
      CL_MERCHANT_NAME_AND_LOCATION,
  };

  public static final Type[] nexoDeviceRequestIccTags = {
      AMOUNT_AUTHORISED_NUMERIC,
      AMOUNT_OTHER_NUMERIC,
      APPLICATION_CRYPTOGRAM,
      APPLICATION_EFFECTIVE_DATE,   // "Client is not sending this tag for Contact Cards while doing a transaction"
      APPLICATION_INTERCHANGE_PROFILE,
      APPLICATION_PRIORITY_INDICATOR,
      APP_SELECTION_REGISTERED_PROPRIETARY_DATA,
      APPLICATION_TRANSACTION_COUNTER_ATC,
      APPLICATION_VERSION_NUMBER,
      CRYPTOGRAM_INFORMATION_DATA,
      CARDHOLDER_VERIFICATION_METHOD_CVM_RESULTS,
      MERCHANT_CUSTOM_DATA,         // must be used to transfer ARQC result to server, so it doesn't mean to do so after CRED TA work
      DEDICATED_FILE_DF_NAME,
      THIRD_PARTY_DATA,             // omit ? - no way to send this for FW as it is
      INTERFACE_DEVICE_IFD_SERIAL_NUMBER,
      ISSUER_APPLICATION_DATA,

      KERNEL_ID,
      TERMINAL_CAPABILITIES,

      TERMINAL_COUNTRY_CODE,
      PUNATC_T2,
      TERMINAL_TYPE,
      TERMINAL_VERIFICATION_RESULTS,
      TRANSACTION_CURRENCY_CODE,
      TRANSACTION_DATE,
      TRANSACTION_SEQUENCE_COUNTER,
      TRANSACTION_TYPE,
      UNPREDICTABLE_NUMBER,
      Type.ISSUER_SCRIPT_RESULTS_EMV,

      TRANSACTION_STATUS_INFORMATION,

      // Added by Client
      NOK_REASON,
      PROCESSING_STATUS,

      // From the old list
      APPLICATION_PRIMARY_ACCOUNT_NUMBER_PAN_SEQUENCE_NUMBER,
      TRANSACTION_CURRENCY_EXPONENT,
      APPLICATION_USAGE_CONTROL,
      APPLICATION_LABEL,
      APPLICATION_IDENTIFIER_AID_CARD,
      APPLICATION_IDENTIFIER_AID_TERMINAL,
      POINTOFSERVICE_POS_ENTRY_MODE,

      // From the new list
      TRANSACTION_TIME, // Not mentioned for sending - but no way to remove it as not passed by the Client
      ADDITIONAL_TERMINAL_CAPABILITIES,
      TRANSACTION_CATEGORY_CODE,
      APPLICATION_PREFERRED_NAME,
      ISSUER_CODE_TABLE_INDEX,

      PAYMENT_ACCOUNT_REFERENCE,
      TERMINAL_IDENTIFICATION,

      ISSUER_COUNTRY_CODE,

      SCHEME_IDENTIFIER,
      SELECTED_LANGUAGE,
      APP_PROFILE_NBR,
      APPLICATION_RELATED_DATA, // needed for PBOC for all configured AIDs to be send as a tag as a comma separated AID strring list
      DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST_DDOL, // needed for PBOC for performing internal authentication
      DF03_COMMAND_DATA_INTERNAL_AUTH,                 // needed for PBOC for performing internal authentication
      DF04_RESPONSE_DATA_INTERNAL_AUTH,                // needed for PBOC for performing internal authentication

      Type.TRACK_2_EQUIVALENT_DATA,
  };

  public static final Type[] nexoDeviceRequestNonIccTags = {
      TERMINAL_CAPABILITIES,
      TERMINAL_COUNTRY_CODE,
      TERMINAL_TYPE,
      POINTOFSERVICE_POS_ENTRY_MODE,
      THIRD_PARTY_DATA,
      MERCHANT_CUSTOM_DATA,
      TERMINAL_IDENTIFICATION,
      TRANSACTION_SEQUENCE_COUNTER,
      SCHEME_IDENTIFIER,

      INTERFACE_DEVICE_IFD_SERIAL_NUMBER,
      SELECTED_LANGUAGE,
      APP_PROFILE_NBR,
      FALBACK_PARAMETER_MSR,
  };

  public static final Type[] nexoGatewayRequestIccTags = {
      AMOUNT_AUTHORISED_NUMERIC,
      AMOUNT_OTHER_NUMERIC,
      APPLICATION_CRYPTOGRAM,
      APPLICATION_EFFECTIVE_DATE,   // "Client is not sending this tag for Contact Cards while doing a transaction"
      APPLICATION_INTERCHANGE_PROFILE,
      APPLICATION_PRIORITY_INDICATOR,
      APP_SELECTION_REGISTERED_PROPRIETARY_DATA,
      APPLICATION_TRANSACTION_COUNTER_ATC,
      APPLICATION_VERSION_NUMBER,
      CRYPTOGRAM_INFORMATION_DATA,
      CARDHOLDER_VERIFICATION_METHOD_CVM_RESULTS,
      MERCHANT_CUSTOM_DATA,         // must be used to transfer ARQC result to server, so it doesn't mean to do so after CRED TA work
      DEDICATED_FILE_DF_NAME,
      THIRD_PARTY_DATA,             // omit ? - no way to send this for FW as it is
      INTERFACE_DEVICE_IFD_SERIAL_NUMBER,
      ISSUER_APPLICATION_DATA,

      KERNEL_ID,
      TERMINAL_CAPABILITIES,

      TERMINAL_COUNTRY_CODE,
      PUNATC_T2,
      TERMINAL_TYPE,
      TERMINAL_VERIFICATION_RESULTS,
      TRANSACTION_CURRENCY_CODE,
      TRANSACTION_DATE,
      TRANSACTION_SEQUENCE_COUNTER,
      TRANSACTION_TYPE,
      UNPREDICTABLE_NUMBER,
      Type.ISSUER_SCRIPT_RESULTS_EMV,

      TRANSACTION_STATUS_INFORMATION,

      // Added by Client
      NOK_REASON,
      PROCESSING_STATUS,
  };

  public static final Type[] nexoGatewayEmergencyRequestAdditionalIccTags = {
      APPLICATION_RELATED_DATA,                          // = "6E";     Nexo Standard tag which is not included in PBOC for performing internal authentication
      DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST_DDOL, // = "9F49";   Nexo Standard tag which is not included in PBOC for performing internal authentication
      DF03_COMMAND_DATA_INTERNAL_AUTH,                   // = "DF03";   Nexo Standard tag which is not included in PBOC for performing internal authentication
      DF04_RESPONSE_DATA_INTERNAL_AUTH,                  // = "DF04";   Nexo Standard tag which is not included in PBOC for performing internal authentication
  };

  public static final Type[] nexoGatewayRequestNonIccTags = {
      TERMINAL_CAPABILITIES,
      TERMINAL_COUNTRY_CODE,
      TERMINAL_TYPE,
  };


  private final byte[] value;
  /**
   * Holds the same tag as value in its declared text form, while value is the parsed form used as
   * the map key.
   */
  final String hexValue;
  final Category category;

  /**
   * This runs during class initialization, before mapBytes and TEXT_TYPE_SET are assigned, so
   * nothing here may use them. A hex string of odd length throws here and makes the whole enum
   * fail to load.
   */
  Type(String hexValue, Category category) {
    this.value = hexStringToByteArray(hexValue);
    this.hexValue = hexValue;
    this.category = category;
  }

  /**
   * A copy is returned because this same array instance is the key inside mapBytes. A caller
   * writing into it would change that key's hash and break lookups for this constant.
   */
  public byte[] getValue() {
    return Arrays.copyOf(value, value.length);
  }

  /**
   * Returns the hex exactly as declared, e.g. "00009F35" for CL_TERMINAL_TYPE, not a form rebuilt
   * from the bytes.
   */
  public String getHexValue() {
    return hexValue;
  }

  /**
   * Gives, for example, "TERMINAL_TYPE(9F35)". The hex part is the string as declared, with its
   * case and any leading zeros kept.
   */
  @Override
  public String toString() {
    return name() + "(" + hexValue + ")";
  }

  /**
   * Assigned once in the static block below and null until then, so constant constructors cannot
   * use it.
   */
  static private final Map<HashableByteArray, Type> mapBytes;

  /**
   * Declared after the constants, so it is filled during class initialization once they all exist.
   * It is wrapped unmodifiable so membership cannot change at run time.
   */
  static final private Set<Type> TEXT_TYPE_SET = Collections.unmodifiableSet(EnumSet.of(
      MASKED_TRACK_1,
      MASKED_TRACK_2,
      PAN_MASK,
      NON_MASKED_TRACK_3,
      PLAIN_TRACK_1,
      PLAIN_TRACK_2,
      WHITELISTED_TRACK1_DATA,
      WHITELISTED_TRACK2_DATA,
      EXTRA_ERR_CHARS,
      INTERFACE_DEVICE_IFD_SERIAL_NUMBER,
      AUTHORISATION_RESPONSE_CODE,
      APPLICATION_LABEL,
      APPLICATION_PREFERRED_NAME,
      CARDHOLDER_NAME,
      CARDHOLDER_NAME_EXTENDED,
      MERCHANT_IDENTIFIER,
      MERCHANT_NAME_AND_LOCATION,
      CL_MERCHANT_NAME_AND_LOCATION,
      TRACK_1_DISCRETIONARY_DATA,
      ISSUER_COUNTRY_CODE_ALPHA2_FORMAT,
      ISSUER_COUNTRY_CODE_ALPHA3_FORMAT,
      ISSUER_URL,
      LANGUAGE_PREFERENCE,
      TERMINAL_IDENTIFICATION
  ));

  /**
   * True only for constants listed in TEXT_TYPE_SET. Every other constant reports false, including
   * ones whose bytes equal those of a listed constant.
   */
  public boolean isDataText() {
    return TEXT_TYPE_SET.contains(this);
  }

  /**
   * Behaves like findByTag after parsing, so it inherits the input rules of hexStringToByteArray.
   * "9F02" returns AMOUNT_AUTHORISED_NUMERIC, and a well-formed but unknown tag returns null.
   */
  public static Type findByTagHex(String tag) {
    return findByTag(hexStringToByteArray(tag));
  }

  /**
   * Resolves tag bytes to a constant, or returns null when nothing matches. An exact match is
   * tried first, so zero-padded keys such as 00 00 9F 35 resolve to themselves (CL_TERMINAL_TYPE).
   * Leading zero bytes are dropped only on a miss: 00 9F 35 misses, is cut to 9F 35 and yields
   * TERMINAL_TYPE. The retry cannot reach constants whose own bytes start with zero, so neither a
   * bare E0 nor 00 00 E0 finds NEXO_E0. A null array throws NullPointerException from the key
   * wrapper.
   */
  public static Type findByTag(byte[] value) {
    // The exact lookup comes first so that padded CONTACTLESS keys win over their unpadded EMV
    // counterparts.
    final Type type = mapBytes.get(new HashableByteArray(value));
    if (type != null) {
      return type;
    }

    // Retry the lookup without leading zero bytes
    int i = 0;
    // An empty or all-zero array leaves i at the end. The retry then looks up an empty key, which
    // no constant has, and returns null.
    while (i < value.length && value[i] == 0) {
      i++;
    }
    // The trimmed array is a new copy, so the caller's array is left as it was. The result may
    // still be null.
    return mapBytes.get(new HashableByteArray(Arrays.copyOfRange(value, i, value.length)));
  }

  static {
    // This block runs after every constant exists, because enum constants are initialized first.
    // Each key wraps the constant's own value array without copying it.
    Map<HashableByteArray, Type> map = new HashMap<HashableByteArray, Type>(Type.values().length);
    for (Type type : Type.values()) {
      // HashMap.put replaces an earlier entry with equal bytes. When two constants share a tag,
      // the one declared later is the one findByTag returns, so reordering or inserting constants
      // can change lookup results for tags that already exist.
      map.put(new HashableByteArray(type.value), type);
    }
    // A read-only view, so lookups cannot be changed after class initialization.
    mapBytes = Collections.unmodifiableMap(map);
  }

  /**
   * Compares the raw bytes exactly and does not strip leading zeros the way findByTag does.
   * CL_TERMINAL_TYPE (00 00 9F 35) is therefore not equal to a tag whose id is 9F 35. A null tag
   * or a null id gives false.
   */
  public boolean isTypeEqual(GenericTag tag) {
    if (tag == null) {
      return false;
    }
    final byte[] otherTagId = tag.getTagId();
    if (otherTagId == null) {
      return false;
    }
    return Arrays.equals(value, otherTagId);
  }

  /**
   * Parses two hex characters per byte, upper or lower case: "9F35" gives {0x9F, 0x35}, "00E0"
   * gives {0x00, 0xE0}, and "" gives an empty array. The length must be even, because an odd
   * length throws StringIndexOutOfBoundsException on the last pair. Null throws
   * NullPointerException. Characters that are not hex digits are not rejected: Character.digit
   * returns -1 for them, and that -1 is folded into the byte.
   */
  public static byte[] hexStringToByteArray(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
          + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  /**
   * Renders each byte as two uppercase hex characters: {0x9F, 0x02} gives "9F02" and an empty
   * array gives "". Null yields the literal "[null]" instead of an exception. The output is
   * uppercase even where the tag was declared with lowercase digits.
   */
  public static String bytesToHexString(byte[] bytes) {
    if (bytes == null) {
      return "[null]";
    }
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      // Masking with 0xFF turns the signed byte into 0..255. Without it 0x9F would be -97, and v
      // >>> 4 would index far outside the 16-entry table.
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = HexChars.hexArray[v >>> 4];
      hexChars[j * 2 + 1] = HexChars.hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Uppercase digit table indexed by a nibble value from 0 to 15.
   */
  static class HexChars {

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
  }

  /**
   * Map key for byte arrays. A plain byte[] compares and hashes by identity, so a HashMap keyed by
   * byte[] would never match a freshly parsed tag. This class compares and hashes by content
   * instead.
   */
  private static class HashableByteArray {

    private final byte[] data;

    /**
     * The array is kept by reference without copying, so its bytes must not change while the
     * instance sits in a map. Type keys stay fixed because value is private and getValue hands out
     * copies.
     */
    public HashableByteArray(byte[] data) {
      if (data == null) {
        throw new NullPointerException();
      }
      this.data = data;
    }

    /**
     * Parses the string first, so it follows the same input rules as hexStringToByteArray.
     */
    public HashableByteArray(String s) {
      this(hexStringToByteArray(s));
    }

    /**
     * instanceof is false for null, so equals(null) returns false without a separate check.
     */
    @Override
    public boolean equals(Object other) {
      if (!(other instanceof HashableByteArray)) {
        return false;
      }
      return Arrays.equals(this.data, ((HashableByteArray) other).data);
    }

    /**
     * Content-based and consistent with equals, so arrays with equal bytes land in the same
     * bucket.
     */
    @Override
    public int hashCode() {
      return Arrays.hashCode(data);
    }
  }

  /**
   * The group each tag belongs to. It is stored on every constant but takes no part in lookup, so
   * constants in different categories with equal bytes still collide in mapBytes.
   */
  enum Category {
    CONTACTLESS,
    CUSTOM,
    EMV,
    CREDITCALL
  }
}
