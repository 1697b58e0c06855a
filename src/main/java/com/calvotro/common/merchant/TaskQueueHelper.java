/*
 * Records outgoing REST work as rows in an account-scoped task content provider and answers
 * queries about rows that are still queued. Each add path builds one row through insertTaskQueue,
 * stamping a request id, request time, active employee id and the calling package, then starts the
 * scheduled-task service so the queue gets drained. The async variants hand their work to one
 * single-thread executor, so inserts land in submission order. Query helpers count or read rows in
 * states -1, 0 and 1. Pending payments are rebuilt from each row's obj_extra JSON plus the stored
 * payment blob.
 */
package com.calvotro.common.merchant;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.providers.TransactionContract;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Helper class for interacting with the REST queue - PLEASE REFER ANYONE QUERYING THE TASK QUEUE DB TO USE THIS CLASS FOR EASE OF USE
 *
 * For any other interactions with this queue, please add functions here, this class should handle all interaction and no one
 * else should be allowed to affect this queue
 *
 * It's all Static methods to avoid construction!
 */
public class TaskQueueHelper {

  /**
   * Base tasks URI. Every query and insert here adds account_name and account_type query
   * parameters so the provider can scope rows to one account.
   */
  public static final Uri CONTENT_URI = Uri.parse("content://com.calvotro.requests/tasks");
  /**
   * Column order matters: cancelPayTask reads index 0 as the task _id.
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
      "obj_extra"
  };
  /**
   * Single aggregate column, which queueCount reads as column 0 of the first row.
   */
  public static final String[] COUNT_PROJECTION = {"count (*) as count"};

  public static final String TAG = TaskQueueHelper.class.getSimpleName();

  /**
   * Builds the account-scoped tasks URI. The account must be non-null, since its name and type are
   * read directly.
   */
  public static Uri contentUriWithAccount(Account account) {
    Uri.Builder b = CONTENT_URI.buildUpon();
    b.appendQueryParameter("account_name", account.name);
    b.appendQueryParameter("account_type", account.type);
    return b.build();
  }

  /*
   * Public / stable interface
   */
  public enum Method {
    /**
     * The constant's name, not its ordinal, is what goes into the method column, through
     * method.name().
     */
    POST,
    PUT,
    DELETE,
    SYNC,
    BACKFILL_SYNC,
  }

  // single threaded executor so that tasks are handled in order of submission
  private static final ExecutorService sExecutorService = Executors.newSingleThreadExecutor();

  /**
   * Counts rows in states -1, 0 or 1 whose modified_time is earlier than the current time. A null
   * account gives 0.
   */
  public static int getQueueSize(Context context, Account account) {
    String selection = "(state=-1 OR state=0 OR state=1) AND modified_time< ?";
    String[] selectionArgs = { String.valueOf(System.currentTimeMillis()) };
    return queueCount(context, account, selection, selectionArgs);
  }

  /**
   * Runs a COUNT(*) with the given filter. Returns 0 when the account is null, the cursor is null
   * or there is no row. The null check comes before the query, so contentUriWithAccount is never
   * reached with a null account.
   */
  private static int queueCount(Context context, Account account, String selection, String[] selectionArgs) {
    ContentResolver cr = context.getContentResolver();
    int count = 0;
    if(account==null) return 0;
    Cursor c = cr.query(contentUriWithAccount(account), COUNT_PROJECTION, selection, selectionArgs, null);
    try {
      if (c != null && c.moveToFirst()) {
        count = c.getInt(0);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return count;
  }

  /**
   * Marks matching pay tasks as state -3 instead of deleting them. A row matches on obj_type 1,
   * the given obj_key, a state of -1, 0 or 1, and obj_extra text containing payment.uuid set to
   * externalPaymentId. Returns true if at least one update changed a row, and false for a null
   * account or no match.
   */
  public static boolean cancelPayTask(final Context context, Account account, String objKey, String externalPaymentId) {
    if(account==null) return false;
    final ContentResolver cr = context.getContentResolver();
    final Uri uri = contentUriWithAccount(account);
    String selection = "obj_type=? AND obj_key=? AND obj_extra LIKE ? AND (state=-1 OR state=0 OR state=1)";
    // For id abc, the LIKE pattern matches the text payment.uuid":"abc" anywhere in the serialized
    // obj_extra, so it relies on the JSON having no space after the colon.
    String[] selectionArgs = { String.valueOf(1), objKey, "%payment.uuid\":\"" + externalPaymentId + "\"%"};
    Cursor c = cr.query(uri, PROJECTION, selection, selectionArgs, null);
    // Ids are collected and the cursor closed before any update, so no update runs while the query
    // cursor is open.
    LinkedList<Integer> taskIds = new LinkedList<Integer>();

    try {
      if (c != null) {
        while (c.moveToNext()) {
          int id = c.getInt(0);
          taskIds.add(id);
        }
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    boolean result = false;
    if (!taskIds.isEmpty()) {
      for (int taskId : taskIds) {
        ALog.d(TaskQueueHelper.class, "Cancelling task %d", taskId);
        ContentValues values = new ContentValues();
        values.put("state", -3);
        // cancel the task without actually deleting it
        if (cr.update(uri, values, "_id = ?", new String[]{String.valueOf(taskId)}) > 0) {
          // Once any row updates, result stays true; a later update that changes zero rows does
          // not reset it.
          result = true;
        }
      }
    }

    return result;
  }
  /**
   * True when any still-queued row has this object type.
   */
  public static boolean queueContains(Context context, Account account, int objectType) {
    String selection = "obj_type=? AND (state=-1 OR state=0 OR state=1)";
    String[] selectionArgs = { String.valueOf(objectType) };
    return queueContains(context, account, selection, selectionArgs);
  }

  /**
   * General form: true when the count for the given filter is above zero. A null account yields
   * false.
   */
  public static boolean queueContains(Context context, Account account, String selection, String[] selectionArgs) {
    return queueCount(context, account, selection, selectionArgs) > 0;
  }

  /**
   * Narrows the check to one object type and key. A row inserted with type 0 or a null key has
   * neither column set, so it can never match here.
   */
  public static boolean queueContains(Context context, Account account, int objectType, String objectKey) {
    String selection = "obj_type=? AND obj_key=? AND (state=-1 OR state=0 OR state=1)";
    String[] selectionArgs = { String.valueOf(objectType), objectKey };
    return queueCount(context, account, selection, selectionArgs) > 0;
  }

  /**
   * Endpoint path compared exactly against the uri column. It matches only when the queued
   * endpoint string is this exact text.
   */
  static final String[] COS_PAY_QUERY_ARGS = { "/cos/v1/pay" };

  /**
   * Checks the /cos/v1/pay path first and runs the second count only when nothing is found, so at
   * most two queries run.
   */
  public static boolean queueContainsPay(Context context, Account account) {
    String selection = "uri=? AND (state=-1 OR state=0 OR state=1)";
    boolean queued = queueContains(context, account, selection, COS_PAY_QUERY_ARGS);
    if (!queued) {
      queued = queueContains(context, account, selection, AUTH_PAY_QUERY_ARGS);
    }
    return queued;
  }
  /**
   * Declared after its use above. It is a static final array filled during class initialization,
   * before any of these methods can run.
   */
  final static String[] AUTH_PAY_QUERY_ARGS = { "/auth/v1/pay" };


  /**
   * Reads payment.amount from obj_extra as text and parses it to a Long, so
   * {"payment.amount":"1250"} gives 1250. Returns null for empty input, a missing key, malformed
   * JSON or a non-numeric value. getString turns a numeric JSON value into text, so 1250 stored as
   * a number also parses.
   */
  private static Long getExtraAmount(String obj_extra){
    Long extra_amount = null;
    try {
      if(!TextUtils.isEmpty(obj_extra)){
        JSONObject jsonObject = new JSONObject(obj_extra);
        if(jsonObject.has("payment.amount")){
          extra_amount = Long.parseLong(jsonObject.getString("payment.amount"));
        }
      }

    }catch(NumberFormatException e){
      extra_amount = null;
    }catch (JSONException ex) {
      extra_amount = null;
    }
    return extra_amount;
  }

  /**
   * Returns the payment.uuid value from obj_extra, or null for empty text, malformed JSON or a
   * missing key.
   */
  private static String getExtraPaymentId(String obj_extra){
    String extra_payment_id = null;
    try {
      if(!TextUtils.isEmpty(obj_extra)){
        JSONObject jsonObject = new JSONObject(obj_extra);
        if(jsonObject.has("payment.uuid")){
          extra_payment_id = jsonObject.getString("payment.uuid");
        }
      }

    }catch (JSONException ex) {
      extra_payment_id = null;
    }
    return extra_payment_id;
  }


    /**
     * Looks up stored payment rows whose id column equals the given id and builds a Payment from
     * the first non-null blob. A null id skips the query, and any exception is logged and yields
     * null. On the normal path the cursor is closed and nulled, so the finally block closes it
     * only when an exception interrupted the read.
     */
    private static Payment getExtraPayment(String externalPaymentId, Context context, Account account) {
    Payment payment = null;
    Cursor cursor = null;
    try {
      if (externalPaymentId != null) {
        String selection = "id = ?";
        String[] selectionArguments = {externalPaymentId};
        cursor = context.getContentResolver().query(TransactionContract.Payments.contentUriWithAccount(account), null, selection, selectionArguments, null);
        if (cursor != null) {

          if (cursor.moveToFirst()) {
            String userJSONString = null;
            do {
              userJSONString = cursor.getString(cursor.getColumnIndex("blob"));
              if (userJSONString != null) {
                payment = new Payment(userJSONString);
                break;
              }
            } while (cursor.moveToNext());
          }
          cursor.close();
          cursor = null;
        }
      }
    } catch (Exception ex) {
      ALog.e(TAG, "Error getting Extra Payment", ex);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return payment;
  }


  /**
   * @param ctx
   * @param account
   * @param endpoint - url of the post
   * @param method - request method stored with the task
   */
  public static void queue(final Context ctx, final Account account, final String endpoint, final CoreBaseRequest req, final int objectType, final String objectKey, final Method method, final boolean encrypt) {
    // Resolved on the calling thread before submission. Binder.getCallingUid reflects the remote
    // caller only on the thread handling the incoming binder call; on the executor thread it would
    // report this process.
    final String requestor = getCallerPackageNameAndVersion(ctx);  // gets package name for the caller of this method

    // Everything below runs later on the executor thread. This means req is changed by
    // updateRequest after queue has already returned to its caller.
    sExecutorService .submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        try {
          // update our post data with request fields.
          TaskQueueHelper.updateRequest(ctx, account, req, encrypt);
          // Serialization comes after updateRequest, so post_data carries the new request uuid,
          // time, employee id and testing flag.
          String postData = Json.mapper.writeValueAsString(req);

          insertTaskQueue(ctx,
                          account,
                          endpoint,
                          postData,
                          objectType,
                          objectKey,
                          method.name(),
                          encrypt,
                          System.currentTimeMillis(),
                          req.requestUuid,
                          req.accountId,
                          requestor);

        } catch (Exception e) {
          ALog.e(this, e, "insert Task Queue %s failed: ", endpoint);
          // Rethrowing fails the returned Future, which nothing here reads, and skips the service
          // start below.
          throw e;
        }

        // don't kick of a sync if the queue already contains items
        // it should already have an intent - this is an optimization
        int q = 0;
        if (sExecutorService != null && sExecutorService instanceof ThreadPoolExecutor) {
          ThreadPoolExecutor t = (ThreadPoolExecutor) sExecutorService;
          BlockingQueue<Runnable> queue = t.getQueue();
          q = queue != null ? queue.size() : 0;
        }
        if (q > 0) {
          return null;
        }
        // start up the services
        Intent intent = new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine");
        // Starts the scheduled-task service by explicit package so it can work through the queued
        // rows.
        ctx.startService(intent);

        return null;
      }
    });
  }

  /**
   * Uses the account looked up from the context and queues a non-encrypted POST.
   */
  public static void addPostAsync(final Context ctx, String endpoint, CoreBaseRequest req, int objectType, String objectKey) {
    Account account = CloverAccount.getAccount(ctx);
    queue(ctx, account, endpoint, req, objectType, objectKey, Method.POST, false);
  }

  /**
   * Async variant taking raw JSON. The body and request time are captured on the caller's thread,
   * while the request uuid and active employee id are resolved on the executor thread. A null
   * putData stores no post_data. No CoreBaseRequest is involved, so no async, encrypted or testing
   * fields are written into the body.
   */
  public static void addAsyncV3(final Context context, final Account account, final JSONObject putData,
      final String endpoint, final int objectType, final String objectKey, final Method method,
      final boolean encrypt, final JSONObject objectExtra){
    // Taken at submit time, so request_time reflects when the caller asked, while modified_time is
    // set when the row is inserted.
    final Long requestTime = System.currentTimeMillis();
    String postData = null;
    if (putData != null) {
      postData = putData.toString();
    }
    // Copied into a final local so the anonymous Callable can capture it.
    final String finalData = postData;
    final String requestor = getCallerPackageNameAndVersion(context);  // gets package name for the caller of this method

    sExecutorService .submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        String accountId = new String();
        String requestUuid = Ids.toUUID(Ids.uuid128());
        accountId = getActiveEmployeeId(context, account);
        try
        {
          insertTaskQueue(context,
                          account,
                          endpoint,
                          finalData,
                          objectType,
                          objectKey,
                          method.name(),
                          encrypt,
                          requestTime,
                          requestUuid,
                          accountId,
                          requestor,
                          objectExtra);
        }
        catch (Exception e) {
          ALog.e(this, e, "addAsyncV3 - insert Task Queue %s failed: ", endpoint);
          throw e;
        }

        // don't kick of a sync if the queue already contains items
        // it should already have an intent - this is an optimization
        int q = 0;
        if (sExecutorService != null && sExecutorService instanceof ThreadPoolExecutor) {
          ThreadPoolExecutor t = (ThreadPoolExecutor) sExecutorService;
          BlockingQueue<Runnable> queue = t.getQueue();
          q = queue != null ? queue.size() : 0;
        }
        if (q > 0) {
          return null;
        }
        // start up the services
        Intent intent = new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine");
        context.startService(intent);

        return null;
      }
    });
  }

  /**
   * Same as the full overload with no obj_extra.
   */
  public static void addBlocking(final Context ctx, final Account account, CoreBaseRequest req, final String endpoint, final int objectType, final String objectKey, final Method method, final boolean encrypt) {
    addBlocking(ctx, account, req, endpoint, objectType, objectKey, method, encrypt, null);
  }
  /**
   * Synchronous CoreBaseRequest path: it fills in the request, serializes it and inserts it on the
   * calling thread. Exceptions from that work are only logged, and the service start below runs
   * either way.
   */
  public static void addBlocking(final Context ctx, final Account account, CoreBaseRequest req, final String endpoint, final int objectType, final String objectKey, final Method method, final boolean encrypt, final JSONObject objExtra) {
    try {
      // update our post data with request fields.
      TaskQueueHelper.updateRequest(ctx, account, req, encrypt);
      String postData = Json.mapper.writeValueAsString(req);
      String requestor = getCallerPackageNameAndVersion(ctx);  // gets package name for the caller of this method

      insertTaskQueue(ctx, account, endpoint, postData, objectType, objectKey, method.name(), encrypt,
          System.currentTimeMillis(), req.requestUuid, req.accountId, requestor, objExtra);
    } catch (Exception e) {
      ALog.e(TaskQueueHelper.class, e, "insert Task Queue %s failed: ", endpoint);
    }

    // start up the services
    Intent intent = new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine");
    ctx.startService(intent);

  }

  /**
   * String-body overload with no obj_extra.
   */
  public static void addBlocking(final Context ctx, final Account account, String postData, final String endpoint, final int objectType, final String objectKey, final Method method, final boolean encrypt) {
    addBlocking(ctx, account, postData, endpoint, objectType, objectKey, method, encrypt, null);
  }

  /**
   * @param ctx
   * @param account
   * @param putData
   * @param endpoint
   * @param objectType
   * @param objectKey
   * @param method
   * @param encrypt
   * @param objectExtra JSON for any additional information
   */
  public static void addBlocking(final Context ctx, final Account account, String putData, final String endpoint, final int objectType, final String objectKey, final Method method, final boolean encrypt, final JSONObject objectExtra) {
    // Raw-string path: the body is stored as given, and a new request uuid is always generated
    // here. account_id is the active employee id, or left out when none is found. Insert failures
    // are logged, and the service is still started afterward.
    try {
      String requestor = getCallerPackageNameAndVersion(ctx);  // gets package name for the caller of this method
      String accountId = new String();
      String requestUuid = Ids.toUUID(Ids.uuid128());
      accountId = getActiveEmployeeId(ctx, account);

      insertTaskQueue(ctx, account, endpoint, putData, objectType, objectKey, method.name(), encrypt,
          System.currentTimeMillis(), requestUuid, accountId, requestor, objectExtra);
    } catch (Exception e) {
      ALog.e(TaskQueueHelper.class, e, "insert Task Queue %s failed: ", endpoint);
    }

    // start up the services
    Intent intent = new Intent("com.calvotro.intent.action.SCHEDULED_TASK").setPackage("com.calvotro.engine");
    ctx.startService(intent);
  }

  /**
   * Looks up the account from the context and sends a non-encrypted POST through the
   * CoreBaseRequest path.
   */
  public static void addPostBlocking(final Context ctx, CoreBaseRequest req, String endpoint, int objectType, String objectKey) {
    Account account = CloverAccount.getAccount(ctx);
    addBlocking(ctx, account, req, endpoint, objectType, objectKey, Method.POST, false);
  }

  /**
   * Chains down to the last overload with encrypt false and no extra.
   */
  public static void addPostBlocking(final Context ctx, JSONifiable entity, String endpoint, int objectType, String objectKey) {
    addPostBlocking(ctx, entity, endpoint, objectType, objectKey, false);
  }

  public static void addPostBlocking(final Context ctx, JSONifiable entity, String endpoint, int objectType, String objectKey,
      boolean encrypt) {
    addPostBlocking(ctx, entity, endpoint, objectType, objectKey, encrypt, null);
  }

  /**
   * Serializes the entity on the caller's thread with getJSONObject().toString() and sends it
   * through the string form of addBlocking.
   */
  public static void addPostBlocking(final Context ctx, JSONifiable entity, String endpoint, int objectType, String objectKey,
      boolean encrypt, final JSONObject objExtra){
    Account account = CloverAccount.getAccount(ctx);
    addBlocking(ctx, account, entity.getJSONObject().toString(), endpoint, objectType, objectKey, Method.POST, encrypt, objExtra);
  }

  /**
   * Wraps the list as {"elements":[...]} and posts it unencrypted, so an empty list posts
   * {"elements":[]}. If wrapping throws, for example on a null list in the for-each, the error is
   * logged and nothing is queued or started.
   */
  public static <T extends JSONifiable> void addPostBlocking(final Context ctx, List<T> entities, String endpoint, int objectType, String objectKey) {
    try {
      JSONObject postObj = getWrappedInElements(entities);
      Account account = CloverAccount.getAccount(ctx);
      addBlocking(ctx, account, postObj.toString(), endpoint, objectType, objectKey, Method.POST, false);
    } catch (Exception e) {
      ALog.e(TaskQueueHelper.class, e, "insert Task Queue %s failed: ", endpoint);
    }
  }

  /**
   * Queues a DELETE with no body. The String cast selects the raw-string overload; a bare null
   * would match both the String and the CoreBaseRequest versions.
   */
  public static void addDeleteBlocking(final Context ctx, String endpoint, int objectType, String objectKey) {
    Account account = CloverAccount.getAccount(ctx);
    addBlocking(ctx, account, (String)null, endpoint, objectType, objectKey, Method.DELETE, false);
  }


  /**
   * Insert into the db
   *
   * @param ctx
   * @param encrypt
   */
  private static long insertTaskQueue(
      Context ctx,
      Account account,
      String uri,
      String postData,
      int objType,
      String objKey,
      String method,
      boolean encrypt,
      Long request_time,
      String request_id,
      String account_id,
      String requestor) {
    // Delegates with a null obj_extra.
    return insertTaskQueue(ctx, account, uri, postData, objType, objKey, method, encrypt, request_time, request_id, account_id, requestor, null);
  }

  /**
   * Insert into the db
   *
   * @param ctx
   * @param encrypt
   */
  private static long insertTaskQueue(
      Context ctx,
      Account account,
      String uri,
      String postData,
      int objType,
      String objKey,
      String method,
      boolean encrypt,
      Long request_time,
      String request_id,
      String account_id,
      String requestor,
      JSONObject objExtra) {

    // Each new row starts in state 0, with modified_time set to the insert time.
    ContentValues values = new ContentValues();
    values.put("uri",             uri);
    values.put("method",          method);
    values.put("modified_time",   System.currentTimeMillis());
    values.put("state",           0);
    if (postData != null) values.put("post_data", postData);
    // Object type and key are stored only as a pair, and only when the type is positive and the
    // key non-null. Otherwise both stay unset, and type-based queueContains checks cannot find the
    // row.
    if (objType > 0 && objKey != null) {
      values.put("obj_type", objType);
      values.put("obj_key", objKey);
    }
    values.put("encrypt", encrypt);

    if (request_time != null) {
      values.put("request_time", request_time);
    }
    // A null request id gets a new UUID, so every row carries one.
    if (request_id != null) {
      values.put("request_id", request_id);
    } else {
      values.put("request_id", Ids.toUUID(Ids.uuid128()));
    }
    if (account_id != null) {
      values.put("account_id", account_id);
    }

    // requestor can be null when the caller package cannot be resolved, and the null is stored as
    // is.
    values.put("requestor", requestor);

    if (objExtra != null) {
      try {
        values.put("obj_extra", objExtra.toString());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // Same account-scoped URI that contentUriWithAccount builds, so the account must be non-null
    // here too.
    Uri.Builder b = CONTENT_URI.buildUpon();
    b.appendQueryParameter("account_name", account.name);
    b.appendQueryParameter("account_type", account.type);
    Uri taskUri = b.build();

    Uri tasksUri = ctx.getContentResolver().insert(taskUri, values);
    // Returns the row id parsed from the last path segment of the URI the provider returns.
    return ContentUris.parseId(tasksUri);
  }

  /**
   * Returns null for a null context or account. Otherwise it returns a possibly empty list of
   * Payments for queued pay tasks: /cos/v1/pay rows first, then /auth/v1/pay rows, each in
   * provider order.
   */
  public static List<Payment> getPendingPayments(Context context, Account account) {
    if (context == null || account == null) {
      return null;
    }
    List<Payment> payments = new ArrayList<Payment>(0);
    final ContentResolver contentResolver = context.getContentResolver();
    final Uri uri = contentUriWithAccount(account);
    Cursor cursor = contentResolver.query(uri, PROJECTION,
        "uri=? AND (state=-1 OR state=0 OR state=1)", COS_PAY_QUERY_ARGS, null);
    addPaymentsFromCursor(context, account, payments, cursor);

    cursor = contentResolver.query(uri, PROJECTION,
        "uri=? AND (state=-1 OR state=0 OR state=1)", AUTH_PAY_QUERY_ARGS, null);
    addPaymentsFromCursor(context, account, payments, cursor);

    return payments;
  }

  /**
   * For each row, reads the amount and payment.uuid from obj_extra, then looks up the stored
   * payment to copy its external id and tip. A row is added only when both the amount and the uuid
   * parse. A missing stored payment leaves those two fields null. The given cursor is always
   * closed. Example: obj_extra {"payment.amount":"500","payment.uuid":"P1"} with no stored payment
   * yields amount 500, id P1, and a null external id and tip.
   */
  private static void addPaymentsFromCursor(Context context, Account account, List<Payment> payments, Cursor cursor) {
    try {
      if (cursor != null) {
        while (cursor.moveToNext()) {
          Long extraAmt  = getExtraAmount( cursor.getString(cursor.getColumnIndex("obj_extra")));
          String extraPmt = getExtraPaymentId( cursor.getString(cursor.getColumnIndex("obj_extra")));

          // Runs one payments query per row, including rows later skipped for lacking an amount.
          Payment extraPayment = getExtraPayment(extraPmt, context, account);
          String externalPmt = null;
          Long extraTipAmt = null;
          if (extraPayment != null) {
            externalPmt = extraPayment.getExternalPaymentId();
            extraTipAmt = extraPayment.getTipAmount();
          }


          if (extraAmt != null && extraPmt != null) {
            Payment p = new Payment();
            p.setAmount(extraAmt);
            p.setId(extraPmt);
            p.setExternalPaymentId(externalPmt);
            p.setTipAmount(extraTipAmt);
            payments.add(p);
          }
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Changes req in place. The request uuid is always replaced, while requestTime and accountId
   * keep any values the caller set. accountId stays null when no active employee exists.
   */
  private static void updateRequest(Context ctx, Account account, CoreBaseRequest req, boolean encrypt) {
    req.async = true;
    req.encrypted = encrypt;
    req.requestUuid = Ids.toUUID(Ids.uuid128());
    if (req.requestTime == null) {
      req.requestTime = System.currentTimeMillis();
    }
    if (req.accountId == null) {
      String accountId = getActiveEmployeeId(ctx, account);
      if (accountId != null) {
        req.accountId = accountId;
      }
    }
    // Overwrites any testing flag the caller set.
    req.testing = isTesting(ctx, account);
  }

  /**
   * Selection name=? against the local properties table, paired with the isTesting argument below.
   */
  private static final String TESTING_SELECTION = String.format(Locale.US, "%s=?", "name");
  private static final String[] TESTING_SELECTION_ARGS = {"isTesting"};
  private static final String[] TESTING_PROJECTION = {"value"};
  /**
   * Reads the value column of the isTesting property. Only the text true, in any letter case,
   * gives true. No row, a null cursor, a null value or any other text gives false.
   */
  private static boolean isTesting(final Context context, Account account) {
    final Uri uri = MerchantsContract.LocalProperties.contentUriWithAccount(account);
    Cursor c = null;
    try {
      c = context.getContentResolver().query(uri, TESTING_PROJECTION, TESTING_SELECTION, TESTING_SELECTION_ARGS, null);
      if (c != null && c.moveToFirst()) {
        return Boolean.parseBoolean(c.getString(c.getColumnIndex("value")));
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return false;
  }

  private static final String ACTIVE_EMPLOYEE_SELECTION = String.format(Locale.US, "%s=?", "active");
  /**
   * Selection active=? with argument 1 picks employee rows flagged active.
   */
  private static final String[] ACTIVE_EMPLOYEE_SELECTION_ARGS = {"1"};  // boolean
  private static final String[] ACTIVE_EMPLOYEE_PROJECTION = {"id"};

  /**
   * Returns the id of the first active employee row the provider returns, or null if there is
   * none. When several rows are active, the result depends on provider order.
   */
  private static String getActiveEmployeeId(Context context, Account account) {
    Uri uri = MerchantsContract.Employees.contentUriWithAccount(account);
    String employeeId = null;
    Cursor c = null;
    try {
      c = context.getContentResolver().query(uri, ACTIVE_EMPLOYEE_PROJECTION, ACTIVE_EMPLOYEE_SELECTION,
          ACTIVE_EMPLOYEE_SELECTION_ARGS, null);
      if (c != null && c.moveToFirst()) {
        employeeId = c.getString(c.getColumnIndex("id"));
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return employeeId;
  }

  /**
   * Builds {"elements":[e1,e2,...]} in list order using each entity's getJSONObject.
   */
  private static <T extends JSONifiable> JSONObject getWrappedInElements(List<T> entities) throws JSONException {
    JSONObject postObj = new JSONObject();
    JSONArray elements = new JSONArray();
    for (T entity : entities) {
      JSONObject entityObj = entity.getJSONObject();
      elements.put(entityObj);
    }
    postObj.put("elements", elements);
    return postObj;
  }

  /**
  * Returns the package name (only the first, if multiple packages)
  * and version code (if found) of the package that called into a
  * binder call of a service.
  *
  * @param context
  * @return Package name (+version, if available); null if package name cannot be found.
  */
  private static String getCallerPackageNameAndVersion(Context context) {
   String packageName = null;

   // Get caller package name and version number
   PackageManager packageManager = context.getPackageManager();
   // Several packages can share a uid. Outside a binder call, getCallingUid returns this process's
   // own uid, so the result names this app.
   String packages[] = packageManager.getPackagesForUid(Binder.getCallingUid());
   if ((packages != null) && (packages.length>0)){
     packageName = packages[0];
    try {
    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
     // Example: package com.example.app at versionCode 42 yields com.example.app-42. If the
     // package lookup fails, the bare name is kept.
     packageName += "-" + packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {}
   }

   return packageName;
  }
}
