/*
 * Turns a merchant's list of enabled modules into boolean flags that say which feature groups to
 * show.
 */
package com.calvotro.common.merchant;

import com.calvotro.sdk.v1.merchant.Module;

import java.util.List;

/**
 * Some features within the application will be hidden if the merchant is not on a service plan that includes
 * said features.
 */
public class ServicePlanFeatures {

  // Bar Tabs and Order Types
  private boolean showFastPayButtons;
  private boolean showAddAuthToOrder;
  private boolean showOrderTypes;
  /**
   * Set along with showOrderTypes whenever the ORDER_TYPES module is present.
   */
  private boolean forceFullOrderRefund;

  // Printer labels
  private boolean showPrinterLabels;
  private boolean showOrderPrinters;

  // Per-unit-price item
  private boolean showPerUnitItems;

  // Item Modifiers, Item Variants
  private boolean showItemModifiers;
  private boolean showCustomModifiers;
  private boolean showItemAttributesAndOptions;
  private boolean showItemVariants;
  private boolean showItemAlternateName;

  /**
   * Set by the ITEM_VARIANTS module, together with the variant and attribute flags, rather than by
   * a module of its own.
   */
  private boolean showItemCost;

  // Service Charges
  private boolean showServiceCharges;

  // Combine orders
  private boolean showCombineOrders;

  // Exchange items
  private boolean showExchangeItems;

  /**
   * Every flag starts false and is only ever set to true, so module order and duplicates do not
   * matter, and modules without a case leave everything false. For example, [ORDER_PRINTERS,
   * SERVICE_CHARGES] sets showOrderPrinters, showItemAlternateName, showPrinterLabels and
   * showServiceCharges and nothing else. A null list, or a null entry reaching the switch, throws
   * NullPointerException.
   */
  public ServicePlanFeatures(List<Module> modList) {
    for (Module module : modList) {
      switch (module) {
        case BAR_TAB_MANAGEMENT:
          showFastPayButtons = true;
          showAddAuthToOrder = true;
          break;
        case ITEM_VARIANTS:
          showItemVariants = true;
          showItemAttributesAndOptions = true;
          showItemCost = true;
          break;
        case ITEM_MODIFIERS:
          showCustomModifiers = true;
          showItemModifiers = true;
          break;
        case WEIGH_PER_UNIT_ITEMS:
          showPerUnitItems = true;
          break;
        case ORDER_TYPES:
          showOrderTypes = true;
          forceFullOrderRefund = true;
          break;
        case ORDER_PRINTERS:
          showOrderPrinters = true;
          showItemAlternateName = true;
          showPrinterLabels = true;
          break;
        case SERVICE_CHARGES:
          showServiceCharges = true;
          break;
        case COMBINE_ASSIGN_ORDERS:
          showCombineOrders = true;
          break;
        case ITEM_EXCHANGES:
          showExchangeItems = true;
          break;
        default:
          break;

      }

    }
  }


}
