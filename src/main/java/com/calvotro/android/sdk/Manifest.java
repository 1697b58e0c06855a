package com.calvotro.android.sdk;

/**
 * This class provides support for the Clover Cash Drawer
 * Provides Permissions
 * 
 */
public final class Manifest {
	/**
	 * Required to be able to request the cash drawer be popped
	 */
	public static final class permission {
		/**
		 * Full permission string, as used in a uses-permission entry.
		 */
		public static final String POP_CASH_DRAWER = "clover.permission.POP_CASH_DRAWER";
	}
}
