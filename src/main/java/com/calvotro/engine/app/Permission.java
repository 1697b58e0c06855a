package com.calvotro.engine.app;

/**
 * Defined system permissions.
 */
public enum Permission {
  /**
   * Orders (Read)
   */
  ORDERS_R,
  /**
   * Orders (Write)
   */
  ORDERS_W,
  /**
   * Inventory (Read)
   */
  INVENTORY_R,
  /**
   * Inventory (Write)
   */
  INVENTORY_W,
  /**
   * Payments (Read)
   */
  PAYMENTS_R,
  /**
   * Payments (Write)
   */
  PAYMENTS_W,
  /**
   * Customers (Read)
   */
  CUSTOMERS_R,
  /**
   * Customers (Write)
   */
  CUSTOMERS_W,
  /**
   * Employees (Read)
   */
  EMPLOYEES_R,
  /**
   * Employees (Write)
   */
  EMPLOYEES_W,
  /**
   * Merchant (Read)
   */
  MERCHANT_R,
  /**
   * Merchant (Write)
   */
  MERCHANT_W,
  /**
   * Process cards.
   */
  PROCESS_CARDS,
  /**
   * Constant names are matched against the provider's stored strings with valueOf. Renaming a
   * constant makes its stored rows undefined, so they are logged and skipped.
   */
  MID_R,
  /**
   * Customers sub-permissions
   */
  CUSTOMERS_ADDRESS_R,
  /**
   * CustomerPermissions checks each read sub-permission to hide the matching customer fields.
   */
  CUSTOMERS_ADDRESS_W,
  CUSTOMERS_BIRTHDATE_R,
  CUSTOMERS_BIRTHDATE_W,
  CUSTOMERS_BUSINESSNAME_R,
  CUSTOMERS_BUSINESSNAME_W,
  CUSTOMERS_CARDS_R,
  CUSTOMERS_CARDS_W,
  CUSTOMERS_EMAIL_R,
  CUSTOMERS_EMAIL_W,
  CUSTOMERS_NOTE_R,
  CUSTOMERS_NOTE_W,
  CUSTOMERS_PHONE_R,
  CUSTOMERS_PHONE_W,
  CUSTOMERS_MARKETING_R,
  CUSTOMERS_MARKETING_W
}
