/*
 * Defines the content URIs of one provider authority, with each nested class appending its own
 * path segment to AUTHORITY_URI. The classes carry only URI constants and, through BaseColumns,
 * the standard _id and _count column names.
 */
package com.calvotro.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AppsContract {
 	public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.apps_v3");

	public static final class Apps implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "apps");
		/**
		 * A second path under the same authority, apps_for_carousel, which sits beside apps rather
		 * than under it.
		 */
		public static final Uri CONTENT_APPS_FOR_CAROUSEL_URI = Uri.withAppendedPath(
				AUTHORITY_URI, "apps_for_carousel");
	}

	@Deprecated
	public static final class AppUsbDevice implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "app_usb_device");
	}

	public static final class CarouselNames implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "carousel_names");
	}

	public static final class CarouselApps implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "carousel_apps");
	}

	public static final class SemiIntegratedApps implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "semi_integrated_apps");
	}

}
