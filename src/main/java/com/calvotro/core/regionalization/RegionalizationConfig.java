/*
 * A lookup contract for regional card, host, identification, installment plan and card range
 * settings, keyed by strings or ints.
 */
package com.calvotro.core.regionalization;

import com.calvotro.core.regionalization.model.CardConfigModel;
import com.calvotro.core.regionalization.model.HostConfigModel;
import com.calvotro.core.regionalization.model.IdentificationConfigModel;
import com.calvotro.core.regionalization.model.PlanConfigModel;
import com.calvotro.core.regionalization.model.RangeConfigModel;

import java.util.ArrayList;

/**
 * Regional payment configuration looked up by key; null where nothing is configured.
 */
public interface RegionalizationConfig {
  CardConfigModel getCardConfig(String cardAbrev);

  /**
   * Looks up a card configuration by three numeric ids instead of by its abbreviation.
   */
  CardConfigModel getCardConfig(int cardConfigId, int cardId, int configId);

  HostConfigModel getHostConfig(int hostConfigId);

  IdentificationConfigModel getIdentificationConfig(String identification);

  /**
   * Unlike the other lookups, a plan key returns a list of plan configurations.
   */
  ArrayList<PlanConfigModel> getPlanConfig(String planConfigId);

  RangeConfigModel getRangeConfig(String rangeConfigId);
}
