/*
 * Declares the content URIs of the orders provider, one path segment per nested class under
 * AUTHORITY_URI. Most classes pair their URI with a helper that appends the Account's name and
 * type as account_name and account_type query parameters, in that order. Orders has no such
 * helper. OrderSummary keeps two separate paths, each with its own helper.
 */
package com.calvotro.provider;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

public final class OrdersContract {
	
	public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.orders");
	
	public static final class Orders implements BaseColumns {
		// content://com.calvotro.orders/orders
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "orders");
	}
	
	public static final class Summaries implements BaseColumns {
		// content://com.calvotro.orders/summaries

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder builder = CONTENT_URI.buildUpon();
			builder.appendQueryParameter("account_name", account.name);
			builder.appendQueryParameter("account_type", account.type);
			return builder.build();
		}

		/**
		 * The path is summaries, which is distinct from OrderSummary's summary and summary2, so
		 * these classes address different provider paths.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "summaries");
	}

	public static final class OrdersV3 implements BaseColumns {
		// content://com.calvotro.orders/orders_v3

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder builder = CONTENT_URI.buildUpon();
			builder.appendQueryParameter("account_name", account.name);
			builder.appendQueryParameter("account_type", account.type);
			return builder.build();
		}

		/**
		 * The v3 path is orders_v3, kept separate from the orders path that Orders uses.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "orders_v3");
	}

	public static final class Blacklist implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "blacklist");

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder builder = CONTENT_URI.buildUpon();
			builder.appendQueryParameter("account_name", account.name);
			builder.appendQueryParameter("account_type", account.type);
			return builder.build();
		}

	}

	public static final class OrderSummary implements BaseColumns {

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder builder = CONTENT_URI.buildUpon();
			builder.appendQueryParameter("account_name", account.name);
			builder.appendQueryParameter("account_type", account.type);
			return builder.build();
		}

		/**
		 * Works the same way as contentUriWithAccount but builds on CONTENT_URI_2. The resulting
		 * path ends in summary2 instead of summary, and both forms carry the same two query
		 * parameters.
		 */
		public static Uri contentUriWithAccount2(Account account) {
			Uri.Builder builder = CONTENT_URI_2.buildUpon();
			builder.appendQueryParameter("account_name", account.name);
			builder.appendQueryParameter("account_type", account.type);
			return builder.build();
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "summary");

		public static final Uri CONTENT_URI_2 = Uri.withAppendedPath(AUTHORITY_URI, "summary2");
	}

}
