package com.calvotro.core.regionalization.model;

/**
 * A card brand's regional configuration: its abbreviation ("MC") and its flag string.
 */
public class CardConfigModel {
  public String cardAbrev;
  public String flags;

  public void setCardAbrev(String cardAbrev) {
    this.cardAbrev = cardAbrev;
  }

  public void setFlags(String flags) {
    this.flags = flags;
  }
}
