/*
 * Builds the content URIs of the merchants provider, with each nested class appending one path
 * segment to AUTHORITY_URI. Five of the classes add a helper that copies an Account's name and
 * type into the account_name and account_type query parameters, in that order. ServiceCharge also
 * has a token-only variant. Each helper reads CONTENT_URI from its own class. That field is
 * initialized with the class before any of its static methods runs, so declaring it below the
 * method causes no problem.
 */
package com.calvotro.provider;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

public final class MerchantsContract {
	// content://com.calvotro.merchants/properties
	// content://com.calvotro.merchants/localproperties

	public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.merchants");

	public static final class Properties implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "properties");
	}

	public static final class LocalProperties implements BaseColumns {

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder uribuilder = CONTENT_URI.buildUpon();
			uribuilder.appendQueryParameter("account_name", account.name);
			uribuilder.appendQueryParameter("account_type", account.type);
			return uribuilder.build();
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "localproperties");

	}

	public static final class Employees implements BaseColumns {

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder uribuilder = CONTENT_URI.buildUpon();
			uribuilder.appendQueryParameter("account_name", account.name);
			uribuilder.appendQueryParameter("account_type", account.type);
			return uribuilder.build();
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "employees");
	}

	public static final class EmployeeLoginCard implements BaseColumns {

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder uribuilder = CONTENT_URI.buildUpon();
			uribuilder.appendQueryParameter("account_name", account.name);
			uribuilder.appendQueryParameter("account_type", account.type);
			return uribuilder.build();
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "employee_login_card");

		/**
		 * This path sits directly under the authority, not under employee_login_card. No helper in
		 * this class adds account parameters to it.
		 */
		public static final Uri EMPLOYEE_FOR_CARD_URI = Uri.withAppendedPath(AUTHORITY_URI, "employee_for_login_card");
	}

	public static final class ServiceCharge implements BaseColumns {

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder uribuilder = CONTENT_URI.buildUpon();
			uribuilder.appendQueryParameter("account_name", account.name);
			uribuilder.appendQueryParameter("account_type", account.type);
			return uribuilder.build();
		}

		/**
		 * Appends only a token parameter, without account_name or account_type. The result shares
		 * its path with the account form and differs only in its query.
		 */
		public static Uri contentUriWithToken(String token) {
			Uri.Builder uribuilder = CONTENT_URI.buildUpon();
			uribuilder.appendQueryParameter("token", token);
			return uribuilder.build();
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "service_charge");
	}

	public static final class AdditionalCharge implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "additional_charges");
	}

	public static final class EmployeeFingerprint implements BaseColumns {

		/**
		 * Like EMPLOYEE_FOR_CARD_URI, this path is a sibling of CONTENT_URI under the authority.
		 * contentUriWithAccount below builds only on CONTENT_URI.
		 */
		public static final Uri EMPLOYEE_FINGERPRINT_URI = Uri.withAppendedPath(AUTHORITY_URI, "employee_fingerprint_enrollment");

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "employee_fingerprint");

		public static Uri contentUriWithAccount(Account account) {
			Uri.Builder uribuilder = CONTENT_URI.buildUpon();
			uribuilder.appendQueryParameter("account_name", account.name);
			uribuilder.appendQueryParameter("account_type", account.type);
			return uribuilder.build();
		}
	}
}
