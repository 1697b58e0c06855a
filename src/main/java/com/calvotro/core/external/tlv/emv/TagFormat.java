package com.calvotro.core.external.tlv.emv;

/**
 * How a tag's value is laid out: plain data, TLV entries nested in the value, or a template of
 * tags.
 */
public enum TagFormat {
  TLV,
  NESTED_TLV,
  TEMPLATE
}
