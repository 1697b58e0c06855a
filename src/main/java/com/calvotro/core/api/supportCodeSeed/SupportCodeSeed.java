package com.calvotro.core.api.supportCodeSeed;

/**
 * The seed from which a developer's support codes for a merchant are made.
 */
public class SupportCodeSeed {
  public String id;
  public String developerId;
  public String merchantId;
  public String seed;
}
