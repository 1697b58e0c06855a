package com.calvotro.common.base;

import android.text.TextUtils;

import com.calvotro.common2.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of a flattened order list: either a bin header or a group of matching line items.
 */
@Deprecated
public class LineItemEntry {

    public static class LineItemBinEntry extends LineItemEntry {
        private String binName;
        private String userData;

        public LineItemBinEntry() {
            this.binName = null;
            this.userData = null;
        }

        public LineItemBinEntry(String binName, String userData) {
            super();
            this.binName = binName;
            this.userData = userData;
        }
        
        /**
         * A null or empty bin name marks the default bin; convertLineItemGroups() stores null bin
         * names as "".
         */
        public boolean isDefault() {
            return TextUtils.isEmpty(this.getBinName());
        }

        public String getBinName() {
            return binName;
        }

        public String getUserData() {
            return userData;
        }
    }

    public static class LineItemGroupEntry extends LineItemEntry {
        private LineItemGroup lineItemGroup;

        public LineItemGroupEntry(LineItemGroup lineItemGroup) {
            super();
            this.lineItemGroup = lineItemGroup;
        }

        public LineItemGroup getLineItemGroup() {
            return lineItemGroup;
        }
    }

    
    /**
     * Produces one header entry per bin, in natural order, each followed by that bin's groups in
     * input order. Null groups are skipped. Every other group must hold at least one line item,
     * because its bin comes from the first one.
     */
    public static List<LineItemEntry> convertLineItemGroups(List<LineItemGroup> lineItemGroups)
    {
        // Bins + line items are rendered linearly, so all state must be computed
        // prior to display time (to avoid having to touch the display model from within the UI list action)

        if (lineItemGroups == null)
        {
            throw new IllegalArgumentException("List of LineItemGroup objects must not be null");
        }


        // TreeMap to keep keys sorted, which after all leverages linearity of
        // rendering in one list (vs. segmented list view for bins).
        // In order to cause the default bin (named empty string) to float up to the top,
        // we'll sort by natural order instead of lexicographical (e.g. "2 stars" before "10 stars").
        Map<String, List<LineItemGroup>> lineItemEntriesByBin = new TreeMap<String, List<LineItemGroup>>(new NaturalOrderComparator());
        for (LineItemGroup lineItemGroup : lineItemGroups)
        {

            if (null == lineItemGroup)
            {
                continue;
            }

            String binName = lineItemGroup.aLineItem().binName;
            if (null == binName)
            {
                // Null and "" bin names fall into the same default bin.
                binName = "";
            }

            if (lineItemEntriesByBin.containsKey(binName))
            {
                List<LineItemGroup> lineItemEntries;

                if (lineItemEntriesByBin.containsKey(binName))
                {
                    lineItemEntries = lineItemEntriesByBin.get(binName);
                }
                else {
                    lineItemEntries = new ArrayList<LineItemGroup>();
                }

                lineItemEntries.add(lineItemGroup);
            }
            else
            {
                ArrayList<LineItemGroup> lineItemEntries = new ArrayList<LineItemGroup>();
                lineItemEntries.add(lineItemGroup);
                lineItemEntriesByBin.put(binName, lineItemEntries);
            }
        }

        List<LineItemEntry> lineItemEntries = new ArrayList<LineItemEntry>();
        for (Map.Entry<String, List<LineItemGroup>> lineItemGroupEntry : lineItemEntriesByBin.entrySet())
        {
            // Every bin gets a header, including the default one, and its userData is always null
            // here.
            lineItemEntries.add(new LineItemBinEntry(lineItemGroupEntry.getKey(), null));
        	        	
            for (LineItemGroup lineItems : lineItemGroupEntry.getValue())
            {
                lineItemEntries.add(new LineItemGroupEntry(lineItems));
                
            }
        }
        
        return lineItemEntries;
    }
   
}
