/*
 * Flattens line item groups into a display list organised by bin. Groups go into a TreeMap keyed
 * by bin name and ordered by NaturalOrderComparator. The map is then walked to emit, for each bin,
 * an optional LineItemBinEntry header followed by one LineItemGroupEntry per group. The two nested
 * subclasses are the only kinds of entry it produces.
 */
package com.calvotro.common2.orders.v3;

import android.text.TextUtils;

import com.calvotro.common2.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LineItemEntry {
	
	/**
	 * Includes bin header entries.
	 */
	public static List<LineItemEntry> convertLineItemGroups(List<LineItemGroup> lineItemGroups) {
		return convertLineItemGroups(lineItemGroups, true);
	}
	
	public static List<LineItemEntry> convertLineItemGroups(List<LineItemGroup> lineItemGroups, boolean showBinLabels) {
		if (lineItemGroups == null) {
			// Null entries in the list are skipped, but a null list is rejected.
			throw new IllegalArgumentException("List of LineItemGroup objects must not be null");
		}
		
		Map<String, List<LineItemGroup>> lineItemGroupsMap = new TreeMap<String, List<LineItemGroup>>(new NaturalOrderComparator());
		
		// create a map of bins to a list of line item groups
		for (LineItemGroup lineItemGroup : lineItemGroups) {
			if (lineItemGroup == null) {
				continue;
			}
			
			// The bin comes from the group's first line item only.
			String bin = lineItemGroup.aLineItem().getBinName();
			
			// if the line item does not specify a bin, match against "default bin"  
			if (bin == null) {
				// A missing bin and an empty bin name share the key "", and that bin's header
				// reports isDefault.
				bin = "";
			}
			
			if (lineItemGroupsMap.containsKey(bin)) {
				List<LineItemGroup> currentLineItemGroups = (lineItemGroupsMap.containsKey(bin) ? lineItemGroupsMap.get(bin) : new ArrayList<LineItemGroup>());
				currentLineItemGroups.add(lineItemGroup);
			} else {
				List<LineItemGroup> uniqueLineItemGroups = new ArrayList<LineItemGroup>();
				uniqueLineItemGroups.add(lineItemGroup);
				// Groups keep their input order within a bin. For g1 in bin "A", g2 with no bin
				// and g3 in bin "A", there is a "" bin holding g2 and an "A" bin holding g1 then
				// g3.
				lineItemGroupsMap.put(bin, uniqueLineItemGroups);
			}
		}
		
		List<LineItemEntry> lineItemEntriesList = new ArrayList<LineItemEntry>();
		Iterator<Map.Entry<String, List<LineItemGroup>>> lineItemGroupsIterator = lineItemGroupsMap.entrySet().iterator();
		while (lineItemGroupsIterator.hasNext()) {
			Map.Entry<String, List<LineItemGroup>> lineItemGroupEntry = lineItemGroupsIterator.next();
			
			// A header is built for every bin but only added when showBinLabels is true; its
			// userData is always null here.
			LineItemBinEntry binEntry = new LineItemEntry.LineItemBinEntry(lineItemGroupEntry.getKey(), null);
			if (showBinLabels) {
			  lineItemEntriesList.add(binEntry);
			}
			List<LineItemGroup> lineItemGroupsForBin = lineItemGroupEntry.getValue();
			for (LineItemGroup lineItemGroup : lineItemGroupsForBin) {
				LineItemGroupEntry lineItemEntry = new LineItemGroupEntry(lineItemGroup);
				lineItemEntriesList.add(lineItemEntry);
			}
		}
		
		return lineItemEntriesList;
	}
	
	/**
	 * Entry for one group, placed after its bin header.
	 */
	public static class LineItemGroupEntry extends LineItemEntry {
		private LineItemGroup lineItemGroup;
		
		public LineItemGroupEntry(LineItemGroup lineItemGroup) {
			this.lineItemGroup = lineItemGroup;
		}
		
		public LineItemGroup getLineItemGroup() {
			return lineItemGroup;
		}
	}
	
	/**
	 * Header entry naming a bin; both fields stay null when built with the no-argument
	 * constructor.
	 */
	public static class LineItemBinEntry extends LineItemEntry {
		private String binName = null;
		private String userData = null;
		
		public LineItemBinEntry() { }
		public LineItemBinEntry(String binName, String userData) { 
			this.binName = binName;
			this.userData = userData;
		}

		/**
		 * True for a null or empty bin name, which covers the "" key used for line items with no
		 * bin.
		 */
		public boolean isDefault() {
		  return TextUtils.isEmpty(getBinName());
		}
		
		public String getBinName() {
			return binName;
		}
	}
}
