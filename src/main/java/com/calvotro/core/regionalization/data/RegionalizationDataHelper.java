/*
 * Serves regional configuration from memory instead of a data source. Only the card lookup by
 * abbreviation can return a model, built from a static map with one entry. Every other lookup
 * returns null for any input, so callers must handle null from each method.
 */
package com.calvotro.core.regionalization.data;

import com.calvotro.core.regionalization.RegionalizationConfig;
import com.calvotro.core.regionalization.model.CardConfigModel;
import com.calvotro.core.regionalization.model.HostConfigModel;
import com.calvotro.core.regionalization.model.IdentificationConfigModel;
import com.calvotro.core.regionalization.model.PlanConfigModel;
import com.calvotro.core.regionalization.model.RangeConfigModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RegionalizationDataHelper implements RegionalizationConfig {

    /**
     * Static map shared by all instances, keyed by card abbreviation with the flags string as
     * value; the static block fills its single entry.
     */
    static Map<String, String> hardCodedFlags = new HashMap<String, String>();
    static {
        hardCodedFlags.put("MC", "0335604225");
    }
    public RegionalizationDataHelper() {
        
    }
    @Override
    public CardConfigModel getCardConfig(String cardAbrev) {
        // Null, empty and unknown abbreviations all end in null; e.g. "MC" gives a model with
        // abbreviation "MC" and its mapped flags, while "VI" gives null.
        if(cardAbrev!=null && !cardAbrev.isEmpty() && hardCodedFlags.containsKey(cardAbrev)) {
            // Each call builds a new model, so a caller changing it leaves the map untouched.
            CardConfigModel result = new CardConfigModel();
            result.setCardAbrev(cardAbrev);
            result.setFlags(hardCodedFlags.get(cardAbrev));
            return result;
        } 
        return null;
        
    }

    @Override
    public CardConfigModel getCardConfig(int cardConfigId, int cardId, int configId) {
        // The id-based lookups have no backing data and return null whatever ids are passed.
        return null;
    }

    @Override
    public HostConfigModel getHostConfig(int hostConfigId) {
        return null;
    }

    @Override
    public IdentificationConfigModel getIdentificationConfig(String identification) {
        return null;
    }

    @Override
    public ArrayList<PlanConfigModel> getPlanConfig(String planConfigId) {
        return null;
    }

    @Override
    public RangeConfigModel getRangeConfig(String rangeConfigId) {
        return null;
    }

}
