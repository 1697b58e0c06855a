package com.calvotro.core;

/**
 * The settings the engine knows, each with its global default value (null for none) and whether
 * only the server may change it. The settings provider rejects any other name.
 */
public enum SettingName {
  // merchant preferences, also carried in the merchant properties
  ALLOW_CLOCK_OUT_WITH_OPEN_ORDERS("true", false),
  ALTERNATE_INVENTORY_NAMES("false", false),
  AUTO_LOGOUT("false", false),
  AUTO_PRINT("false", false),
  BUSINESS_TYPE_CODE(null, false),
  DELETE_ORDERS("true", false),
  GROUP_LINE_ITEMS("true", false),
  HARDWARE_PROFILE(null, false),
  LOG_IN_CLOCK_IN_PROMPT("false", false),
  MAX_CASH_BACK(null, false),
  NOTES_ON_ORDERS("false", false),
  ON_PAPER_TIP_SIGNATURES("false", false),
  ORDER_TITLE(null, false),
  ORDER_TITLE_MAX(null, false),
  RECEIPT_PROPERTIES(null, false),
  REMOVE_TAX_ENABLED("false", false),
  RESET_ON_REPORTING_TIME("false", false),
  SHIPPING_ADDRESS(null, false),
  SIGNATURE_THRESHOLD(null, false),
  STAY_IN_CATEGORY("false", false),
  SUMMARY_HOUR("0", false),
  TIP_RATE_DEFAULT(null, false),
  TIPS_ENABLED("false", false),
  TRACK_STOCK("false", false),
  UPDATE_STOCK("false", false),
  // other merchant and device settings
  DEVICE_REBOOT_TIME(null, false),
  MERCHANT_PRIVACY_POLICY_URL(null, false),
  TIP_SUGGESTIONS_PRE_TAX("false", false),
  CARD_INSERTED_ACTION_ENABLED("false", false),
  // switches and tuning set by the server
  ACTIVITY_AWARE_SYNC_CONFIG(null, true),
  APP_PERMISSIONS_IMPL(null, true),
  USB_PERMISSIONS_IMPL(null, true),
  ARGENTINA_FISCAL_PRINTER_ENABLED("false", true),
  DEVICE_ENABLE_BACKFILL("0", true),
  DISABLE_PRINT_TAXES_PAYMENT_RECEIPT("false", true),
  FIELD_LEVEL_CUSTOMERS_PERMISSIONS_ENABLED("false", true),
  LAZY_FETCH_APP_TOKENS("0", true),
  ORDERS_COMBINED_SYNC("0", true),
  TASK_QUEUE_SYNC_THROTTLE_MILLIS("0", true),
  TAX_RULE_BY_ORDER_TYPE("false", true);

  private final String defaultValue;
  private final boolean readOnly;

  SettingName(String defaultValue, boolean readOnly) {
    this.defaultValue = defaultValue;
    this.readOnly = readOnly;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public boolean isReadOnly() {
    return readOnly;
  }
}
