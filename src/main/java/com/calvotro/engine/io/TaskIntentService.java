/*
 * Stores outgoing requests as rows in the task-queue content provider, and scopes each row to a
 * merchant through a token query parameter on the provider URI. The queueTask overloads turn a
 * request object into JSON. They then hand a callable to a one-thread executor that optionally
 * encrypts the text, inserts a row and starts the scheduled-task service once no other insert is
 * waiting. fetchTasks, getKeys and queueContains read only rows in states -1, 0 or 1. cleanupTasks
 * deletes older state 2 rows, and dropTask moves rows to state -2. Observers registered with
 * addObserver are held weakly and receive each outcome passed to notifyObservers.
 */
package com.calvotro.engine.io;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.common.AppException;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.content.ContentType;
import com.calvotro.content.CursorIterable;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.engine.EncryptUtils;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.providers.TaskQueueProvider;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Merchant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class TaskIntentService extends IntentService {
  private static final String TAG = TaskIntentService.class.getSimpleName();

  /**
   * Intent extra read by onHandleIntent; when it is absent, the -1 default makes the handler log
   * and return.
   */
  public static final String TQ_ID = "task_queue_id";

  /**
   * Null until the first addObserver call, so notifyObservers and removeObserver do nothing before
   * then. Entries are weak references, so this list does not keep a registered observer alive.
   */
  private static List<WeakReference<TaskQueueObserver>> sObservers;

  /**
   * Calls taskComplete on each live observer in registration order. Cleared references are
   * gathered in a side list and removed after the loop, because removing inside the for-each would
   * throw ConcurrentModificationException.
   */
  static void notifyObservers(String uri, boolean success, int responseCode, String errorMessage) {
    if (sObservers != null) {
      List<WeakReference<?>> deadRefs = null;
      for (WeakReference<TaskQueueObserver> rObserver : sObservers) {
        Object observer = rObserver.get();
        if (observer == null) {
          if (deadRefs == null) {
            deadRefs = new ArrayList<WeakReference<?>>();
          }
          deadRefs.add(rObserver);
        } else {
          ((TaskQueueObserver) observer).taskComplete(uri, success, responseCode, errorMessage);
        }
      }
      if (deadRefs != null) {
        ALog.d(TaskIntentService.class, "remove %s gc'd task observers", deadRefs.size());
        sObservers.removeAll(deadRefs);
      }
    }
  }

  /**
   * Duplicates are not checked: registering the same observer twice makes it receive every
   * notification twice, until removeObserver drops both entries.
   */
  public static void addObserver(TaskQueueObserver observer) {
    if (sObservers == null) {
      sObservers = new ArrayList<WeakReference<TaskQueueObserver>>();
    }
    sObservers.add(new WeakReference<TaskQueueObserver>(observer));
  }

  /**
   * Matches by identity (==), not equals, and removes every entry for this observer along with any
   * cleared references, again after iteration ends.
   */
  public static void removeObserver(TaskQueueObserver observer) {
    if (sObservers != null) {
      List<WeakReference<?>> deadRefs = null;
      for (WeakReference<TaskQueueObserver> rObserver : sObservers) {
        Object candidate = rObserver.get();
        if (candidate == null || candidate == observer) {
          if (deadRefs == null) {
            deadRefs = new ArrayList<WeakReference<?>>();
          }
          deadRefs.add(rObserver);
        }
      }
      if (deadRefs != null) {
        ALog.d(TaskIntentService.class, "removeObserver and %s gc'd task observers",
            deadRefs.size());
        sObservers.removeAll(deadRefs);
      }
    }
  }

  /**
   * Callback invoked synchronously from notifyObservers on whatever thread calls it; key receives
   * the uri string given there.
   */
  public interface TaskQueueObserver {
    /**
     * @param key         the uri or whatever was used to key the task
     * @param success     if the task was a success
     * @param responseCode if the task succeeded, the response code
     * @param errorMessage if the task failed, the reason for failure
     */
    public void taskComplete(String key, boolean success, int responseCode, String errorMessage);
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public TaskIntentService() {
    super(TAG);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * Only checks and logs the id; a missing TQ_ID extra is detected through the -1 default and ends
   * the call early.
   */
  @Override protected void onHandleIntent(Intent intent) {
    long taskId = intent.getLongExtra(TQ_ID, -1);
    if (taskId == -1) {
      ALog.d(this, "missing taskId. ");
      return;
    } else {
      ALog.d(this, "onHandleIntent using %s", taskId);
    }
  }

  /**
   * One task-queue row read through CONTENT_TYPE from a cursor queried with PROJECTION.
   */
  public static class NextTask {
    /**
     * Each *_IDX constant below is a position in this array, so adding or reordering a column
     * requires the matching index to change too.
     */
    public static final String[] PROJECTION = {
        "_id",
        "modified_time",
        "parent",
        "state",
        "method",
        "post_data",
        "uri",
        "num_tries",
        "obj_type",
        "obj_key",
        "request_time",
        "request_id",
        "account_id",
        "requestor",
        "obj_extra"
    };
    public static final int KEY_ID_IDX = 0;
    public static final int TQ_MODIFIED_TIME_IDX = 1;
    public static final int TQ_PARENT_ID_IDX = 2;
    public static final int TQ_STATE_IDX = 3;
    public static final int TQ_METHOD_IDX = 4;
    public static final int TQ_POST_DATA_IDX = 5;
    public static final int TQ_URI_IDX = 6;
    public static final int TQ_NUM_TRIES_IDX = 7;
    public static final int TQ_OBJECT_TYPE_IDX = 8;
    public static final int TQ_OBJECT_KEY_IDX = 9;
    public static final int TQ_REQUEST_TIME_IDX = 10;
    public static final int TQ_REQUEST_ID_IDX = 11;
    public static final int TQ_ACCOUNT_ID_IDX = 12;
    public static final int TQ_REQUESTOR_IDX = 13;
    public static final int TQ_OBJECT_EXTRA_IDX = 14;

    public String uri;
    public long id;
    public String method;
    public long modifiedTime;
    /**
     * These defaults only matter for instances not built by fromCursor, which overwrites both with
     * the column values.
     */
    public long parentId = -1;
    public int state;
    public String postData;
    public int numTries;
    public int objectType = 0;
    public String objectKey;
    public long requestTime;
    public String requestId;
    public String requestor;
    public String accountId;
    public JSONObject objectExtra;

    /**
     * Only fromCursor is implemented; the other three conversions throw
     * UnsupportedOperationException, so NextTask can be read from the provider but not written
     * through this type.
     */
    static ContentType<NextTask> CONTENT_TYPE = new ContentType<NextTask>() {
      @Override
      public NextTask fromCursor(final Cursor c) {
        final NextTask t = new NextTask();

        t.id = c.getLong(KEY_ID_IDX);
        t.method = c.getString(TQ_METHOD_IDX);
        t.modifiedTime = c.getLong(TQ_MODIFIED_TIME_IDX);
        t.parentId = c.getLong(TQ_PARENT_ID_IDX);
        t.state = c.getInt(TQ_STATE_IDX);
        t.postData = c.getString(TQ_POST_DATA_IDX);
        t.uri = c.getString(TQ_URI_IDX);
        t.numTries = c.getInt(TQ_NUM_TRIES_IDX);
        t.objectType = c.getInt(TQ_OBJECT_TYPE_IDX);
        t.objectKey = c.getString(TQ_OBJECT_KEY_IDX);
        // request_time is the only column checked for NULL, and a NULL there becomes 0.
        t.requestTime = c.isNull(TQ_REQUEST_TIME_IDX) ? 0 : c.getLong(TQ_REQUEST_TIME_IDX);
        t.requestId = c.getString(TQ_REQUEST_ID_IDX);
        t.accountId = c.getString(TQ_ACCOUNT_ID_IDX);
        t.requestor = c.getString(TQ_REQUESTOR_IDX);
        t.objectExtra = null;
        // A malformed obj_extra string is printed and leaves objectExtra null, so one bad row does
        // not abort reading the cursor.
        try {
          String oe = c.getString(TQ_OBJECT_EXTRA_IDX);
          if (oe != null && oe.length() > 0) {
            t.objectExtra = new JSONObject(oe);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        ALog.d(TaskIntentService.class, "got task=%d uri=%s state=%d retries=%d parent=%d",
            t.id, t.uri, t.state, t.numTries, t.parentId);
        return t;
      }

      @Override
      public NextTask fromContent(ContentValues cv) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void toCursor(NextTask object, MatrixCursor cursor) {
        throw new UnsupportedOperationException();
      }

      @Override
      public void toContent(NextTask object, ContentValues values) {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * Caps the rows returned by one fetchTasks call; it is appended as a LIMIT clause to the sort
   * order.
   */
  private static final int               FETCH_LIMIT = 100;
  /**
   * Selection for queueContains, bound to (type, key) and limited to the same states that
   * fetchTasks reads.
   */
  static final String                    OBJECT_KEY_QUERY =
      "obj_type=? AND obj_key=? AND (state=-1 OR state=0 OR state=1)";
  /**
   * Selection for getKeys, bound to the type only.
   */
  static final String                    OBJECT_KEYSET_QUERY =
      "obj_type=? AND (state=-1 OR state=0 OR state=1)";
  /**
   * cleanupTasks acts only when the count of state 2 rows exceeds the trigger, then keeps roughly
   * the newest retention count.
   */
  private static final int               MAX_SUCCESS_RETENTION = 500;
  private static final int               SUCCESS_RETENTION_TRIGGER = 600;
  /**
   * A single worker runs inserts one at a time in submission order; each callable reads this
   * pool's queue size to decide whether to start the service.
   */
  private static final ExecutorService   executorService = Executors.newFixedThreadPool(1,
      new NamingThreadFactory(TaskIntentService.class.getName()));

  /**
   * Queue the task to add
   * 
   * @param material Object to upload
   * @param secureData Whether to encrypt upload
   * @param touchId Unique identifier in-place to find the task again later
   * @param operation "PUT" / "POST"
   */
  public static <T> void queueTask(final Context context, final Merchant merchant, final String uri, T material, final boolean secureData, int touchType, String touchId, String operation) {
    // Stamps the merchant into the request first; for CoreBaseRequest it also sets async and the
    // encrypted flag, so the serialized JSON carries both.
    Utils.updateBaseRequest(material, merchant);
    if (material instanceof CoreBaseRequest) {
      CoreBaseRequest baseRequest = (CoreBaseRequest) material;
      baseRequest.async = true;
      baseRequest.encrypted = secureData;
    }
    String data = null;
    try {
      // Serialization errors surface to the caller immediately as AppException, before anything is
      // submitted to the executor.
      data = Json.mapper.writeValueAsString(material);
    } catch (Exception e) {
      throw new AppException("Insert Task Queue " + uri + " failed", e);
    }
    // Delegates to the String overload, which checks the merchant and performs the insert
    // asynchronously.
    queueTask(context, merchant, uri, data, secureData, touchType, touchId, operation);
  }

  public static <T> void queueTask(final Context context, final Merchant merchant, final String uri, T material, final boolean secureData, int touchType, String touchId) {
    // The method is chosen from the material: null gives GET and anything else gives POST.
    String operation = "GET";
    if (material != null) {
      operation = "POST";
    }
    queueTask(context, merchant, uri, material, secureData, touchType, touchId, operation);
  }

  /**
   * Queue the task to add
   * @param data Data to upload
   * @param encryptData Whether to encrypt upload
   * @param operation "PUT" / "POST"
   */
  public static void queueTask(final Context context, final Merchant merchant, final String uri, final String data, final boolean encryptData, final int objectType, final String objectKey, final String operation) {
    // A null merchant fails on the calling thread before any work is queued.
    if (merchant == null) {
      ALog.d(TaskIntentService.class, "invalid merchant %s", merchant);
      throw new AppException("Insert Task Queue " + uri + " failed, invalid merchant " + merchant);
    }
    // Resolved on the calling thread, so the requestor column records the caller rather than the
    // executor thread.
    final String requestor = AccountAuthenticator.getCallerPackageAndVersion(context);

    // Runs on the executor thread. Failures are logged and rethrown, which also skips the service
    // start below.
    Callable<Void> task = new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        try {
          String realData = data;
          if (encryptData) {
            // The JSON is encrypted as UTF-8 bytes. A null result counts as failure, and the
            // encrypted bytes are stored as an ASCII string in post_data.
            byte[] encryptedData = EncryptUtils.encrypt(context, data.getBytes("UTF-8"));
            if (encryptedData == null) {
              throw new AppException("Insert Task Queue " + uri + " failed, data not encrypted");
            }
            realData = new String(encryptedData, "ASCII");
          }
          TaskIntentService.insertTaskQueue(context, merchant.getToken(), uri, realData, objectType, objectKey, operation, requestor);
        } catch (Exception e) {
          ALog.e(this, e, "insert Task Queue %s failed: ", uri);
          throw e;
        }

        // Skips the start while other inserts are still queued behind this one. If three tasks are
        // submitted together, the first sees 2 queued and the second sees 1, so both skip; the
        // third sees 0 and starts the service once for the whole burst.
        boolean executorQueueEmpty = true;
        if (executorService != null && executorService instanceof ThreadPoolExecutor) {
          int queueSize = 0;
          BlockingQueue<Runnable> blockingQueue = ((ThreadPoolExecutor) executorService).getQueue();
          if (blockingQueue != null) {
            queueSize = blockingQueue.size();
          }
          if (queueSize > 0) {
            executorQueueEmpty = false;
            ALog.d(this, "delay starting ScheduledTaskService, size=%s", queueSize);
          }
        }

        if (executorQueueEmpty) {
          // The explicit package limits the action to a service in the engine package.
          context.startService(new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine"));
        }

        return null;
      }
    };

    executorService.submit(task);
  }

  public static void queueTask(final Context context, final Merchant merchant, final String uri, final String data, final boolean encryptData, final int objectType, final String objectKey) {
    // Same GET or POST choice as the generic overload, based on whether data is null.
    String operation = "GET";
    if (data != null) {
      operation = "POST";
    }
    queueTask(context, merchant, uri, data, encryptData, objectType, objectKey, operation);
  }

  /**
   * An empty token yields a column-less MatrixCursor, so the iterable is empty and no query runs.
   * Otherwise it returns at most 100 rows in states -1, 0 or 1, ordered by oldest request_time and
   * then by _id. The cursor is not closed here; it is handed to CursorIterable as query returned
   * it.
   */
  public static CursorIterable<NextTask> fetchTasks(final ContentResolver resolver, final String token) {
    Cursor c;
    if (TextUtils.isEmpty(token)) {
      c = new MatrixCursor(new String[0]);
    } else {
      c = resolver.query(TaskQueueHelper.CONTENT_URI.buildUpon()
          .appendQueryParameter("token", token).build(), NextTask.PROJECTION,
          "state=-1 OR state=0 OR state=1",
          null,
          "request_time ASC, _id ASC LIMIT " + FETCH_LIMIT);
    }

    return new CursorIterable<NextTask>(c, NextTask.CONTENT_TYPE);
  }

  /**
   * An empty token returns null, while a null cursor or no matching rows returns an empty set, so
   * callers must handle both. A row with a NULL obj_key adds null to the set.
   */
  public static Set<String> getKeys(final Context c, final String token, int objectType) {
    ContentResolver resolver = c.getContentResolver();
    Set<String> keys = new HashSet<String>();
    if (TextUtils.isEmpty(token)) {
      return null;
    }
    Uri builtUri = TaskQueueProvider.DISTINCT_TASKS_CONTENT_URI.buildUpon()
          .appendQueryParameter("token", token).build();
    String selectionArgs[] = {String.valueOf(objectType)};
    Cursor cursor = resolver.query(builtUri, new String[] { "obj_key" },
        OBJECT_KEYSET_QUERY, selectionArgs, null);
    if (cursor != null) {
      try {
        final int idx = cursor.getColumnIndex("obj_key");
        while (cursor.moveToNext()) {
          keys.add(cursor.getString(idx));
        }
      } finally {
        cursor.close();
      }
    }
  
    return keys;
  }

  /**
   * Counts matching rows with count(*); it returns false for an empty token, a null cursor or a
   * zero count.
   */
  public static boolean queueContains(final Context c, final String token, int objectType,
      String objectKey) {
    ContentResolver resolver = c.getContentResolver();
    boolean present = false;
    if (TextUtils.isEmpty(token)) {
      return false;
    }
    Uri builtUri = TaskQueueHelper.CONTENT_URI.buildUpon()
        .appendQueryParameter("token", token).build();
    String selectionArgs[] = {String.valueOf(objectType), objectKey};
    Cursor cursor = resolver.query(builtUri, new String[] { "count(*) AS count" }, OBJECT_KEY_QUERY,
        selectionArgs, null);
    if (cursor != null) {
      try {
        int numEntries = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        present = (numEntries > 0);
      } finally {
        cursor.close();
      }
    }
    return present;
  }

  /**
   * Returns the number of rows deleted, or 0 for an empty token, a null cursor, or 600 or fewer
   * state 2 rows.
   */
  public static long cleanupTasks(final ContentResolver resolver, final String token) {
    if (TextUtils.isEmpty(token)) {
      return 0;
    }
    long numUpdated = 0;
    Uri builtUri = TaskQueueHelper.CONTENT_URI.buildUpon()
          .appendQueryParameter("token", token).build();
    String ordering = "_id DESC";
    Cursor cursor = resolver.query(builtUri, new String[] { "_id" },
          "state=2", null, ordering);
    
    if (cursor == null) {
      return 0;
    }
    try {
      int records = cursor.getCount();
      ALog.d(TaskIntentService.class, "success entries count = %s", records);
      // The cursor is newest first, so position 500 is the 501st newest row. With ids 1 to 650,
      // that row has _id 150; deleting _id<150 removes 149 rows and keeps 501.
      if (records > SUCCESS_RETENTION_TRIGGER && cursor.moveToPosition(MAX_SUCCESS_RETENTION)) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        ALog.d(TaskIntentService.class, "delete entries starting at _id=%s", id);
        numUpdated = resolver.delete(builtUri, "state=? AND _id<?",
            new String[] { Integer.toString(2), Integer.toString(id) });
        ALog.d(TaskIntentService.class, "success entries delete count = %s", numUpdated);
      }
    } finally {
      cursor.close();
    }
    return numUpdated;
  }

  /**
   * Marks rows as state -2 instead of deleting them, which removes them from the states that
   * fetchTasks, getKeys and queueContains read. taskId takes precedence over requestId; if neither
   * is given, nothing changes and the method returns false.
   */
  public static boolean dropTask(final ContentResolver resolver, final String token, final Long taskId, final String requestId) {

    if (TextUtils.isEmpty(token)) {
      return false;
    }

    ALog.i(TaskExecutor.class, "dropping taskId %s , requestId %s", taskId, requestId);

    Uri builtUri = TaskQueueHelper.CONTENT_URI.buildUpon()
        .appendQueryParameter("token", token).build();
    ContentValues cv = new ContentValues();
    cv.put("state", -2);

    int numUpdated = 0;
    if (taskId != null) {
      String where = "_id=?";
      numUpdated = resolver.update(builtUri, cv, where,
          new String[] { String.valueOf(taskId)});
    } else if (!TextUtils.isEmpty(requestId)) {
      String where = "request_id=?";
      numUpdated = resolver.update(builtUri, cv, where,
          new String[] { requestId });
    }

    if (numUpdated > 0) {
      ALog.w(TaskExecutor.class,
          "dropped %d tasks with taskId %d requestId %s from task queue",
          numUpdated, taskId, requestId);
      return true;
    }

    ALog.w(TaskExecutor.class,
        "failed to drop task with taskId %d requestId %s from task queue",
        taskId, requestId);
    return false;
  }

  /**
   * Passes a null objectExtra, so rows queued through queueTask never get an obj_extra column.
   */
  private static <T> long insertTaskQueue(final Context context, final String token, final String uri, String postData, int objectType, String objectKey, String operation, String requestor) {
    return insertTaskQueue(context, token, uri, postData, objectType, objectKey, operation, requestor, null);
  }

  /**
   * New rows always start in state 0 with the current wall-clock time as modified and request time,
   * so fetchTasks orders them with the rows TaskQueueHelper queues. obj_type and obj_key are
   * stored only when objectType is positive and objectKey is non-null, so other tasks are never
   * found by queueContains or getKeys.
   */
  private static <T> long insertTaskQueue(final Context context, final String token, final String uri, String postData, int objectType, String objectKey, String operation, String requestor, JSONObject objectExtra) {
    final ContentValues values = new ContentValues();
    values.put("uri", uri);
    values.put("method", operation);
    values.put("modified_time", System.currentTimeMillis());
    // Reads back the same millisecond value, so modified_time and request_time start out
    // identical.
    values.put("request_time", values.getAsLong("modified_time"));
    values.put("state", 0);
    
    if (postData != null) {
      values.put("post_data", postData);
    }
    if (objectType > 0 && objectKey != null) {
      values.put("obj_type", objectType);
      values.put("obj_key", objectKey);
    }
    if (objectExtra != null) {
      try {
        values.put("obj_extra", objectExtra.toString());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    values.put("requestor", requestor);
    final Uri builtUri = TaskQueueHelper.CONTENT_URI.buildUpon()
        .appendQueryParameter("token", token).build();

    // parseId takes the new row id from the last path segment of the URI the provider returns.
    return ContentUris.parseId(context.getContentResolver().insert(builtUri, values));
  }
}
