package com.calvotro.common.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for applications using the app info provider (com.calvotro.apps).
 */
public final class AppInfoContract {
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.apps");

  public interface AppInfoColumns {

    String UUID = "uuid";
    String NAME = "name";
    String PACKAGE = "package";
    String DATE = "date";
    String CURRENT_VERSION_CODE = "current_version_code";
    String VERSION_CODE = "version_code";
    String VERSION_NAME = "version_name";
    String APK_URL = "apk_url";
    String HASH = "hash";
    String DETAILS_URL = "details_url";
    /**
     * AndroidAppInfo does not read this column.
     */
    String SORT_ORDER = "sort_order";
    String DOWNLOAD_MANAGER_ID = "download_manager_id";
    String DOWNLOAD_COMPLETE = "download_complete";
    String LOCAL_FILE_PATH = "local_file_path";
    String DELETED = "deleted";
    String LAUNCHABLE = "launchable";
    String SYSTEM_APP = "system_app";
    String DEVELOPER_ID = "developer_id";
    String SUPPORT_EMAIL = "support_email";
    String SUPPORT_PHONE = "support_phone";
    String SUPPORT_URL   = "support_url";
    String ISV_BLACKLISTED = "isv_blacklisted";

  }

  /**
   * Links an app, by uuid and package, to a USB vendor and product id pair.
   */
  public interface AppUsbDeviceColumns {

    String APP_UUID = "app_uuid";
    String APP_PACKAGE = "app_package";
    String VENDOR_ID = "vendor_id";
    String PRODUCT_ID = "product_id";
    String OPEN_APP_MARKET_IF_NOT_INSTALLED = "open_app_market_if_not_installed";

  }

  /**
   * This is a class with no members, so AppPermission inherits neither column names nor
   * BaseColumns.
   */
  public static class AppPermissionColumns {
  }

  public interface SupportCodeSeedColumns {
    String ID = "id";
    /**
     * This is the same string as AppInfoColumns.DEVELOPER_ID, so a seed row and an app row can be
     * matched on it.
     */
    String DEVELOPER_ID = "developer_id";
    String MERCHANT_ID = "merchant_id";
    String SEED = "seed";
  }

  /**
   * BaseColumns adds the _ID and _COUNT names alongside the app columns.
   */
  public static final class AppInfo implements BaseColumns, AppInfoColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "apps");
  }

  public static final class AppPermission extends AppPermissionColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "app_permissions");
  }

  public static final class AppUsbDevice implements BaseColumns, AppUsbDeviceColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "app_usb_device");
  }

  public static final class SupportCodeSeed implements BaseColumns, SupportCodeSeedColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "support_code_seed");
  }
}
