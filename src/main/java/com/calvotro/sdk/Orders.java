package com.calvotro.sdk;

public interface Orders {
	/**
	 * Loads the order summaries.
	 */
	public void loadSummaries();

	public void loadSummaries(String syncGroup);

	/**
	 * Syncs the order summaries.
	 */
	public void syncSummaries();

}
