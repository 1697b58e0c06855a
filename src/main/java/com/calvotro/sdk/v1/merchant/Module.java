package com.calvotro.sdk.v1.merchant;

/**
 * The modules of the merchant's service plan (merchant property modules) that open features.
 */
public enum Module {
  BAR_TAB_MANAGEMENT, COMBINE_ASSIGN_ORDERS, ITEM_EXCHANGES, ITEM_MODIFIERS, ITEM_VARIANTS, ORDER_PRINTERS,
  ORDER_TYPES, SERVICE_CHARGES, TAX_RATES, WEIGH_PER_UNIT_ITEMS
}
