/*
 * Public-field data model for one item, with prices as Long, quantity as Double, a pricing mode,
 * and lists of modifier groups, tax rates and categories; it holds no logic.
 */
package com.calvotro.core;

import com.calvotro.core.api.CategoryDescription;
import com.calvotro.core.api.modifiergroup.ModifierGroup;
import com.calvotro.core.api.taxrates.TaxRate;

import java.util.List;

public class Item {
	public String id;
	public String name;
	public String alternateName;
	public String code;
	public Long cost;
	public Long price;
	public Double quantity;
	public String sku;
	public Boolean defaultTaxRates;

	@Deprecated
	public String clientId;

	@Deprecated
	public Long count;

	/**
	 * Null when unset; PriceType.fromInteger also returns null for unknown codes.
	 */
	public PriceType priceType;
	public Long priceWithoutVat;
	public Boolean isRevenue;
	public List<ModifierGroup> modifierGroups;
	public List<TaxRate> taxRates;
	public List<CategoryDescription> categories;
	public Boolean hidden;
	public String itemGroupId;

	/**
	 * @deprecated use {@link #taxRates} instead
	 */
	@Deprecated
	public boolean taxable;

	public Long modifiedTime;
	public String unitName;
}
