/*
 * Serves SQLite-backed content URIs, with one database for each registered schema authority and
 * account pair. Schemas are registered along with their routes, and each URI path maps through the
 * router to a Relation that does the SQL work. Every query, insert, update and delete first
 * resolves the account from the URI, runs the authenticate hook, and builds an SQLContext holding
 * the cached open helper for that schema and account. Writes run in a transaction and send a
 * change notification when rows changed, and helpers stay open until shutdown closes them.
 */
package com.calvotro.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.sdk.util.CloverAccount;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Provider extends ContentProvider {

  public static final String ACCOUNT_NAME = "account_name";
  public static final String ACCOUNT_TYPE = "account_type";
  /**
   * getAccount matches this whole string as a substring of a URI and, on a match, picks the
   * account from getCloverAccount.
   */
  private static final String CLOVER_ACCOUNT_TYPE = ACCOUNT_TYPE + "=com.calvotro.account";
  public static final String QUERY_LIMIT = "limit";

  public static final String METHOD_QUERY = "query";
  public static final String METHOD_INSERT = "insert";
  public static final String METHOD_UPDATE = "update";
  public static final String METHOD_DELETE = "delete";

  private final Map<String, Schema> mSchemas = new LinkedHashMap<String, Schema>();
  /**
   * Keyed by the name from getDatabaseName, so there is one helper per authority and account pair;
   * every access synchronizes on the map itself.
   */
  private final Map<String, SQLiteOpenHelper> mHelpers = new HashMap<String, SQLiteOpenHelper>();
  private final Router<Relation> mRouter = new Router<Relation>();
  private Account mActiveAccount, mCloverAccount;

  /**
   * Throws before storing when the authority is already present, so an earlier schema is never
   * replaced.
   */
  public void register(Schema schema) {
    String authority = schema.getAuthority();
    if (mSchemas.containsKey(authority))
      throw new IllegalArgumentException("duplicate authority: " + authority);
    mSchemas.put(authority, schema);
  }

  public void route(String authority, String path, String type, Relation relation) {
    mRouter.set(authority, path, type, relation);
  }

  public void routeById(String authority, String path, String type, Relation relation) {
    // "#" makes UriMatcher accept only a numeric last segment, which IdParser then reads as the
    // row id.
    route(authority, path + "/#", type, RowIndex.byId(relation));
  }

  public void routeByKey(String authority, String path, String type, Relation relation, String keyColumn) {
    // "*" accepts any single segment, which KeyParser then looks up in keyColumn.
    route(authority, path + "/*", type, RowIndex.byKey(relation, keyColumn));
  }

  public void defaultRoutes(Schema schema) {
    String authority = schema.getAuthority();
    for (View view : schema.getViews()) {
      String path = view.getContentDir();
      Relation relation = new ViewWrapper(view);
      route(authority, path, view.getDirType(), relation);
      routeById(authority, path, view.getItemType(), relation);
      routeByKey(authority, path + "/u", view.getItemType(), relation, "uuid");
    }
  }

  public final void addSchema(Schema schema) {
    // Registering first means a duplicate authority throws before any routes are added.
    register(schema);
    defaultRoutes(schema);
  }

  public final Schema getSchema(String authority) {
    if (!mSchemas.containsKey(authority))
      throw new IllegalArgumentException("unknown authority: " + authority);
    return mSchemas.get(authority);
  }

  /**
   * The substring match wins first; then a missing or empty account_name or account_type falls
   * back to the active account, which is the getCloverAccount result while none is set. Otherwise
   * the named account must exist among AccountManager accounts of that type, or
   * IllegalArgumentException is thrown.
   */
  public Account getAccount(Uri uri) {
    if (uri.toString().contains(CLOVER_ACCOUNT_TYPE)) {
      return getCloverAccount();
    }
    String name = uri.getQueryParameter(ACCOUNT_NAME);
    if (TextUtils.isEmpty(name)) return getActiveAccount();
    String type = uri.getQueryParameter(ACCOUNT_TYPE);
    if (TextUtils.isEmpty(type)) return getActiveAccount();
    for (Account account : AccountManager.get(getContext()).getAccountsByType(type))
      if (account.name.equals(name)) return account;
    throw new IllegalArgumentException(String.format(Locale.US,
        "unknown account: name=%s, type=%s", name, type));
  }

  public final Account getActiveAccount() {
    return mActiveAccount == null ? getCloverAccount() : mActiveAccount;
  }

  protected final void setActiveAccount(Account account) {
    mActiveAccount = account;
  }

  public String getDatabaseName(String authority, Account account) {
    return String.format(Locale.US, "%s-%s@%s.db",
        Uri.encode(authority),
        Uri.encode(account.name),
        Uri.encode(account.type));
  }

  /**
   * authenticate runs before the schema lookup and before any helper is created, so a hook that
   * throws stops the request before a database is touched.
   */
  public SQLContext getSQLContext(String method, Uri uri, Account account) {
    if (account == null) account = getAccount(uri);
    authenticate(method, uri, account);
    Schema schema = getSchema(uri.getAuthority());
    SQLiteOpenHelper helper = getOpenHelper(schema, account);
    return new SQLContext(this, uri, schema, account, helper);
  }

  protected void notifyChange(Uri uri, boolean syncToNetwork) {
    getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
  }

  /**
   * getAccount resolves the built URI back to the same account through the two query parameters;
   * the path is taken as already encoded.
   */
  public static Uri contentUri(String authority, String path, Account account) {
    return new Uri.Builder()
      .scheme(ContentResolver.SCHEME_CONTENT)
      .authority(authority)
      .encodedPath(path)
      .appendQueryParameter("account_name", account.name)
      .appendQueryParameter("account_type", account.type)
      .build();
  }

  /**
   * Hook for custom authentication; does nothing by default.
   * @param method one of the METHOD constants
   * @param uri the content URI
   * @param account the account to authenticate
   */
  protected void authenticate(String method, Uri uri, Account account) {
  }

  private Account getCloverAccount() {
    if (mCloverAccount == null)
      mCloverAccount = CloverAccount.getAccount(getContext());
    return mCloverAccount;
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public void shutdown() {
    // Holding the lock that getOpenHelper uses stops a helper from being created and cached while
    // the map is being closed and cleared.
    synchronized (mHelpers) {
      for (SQLiteOpenHelper helper : mHelpers.values())
        helper.close();
      mHelpers.clear();
    }
  }

  public Relation getRoute(Uri uri) {
    return mRouter.get(uri);
  }

  @Override public String getType(Uri uri) {
    return mRouter.getType(uri);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
    SQLContext c = getSQLContext(METHOD_QUERY, uri, null);
    // The optional "limit" parameter is passed through as the SQL limit; the row id argument is
    // null because RowIndex routes read the id from the URI themselves.
    String limit = uri.getQueryParameter(QUERY_LIMIT);
    Cursor cursor = getRoute(uri).query(c, null, projection, selection, selectionArgs, sortOrder, limit);
    // Ties the cursor to the request URI so it is told when a change is notified there.
    if (cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    final SQLContext c = getSQLContext(METHOD_INSERT, uri, null);
    final SQLiteDatabase db = c.getWritableDatabase();
    Long rowId = null;
    // If the route throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    db.beginTransaction();
    try {
      rowId = getRoute(uri).insert(c, null, values);
      db.setTransactionSuccessful();
    } catch (UnsupportedOperationException e) {
      throw new IllegalArgumentException("cannot insert to URI: " + uri);
    } finally {
      db.endTransaction();
    }
    if (rowId != null) {
      Uri rowUri = ContentUris.withAppendedId(uri, rowId);
      notifyChange(rowUri, true);
      return rowUri;
    } else {
      return null;
    }
  }

  @Override public int update(Uri uri, ContentValues values, String selection,
                               String[] selectionArgs) {
    final SQLContext c = getSQLContext(METHOD_UPDATE, uri, null);
    final SQLiteDatabase db = c.getWritableDatabase();
    int rows = 0;
    db.beginTransaction();
    try {
      rows = getRoute(uri).update(c, null, values, selection, selectionArgs);
      db.setTransactionSuccessful();
    } catch (UnsupportedOperationException e) {
      throw new IllegalArgumentException("cannot update URI: " + uri);
    } finally {
      db.endTransaction();
    }
    // Observers hear of the change only when at least one row changed, and the notification asks
    // for a network sync.
    if (rows > 0) notifyChange(uri, true);
    return rows;
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLContext c = getSQLContext(METHOD_DELETE, uri, null);
    final SQLiteDatabase db = c.getWritableDatabase();
    int rows = 0;
    db.beginTransaction();
    try {
      rows = getRoute(uri).delete(c, null, selection, selectionArgs);
      db.setTransactionSuccessful();
    } catch (UnsupportedOperationException e) {
      throw new IllegalArgumentException("cannot delete URI: " + uri);
    } finally {
      db.endTransaction();
    }
    if (rows > 0) notifyChange(uri, true);
    return rows;
  }

  public SQLiteOpenHelper getOpenHelper(Uri uri) {
    return getOpenHelper(getSchema(uri.getAuthority()), getAccount(uri));
  }

  /**
   * The helper is created through newOpenHelper only on the first request for a database name;
   * creating it under the lock means two threads never build two helpers for one database.
   */
  public SQLiteOpenHelper getOpenHelper(Schema schema, Account account) {
    String dbName = getDatabaseName(schema.getAuthority(), account);
    synchronized (mHelpers) {
      SQLiteOpenHelper helper = mHelpers.get(dbName);
      if (helper == null) {
        helper = newOpenHelper(schema, account, dbName);
        mHelpers.put(dbName, helper);
      }
      return helper;
    }
  }

  protected SQLiteOpenHelper newOpenHelper(Schema schema, Account account, String dbName) {
    return new OpenHelper(getContext(), dbName, schema, newDatabaseErrorHandler(account));
  }

  protected DatabaseErrorHandler newDatabaseErrorHandler(Account account) {
    return new ProviderErrorHandler(account);
  }

  protected void onCorruption(SQLiteDatabase db, Account account) {
    // Calls the default error handler; subclasses may provide their own handling.
    new DefaultDatabaseErrorHandler().onCorruption(db);
  }

  /**
   * An inner class, so it can forward to the enclosing provider's onCorruption along with the
   * account it was built for.
   */
  public class ProviderErrorHandler implements DatabaseErrorHandler {

    private final Account account;

    public ProviderErrorHandler(Account account) {
      this.account = account;
    }

    @Override public void onCorruption(SQLiteDatabase db) {
      Provider.this.onCorruption(db, account);
    }
  }

  public static class OpenHelper extends SQLiteOpenHelper {

    protected final Schema mSchema;

    public OpenHelper(Context context, String dbName, Schema schema) {
      // The schema version becomes the database version, so raising it makes SQLiteOpenHelper call
      // onUpgrade on the next open.
      super(context, dbName, null, schema.getVersion());
      mSchema = schema;
    }

    public OpenHelper(Context context, String dbName, Schema schema,
                      DatabaseErrorHandler errorHandler) {
      super(context, dbName, null, schema.getVersion(), errorHandler);
      mSchema = schema;
    }

    @Override public void onCreate(SQLiteDatabase db) {
      mSchema.createTables(db);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // createTables runs before upgradeTables on every version change, not only on first
      // creation.
      mSchema.createTables(db);
      mSchema.upgradeTables(db, oldVersion, newVersion);
    }
  }

  /**
   * Closes the SQLiteOpenHelper object, ignoring any IllegalStateException.
   * @param helper the helper to close, may be null
   */
  public static void closeSafely(SQLiteOpenHelper helper) {
    if (helper == null) return;
    try {
      helper.close();
    } catch (IllegalStateException e) {
      // ignore
    }
  }
}
