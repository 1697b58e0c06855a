/*
 * Serves one task queue table per merchant through the content provider interface, each in its own
 * SQLite file. Every entry point first runs a caller check. uri2TaskHelper then finds the merchant
 * from the account_name and account_type query parameters, or from the token parameter, and
 * returns a TaskQueueSQLHelper cached by merchant id. Query, update and delete narrow to one row
 * on a tasks/# path, and the distinct path makes query return distinct rows. Insert may encrypt
 * post_data, fills in the requestor and times, and sanitizes the task URI before writing; insert,
 * update and delete then notify observers.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.engine.EncryptUtils;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.TaskExecutor;
import com.calvotro.sdk.Merchant;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * ContentProvider for polling pending background tasks.
 * Each method looks up the correct sql helper based on the merchant account or token in the uri.
 *
 * query is restricted to Clover or system callers, insert to Clover callers,
 * update and delete to the engine.
 */

public class TaskQueueProvider extends ContentProvider {

  /**
   * Codes stored in the state column. The table defaults state to 0, so a task inserted without a
   * state starts as UNPROCESSED.
   */
  public static final int UNPROCESSED = 0;
  public static final int PROCESSING = 1;
  public static final int FAILURE = -1;
  public static final int SUCCESS = 2;
  public static final int ABANDONED = -2;

  /**
   * Column names are re-exported from TaskQueueSQLHelper so callers of the provider need only this
   * class.
   */
  public static final String KEY_ID = TaskQueueSQLHelper.KEY_ID;

  public static final String TQ_POST_DATA_COLUMN = TaskQueueSQLHelper.TQ_POST_DATA_COLUMN;
  public static final String TQ_METHOD_COLUMN = TaskQueueSQLHelper.TQ_METHOD_COLUMN;
  public static final String TQ_URI_COLUMN = TaskQueueSQLHelper.TQ_URI_COLUMN;
  public static final String TQ_STATE_COLUMN = TaskQueueSQLHelper.TQ_STATE_COLUMN;
  public static final String TQ_REQUESTOR_COLUMN = TaskQueueSQLHelper.TQ_REQUESTOR_COLUMN;
  public static final String TQ_PARENT_ID_COLUMN = TaskQueueSQLHelper.TQ_PARENT_ID_COLUMN;
  public static final String TQ_MODIFIED_TIME = TaskQueueSQLHelper.TQ_MODIFIED_TIME;
  public static final String TQ_OBJECT_TYPE = TaskQueueSQLHelper.TQ_OBJECT_TYPE;
  public static final String TQ_OBJECT_KEY = TaskQueueSQLHelper.TQ_OBJECT_KEY;
  public static final String TQ_OBJECT_EXTRA = TaskQueueSQLHelper.TQ_OBJECT_EXTRA;
  public static final String TQ_NUM_TRIES = TaskQueueSQLHelper.TQ_NUM_TRIES;
  public static final String TQ_REQUEST_TIME = TaskQueueSQLHelper.TQ_REQUEST_TIME;
  public static final String TQ_REQUEST_ID = TaskQueueSQLHelper.TQ_REQUEST_ID;
  public static final String TQ_ACCOUNT_ID = TaskQueueSQLHelper.TQ_ACCOUNT_ID;
  /**
   * Not a column: insert reads this key as a flag and removes it before writing the row.
   */
  public static final String TQ_ENCRYPT_KEY = "encrypt";

  public static final String TB_NAME = TaskQueueSQLHelper.TB_NAME;
  /**
   * Formatted with the merchant id, so id "ABC" gives "ABC_taskqueue.db" and each merchant's tasks
   * live in a separate file.
   */
  private static final String TASK_QUEUE_DB_FORMAT = "%s_taskqueue.db";
  /**
   * HashMap caches the TaskQueueSQLHelper instance by merchant id
   */
  private final HashMap<String, TaskQueueSQLHelper> dbHelperMap = new HashMap<String, TaskQueueSQLHelper>();

  private static final UriMatcher uriMatcher;
  private static final int ALLROWS = 1;
  private static final int SINGLE_ROW = 2;
  private static final int DISTINCT = 3;
  private static final String DISTINCT_PATH = "distinct";

  /**
   * The three patterns share one authority. "#" matches only numeric segments, so tasks/distinct
   * maps to DISTINCT and never to SINGLE_ROW.
   */
  static
  {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(
        "com.calvotro.requests",
        "tasks",
        ALLROWS);

    uriMatcher.addURI(
        "com.calvotro.requests",
        "tasks/#",
        SINGLE_ROW);

    uriMatcher.addURI(
        "com.calvotro.requests",
        "tasks/" + DISTINCT_PATH,
        DISTINCT);
  }

  /**
   * Callers use this base to get distinct rows, and still append account or token parameters so
   * that a helper can be found.
   */
  public static final Uri DISTINCT_TASKS_CONTENT_URI = Uri.withAppendedPath(TaskQueueHelper.CONTENT_URI, DISTINCT_PATH);

  /**
   * The account_name and account_type, or token, query parameters need to be included
   * in the content uri, otherwise null is returned.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder)
  {
    AccountAuthenticator.checkCallerCloverOrSystem(getContext());

    TaskQueueSQLHelper taskQueueSQLHelper = uri2TaskHelper(uri);
    // Return null if failed to get helper. Most likely due to Token not exist
    if(taskQueueSQLHelper == null){
      return null;
    }

    // The first open of a helper's database runs TaskQueueSQLHelper.onCreate or onUpgrade.
    SQLiteDatabase sqLiteDatabase = taskQueueSQLHelper.getWritableDatabase();
    SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
    sqLiteQueryBuilder.setTables(TB_NAME);
    switch (uriMatcher.match(uri)) {
      case SINGLE_ROW:
        // Segment 1 is the numeric id, so tasks/42 adds _id=42, which the query builder ANDs with
        // any selection the caller passes.
        String rowID = uri.getPathSegments().get(1);
        sqLiteQueryBuilder.appendWhere(KEY_ID + "=" + rowID);
        break;
      case DISTINCT:
        sqLiteQueryBuilder.setDistinct(true);
        break;
      // ALLROWS and unmatched URIs query the whole table, filtered only by the caller's selection.
      default:
        break;
    }

    Cursor cursor = sqLiteQueryBuilder.query(sqLiteDatabase,
        projection, selection, selectionArgs, null, null,
        sortOrder);
    // The cursor is told of the notifyChange calls that insert, update and delete make on matching
    // URIs.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    // DISTINCT URIs fall to the default and throw here, even though query accepts them.
    switch (uriMatcher.match(uri))  {
      case ALLROWS: return "vnd.android.cursor.dir/vnd.clover.tq";
      case SINGLE_ROW: return "vnd.android.cursor.task/vnd.clover.tq";
      default: throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Insert needs a narrower caller check than query.
    AccountAuthenticator.checkCallerClover(getContext());

    TaskQueueSQLHelper taskQueueSQLHelper = uri2TaskHelper(uri);
    //Return null if failed to get helper. See uri2TaskHelper for details
    if(taskQueueSQLHelper == null){
      return null;
    }

    SQLiteDatabase sqLiteDatabase = taskQueueSQLHelper.getWritableDatabase();

    if (values.containsKey("encrypt")) {
      // implement encrypt using post_data
      if (values.getAsBoolean("encrypt")) {
        String postData = values.getAsString("post_data");
        if (!TextUtils.isEmpty(postData)) {
          try {
            // The UTF-8 bytes are encrypted and the result is read back as ASCII text. Any
            // exception returns null, so a row that asked for encryption is never stored in plain
            // text.
            postData = new String(EncryptUtils.encrypt(getContext(), postData.getBytes("UTF-8")), "ASCII");
          } catch (Exception e) {
            e.printStackTrace();
            ALog.e(this, "Failed to encrypt post data. Insert is aborted");
            return null;
          }
          values.put("post_data", postData);
        }
      }
      // The flag is removed whether it was true or false. The table has no such column, and an
      // unknown column makes SQLiteDatabase.insert fail and return -1.
      values.remove("encrypt");
    }

    if (!values.containsKey(TQ_REQUESTOR_COLUMN)) {
      // If the caller gave no requestor, the caller's package and version are recorded instead.
      values.put(TQ_REQUESTOR_COLUMN, AccountAuthenticator.getCallerPackageAndVersion(getContext()));
    }
    String uriString = values.getAsString(TQ_URI_COLUMN);
    // A null result aborts the insert. A changed result is logged as a warning, and the sanitized
    // form is stored either way.
    String uriSanitized = TaskExecutor.sanitizeUrl(getContext(), uriString);
    if (uriSanitized == null) {
      ALog.e(this, "Invalid URI: %s. Insert is aborted. Fix the code that inserted this task", uriString);
      return null;
    } else if (!TextUtils.equals(uriString, uriSanitized)) {
      ALog.w(this, "Attempt to insert non-relative URI: %s with invalid host, URI is sanitized to: %s. Fix the code that inserted this task.", uriString, uriSanitized);
    }
    values.put(TQ_URI_COLUMN, uriSanitized);
    // Rows of callers that give no times get the insert time in millis, as update() stamps them, so
    // fetchTasks orders them by request_time with the others and their age is known.
    long now = System.currentTimeMillis();
    if (!values.containsKey(TQ_MODIFIED_TIME)) {
      values.put(TQ_MODIFIED_TIME, now);
    }
    if (!values.containsKey(TQ_REQUEST_TIME)) {
      values.put(TQ_REQUEST_TIME, now);
    }

    // insert returns -1 on failure, for example when the required method column is absent, and
    // then this method returns null.
    long id = sqLiteDatabase.insert(TB_NAME, null, values);
    if (id > -1) {
      // The returned URI is built on TaskQueueHelper.CONTENT_URI, not on the incoming uri, so it
      // carries no account or token parameters.
      Uri insertUri = ContentUris.withAppendedId(TaskQueueHelper.CONTENT_URI, id);
      getContext().getContentResolver().notifyChange(insertUri, null, false);
      return insertUri;
    } else {
      return null;
    }
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Delete and update require the engine caller check, which is stricter than the checks for
    // query and insert.
    AccountAuthenticator.checkCallerEngine(getContext());

    ALog.d(this, "delete task called ");

    TaskQueueSQLHelper taskQueueSQLHelper = uri2TaskHelper(uri);
    //Return 0 if failed to get helper. See uri2TaskHelper for details
    if(taskQueueSQLHelper == null){
      return 0;
    }

    SQLiteDatabase sqLiteDatabase = taskQueueSQLHelper.getWritableDatabase();
    int count = 0;
    switch (uriMatcher.match(uri)){
      case SINGLE_ROW :
        // For tasks/7 with selection "state=2", the final clause is "_id=7 AND (state=2)".
        String rowID = uri.getPathSegments().get(1);
        selection = KEY_ID + "="
            + rowID
            + (!TextUtils.isEmpty(selection) ?
            " AND (" + selection + ')' : "");
    }
    // A null selection becomes "1", which deletes every row and still returns the number of rows
    // removed.
    count = sqLiteDatabase.delete(TB_NAME, selection != null ? selection : "1", selectionArgs);
    // Observers are notified on the incoming uri, query parameters included.
    getContext().getContentResolver().notifyChange(uri, null, false);
    return count;

  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    AccountAuthenticator.checkCallerEngine(getContext());

    ALog.d(this, "update called ");
    TaskQueueSQLHelper taskQueueSQLHelper = uri2TaskHelper(uri);
    //Return 0 if failed to get helper. See uri2TaskHelper for details
    if(taskQueueSQLHelper == null){
      return 0;
    }
    SQLiteDatabase sqLiteDatabase = taskQueueSQLHelper.getWritableDatabase();

    int count = 0;
    switch (uriMatcher.match(uri)){
      case SINGLE_ROW :
        String rowID = uri.getPathSegments().get(1);
        selection = KEY_ID + "="
            + rowID
            + (!TextUtils.isEmpty(selection) ?
            " AND (" + selection + ')' : "");
    }

    // modified_time is stamped in millis unless the caller sets it.
    if (!values.containsKey(TQ_MODIFIED_TIME)) {
      values.put(TQ_MODIFIED_TIME, System.currentTimeMillis());
    }

    // A null selection on a non-row URI updates every row in the merchant's table.
    count = sqLiteDatabase.update(TB_NAME, values, selection, selectionArgs);
    getContext().getContentResolver().notifyChange(uri, null, false);
    return count;
  }
  /**
   * An instance initializer fills in names for all five states; get returns null for any other
   * code.
   */
  public static final SparseArray<String> STATE_TO_STRING = new SparseArray<String>() {{
    put(UNPROCESSED, "UNPROCESSED");
    put(PROCESSING, "PROCESSING");
    put(FAILURE, "FAILURE");
    put(ABANDONED, "ABANDONED");
    put(SUCCESS, "SUCCESS");
  }};

  @SuppressLint("NewApi")
  @Override
  public void shutdown() {
    super.shutdown();
    ALog.d(this, "shutdown dbHelperMap count=%s", dbHelperMap.size());

    // Each cached helper is closed, which releases its database connection.
    for(Map.Entry<String, TaskQueueSQLHelper> entry : dbHelperMap.entrySet()) {
      TaskQueueSQLHelper helper = entry.getValue();
      if(helper != null) {
        helper.close();
      }
    }
  }

  /**
   * Create task content uri with token.
   * @param token: merchant token
   *
   * @return uri: task content uri appended with token
   */
  public static Uri contentUriWithToken(String token) {
    // Token "t1" gives CONTENT_URI?token=t1, which uri2TaskHelper resolves through
    // MerchantFactory.getByToken.
    return TaskQueueHelper.CONTENT_URI.buildUpon().appendQueryParameter("token", token).build();
  }

  /**
   * Resolves the merchant from the uri's account or token query parameters and returns its
   * cached task helper.
   *
   * @param uri: task content uri
   * @return: Task Queue SQL helper, or null if no merchant is found
   */
  private synchronized TaskQueueSQLHelper uri2TaskHelper(Uri uri) {
    String token = uri.getQueryParameter("token");
    String name = uri.getQueryParameter("account_name");
    String type = uri.getQueryParameter("account_type");
    // extract account info, needed for inserts and queries to work.
    Merchant merchant = null;
    // The account pair is used only when both name and type are present. If either is missing, the
    // token is tried instead, so the account wins when both kinds are given.
    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type)) {
      merchant = MerchantFactory.getByAccount(getContext(), new Account(name, type));
    } else if (!TextUtils.isEmpty(token)) {
      merchant = MerchantFactory.getByToken(getContext(), token);
    }
    // Returns null when no usable parameters are present or when neither lookup finds a merchant;
    // callers then return null or 0.
    if (merchant == null) {
      ALog.d(this, "Invalid merchant, account name=%s, type=%s, token=%s", name, type, token);
      return null;
    }

    String id = merchant.getId();
    // Lookup and creation run under the map lock, so concurrent requests for one merchant share a
    // single helper.
    synchronized (dbHelperMap) {
      TaskQueueSQLHelper taskQueueSQLHelper = dbHelperMap.get(id);
      if (taskQueueSQLHelper == null) {
        // Create new TaskQueueSQLHelper
        taskQueueSQLHelper = new TaskQueueSQLHelper(
            getContext(),
            String.format(Locale.US, TASK_QUEUE_DB_FORMAT, id),
            null);

        //Save new taskQueueSQLHelper into dbHelperMap
        dbHelperMap.put(id, taskQueueSQLHelper);
      }
      return taskQueueSQLHelper;
    }
  }

  @Override
  public boolean onCreate() {
    // No database is opened at startup; helpers are created on the first request for each
    // merchant.
    return true;
  }
}
