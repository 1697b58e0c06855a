/*
 * Defines the task_queue schema used in each merchant's database and migrates older databases to
 * it. onCreate builds the table and its index on obj_type and obj_key at version 5. onUpgrade
 * runs, in one transaction, each step whose version is above the old version and at most the new
 * one; on a SQLite error everything rolls back and the error is rethrown. Downgrades are only
 * logged. The column name constants are shared with TaskQueueProvider.
 */
package com.calvotro.engine.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvotro.common.analytics.ALog;

public class TaskQueueSQLHelper extends SQLiteOpenHelper {
  /**
   * A fresh table already has every column the upgrade steps add, so new databases need no
   * migration. state defaults to 0, and modified_time defaults to SQL CURRENT_TIMESTAMP text.
   */
  private static final String DB_CREATE_TASK_QUEUE = "create table task_queue(_id integer primary key autoincrement, uri text not null, method text not null, post_data text default null, state integer default 0, parent integer null, modified_time timestamp default CURRENT_TIMESTAMP, num_tries integer default 0, obj_type integer, obj_key text, obj_extra text, request_time integer, request_id text, account_id text, requestor text )";
  /**
   * IF NOT EXISTS lets the statement run again without error.
   */
  private static final String DB_TASK_QUEUE_INDEX = "CREATE INDEX IF NOT EXISTS task_queue_obj on task_queue (obj_type, obj_key)";
  private static final String DB_UPGRADE_ADD_OBJ_EXTRA = "ALTER TABLE task_queue ADD COLUMN obj_extra text;";
  private static final String DB_UPGRADE_ADD_REQUESTOR = "ALTER TABLE task_queue ADD COLUMN requestor text;";
  // Removes duplicate unprocessed upload sync tasks, keeping the oldest one
  private static final String DB_UPGRADE_CLEAR_DUPLICATE_SYNCS_UPLOAD = "DELETE FROM task_queue WHERE state = 0 AND uri = 'content://com.calvotro.orders?upload=true' AND _id > (  SELECT MIN(_id) FROM TASK_QUEUE WHERE state = 0 AND uri = 'content://com.calvotro.orders?upload=true'  );";
  // Removes duplicate unprocessed sync tasks, keeping the oldest one
  private static final String DB_UPGRADE_CLEAR_DUPLICATE_SYNCS = "DELETE FROM task_queue WHERE state = 0 AND uri = 'content://com.calvotro.orders' AND _id > (  SELECT MIN(_id) FROM TASK_QUEUE WHERE state = 0 AND uri = 'content://com.calvotro.orders'  );";
  private static final String DB_UPGRADE_ADD_REQUEST_TIME = "ALTER TABLE task_queue ADD COLUMN request_time integer;";
  private static final String DB_UPGRADE_ADD_REQUEST_ID = "ALTER TABLE task_queue ADD COLUMN request_id text;";
  private static final String DB_UPGRADE_ADD_ACCOUNT_ID = "ALTER TABLE task_queue ADD COLUMN account_id text;";
  /**
   * Must equal the highest step version; a new step needs a higher DB_VERSION and a guard of the
   * same form in onUpgrade.
   */
  private static final int DB_VERSION = 5;

  /**
   * A step runs when oldVersion is below its number and newVersion is at or above it.
   */
  private static final int DB_VERSION_ADD_REQUEST_TIME = 2;
  private static final int DB_VERSION_CLEAR_DUPLICATE_SYNCS = 3;
  private static final int DB_VERSION_ADD_REQUESTOR = 4;
  private static final int DB_VERSION_ADD_OBJ_EXTRA = 5;
  public static final String TB_NAME = "task_queue";
  public static final String KEY_ID = "_id";
  public static final String TQ_METHOD_COLUMN = "method";
  public static final String TQ_URI_COLUMN = "uri";
  public static final String TQ_POST_DATA_COLUMN = "post_data";
  public static final String TQ_STATE_COLUMN = "state";
  public static final String TQ_REQUESTOR_COLUMN = "requestor";
  public static final String TQ_PARENT_ID_COLUMN = "parent";
  public static final String TQ_MODIFIED_TIME = "modified_time";

  public static final String TQ_OBJECT_TYPE = "obj_type";
  public static final String TQ_OBJECT_KEY = "obj_key";
  public static final String TQ_OBJECT_EXTRA = "obj_extra";
  public static final String TQ_NUM_TRIES = "num_tries";
  public static final String TQ_REQUEST_TIME = "request_time";
  public static final String TQ_REQUEST_ID = "request_id";
  public static final String TQ_ACCOUNT_ID = "account_id";

  public TaskQueueSQLHelper(Context context, String name,
      SQLiteDatabase.CursorFactory factory) {
    super(context, name, factory, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(DB_CREATE_TASK_QUEUE);
    db.execSQL(DB_TASK_QUEUE_INDEX);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    ALog.w(this, "Upgrading %s from version %s to %s", db.getPath(),
        Integer.valueOf(oldVersion), Integer.valueOf(newVersion));
    // From version 2 to 5, the duplicate cleanup (3), requestor (4) and obj_extra (5) steps run,
    // and the column step for version 2 is skipped.
    db.beginTransaction();
    try {
      // Version 2 adds three columns in one step.
      if (oldVersion < DB_VERSION_ADD_REQUEST_TIME && newVersion >= DB_VERSION_ADD_REQUEST_TIME) {
        db.execSQL(DB_UPGRADE_ADD_REQUEST_TIME);
        db.execSQL(DB_UPGRADE_ADD_REQUEST_ID);
        db.execSQL(DB_UPGRADE_ADD_ACCOUNT_ID);
      }
      if (oldVersion < DB_VERSION_CLEAR_DUPLICATE_SYNCS
          && newVersion >= DB_VERSION_CLEAR_DUPLICATE_SYNCS) {
        db.execSQL(DB_UPGRADE_CLEAR_DUPLICATE_SYNCS_UPLOAD);
        db.execSQL(DB_UPGRADE_CLEAR_DUPLICATE_SYNCS);
      }
      if (oldVersion < DB_VERSION_ADD_REQUESTOR && newVersion >= DB_VERSION_ADD_REQUESTOR) {
        db.execSQL(DB_UPGRADE_ADD_REQUESTOR);
      }
      if (oldVersion < DB_VERSION_ADD_OBJ_EXTRA && newVersion >= DB_VERSION_ADD_OBJ_EXTRA) {
        db.execSQL(DB_UPGRADE_ADD_OBJ_EXTRA);
      }
      // Without this call, endTransaction rolls back every step.
      db.setTransactionSuccessful();
    } catch (SQLiteException e) {
      ALog.w(this, e, "Upgrades failed from %s to %s", Integer.valueOf(oldVersion),
          Integer.valueOf(newVersion));
      // The rethrow makes the open fail. Because the work is rolled back, the stored version stays
      // old and the next open tries again.
      throw e;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * This replaces the base class behaviour, which throws on a downgrade; the schema is left
   * unchanged.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Downgrades are only logged, so opening the database does not crash
    ALog.e(this, new RuntimeException().fillInStackTrace(),
        "Downgrade not supported (from %d to %d), but pretending it is to avoid crash here, this shouldn\'t really happen",
        Integer.valueOf(oldVersion), Integer.valueOf(newVersion));
  }
}
