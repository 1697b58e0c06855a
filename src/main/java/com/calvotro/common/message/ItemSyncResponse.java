/*
 * Holds one inventory sync reply: client items plus tags, tag items, layouts, groups, modifiers,
 * options, tax rates, tax rules, tag printers and attributes. Each kind of list is paired with its
 * own sync marker string. The class has only public fields and no logic, so the meaning of the
 * markers and flags comes from the code that fills and reads them.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.Attribute;
import com.calvotro.common.base.ClientItem;
import com.calvotro.common.base.ItemGroup;
import com.calvotro.common.base.ItemLayout;
import com.calvotro.common.base.ItemModifierGroup;
import com.calvotro.common.base.Modifier;
import com.calvotro.common.base.ModifierGroup;
import com.calvotro.common.base.Option;
import com.calvotro.common.base.OptionItem;
import com.calvotro.common.base.Tag;
import com.calvotro.common.base.TagItem;
import com.calvotro.common.base.TagPrinter;
import com.calvotro.core.ItemTaxRate;
import com.calvotro.core.api.taxrates.TaxRate;
import com.calvotro.sdk.v3.sync.SyncTaxRule;
import com.calvotro.sdk.v3.sync.SyncTaxRuleItem;
import com.calvotro.sdk.v3.sync.SyncTaxRuleTaxRate;

import java.util.List;

public class ItemSyncResponse {
  public List<ClientItem> items;
  /**
   * A primitive, so it reads false when absent, while responseIsLimited is a Boolean and can be
   * null.
   */
  public boolean allItems;
  public String lastSyncMarker;
  public Boolean responseIsLimited;

  public String tagSyncMarker;
  public String tagItemSyncMarker;
  public String itemLayoutsSyncMarker;
  public String itemGroupsSyncMarker;

  public List<Tag> tags;
  public List<TagItem> tagItems;
  public List<ItemLayout> itemLayouts;
  public List<ItemGroup> itemGroups;

  public String modifierGroupSyncMarker;
  public String modifierSyncMarker;
  public String itemModifierGroupSyncMarker;
  public String optionsSyncMarker;
  public String optionItemsSyncMarker;

  public List<ModifierGroup> modifierGroups;
  public List<Modifier> modifiers;
  public List<ItemModifierGroup> itemModifierGroups;

  public List<Option> options;
  public List<OptionItem> optionItems;

  public List<TaxRate> taxRates;
  public List<ItemTaxRate> itemTaxRates;

  public String taxRatesSyncMarker;
  public String itemTaxRatesSyncMarker;

  // Tax rule based tax rates
  public String taxRulesSyncMarker;
  public String taxRuleItemsSyncMarker;
  public String taxRuleTaxRatesSyncMarker;
  /**
   * The three tax-rule lists pair with the three tax-rule markers just above, one marker per list.
   */
  public List<SyncTaxRule> taxRules;
  public List<SyncTaxRuleItem> taxRuleItems;
  public List<SyncTaxRuleTaxRate> taxRuleTaxRates;

  /**
   * Paired with tagPrinterSyncMarker below, and attributes with attributesSyncMarker.
   */
  public List<TagPrinter> tagPrinters;
  public String tagPrinterSyncMarker;

  public List<Attribute> attributes;
  public String attributesSyncMarker;

}
