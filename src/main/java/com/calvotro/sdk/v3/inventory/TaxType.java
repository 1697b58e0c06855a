package com.calvotro.sdk.v3.inventory;

/**
 * The kind of tax a tax rate charges.
 */
public enum TaxType {
  VAT_TAXABLE,
  VAT_NON_TAXABLE,
  VAT_EXEMPT,
  INTERNAL_TAX
}
