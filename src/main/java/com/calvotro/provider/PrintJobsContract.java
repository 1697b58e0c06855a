/*
 * Defines the print-job content URI under its own authority. Two helpers add query parameters to
 * it: one takes an Account's name and type, and the other takes a token.
 */
package com.calvotro.provider;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

public final class PrintJobsContract extends com.calvotro.sdk.v1.printer.job.PrintJobsContract {
	
	/**
	 * Inside the nested PrintJob class, AUTHORITY_URI resolves to this field declared here, not to
	 * anything inherited from the SDK superclass.
	 */
	public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.printjobs");
	
	public static final class PrintJob implements BaseColumns {
		// content://com.calvotro.printjobs/printjob

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder uribuilder = CONTENT_URI.buildUpon();
			uribuilder.appendQueryParameter("account_name", account.name);
			uribuilder.appendQueryParameter("account_type", account.type);
			return uribuilder.build();
		}

		public static Uri contentUriWithToken(String token) {
			Uri.Builder uribuilder = CONTENT_URI.buildUpon();
			uribuilder.appendQueryParameter("token", token);
			return uribuilder.build();
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "printjob");
	}
}
