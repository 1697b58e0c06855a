/*
 * Extends AppInfo with Android package details: version, download and patch links, hashes,
 * permissions and USB devices. Identity is the package name alone, because equals and hashCode
 * ignore every other field. Two records for different versions of one package therefore compare
 * equal.
 */
package com.calvotro.core;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AndroidAppInfo extends AppInfo {
	public String packageName;
	public String appDomain;
	public Timestamp date;
	public Integer versionCode;
	public String versionName;
	public String apkUrl;
	public String hash;
	public String hashOriginal;
	public String detailsUrl;
	public Timestamp createdAt;
	public List<String> androidPermissions = new ArrayList<>();
	public List<AndroidAppUsbDevice> usbDevices = new ArrayList<>();
	public Boolean isvBlacklisted;
	public List<Patch> patchInfo = new ArrayList<>();

	public AndroidAppInfo() {
	}

	/**
	 * Copies the inherited fields through super, then these. The three lists are shared by
	 * reference, so changing a list on one object also changes it on the copy.
	 */
	public AndroidAppInfo(AndroidAppInfo androidApp) {
		super(androidApp);
		packageName = androidApp.packageName;
		appDomain = androidApp.appDomain;
		date = androidApp.date;
		versionCode = androidApp.versionCode;
		versionName = androidApp.versionName;
		apkUrl = androidApp.apkUrl;
		hash = androidApp.hash;
		hashOriginal = androidApp.hashOriginal;
		detailsUrl = androidApp.detailsUrl;
		createdAt = androidApp.createdAt;
		androidPermissions = androidApp.androidPermissions;
		usbDevices = androidApp.usbDevices;
		isvBlacklisted = androidApp.isvBlacklisted;
		patchInfo = androidApp.patchInfo;
	}

	public static final class Patch {
		public Patch(int versionCode, String patchUrl) {
			this.versionCode = versionCode;
			this.patchUrl = patchUrl;
		}
		/**
		 * Leaves versionCode at 0 and gives patchUrl an empty, non-null value.
		 */
		public Patch() {
			patchUrl = "";
		}
		public int versionCode;
		public String patchUrl;
	}

	/**
	 * Apps are equal if their packageName's are equal
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (!(o instanceof AndroidAppInfo)) { return false; }
		AndroidAppInfo that = (AndroidAppInfo) o;
		// Null-safe comparison: two null package names are equal, and a null name never equals a
		// non-null one.
		return !(packageName != null ? !packageName.equals(that.packageName) : that.packageName != null);
	}

	@Override
	public int hashCode() {
		return packageName != null ? packageName.hashCode() : 0;
	}
}
