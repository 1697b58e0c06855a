/*
 * Maps each named terminal data element to a tag identifier, kept both as the hex string it was
 * declared with and as the byte array built from that string, together with a TagFormat. Each
 * constant's constructor builds the bytes once, through Type.hexStringToByteArray, and every later
 * lookup compares against those stored bytes. findByTag walks values() and uses matchesTag, an
 * exact byte comparison, to turn a raw tag back into a constant, while getTagBytes hands out
 * copies of the stored bytes. BF01 is the only constant with TEMPLATE, the E0 to F1 group uses
 * NESTED_TLV, and every other constant uses TLV.
 */
package com.calvotro.core.external.tlv.emv;

import java.util.Arrays;

public enum NexoTags {
  /**
   * The only constant declared with TagFormat.TEMPLATE.
   */
  NEXO_BF01_TEMPLATE("BF01", TagFormat.TEMPLATE),
  NEXO_DF01_TEMPLATE_1("DF01", TagFormat.TLV),
  NEXO_DF02_TEMPLATE_1("DF02", TagFormat.TLV),
  NEXO_DF03_TEMPLATE_1("DF03", TagFormat.TLV),
  NEXO_DF04_TEMPLATE_1("DF04", TagFormat.TLV),
  NEXO_DF05_TEMPLATE_1("DF05", TagFormat.TLV),
  NEXO_DF06_TEMPLATE_1("DF06", TagFormat.TLV),
  NEXO_DF1A_DEFAULT_DDOL("DF1A", TagFormat.TLV),
  NEXO_DF1E_TAC_DEFAULT("DF1E", TagFormat.TLV),
  NEXO_DF1F_TAC_DENIAL("DF1F", TagFormat.TLV),
  NEXO_DF20_TAC_ONLINE("DF20", TagFormat.TLV),
  NEXO_DF19_APP_PROFILE_NBR("DF19", TagFormat.TLV),
  NEXO_DF40_TERM_APP_VERSION_LIST_CONTACT("DF40", TagFormat.TLV),
  NEXO_DF49_TERM_APP_VERSION_LIST_CONTACTLESS("DF49", TagFormat.TLV),
  NEXO_DF35_TERMINAL_CURRENCY_CODE("DF35", TagFormat.TLV),
  NEXO_DF36_TERMINAL_CURRENCY_EXPONENT("DF36", TagFormat.TLV),

  NEXO_DF12_CARDHOLDER_DEFAULT_LANGUAGE("DF12", TagFormat.TLV),
  NEXO_DF50_COMMAND_KEY_BYPASS_PIN_LABEL("DF50", TagFormat.TLV),
  NEXO_DF14_COMMAND_KEY_CLEAR_LABEL("DF14", TagFormat.TLV),
  NEXO_DF15_COMMAND_KEY_ENTER_LABEL("DF15", TagFormat.TLV),
  NEXO_DF16_COMMAND_KEY_SCROLL_LABEL("DF16", TagFormat.TLV),

  NEXO_DF13_CONFIGURED_SERVICES("DF13", TagFormat.TLV),
  NEXO_DF17_DEFAULT_CARD_SERVICE("DF17", TagFormat.TLV),
  NEXO_DF18_MAX_NUMBER_OF_CHIP_TRIES("DF18", TagFormat.TLV),
  NEXO_DF1C_MAX_TARGET_PERCENTAGE_RND_SEL("DF1C", TagFormat.TLV),
  NEXO_DF1D_TARGET_PERCENTAGE_RND_SEL("DF1D", TagFormat.TLV),
  NEXO_DF21_THRESHOLD_VALUE_RND_SEL("DF21", TagFormat.TLV),
  NEXO_DF2A_CASHBACK_MAX_AMOUNT("DF2A", TagFormat.TLV),

  NEXO_DF34_TERMINAL_SETTINGS_TS("DF34", TagFormat.TLV),
  NEXO_DF33_TERMINAL_SUPPORTED_LANGUAGES_LIST("DF33", TagFormat.TLV),
  NEXO_DF47_TERMINAL_TRANSACTION_CURRENCY_CODE_ALPHA3("DF47", TagFormat.TLV),
  NEXO_DF1B_ACQUIRER_NUMBER("DF1B", TagFormat.TLV),
  NEXO_DF26_ADDITIONAL_RESTRICTIONS_OF_FORCED_ACCEPTANCE("DF26", TagFormat.TLV),
  NEXO_DF41_APPLICATION_LABEL_DEFAULT("DF41", TagFormat.TLV),
  NEXO_DF27_APPLICATION_PROFILE_SETTINGS_APS("DF27", TagFormat.TLV),
  NEXO_DF28_APPLICATION_PROFILE_SETTINGS_FOR_CANCELLATION_APSC("DF28", TagFormat.TLV),
  NEXO_DF29_CASH_ADVANCE_MAXIMUM_AMOUNT("DF29", TagFormat.TLV),
  NEXO_DF42_CVM_MAGNETIC_STRIPE("DF42", TagFormat.TLV),
  NEXO_DF43_CVM_MANUAL_ENTRY("DF43", TagFormat.TLV),
  NEXO_DF4B_DEFAULT_HOLD_TIME("DF4B", TagFormat.TLV),
  NEXO_DF22_DEFERRED_PAYMENT_DEFAULT_AMOUNT("DF22", TagFormat.TLV),
  NEXO_DF23_DEFERRED_PAYMENT_MAXIMUM_AMOUNT("DF23", TagFormat.TLV),
  NEXO_DF25_DEFERRED_PAYMENT_TRANSACTION_DURATION("DF25", TagFormat.TLV),
  NEXO_DF44_FALLBACK_PARAMETER_CHIP("DF44", TagFormat.TLV),
  NEXO_DF45_FALLBACK_PARAMETER_MAGNETIC_STRIPE("DF45", TagFormat.TLV),
  NEXO_DF4A_KERNEL_4_SETTINGS("DF4A", TagFormat.TLV),
  NEXO_DF2B_OVERSPEND_PERCENTAGE("DF2B", TagFormat.TLV),
  NEXO_DF2C_PAN_MASK("DF2C", TagFormat.TLV),
  NEXO_DF2D_PAYMENT_MAXIMUM_AMOUNT("DF2D", TagFormat.TLV),
  NEXO_DF2E_PAYMENT_MINIMUM_AMOUNT("DF2E", TagFormat.TLV),
  NEXO_DF2F_PRE_AUTHORISATION_DEFAULT_NUMBER_OF_DAYS("DF2F", TagFormat.TLV),
  NEXO_DF30_RECEIPT_DATA_OBJECT_LIST("DF30", TagFormat.TLV),
  NEXO_DF24_REFERENCE_APPLICATION_PROFILE_NUMBER("DF24", TagFormat.TLV),
  NEXO_DF31_REFUND_MAXIMUM_AMOUNT("DF31", TagFormat.TLV),
  NEXO_DF32_SCHEME_IDENTIFIER("DF32", TagFormat.TLV),
  NEXO_DF11_ALLOWED_SERVICE_START_EVENTS("DF11", TagFormat.TLV),
  NEXO_DF10_SERVICE_SETTINGS("DF10", TagFormat.TLV),

  /**
   * Two-character hex values such as C1 produce shorter byte arrays than the four-character DF
   * entries, so a caller's array must have exactly the same length to match, with no padding.
   */
  NEXO_C1_CARD_VERIFICATION_DIGITS_CVD("C1", TagFormat.TLV), // Card verification digits (CVD).
  NEXO_C4_EXPIRATION_DATE("C4", TagFormat.TLV), // Expiration date.
  NEXO_C7_PAN("C7", TagFormat.TLV), // PAN.
  NEXO_C0_APPLICATION_LABEL_DISPLAYED("C0", TagFormat.TLV), // Application label displayed.
  NEXO_D6_CASHBACK_AMOUNT("D6", TagFormat.TLV), // Cashback amount.
  NEXO_C2_CVD_PRESENCE("C2", TagFormat.TLV), // CVD presence.
  NEXO_C3_DECLINE_DISPLAY_MESSAGE("C3", TagFormat.TLV), // Decline display message.
  NEXO_DF38_KERNEL_ID("DF38", TagFormat.TLV),
  NEXO_DF76_PARAMETER_SET_VERSION("DF76", TagFormat.TLV), // Version of the EMV Contactless Kernel Parameter Set file

  NEXO_C5_NOK_REASON("C5", TagFormat.TLV), // NOK - Reason.
  NEXO_C6_ORIGINAL_SELECTED_SERVICE("C6", TagFormat.TLV), // Original selected transaction.
  NEXO_C8_PRE_AUTHORISATION_NUMBER_OF_DAYS("C8", TagFormat.TLV), // Pre-authorisation number of days.
  NEXO_C9_PRE_SELECTED_ACQUIRER_NUMBER("C9", TagFormat.TLV), // Pre-selected acquirer number.
  NEXO_CA_PROCESSING_STATUS("CA", TagFormat.TLV), // Processing status.
  NEXO_DF37_REFERENCE_DATA("DF37", TagFormat.TLV), // Reference data.
  NEXO_DF4D_REQUESTED_AMOUNT("DF4D", TagFormat.TLV), // Requested amount.
  NEXO_CB_SELECTED_APPLICATION_PROFILE_NUMBER("CB", TagFormat.TLV), // Selected Application Profile number.
  NEXO_CC_SELECTED_BID("CC", TagFormat.TLV), // Selected BID.
  NEXO_CD_SELECTED_LANGUAGE("CD", TagFormat.TLV), // Selected language.
  NEXO_CE_SELECTED_SERVICE("CE", TagFormat.TLV), // Selected service.
  NEXO_CF_SUPPLEMENTARY_AMOUNT("CF", TagFormat.TLV), // Supplementary amount.
  NEXO_D0_TECHNOLOGY_SELECTED("D0", TagFormat.TLV), // Technology selected.
  NEXO_D1_TRACK_2_DATA("D1", TagFormat.TLV), // Track 2 data.
  NEXO_D2_TRANSACTION_RESULT("D2", TagFormat.TLV), // Transaction result.
  NEXO_DF46_UNPREDICTABLE_NUMBER_RANGE("DF46", TagFormat.TLV), // Unpredictable Number Range
  NEXO_DF4C_ONLINE_CAPABILITY_PARTIAL_OR_FULL("DF4C", TagFormat.TLV), // Online capability Partial or Full
  NEXO_DF48_REMOVAL_TIMEOUT("DF48",TagFormat.TLV),
  NEXO_9F7A_VLP_TERMINAL_SUPPORT_INDICATOR("9F7A", TagFormat.TLV),
  NEXO_D5_TRANSACTION_AMOUNT("D5", TagFormat.TLV), // Transaction Amount
  
  NEXO_9F29_EXTENDED_SELECTION("9F29", TagFormat.TLV),
  NEXO_9F74_VLP_ISSUER_AUTHORISATION_CODE("9F74", TagFormat.TLV),
  NEXO_D4_ISSUER_SCRIPT_RESULTS_EMV("D4", TagFormat.TLV),

  NEXO_9F01_ACQUIRER_IDENTIFIER("9F01", TagFormat.TLV),
  NEXO_9F0A_APP_SELECTION_REGISTERED_PROPRIETARY_DATA("9F0A", TagFormat.TLV),
  NEXO_9F16_MERCHANT_IDENTIFIER("9F16", TagFormat.TLV),
  NEXO_9F1C_TERMINAL_IDENTIFICATION("9F1C", TagFormat.TLV),

  // PPE
  NEXO_6E_APPLICATION_RELATED_DATA("6E", TagFormat.TLV),

  /**
   * Constants from E0 through F1 use NESTED_TLV; the two declared after them go back to TLV.
   */
  NEXO_E0_PERMANENT_TERM_DATA("E0", TagFormat.NESTED_TLV),
  NEXO_E1_TERM_DATA("E1", TagFormat.NESTED_TLV),
  NEXO_E2_APP_PROFILE_SELECTION("E2", TagFormat.NESTED_TLV),
  NEXO_E3_CAPK_TABLE("E3", TagFormat.NESTED_TLV),// EMV public keys
  NEXO_E4_SERVICE_SETTING("E4", TagFormat.NESTED_TLV),
  NEXO_E5_TERMINAL_AID_LIST("E5", TagFormat.NESTED_TLV),
  NEXO_E6_APPLICATON_PROFILE("E6", TagFormat.NESTED_TLV),
  NEXO_E7_TERMINAL_BID_LIST("E7", TagFormat.NESTED_TLV),
  NEXO_E8_NON_CHIP_APPLICATION_PROFILE("E8", TagFormat.NESTED_TLV),
  NEXO_E9_EXCEPTION_FILE("E9", TagFormat.NESTED_TLV),
  NEXO_EA_LIMIT_SET_LIST("EA", TagFormat.NESTED_TLV),
  NEXO_EB_DEFAULT_KERNEL_PER_AID("EB", TagFormat.NESTED_TLV),
  NEXO_EC_COMBINATIONS_LIST_PARAMS("EC", TagFormat.NESTED_TLV),
  NEXO_ED_ACQR_PARAMETER_TABLE("ED", TagFormat.NESTED_TLV),
  NEXO_EE_AID_PREF_TABLE("EE", TagFormat.NESTED_TLV),
  NEXO_EF_ADD_DATA_ELEMENTS("EF", TagFormat.NESTED_TLV),
  NEXO_F0_PROCESS_TABLE("F0", TagFormat.NESTED_TLV),
  NEXO_F1_ONLY_LIST_OF_AID("F1", TagFormat.NESTED_TLV),
  /**
   * Same hex value as NEXO_DF01_TEMPLATE_1, so findByTag given these bytes returns that earlier
   * constant; this one is reached only by naming it directly.
   */
  NEXO_E4_DF01_SERVICE_IDENTIFIER("DF01", TagFormat.TLV),
  NEXO_E4_DF0F_MINIMUM_SERVICE_START_CONDITIONS("DF0F", TagFormat.TLV),
  ;

  /**
   * Built from the hex value at construction and kept private; it leaves the enum only through
   * copies, so callers cannot alter the bytes every user of the constant shares.
   */
  private final byte[] tag;
  /**
   * The declared hex string as given; getHexValue returns it unchanged, and code in the same
   * package can also read it and format directly.
   */
  final String hexValue;
  final TagFormat format;

  /**
   * Runs once per constant during enum class initialisation, so the hex conversion happens once
   * and every later call reuses the stored bytes.
   */
  NexoTags(String tagHexValue, TagFormat format) {
    tag = Type.hexStringToByteArray(tagHexValue);
    hexValue = tagHexValue;
    this.format = format;
  }

  /**
   * Returns a fresh copy of the same length on each call, so writing into the result leaves the
   * constant unchanged.
   */
  public byte[] getTagBytes() {
    return Arrays.copyOf(tag, tag.length);
  }

  /**
   * Arrays.equals compares length and every byte, so a null argument gives false while tag is
   * non-null, and an array with an extra leading 0x00 byte does not match a shorter tag.
   */
  public boolean matchesTag(byte[] otherTag) {
    return Arrays.equals(this.tag, otherTag);
  }

  /**
   * Scans every constant in declaration order and stops at the first match, so when two constants
   * share bytes the one declared first is returned.
   */
  public static NexoTags findByTag(byte[] checkTag) {
    for (NexoTags dataObject : NexoTags.values()) {
      if (dataObject.matchesTag(checkTag)) {
        return dataObject;
      }
    }
    // Unknown tags yield null rather than an exception, so callers must check the result before
    // using it.
    return null; // No match found
  }

  /**
   * Returns the string exactly as declared, for example "DF1A" for NEXO_DF1A_DEFAULT_DDOL, not a
   * value rebuilt from the bytes.
   */
  public String getHexValue() {
    return hexValue;
  }

}
