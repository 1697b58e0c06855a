package com.calvotro.core.countries;

/**
 * Countries the engine treats apart, with their ISO 3166 alpha-2 codes as a merchant's address
 * carries them.
 */
public enum CountryCode {
  ARGENTINA("AR"),
  CANADA("CA"),
  GERMANY("DE"),
  IRELAND("IE"),
  UNITED_KINGDOM("GB"),
  UNITED_STATES("US");

  private final String code;

  CountryCode(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
