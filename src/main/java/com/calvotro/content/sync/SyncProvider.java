/*
 * Adds syncing on top of Provider. Every database it opens also holds a key/value property table
 * and a mutation table. Successful inserts, updates and deletes queue an upload sync. call()
 * exposes sync, fault, set-token and integrity-check operations. Key routes for SyncTable views go
 * through FaultingRowKeyIndex, so looking up a missing row asks the table to fault it in, then
 * either syncs inline or queues a sync, depending on mShouldBlockOnFault. onPerformSync is
 * synchronized and either skips, downloads, uploads, or resyncs into a temporary database that is
 * renamed over the live one. Per-table tokens and backfill flags are properties keyed
 * "sync_token.<table>" plus a suffix.
 */
package com.calvotro.content.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.SignatureValidator;
import com.calvotro.content.Provider;
import com.calvotro.content.Relation;
import com.calvotro.content.RowIndex;
import com.calvotro.content.SQLContext;
import com.calvotro.content.Schema;
import com.calvotro.content.ServiceUnavailableException;
import com.calvotro.content.View;
import com.calvotro.content.ViewWrapper;
import com.calvotro.sdk.util.CloverAccount;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SyncProvider extends Provider {

  public static final String TAG = SyncProvider.class.getSimpleName();
  public static final String METHOD_CHECK_INTEGRITY = "check_integrity";
  public static final String METHOD_FAULT = "fault";
  public static final String METHOD_SYNC = "sync";
  public static final String METHOD_SET_SYNC_TOKEN = "set_sync_token";

  public static final String FAULT_EXTRAS_ROW_ID = "rowId";
  public static final String SYNC_EXTRAS_ACCOUNT = "account";
  public static final String SYNC_EXTRAS_RESULT = "result";
  public static final String SYNC_EXTRAS_RESYNC = "resync";
  public static final String RESULT_CHECK_INTEGRITY = "result_check_integrity";
  public static final String EXTRA_SET_SYNC_TOKEN_TABLE = "table";
  public static final String EXTRA_SET_SYNC_TOKEN_TOKEN = "token";
  public static final String SERVER_TOKEN = "serverToken";

  // location in the property database is "sync_token." table .  (see below)
  static final String SYNC_TOKEN_PREFIX = "sync_token";
  /**
   * The suffixes are appended after "sync_token.<table>", so for a table "orders" the before-token
   * key is "sync_token.orders_backfill_before".
   */
  static final String BACKFILL_SYNC_TOKEN_BEFORE_SUFFIX = "_backfill_before";
  static final String BACKFILL_SYNC_TOKEN_SINCE_SUFFIX = "_backfill_since";
  static final String BACKFILL_REQUEST_AGAIN = "_backfill_request_again";
  private static final String BACKFILL_FIRST = "_backfill_first";
  private static final String BACKFILL_ERROR_TIME = "_backfill_error_time";
  static final String SHOULD_BACKFILL = "_should_backfill";

  /**
   * Base tables at version 1, created by OpenHelper before the app schema's tables. Their version
   * is tracked apart from the database version. The property key column is UNIQUE, so each key
   * holds at most one value.
   */
  public static final Schema BASE_SCHEMA = new Schema.Builder("__base__", 1)
      .createTable("_nsync_property", false)
      .column(1, "key", "TEXT UNIQUE NOT NULL")
      .column(1, "value", "TEXT")
      .endTable()
      .createTable("_nsync_mutation", false)
      .column(1, "state", "TEXT NOT NULL")
      .column(1, "view_name", "TEXT NOT NULL")
      .column(1, "item_uuid", "TEXT NOT NULL")
      .column(1, "date_time", "TEXT NOT NULL")
      .column(1, "type", "TEXT NOT NULL")
      .column(1, "new_content", "TEXT NULL")
      .column(1, "old_content", "TEXT NULL")
      .endTable()
      .build();

  /**
   * Authority to SyncApi factory. onPerformSync calls getSyncApi on the looked-up factory with no
   * null check, so a factory must be registered for an authority before any sync on it runs.
   */
  private final Map<String, SyncApi.Factory> mFactories = new HashMap<String, SyncApi.Factory>();

  public final SyncApi.Factory getFactory(String authority) {
    return mFactories.get(authority);
  }

  /**
   * Registering the same authority again replaces the earlier factory.
   */
  public final void addSyncApi(String authority, SyncApi.Factory syncApiFactory) {
    mFactories.put(authority, syncApiFactory);
  }

  /**
   * Wraps a Dispatch in a DefaultSyncFactory so callers need not build a factory themselves.
   */
  public final void addSyncApi(String authority, final Dispatch dispatch) {
    addSyncApi(authority, new DefaultSyncFactory(dispatch));
  }

  @Override
  public void routeByKey(String mimeType, String name, String uuid, Relation relation, String keyName) {
    // Only a ViewWrapper whose view is a SyncTable gets the faulting route. Its key column then
    // comes from the table itself, not the caller's keyName. Every other relation keeps the
    // default route.
    boolean isFaulting = false;
    if (relation instanceof ViewWrapper) {
      View view = ((ViewWrapper) relation).getView();
      if (view instanceof SyncTable) {
        // override the rowId route with one that faults missing keys
        keyName = ((SyncTable)view).getKeyColumn();
        isFaulting = true;
      }
    }
    if (isFaulting) {
        routeByKeyWithFaults(mimeType, name, uuid, relation, keyName);
    } else {
      super.routeByKey(mimeType, name, uuid, relation, keyName);
    }
  }

  public void routeByKeyWithFaults(String mimeType, String name, String uuid, Relation relation, String keyName) {
    route(mimeType, name + "/" + "*", uuid, new FaultingRowKeyIndex(relation, keyName));
  }

  /**
   * Handles the sync, fault, set sync token and integrity check methods.
   * @param method the name of the method to call.
   * @param arg the string argument of the method (the authority or uri of the resource)
   * @param extras the Bundle of other arguments to the method
   * @return Bundle the bundle containing the result of the call.
   */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // Here arg may be a bare authority or a content URI; sync() normalises it. The SyncResult is
    // returned under "result".
    if(SyncProvider.METHOD_SYNC.equals(method)) {
      Bundle output = new Bundle();
      output.putParcelable(SYNC_EXTRAS_RESULT, sync(arg, extras));
      return output;
    } else if(SyncProvider.METHOD_FAULT.equals(method)) {
      Bundle output = new Bundle();
      Uri uri = Uri.parse(arg);
      // FaultingRowKeyIndex.fault returns null. So when faults do not block, the bundle carries no
      // rowId and the caller must query again later.
      Long rowId = fault(uri);
      if (rowId != null) {
        output.putLong(FAULT_EXTRAS_ROW_ID, rowId);
      }
      return output;
    } else if (SyncProvider.METHOD_SET_SYNC_TOKEN.equals(method)) {
      // Only Clover or system callers may overwrite a sync token. Others get a SecurityException
      // before any extras are read.
      if (!SignatureValidator.isCallerCloverOrSystem(getContext())) {
        throw new SecurityException("Caller must be Clover or system!");
      }

      String table = extras.getString(EXTRA_SET_SYNC_TOKEN_TABLE);
      if (TextUtils.isEmpty(table)) {
        throw new IllegalArgumentException("Table name cannot be empty");
      }

      // -1 doubles as the "missing" sentinel, so a token of exactly -1 cannot be set.
      long token = extras.getLong(EXTRA_SET_SYNC_TOKEN_TOKEN, -1L);
      if (token == -1L) {
        throw new IllegalArgumentException("Sync token must be passed");
      }

      // For this method arg is a bare authority, not a URI, and is wrapped into a content URI.
      Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(arg).build();
      Bundle output = new Bundle();
      setSyncToken(uri, table, token);
      return output;
    } else if(SyncProvider.METHOD_CHECK_INTEGRITY.equals(method)) {
      // Missing extras or account yield a null result instead of an exception.
      if (extras == null) {
        Log.w(TAG, "No extras passed");
        return null;
      }

      Account account = extras.getParcelable(SYNC_EXTRAS_ACCOUNT);
      if (account == null) {
        Log.w(TAG, "No extra account passed");
        return null;
      }

      // Opens the database for this authority and account. isDatabaseIntegrityOk runs SQLite's
      // integrity check over it.
      SQLiteOpenHelper openHelper = getOpenHelper(contentUri(arg, null, account));
      Bundle output = new Bundle();
      output.putBoolean(RESULT_CHECK_INTEGRITY, openHelper.getReadableDatabase().isDatabaseIntegrityOk());
      return output;
    } else {
      // Any other method name falls through to Provider.
      return super.call(method, arg, extras);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri result = super.insert(uri, values);
    // A sync is requested only when a row URI came back, so a failed insert queues nothing.
    if (result != null) {
      requestSync(result);
    }
    return result;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int result = super.update(uri, values, selection, selectionArgs);
    // Zero changed rows queue no sync, so no-op updates do not trigger uploads.
    if (result > 0) {
      requestSync(uri);
    }
    return result;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int result = super.delete(uri, selection, selectionArgs);
    // As with update, only a delete that removed rows queues an upload sync.
    if (result > 0) {
      requestSync(uri);
    }
    return result;
  }

  /**
   * Faults the row named by the URI's key. The table write runs in a transaction, so an
   * UnsupportedOperationException rolls it back and surfaces as IllegalArgumentException. In
   * blocking mode, a download sync runs on this thread and the row is looked up again. Otherwise a
   * non-upload sync is queued and the null rowId is returned.
   */
  public Long fault(Uri uri) {
    SQLContext con = getSQLContext("fault", uri, null);
    // we're using routeByKeyWithFaults, so we know the registered route will have RowIndex of that variety
    final SQLiteDatabase db = con.getWritableDatabase();
    final FaultingRowKeyIndex index;
    try {
      // The cast fails for URIs whose route was not registered through routeByKeyWithFaults.
      index = (FaultingRowKeyIndex) getRoute(uri);
    }
    catch (ClassCastException e) {
      throw new IllegalArgumentException("method 'fault' not supported for uri " + uri);
    }
    // throws UnsupportedOperationException when it can't fault
    db.beginTransaction();
    Long rowId = null;
    try {
      rowId = index.fault(con, null);
      db.setTransactionSuccessful();
    }
    catch (UnsupportedOperationException e) {
      throw new IllegalArgumentException("cannot fault URI: " + uri);
    }
    finally {
      db.endTransaction();
    }
    if (mShouldBlockOnFault) {
      // upload=false makes this a download. onPerformSync is synchronized, so this waits for any
      // sync already running.
      performSync(uri.getAuthority(), con.getAccount(), false);
      if (rowId == null) {
        // The no-fault lookup is used so a row still missing after the sync does not fault again
        // in a loop.
        rowId = index.getRowIdNoFault(con);
      }
    }
    else {
      requestSync(con.getUri().getAuthority(), con.getAccount(), false);
    }
    return rowId;
  }

  /**
   * Resolves the uri, account and sync result and calls onPerformSync(String, Account, Bundle, SyncResult)
   * @param authority the authority of the sync domain to sync
   * @param params the Bundle of additional parameters to pass onto onPerformSync
   * @return SyncResult
   */
  protected SyncResult sync(String authority, Bundle params) {
    Uri uri = Uri.parse(authority);
    if(!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();
    }

    Account account = null;
    if(params != null) {
      account = params.getParcelable(SYNC_EXTRAS_ACCOUNT);
    }
    // Falls back to the device's Clover account when the caller passed none. Only if both are
    // absent does the call fail.
    if(account == null) {
      account = CloverAccount.getAccount(getContext());
    }
    if(account == null) {
      throw new IllegalArgumentException("an account is required");
    }
    authenticate("sync", uri, account);
    getSchema(uri.getAuthority());
    if(params == null) {
      params = new Bundle();
    }
    // A caller may supply its own SyncResult so counts accumulate into it; otherwise a fresh one
    // is used.
    SyncResult result = params.getParcelable(SYNC_EXTRAS_RESULT);
    if(result == null) {
      result = new SyncResult();
    }
    onPerformSync(uri.getAuthority(), account, params, result);
    return result;
  }

  @Override
  protected SQLiteOpenHelper newOpenHelper(Schema schema, Account account, String databaseName) {
    // Every database this provider opens uses the sync OpenHelper, so the base tables exist beside
    // each schema. The error handler is built per account.
    return new OpenHelper(getContext(), databaseName, schema, newDatabaseErrorHandler(account));
  }

  static public class OpenHelper extends Provider.OpenHelper {
    static public final String BASE_VERSION_PROPERTY = "base_version";

    public OpenHelper(Context context, String name, Schema schema) {
      super(context, name, schema);
    }

    public OpenHelper(Context context, String name, Schema schema, DatabaseErrorHandler errorHandler) {
      super(context, name, schema, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Base tables come before the app schema's tables. The version property is written only if
      // absent, so an existing value is never overwritten.
      BASE_SCHEMA.createTables(db);
      String version = Property.get(db, BASE_VERSION_PROPERTY, null);
      if (version == null) {
        Property.set(db, BASE_VERSION_PROPERTY, Integer.toString(BASE_SCHEMA.getVersion()));
      }
      super.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      BASE_SCHEMA.createTables(db);
      // Base tables are created and brought to BASE_SCHEMA's version before the app schema
      // upgrades. A database with no base_version property counts as base version 1. After an
      // upgrade the new version is recorded, so it runs once.
      String version = Property.get(db, BASE_VERSION_PROPERTY, "1");
      int baseVersion = Integer.parseInt(version);
      if (baseVersion != BASE_SCHEMA.getVersion()) {
        BASE_SCHEMA.upgradeTables(db, baseVersion, BASE_SCHEMA.getVersion());
        Property.set(db, BASE_VERSION_PROPERTY, Integer.toString(BASE_SCHEMA.getVersion()));
      }
      super.onUpgrade(db, oldVersion, newVersion);
    }

  }

  /**
   * Subclasses may return a different task per authority. Each call returns a fresh, uninitialised
   * task.
   */
  protected SyncTask getSyncTask(String authority) {
    return new SyncTask();
  }

  /**
   * params must be non-null because getBoolean is called on it directly; sync() and performSync()
   * both ensure this. The sync API is created before the try, so the finally always closes it.
   */
  public synchronized void onPerformSync(String authority, Account account, Bundle params, SyncResult result) {
    Schema schema = getSchema(authority);
    String databaseName = getDatabaseName(authority, account);
    // schemas must be created.
    SQLiteOpenHelper openHelper = getOpenHelper(schema, account);
    boolean resync = params.getBoolean(SYNC_EXTRAS_RESYNC, false);
    boolean upload = params.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
    SyncApi syncApi = getFactory(authority).getSyncApi(getContext(), account);
    try {
      SQLiteDatabase db = openHelper.getWritableDatabase();
      SyncTask task = getSyncTask(authority).init(getContext(), schema, db, syncApi, result);
      // With neither upload nor resync set, a download runs only if some table needs it. That is
      // when its token is null, the server token is missing (it reads as 0), or the server token
      // is ahead. Stored "120" with server 150 syncs; with server 100 on every table, the sync is
      // skipped.
      if (!upload && !resync) {
        if (!resync) {
          long serverToken = params != null ? params.getLong("serverToken") : 0;
          boolean shouldSync = false;
          for (SyncTable table : task.getSyncTables(params)) {
            String syncToken = task.getSyncToken(table);
            // sync if any token is null (not synced yet) or any token is behind
            if (syncToken == null || serverToken == 0 || serverToken > Long.parseLong(syncToken)) {
              shouldSync = true;
              break;
            }
          }
          if (shouldSync) {
            task.sync(params);
          } else {
            Log.d(TAG, String.format(Locale.US, "Short circuiting sync. Device sync token > server sync token."));
          }
        }
      }
      else {
        // Reached when upload or resync is set, so a resync first pushes pending local changes.
        task.syncUpload();
      }
      if (resync) {
        // perform an out of band sync download and replace when done
        String databaseNameTmp = databaseName + ".tmp";
        SQLiteOpenHelper openHelper2 = newOpenHelper(schema, account, databaseNameTmp);
        SQLiteDatabase db2 = openHelper2.getWritableDatabase();
        try {
          SyncTask task2 = getSyncTask(authority).init(getContext(), schema, db2, syncApi, result);
          task2.syncDownload(params);
          db2.close();
          // move it into place
          File src = getContext().getDatabasePath(databaseNameTmp);
          File dest = getContext().getDatabasePath(databaseName);
          src.renameTo(dest);
        }
        finally {
          openHelper2.close();
          // delete no matter what
          getContext().getDatabasePath(databaseNameTmp).delete();
        }
        // Closes the helper's handle on the replaced file, so later opens read the renamed
        // database.
        openHelper.close();
      }
    } catch (final SQLiteException e) {
      if (Log.isLoggable(TAG, Log.ERROR)) {
        Log.e(TAG, String.format(Locale.US, "onPerformSync(%s, %s, ...): ", authority, account), e);
      }
      // Database failures are reported through the result rather than thrown to the sync
      // framework.
      result.databaseError = true;
    } catch (final ServiceUnavailableException e) {
      if (Log.isLoggable(TAG, Log.INFO)) {
        Log.i(TAG, String.format(Locale.US, "onPerformSync(%s, %s, ...): service unavailable (503) error: ", authority, account), e);
      }
      // -1 means the 503 response gave no retry time, so delayUntil is left unchanged.
      if (e.getRetryAfter() != -1L) {
        result.delayUntil = e.getRetryAfter();
      }
      ++result.stats.numIoExceptions;
    } catch (final IOException e) {
      if (Log.isLoggable(TAG, Log.INFO)) {
        Log.i(TAG, String.format(Locale.US, "onPerformSync(%s, %s, ...): I/O error: ", authority, account), e);
      }
      ++result.stats.numIoExceptions;
    } finally {
      syncApi.close();
    }
  }

  public void setShouldBlockOnFault(boolean shouldBlockOnFault) {
    // When true, fault() syncs inline and returns a rowId; otherwise it only queues a sync. The
    // default is false.
    mShouldBlockOnFault = shouldBlockOnFault;
  }

  /**
   * Requests an upload sync on the authority and account of the uri.
   * @param uri the uri for the table
   */
  protected void requestSync(final Uri uri) {
    // Local writes always request an upload for the URI's authority and account.
    requestSync(uri.getAuthority(), getAccount(uri), true);
  }
  protected void requestSync(final String authority, Account account, boolean upload) {
    Bundle params = new Bundle();
    // Manual and expedited flags ask the sync framework to run the request promptly rather than
    // waiting for a scheduled sync.
    params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    if (upload) {
      params.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
    }
    ContentResolver.requestSync(account, authority, params);
  }

  protected SyncResult performSync(final String authority, Account account, boolean upload) {
    // Runs on the caller's thread with none of the framework flags, and returns only after
    // onPerformSync finishes.
    Bundle extras = new Bundle();
    if (upload) {
      extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
    }
    SyncResult result = new SyncResult();
    onPerformSync(authority, account, extras, result);
    return result;
  }

  protected static String getSyncToken(SQLiteDatabase db, String table) {
    // Returns null if the table has never been synced, which makes onPerformSync download it.
    return Property.get(db, getSyncTokenKey(table), null);
  }

  private void setSyncToken(final Uri uri, String table, final long token) {
    // Writes to the device Clover account's database, whatever account the caller had. The token
    // is stored as decimal text, so 42 becomes "42".
    SQLContext context = getSQLContext("set_sync_token", uri, CloverAccount.getAccount(getContext()));
    SQLiteDatabase db = context.getWritableDatabase();
    setSyncToken(db, table, Long.toString(token));
  }

  protected static void setSyncToken(SQLiteDatabase db, String table, String token) {
    Property.set(db, getSyncTokenKey(table), token);
  }

  protected static String getBackfillSyncTokenBefore(SQLiteDatabase db, String table) {
    return Property.get(db, getBackfillBeforeKey(table), null);
  }

  protected static String getBackfillSyncTokenSince(SQLiteDatabase db, String table) {
    return Property.get(db, getBackfillSinceKey(table), null);
  }

  protected static void setBackfillSyncTokenBefore(SQLiteDatabase db, String table, String token) {
    Property.set(db, getBackfillBeforeKey(table), token);
  }

  protected static void setBackfillSyncTokenSince(SQLiteDatabase db, String table, String token) {
    Property.set(db, getBackfillSinceKey(table), token);
  }

  protected static String getShouldBackfill(SQLiteDatabase db, String table) {
    return Property.get(db, getShouldBackfillKey(table), null);
  }

  protected static void setShouldBackfill(SQLiteDatabase db, String table, String shouldBackfill) {
    Property.set(db, getShouldBackfillKey(table), shouldBackfill);
  }

  protected static String getBackfillRequestAgain(SQLiteDatabase db, String table) {
    // These backfill keys are built inline with the same "sync_token.<table>" plus suffix pattern
    // as the key helpers below.
    return Property.get(db, SYNC_TOKEN_PREFIX + "." + table + BACKFILL_REQUEST_AGAIN, null);
  }

  protected static void setBackfillRequestAgain(SQLiteDatabase db, String table, String requestAgain) {
    Property.set(db, SYNC_TOKEN_PREFIX + "." + table + BACKFILL_REQUEST_AGAIN, requestAgain);
  }

  protected static String getBackfillFirst(SQLiteDatabase db, String table) {
    return Property.get(db, SYNC_TOKEN_PREFIX + "." + table + BACKFILL_FIRST, null);
  }

  protected static void setBackfillFirst(SQLiteDatabase db, String table, String value) {
    Property.set(db, SYNC_TOKEN_PREFIX + "." + table + BACKFILL_FIRST, value);
  }

  protected static void setBackfillErrorTime(SQLiteDatabase db, final String table, final String backfillErrorTime) {
    Property.set(db, SYNC_TOKEN_PREFIX + "." + table + BACKFILL_ERROR_TIME, backfillErrorTime);
  }

  protected static String getBackfillErrorTime(SQLiteDatabase db, final String table) {
    return Property.get(db, SYNC_TOKEN_PREFIX + "." + table + BACKFILL_ERROR_TIME, null);
  }

  protected static String getSyncTokenKey(String table) {
    // For table "orders" this gives "sync_token.orders".
    return SYNC_TOKEN_PREFIX + "." + table;
  }

  protected static String getBackfillBeforeKey(String table) {
    return SYNC_TOKEN_PREFIX + "." + table + BACKFILL_SYNC_TOKEN_BEFORE_SUFFIX;
  }

  protected static String getBackfillSinceKey(String table) {
    return SYNC_TOKEN_PREFIX + "." + table + BACKFILL_SYNC_TOKEN_SINCE_SUFFIX;
  }

  protected static String getShouldBackfillKey(String table) {
    return SYNC_TOKEN_PREFIX + "." + table + SHOULD_BACKFILL;
  }

  /**
   * An inner class, so getRowId can reach the provider's fault() and blocking setting. The
   * constructor assumes parent is a ViewWrapper over a SyncTable, which routeByKey guarantees
   * before building one.
   */
  public class FaultingRowKeyIndex extends RowIndex.KeyParser {

    private final SyncTable mTable;

    @SuppressWarnings("rawtypes")
    public FaultingRowKeyIndex(Relation parent, String keyName) {
      super(parent, keyName);
      mTable = (SyncTable) ((ViewWrapper) parent).getView();
    }

    private Long getRowIdNoFault(SQLContext con) {
      return getRowIdByKey(con, getRowKey(con));
    }

    @Override
    public Long getRowId(SQLContext con) {
      // A missing row triggers a fault. In non-blocking mode the result can still be null after
      // faulting.
      Long rowId = getRowIdNoFault(con);
      if (rowId == null) {
        rowId = SyncProvider.this.fault(con.getUri());
      }
      return rowId;
    }

    /**
     * Ignores the rowId argument and hands the URI's key to the table's fault. It returns null, so
     * callers must look the row up again.
     */
    public Long fault(SQLContext context, Long rowId) {
      SQLiteDatabase db = context.getWritableDatabase();
      String key = getRowKey(context);
      mTable.fault(db, key);
      return null;
    }
  }

  private boolean mShouldBlockOnFault;

}
