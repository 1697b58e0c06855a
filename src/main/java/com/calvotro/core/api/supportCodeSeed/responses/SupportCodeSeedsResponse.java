/*
 * Response body that carries a list of SupportCodeSeed records.
 */
package com.calvotro.core.api.supportCodeSeed.responses;

import com.calvotro.core.api.supportCodeSeed.SupportCodeSeed;

import java.util.List;

public class SupportCodeSeedsResponse {
  public List<SupportCodeSeed> supportCodeSeeds;
}
