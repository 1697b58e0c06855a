package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

/**
 * Inventory sync (/v2/sync_items): the markers of the last page of each kind the device holds, so
 * the server sends only what changed after them.
 */
public class ItemSyncRequest extends CoreBaseRequest {
  public String lastSyncMarker;
  public String lastLayoutSyncMarker;
  public String lastSyncTaxRatesMarker;
  public String lastSyncItemTaxRatesMarker;
  public String lastSyncModifierMarker;
  public String lastSyncModifierGroupMarker;
  public String lastSyncItemModifierGroupMarker;
  public String lastSyncTagsMarker;
  public String lastSyncItemTagsMarker;
  public String lastSyncPrinterTagsMarker;
  public String lastSyncAttributesMarker;
  public String lastSyncOptionsMarker;
  public String lastSyncItemOptionsMarker;
  public String lastSyncItemGroupsMarker;
  public String lastSyncTaxRulesMarker;
  public String lastSyncTaxRuleTaxRatesMarker;
  public String lastSyncTaxRuleItemsMarker;
  public Integer responseLimit;
}
