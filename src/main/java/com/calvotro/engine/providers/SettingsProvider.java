/*
 * Keeps a local SQLite table of settings and feature flags, one database per active merchant, and
 * syncs it with a REST endpoint through a JsonSync over HttpSync chain built in getSyncApi from
 * the routes set up in onCreate. Clients use call() with a method name and setting names; every
 * read goes through getSettings, which keeps the newest global, merchant and device row, deletes
 * older duplicates, and the precedence comparator then picks the winning row. Writes pass
 * validateSetting and then update an existing row or insert one. During sync, SettingsSyncTask
 * rebuilds pending updates that lack a name from their old content, and SettingsHttpSyncApiImpl
 * posts updates and drops the local row when the server answers with code 999. Merchant and device
 * ids are looked up lazily and cached, each under its own lock.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common2.settings.Settings;
import com.calvotro.content.Relation;
import com.calvotro.content.Schema;
import com.calvotro.content.ViewWrapper;
import com.calvotro.content.sync.Dispatch;
import com.calvotro.content.sync.HttpSync;
import com.calvotro.content.sync.JsonContentShim;
import com.calvotro.content.sync.JsonSync;
import com.calvotro.content.sync.Mutation;
import com.calvotro.content.sync.SyncApi;
import com.calvotro.content.sync.SyncProvider;
import com.calvotro.content.sync.SyncService;
import com.calvotro.content.sync.SyncTable;
import com.calvotro.content.sync.SyncTask;
import com.calvotro.core.SettingName;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.impl.CloverRequesterHttpSyncApiImpl;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.merchant.Setting;
import com.calvotro.sdk.v3.merchant.SettingCategoryType;
import com.calvotro.sdk.v3.merchant.SettingsConnector;
import com.calvotro.sdk.v3.merchant.SettingsContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stores Clover settings and feature flags, syncs them with the server and serves them through call().
 * Results of the get methods are returned under the key KEY_SETTINGS as a list of {@link Setting}.
 */
public class SettingsProvider extends SyncProvider implements SyncApi.Factory {

  /**
   * Shared prefix of every route; {merchantId} is filled by the parameter lambda registered in
   * onCreate, so each request uses the currently cached merchant id.
   */
  private static final String V3_PREFIX = "v3/merchants/{merchantId}";
  /**
   * Static and assigned in onCreate; the merchant id is resolved on each sync, since a merchant
   * activated after the provider was created has none at that time.
   */
  private static Dispatch DISPATCH;

  /** Selection to get setting of type "SETTING". */
  private static final String SELECTION_SETTING_CATEGORY = "category = " + quote(SettingCategoryType.SETTING.name());

  /** Merchant specific setting. */
  private static final String SELECTION_MERCHANT_SPECIFIC_SETTING =
      "name=? AND device IS NULL AND merchantRef IS NOT NULL AND " + SELECTION_SETTING_CATEGORY;

  /** Device specific setting. */
  private static final String SELECTION_DEVICE_SPECIFIC_SETTING =
      "name=? AND device=? AND merchantRef IS NOT NULL AND " + SELECTION_SETTING_CATEGORY;

  /**
   * Device specific setting for all devices.
   */
  private static final String SELECTION_DEVICE_SPECIFIC_SETTINGS_FOR_ALL_DEVICES =
      "name=? AND device IS NOT NULL AND merchantRef IS NOT NULL AND " + SELECTION_SETTING_CATEGORY;

  /**
   * Global or current device setting of given category.
   * @param category setting category.
   * @return Where clause for the query
   */
  private static String getSettingSelection(SettingCategoryType category) {
    // Bind arguments are the name, then the current device id; device=? excludes overrides of
    // other devices while device IS NULL keeps global and merchant rows. The category is inlined
    // through quote, e.g. FEATURE_FLAG gives "category = 'FEATURE_FLAG'".
    return "name=? AND (device IS NULL OR device=? ) AND category = " + quote(category.name());
  }

  /**
   * Ordinal order matters: the comparator sorts ascending and callers take the last element, so
   * DEVICE beats MERCHANT, which beats GLOBAL.
   */
  private enum Precedence {
    GLOBAL,
    MERCHANT,
    DEVICE
  }

  /**
   * Filled on first use by getMerchantId and never reassigned in this class, so the database name
   * and routes keep using the first non-null merchant id seen.
   */
  private String merchantId;
  private String deviceId;

  @Override
  public boolean onCreate() {
    super.onCreate();

    // Dispatch object is mandatory for SyncApi.
    DISPATCH = new Dispatch.Builder("{baseUrl}")
        .parameter("merchantId", (context, account) -> getMerchantId())
        .endpoint("settings")
          .attribute("id", Dispatch.ID_ATTRIBUTE)
          .route(Dispatch.Action.READ,   Dispatch.Method.HTTP_GET,    V3_PREFIX + "/settings/{id}")
          .route(Dispatch.Action.CREATE, Dispatch.Method.HTTP_PUT,    V3_PREFIX + "/settings/{id}")
          .route(Dispatch.Action.UPDATE, Dispatch.Method.HTTP_POST,   V3_PREFIX + "/settings/{id}")
          .route(Dispatch.Action.DELETE, Dispatch.Method.HTTP_DELETE, V3_PREFIX + "/settings/{id}")
          .route(Dispatch.Action.QUERY,  Dispatch.Method.HTTP_GET,    V3_PREFIX + "/settings").add()
        .build();

    // Registers the table schema and this provider as the SyncApi factory for the schema
    // authority, so sync obtains its API from getSyncApi.
    addSchema(SCHEMA);
    addSyncApi(SCHEMA.getAuthority(), this);
    return true;
  }

  /**
   * Formatted with the merchant id in getDatabaseName, e.g. merchant "M1" gives "M1_settings.db",
   * so each merchant gets a separate database file.
   */
  public static final String DATABASE_NAME_FORMAT = "%s_settings.db";
  /**
   * The category column is declared with 2 while all other columns use 1, matching this version
   * number.
   */
  public static final int DATABASE_VERSION = 2;

  /**
   * The SETTING default makes rows that come without a category, including inserts from
   * setDeviceSetting and setMerchantSetting, count as plain settings and match
   * SELECTION_SETTING_CATEGORY.
   */
  private static final String CATEGORY_COLUMN_TYPE = "TEXT NOT NULL DEFAULT " + quote(SettingCategoryType.SETTING.name());
  private static final JsonContentShim SETTING_SHIM = new JsonContentShim() {
    @Override
    public void deserialize(String json, ContentValues values) {
      // Turns one server JSON setting into table columns; the nested merchantRef and device
      // objects are reduced to their id strings, and a missing category is stored as SETTING so
      // the NOT NULL column is satisfied.
      Setting setting = new Setting(json);
      values.put("id", setting.getId());
      values.put("name", setting.getName());
      values.put("value", setting.getValue());
      values.put("category",
          (setting.getCategory() != null ? setting.getCategory()
              : SettingCategoryType.SETTING).name());
      values.put("readOnly", setting.getReadOnly());
      values.put("createdTime", setting.getCreatedTime());
      values.put("modifiedTime", setting.getModifiedTime());
      values.put("deletedTime", setting.getDeletedTime());
      values.put("merchantRef", setting.getMerchantRef() != null ? setting.getMerchantRef().getId() : null);
      values.put("device", setting.getDevice() != null ? setting.getDevice().getId() : null);
    }
  };

  private static final Schema SCHEMA = new Schema.Builder("com.calvotro.settings", DATABASE_VERSION)
      .createTable("settings")
        .uuid("id")
        .column(1, "name", "TEXT")
        .column(1, "value", "TEXT")
        .column(2, "category", CATEGORY_COLUMN_TYPE)
        .column(1, "readOnly", "INT")
        .column(1, "createdTime", "INT")
        .column(1, "modifiedTime", "INT")
        .column(1, "deletedTime", "INT")
        .column(1, "merchantRef", "TEXT")
        .column(1, "device", "TEXT")
        .shim(SETTING_SHIM.rename("merchantRef", "merchantRef", "id")
          .rename("device", "device", "id")
        )
      .endTable()
      .build();

  /**
   * Orders only by precedence and returns 0 on ties; Collections.sort is stable, so
   * equal-precedence rows keep the global, merchant, device order that getSettings produces.
   * Example: rows [merchant, device of this device] stay in place and the device row ends up last.
   */
  private Comparator<Setting> settingComparator = new Comparator<Setting>() {
    @Override
    public int compare(Setting setting1, Setting setting2) {
      // A device row whose device id differs from this one ranks as GLOBAL, so it can never
      // outrank this device's own override.
      String deviceId = getDeviceId();
      if (getPrecedence(setting1, deviceId).ordinal() < getPrecedence(setting2, deviceId).ordinal()) {
        return -1;
      } else if (getPrecedence(setting1, deviceId).ordinal() > getPrecedence(setting2, deviceId).ordinal()) {
        return 1;
      }

      return 0;
    }
  };

  public static class SettingsSyncService extends SyncService {
  }

  /**
   * Separate locks let the merchant and device id lookups proceed without waiting on each other.
   */
  private final Object merchantIdLock = new Object();
  private final Object deviceIdLock = new Object();
  @Override
  public SyncApi getSyncApi(Context context, Account account) {
    // DISPATCH is only built in onCreate; before that no sync API is offered.
    if (DISPATCH == null) {
      return null;
    }
    /* @formatter:off */
    return new JsonSync(new HttpSync(context, account, new SettingsHttpSyncApiImpl(context), DISPATCH)) {
      @Override
      public SyncApi.QueryResult query(String uri, Map<String, List<String>> params) throws IOException {
        // The query always carries modifiedSince and modifiedBefore, empty when the caller gave
        // none; the params map is changed in place and so must be mutable.
        if (!params.containsKey("modifiedSince")) {
          params.put("modifiedSince", Arrays.asList(""));
        }
        if (!params.containsKey("modifiedBefore")) {
          params.put("modifiedBefore", Arrays.asList(""));
        }
        // A "deleted" flag is replaced by a filter: true gives "deletedTime IS NOT NULL", false or
        // any other text gives "deletedTime IS NULL".
        if (params.containsKey("deleted")) {
          boolean deleted = Boolean.parseBoolean(params.remove("deleted").get(0));
          params.put("filter", Arrays.asList("deletedTime IS " + (deleted ? "NOT " : "") + "NULL"));
        }
        return super.query(uri, params);
      }
    };
    /* @formatter:on */
  }

  @Override
  public String getDatabaseName(String authority, Account account) {
    // If no merchant is active, String.format renders the null id as "null", giving
    // "null_settings.db".
    return String.format(Locale.US, DATABASE_NAME_FORMAT, getMerchantId());
  }

  /**
   * A null answer from DeviceService is not cached, so the lookup is repeated on the next call
   * until a merchant id is found.
   */
  private String getMerchantId() {
    synchronized(merchantIdLock) {
      if (merchantId == null) {
        merchantId = DeviceService.getDeviceService(getContext()).getActiveMerchantId();
      }
      return merchantId;
    }
  }

  private String getDeviceId() {
    synchronized(deviceIdLock) {
      if (deviceId == null) {
        deviceId = DeviceService.getDeviceService(getContext()).getDeviceId();
      }
      return deviceId;
    }
  }

  /**
   * Adds the account name and type as query parameters so the base provider works on that
   * account's data; a null account yields the bare content URI.
   */
  private Uri contentUriWithAccount(Account account) {
    Uri.Builder builder = SettingsContract.Setting.CONTENT_URI.buildUpon();
    if (null != account) {
      builder.appendQueryParameter("account_name", account.name);
      builder.appendQueryParameter("account_type", account.type);
    }
    return builder.build();
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    ALog.d(this, "Method: %s", method);
    // Without an account every method, even one the base class would handle, gets an empty Bundle.
    Account account = CloverAccount.getAccount(getContext());

    if (account == null) {
      ALog.e(this, "Account is null!");
      return new Bundle();
    }

    Uri uri = contentUriWithAccount(account);
    // Device method: matches only rows for the current device that carry a merchant reference, so
    // after deduplication at most one row per name remains.
    if ("METHOD_GET_DEVICE_SETTINGS".equals(method)) {
      if (null != extras) {
        ArrayList<Setting> results = new ArrayList<>();

        String[] requestedSettings = extras.getStringArray("KEY_SETTING_NAMES");
        if (requestedSettings == null || requestedSettings.length == 0) {
          throw new IllegalArgumentException("No setting name specified");
        }

        for (String requestedSetting : requestedSettings) {
          // Names without a row are skipped, so the returned list can be shorter than the
          // requested names and carries no positional link to them.
          ArrayList<Setting> settings = getSettings(uri, SELECTION_DEVICE_SPECIFIC_SETTING, new String[]{requestedSetting, getDeviceId()});
          if (settings == null || settings.isEmpty()) {
            ALog.e(this, "No matching rows found for " + requestedSetting);
            continue;
          }

          Collections.sort(settings, settingComparator);
          Setting setting = settings.get(settings.size() - 1);

          if (setting != null) {
            results.add(setting);
          }
        }

        Bundle result = new Bundle();
        result.putParcelableArrayList("KEY_SETTINGS", results);
        return result;
      } else {
        throw new IllegalArgumentException("extras cannot be null");
      }

    } else if ("METHOD_GET_MERCHANT_SETTINGS".equals(method)) {
      if (null != extras) {
        ArrayList<Setting> results = new ArrayList<>();

        String[] requestedSettings = extras.getStringArray("KEY_SETTING_NAMES");
        if (requestedSettings == null || requestedSettings.length == 0) {
          throw new IllegalArgumentException("No setting name specified");
        }

        for (String requestedSetting : requestedSettings) {
          // The merchant selection needs no device argument because it matches only rows whose
          // device is NULL.
          ArrayList<Setting> settings = getSettings(uri, SELECTION_MERCHANT_SPECIFIC_SETTING, new String[]{requestedSetting});
          if (settings == null || settings.isEmpty()) {
            ALog.e(this, "No matching rows found for " + requestedSetting);
            continue;
          }
          Collections.sort(settings, settingComparator);
          Setting setting = settings.get(settings.size() - 1);

          if (setting != null) {
            results.add(setting);
          }
        }


        Bundle result = new Bundle();
        result.putParcelableArrayList("KEY_SETTINGS", results);
        return result;
      } else {
        throw new IllegalArgumentException("extras cannot be null");
      }

    } else if ("METHOD_GET_SETTINGS".equals(method)
        || "METHOD_GET_FEATURE_FLAG".equals(method)) {
      if (null != extras) {
        // determine if this is a feature flag request
        boolean isFeatureFlag = "METHOD_GET_FEATURE_FLAG".equals(method);
        ArrayList<Setting> results = new ArrayList<>();

        String[] requestedSettings = extras.getStringArray("KEY_SETTING_NAMES");
        if (requestedSettings == null || requestedSettings.length == 0) {
          throw new IllegalArgumentException("No setting name specified");
        }

        // Get the setting of corresponding feature flag or settings
        final String selection = isFeatureFlag ?
          getSettingSelection(SettingCategoryType.FEATURE_FLAG) : getSettingSelection(SettingCategoryType.SETTING);

        // Clear cached merchant properties
        SettingsDefaults.resetMerchantPropertiesCachedValue();

        // Every requested name adds one entry in request order: the winning row or, when nothing
        // matched, a fallback default from SettingsDefaults.
        for (String requestedSetting : requestedSettings) {
          // Example: rows global, merchant and this device's override sort to [global, merchant,
          // device], and the device value is returned; with only global and merchant rows, the
          // merchant value wins.
          ArrayList<Setting> settings = getSettings(uri, selection, new String[]{requestedSetting, getDeviceId()});
          if (settings == null || settings.isEmpty()) {
            ALog.d(this, "No matching rows found for " + requestedSetting);
            results.add(SettingsDefaults.getFallbackDefaultValue(getContext(), requestedSetting, false));
            continue;
          }
          Collections.sort(settings, settingComparator);
          Setting setting = settings.get(settings.size() - 1);

          if (setting != null) {
            results.add(setting);
          }
        }


        Bundle result = new Bundle();
        result.putParcelableArrayList("KEY_SETTINGS", results);
        return result;
      } else {
        throw new IllegalArgumentException("extras cannot be null");
      }
    } else if ("METHOD_SET_SETTINGS".equals(method)) {
      if (null != extras) {
        // Setting parcelables can only be unmarshalled from the extras once the class loader that
        // knows Setting is set.
        extras.setClassLoader(Setting.class.getClassLoader());
        ArrayList<Setting> updateValues = extras.getParcelableArrayList("EXTRA_SETTINGS");
        if (updateValues == null || updateValues.isEmpty()) {
          throw new IllegalArgumentException("No settings specified");
        }

        final String selection = getSettingSelection(SettingCategoryType.SETTING);
        for (Setting update : updateValues) {
          // reading the existing values also removes duplicate rows for this setting
          getSettings(uri, selection, new String[]{update.getName(), getDeviceId()});

          // Device-specific is tested before merchant-specific. validateSetting may throw partway
          // through the list; updates applied before that stay written, since no transaction spans
          // the loop.
          if (Settings.isDeviceSpecificSetting(update)) {
            setDeviceSetting(uri, update);
          } else if (Settings.isMerchantSpecificSetting(update)) {
            setMerchantSetting(uri, update);
          } else {
            ALog.e(this, "Not updating DB - " + update);
          }
        }
      } else {
        throw new IllegalArgumentException("extras cannot be null");
      }

      // Unlike the read methods, a successful write returns null rather than a Bundle.
      return null;
    }

    // Method names not handled above fall through to the base SyncProvider.
    return super.call(method, arg, extras);
  }

  @Override
  protected SyncTask getSyncTask(String account) {
    return new SettingsSyncTask();
  }

  class SettingsSyncTask extends SyncTask {

    @Override
    protected List<Mutation> listPendingMutations(int limit, boolean mergePendingUpdates) {
      ContentValues contentValues = new ContentValues();
      List<Mutation> mutations = new ArrayList<>();
      // One ContentValues is reused for all rows and cleared after each, so columns of one row
      // cannot carry over into the next mutation.
      Cursor cursor = queryPendingMutations(limit, mergePendingUpdates);
      try {
        while (cursor.moveToNext()) {
          DatabaseUtils.cursorRowToContentValues(cursor, contentValues);

          Mutation mutation = Mutation.fromValues(contentValues);
          // Only UPDATE mutations are considered for rewriting; other types pass through
          // unchanged.
          if (mutation.getType() == Mutation.Type.UPDATE) {
            Mutation mutationWithUpdatedUUID = modifyNewContentWithOld(contentValues);
            if (null != mutationWithUpdatedUUID) {
              ALog.d(this, "Trying to modify Settings update content \n\t new_content \n\t %1$s \n\t old_content \n\t %2$s", mutationWithUpdatedUUID.getNewContent(), mutationWithUpdatedUUID.getOldContent());
              mutation = mutationWithUpdatedUUID;
            }
          }
          mutations.add(mutation);

          // Clear the ContentValues for the next row.
          contentValues.clear();
        }
      } finally {
        cursor.close();
      }
      return mutations;
    }

    /**
     * If the new content has no setting name but the old content has one, rebuilds the new content from the old
     * setting carrying the new value, without the time and read-only fields.
     *
     * @param contentValues pending mutation row
     * @return the modified mutation, or null if the content is left unchanged
     */
    private Mutation modifyNewContentWithOld(ContentValues contentValues) {
      // The old content parses into updateSetting and the new content into createSetting; the
      // rewrite edits the old setting.
      final String jsonOld = contentValues.getAsString("old_content");
      final String jsonNew = contentValues.getAsString("new_content");
      Setting updateSetting = new Setting(jsonOld);
      Setting createSetting = new Setting(jsonNew);

      // Example: old content holds id "X", name "A" and value "1", new content holds only value
      // "2"; new_content becomes the old setting with value "2" and without times and readOnly,
      // and the Mutation is rebuilt from the changed ContentValues.
      if (TextUtils.isEmpty(createSetting.getName())
          && !TextUtils.isEmpty(updateSetting.getName())) {
        updateSetting.setValue(createSetting.getValue());
        updateSetting.clearModifiedTime();
        updateSetting.clearCreatedTime();
        updateSetting.clearDeletedTime();
        updateSetting.clearReadOnly();
        contentValues.put("new_content", updateSetting.getJSONObject().toString());
        return Mutation.fromValues(contentValues);
      }
      return null;
    }
  }

  /**
   * Posts setting updates directly and removes the local setting when the server answers with error code 999.
   */
  private class SettingsHttpSyncApiImpl extends CloverRequesterHttpSyncApiImpl {
    private final Context context;

    public SettingsHttpSyncApiImpl(Context context) {
      super(context);
      this.context = context;
    }

    @Override
    public String post(String uri, String content) throws IOException {
      // The relative sync URI is turned into a full URL; its last path segment is treated as the
      // setting id.
      String url = DeviceService.getDeviceService(context).buildUrl(uri);

      String settingUUID = Uri.parse(url).getLastPathSegment();
      // Ids whose length is not 13 skip the direct request and go to the inherited post with the
      // full URL.
      if (settingUUID.length() != 13) {
        ALog.e(SettingsProvider.this, "Setting ID is invalid " + settingUUID);
        return super.post(url, content);
      }
      try {
        // Returns the response body; an IOException from the client propagates unchanged.
        return CloverOkHttpClient.instance(context).post(url, content, (String) null, null).result;
      } catch (RemoteAppException e) {
        // On code 999 the local row with this id is deleted and null is returned; any other remote
        // error is wrapped in an IllegalStateException.
        if (e.getErrorResponse().getCode() == 999) {
          ALog.e(this, "Error updating setting: "+e.getMessage());

          List<Setting> settingsToBeDeleted = new ArrayList<>();
          Setting setting = new Setting();
          setting.setId(settingUUID);
          settingsToBeDeleted.add(setting);

          Account account = CloverAccount.getAccount(SettingsProvider.this.getContext());
          if (account != null) {
            Uri uri1 = contentUriWithAccount(account);
            deleteDuplicateSettings(uri1, settingsToBeDeleted);
          }

          return null;
        }
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Reads the matching settings, keeping the most recently modified global, merchant and device setting, and
   * deletes the older duplicates from the local database.
   *
   * @return the kept settings, or null if nothing matched
   */
  private ArrayList<Setting> getSettings(Uri uri, String selection, String[] args) {
    // Queries through this provider's own query method with the account URI, so selection and args
    // follow the SELECTION constants above.
    Cursor cursor = query(uri, null, selection, args, null);
    ALog.d(this, String.format(Locale.US, "Selection: %s, args: %s, cursor rows: %s", selection, Arrays.toString(args), (cursor != null ? cursor.getCount() : "cursor was null")));
    if (cursor == null) {
      return null;
    }
    // Stays null when the cursor is empty, which every caller treats as no matching row.
    ArrayList<Setting> results = null;
    ArrayList<Setting> settingsToBeDeleted = null;
    try {
      if (cursor.moveToFirst()) {
        results = new ArrayList<>();
        settingsToBeDeleted = new ArrayList<>();
        Setting global = null;
        Setting merchant = null;
        Setting device = null;
        do {
          Setting setting = SettingsConnector.getSetting(cursor);
          // Rows are grouped by whether merchantRef and device ids are set; within a group the
          // strictly newer modifiedTime wins. Example: global rows modified at 100 then 200 keep
          // the 200 row and queue the 100 row; with equal times the first row read is kept.
          if (setting.getMerchantRef().getId() == null && setting.getDevice().getId() == null) {//global
            if (null != global) {
              if (setting.getModifiedTime() > global.getModifiedTime()) {
                settingsToBeDeleted.add(global);
                global = setting;
              } else {
                settingsToBeDeleted.add(setting);
              }
            } else {
              global = setting;
            }
          } else if (setting.getMerchantRef().getId() != null && setting.getDevice().getId() == null) {//merchant
            if (null != merchant) {
              if (setting.getModifiedTime() > merchant.getModifiedTime()) {
                settingsToBeDeleted.add(merchant);
                merchant = setting;
              } else {
                settingsToBeDeleted.add(setting);
              }
            } else {
              merchant = setting;
            }
          } else if (setting.getMerchantRef() != null && setting.getDevice().getId() != null) {//device
            if (null != device) {
              if (setting.getModifiedTime() > device.getModifiedTime()) {
                settingsToBeDeleted.add(device);
                device = setting;
              } else {
                settingsToBeDeleted.add(setting);
              }
            } else {
              device = setting;
            }
          }
        } while (cursor.moveToNext());

        // Results come back in global, merchant, device order, at most one of each, which is the
        // order the stable sort in call() relies on for ties.
        if (global != null) {
          results.add(global);
        }
        if (merchant != null) {
          results.add(merchant);
        }
        if (device != null) {
          results.add(device);
        }
      }
    } finally {
      cursor.close();
      // Runs in finally after the cursor is closed, so duplicates found before a failure are still
      // removed; a null list is a no-op.
      deleteDuplicateSettings(uri, settingsToBeDeleted);
    }
    return results;
  }

  private void deleteDuplicateSettings(Uri uri, List<Setting> settingsToBeDeleted) {
    if (null == settingsToBeDeleted || settingsToBeDeleted.size() == 0) {
      return;
    }

    // Rows are deleted directly through the SyncTable behind the route; if the route is not a
    // ViewWrapper over a SyncTable, nothing is deleted.
    Relation route = getRoute(uri);
    SyncTable table = null;
    if (route instanceof ViewWrapper) {
      table = (SyncTable) ((ViewWrapper) route).getView();
    }
    if (null == table) {
      ALog.e(this, "Could not get handle to settings table while deleting duplicate settings");
      return;
    }

    SQLiteDatabase database = getSQLContext("delete", uri, (Account) null).getWritableDatabase();
    database.beginTransaction();
    try {
      for (Setting setting : settingsToBeDeleted) {
        String uuid = setting.getId();
        if (!TextUtils.isEmpty(uuid)) {
          ALog.d(this, "Trying to delete duplicate setting with uuid = " + uuid);
          table.deleteByUuid(database, uuid);
        }
      }
      database.setTransactionSuccessful();
    } catch (UnsupportedOperationException e) {
      ALog.e(this, "Unable to delete duplicate settings");
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Device ids compare case-insensitively. Example: a device row for "d1" while the current id is
   * "D1" ranks DEVICE; one for "D2" ranks GLOBAL.
   */
  private static Precedence getPrecedence(Setting setting, String deviceId) {
    if (Settings.isGlobalDefaultSetting(setting)) {
      return Precedence.GLOBAL;
    } else if (Settings.isMerchantSpecificSetting(setting)) {
      return Precedence.MERCHANT;
    } else if (Settings.isDeviceSpecificSetting(setting)) {
      if (setting.getDevice().getId().equalsIgnoreCase(deviceId)) {
        return Precedence.DEVICE;
      } else {
        //Settings for other devices doesn't affect this device
        return Precedence.GLOBAL;
      }
    } else {
      return Precedence.GLOBAL;
    }
  }

  /**
   * Upsert keyed by name and device id: an existing row keeps its id and only changes value and
   * references; an insert happens only when the update touched zero rows.
   */
  private void setDeviceSetting(Uri uri, Setting setting) {
    validateSetting(setting);
    String name = setting.getName();
    String value = setting.getValue();
    ALog.d(this, "Setting device specific setting: %s, value: %s", name, value);

    String deviceId = setting.getDevice().getId();
    String merchantId = setting.getMerchantRef().getId();

    ContentValues values = new ContentValues();
    values.put("value", value);
    values.put("name", name);
    values.put("merchantRef", merchantId);
    values.put("device", deviceId);
    // The update selection also requires a merchant reference and the SETTING category, so a row
    // lacking either is not updated and a new row is inserted.
    if (update(uri, values, SELECTION_DEVICE_SPECIFIC_SETTING, new String[] {name, deviceId}) == 0) {
      insert(uri, values);
      ALog.d(this, "Inserted device specific setting: %s", values.toString());
    }
  }

  private void setMerchantSetting(Uri uri, Setting setting) {
    validateSetting(setting);
    String name = setting.getName();
    String value = setting.getValue();
    ALog.d(this, "Setting merchant setting: %s, value: %s", name, value);

    String merchantId = setting.getMerchantRef().getId();

    ContentValues values = new ContentValues();
    values.put("value", value);
    values.put("name", name);
    values.put("merchantRef", merchantId);
    // Same update-then-insert pattern keyed by name alone, limited to rows with no device.
    if (update(uri, values, SELECTION_MERCHANT_SPECIFIC_SETTING, new String[] {name}) == 0) {
      insert(uri, values);
      ALog.d(this, "Inserted merchant setting: %s", values.toString());
    }
    // After a merchant-level write, every device override of this name is deleted, so the merchant
    // value applies on all devices.
    delete(uri, SELECTION_DEVICE_SPECIFIC_SETTINGS_FOR_ALL_DEVICES, new String[] {name});
    ALog.d(this, "Deleted all device's overrides for setting: %s", name);
  }

  /**
   * Names must be SettingName constants, since valueOf throws IllegalArgumentException for any
   * other name. Merchant and device ids may be absent, but when present they must equal the
   * current merchant and device ids.
   */
  private void validateSetting(Setting setting) throws IllegalArgumentException {
    if (setting.getName() == null) {
      throw new IllegalArgumentException("Invalid setting: null name");
    }

    // throws runtime exception if name is incorrect
    SettingName.valueOf(setting.getName());

    if (setting.getMerchantRef() != null && setting.getMerchantRef().getId() != null) {
      if (!setting.getMerchantRef().getId().equals(getMerchantId())) {
        throw new IllegalArgumentException("Merchant id " + setting.getMerchantRef().getId() + " does not match current merchant id " + getMerchantId());
      }
    }
    if (setting.getDevice() != null && setting.getDevice().getId() != null) {
      if (!setting.getDevice().getId().equals(getDeviceId())) {
        throw new IllegalArgumentException("Device id " + setting.getDevice().getId() + " does not match current device id " + getDeviceId());
      }
    }
  }

  /**
   * Wraps the value in single quotes for use inside SQL text; it is used here with enum names,
   * e.g. SETTING gives 'SETTING'.
   */
  public static String quote(String value) {
    return String.format(Locale.US, "'%s'", value);
  }
}
