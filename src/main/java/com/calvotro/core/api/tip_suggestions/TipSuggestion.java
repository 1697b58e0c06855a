package com.calvotro.core.api.tip_suggestions;

/**
 * A tip the receipt suggests: percentage is whole percent (18 for 18%).
 */
public class TipSuggestion {
  public String id;
  public Long percentage;
  public boolean isEnabled;
}
