/*
 * Runs one queued task at a time against the task-queue content provider and writes the outcome
 * back into that provider. processTask first asks getParentTaskState whether the task's parent has
 * succeeded, then routes by the task's own state to sendRequest. sendRequest either invokes a
 * provider call for the SYNC and BACKFILL_SYNC methods or performs an authenticated HTTP request
 * built from the task's path, method, body and extra headers. Each write goes through
 * updateStateAndTries, which also mutates the NextTask passed in, so callers see the new state on
 * that same object.
 */
package com.calvotro.engine.io;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.merchant.TaskQueueHelper;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.common.performance.PLog;
import com.calvotro.common.util.Utils;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.io.TaskIntentService.NextTask;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.engine.providers.TaskQueueProvider;
import com.calvotro.sdk.util.CloverAccount;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class TaskExecutor {
  private final ContentResolver contentResolver;
  private final Context context;
  /**
   * Marker searched for anywhere in the UTF-8 body; when found, the request is flagged to the HTTP
   * client as PGP-encoded.
   */
  private static final byte[] PGP_HEADER_BYTES = "-----BEGIN PGP MESSAGE-----".getBytes();

  public TaskExecutor(Context context, ContentResolver resolver) {
    this.context = context;
    contentResolver = resolver;
  }

  public Context getContext() {
    return context;
  }

  public ContentResolver getContentResolver() {
    return contentResolver;
  }

  /**
   * Result of one processTask call: the state the task ended in, its uri and id, plus the
   * exception caught while sending, which sendRequest assigns after construction and which stays
   * null on success or when nothing was sent.
   */
  public static class Stats {
    public final int state;
    public final String uri;
    public final long id;
    public Exception exception;

    public Stats(int state, String uri, long id) {
      this.state = state;
      this.uri = uri;
      this.id = id;
    }
  }

  /**
   * Returns state 0 with a null uri when there is no task. A dependent task whose parent is not in
   * state 2 is not sent and gets the parent's state back; only a parent state of -2 is also
   * written onto the child, so children of abandoned parents are abandoned while the others wait.
   */
  public Stats processTask(NextTask nextTask, String authToken) {
    if (nextTask == null) {
      // Nothing there
      ALog.d(this, "No task");
      return new Stats(0, null, 0);
    } else {
      int parentState = getParentTaskState(getContentResolver(), nextTask, authToken);
      if (parentState != 2) {
        if (parentState == -2) {
          // Update the task's state to reflect the fact that we aren't
          // going to try anything.
          updateStateAndTries(
              getContentResolver(), nextTask, -2, 0, authToken);
        }
        // bail
        ALog.d(this, "Parent task is not successful; scheduled executor will pick up task");
        return new Stats(parentState, nextTask.uri, nextTask.id);
      }
    }

    int nextTaskState = nextTask.state;

    Stats stats = new Stats(nextTaskState, nextTask.uri, nextTask.id);
    // States 0, -1 and 1 all send, so a task left in state 1 by an interrupted attempt is tried
    // again; 2 and -2 return the Stats built above unchanged.
    switch (nextTaskState) {
      case 2:
        ALog.d(this, "Task already succeeded. Nothing to do for task ID: %s", nextTask.id);
        break;
      case 0:
        ALog.d(this, "Sending task ID: %s", nextTask.id);
        stats = sendRequest(getContentResolver(), nextTask, authToken);
        break;
      case -2:
        ALog.d(this, "Task abandoned, ID: %s", nextTask.id);
        break;
      case -1:
        stats = sendRequest(getContentResolver(), nextTask, authToken);
        break;
      case 1:
        ALog.d(this, "Resending task ID: %s", nextTask.id);
        stats = sendRequest(getContentResolver(), nextTask, authToken);
        break;
      default:
        // Any other value is treated as a programming error rather than as a retryable state.
        throw new AssertionError("Unknown state: " + TaskQueueProvider.STATE_TO_STRING.get(nextTaskState));
    }

    // Observers hear only final outcomes, keyed by the task's uri: true with the response code for
    // success (2), false with the reason for abandonment (-2). Retryable states stay silent.
    if (stats.state == -2) {
      // An abandoned task reports response code 0 and the caught exception's message, which is
      // null when sendRequest abandoned it without an exception, as for an invalid uri.
      TaskIntentService.notifyObservers(nextTask.uri, false, 0,
          stats.exception != null ? stats.exception.getMessage() : null);
    } else if (stats.state == 2) {
      TaskIntentService.notifyObservers(nextTask.uri, true, HttpStatus.SC_OK, null);
    }

    return stats;
  }

  /**
   * Marks the task 1 without counting a try before any work, then each return path counts exactly
   * one try. A RemoteAppException abandons the task (-2); JsonHttpClientException,
   * NetworkErrorException and any other exception leave it retryable (-1); reaching the end of the
   * try block means success (2).
   */
  private Stats sendRequest(
      ContentResolver resolver, NextTask nextTask, String authToken) {
    Exception exception = null;
    int newState = 1;
    String sanitizedPath = null;
    try {
      updateStateAndTries(
          resolver, nextTask, 1, 0, authToken);

      // The body is encoded once, and the same bytes are both searched for the PGP marker and
      // sent.
      byte[] postBytes = nextTask.postData == null ? null : nextTask.postData.getBytes("utf-8");
      boolean PGPEncoded = Utils.indexOf(postBytes, PGP_HEADER_BYTES) >= 0;
      if ("SYNC".equals(nextTask.method) ||
          "BACKFILL_SYNC".equals(nextTask.method)) {
        Uri uri = Uri.parse(nextTask.uri);
        Bundle args = new Bundle();
        args.putParcelable("account", CloverAccount.getAccount(getContext()));
        // A missing upload flag reads as false, so the key is left out of the bundle rather than
        // set to false.
        if (uri.getBooleanQueryParameter("upload", false)) {
          args.putBoolean("upload", true);
        }
        try {
          // The method name is sync or backfill_sync, and the uri's authority is passed as the
          // call argument.
          resolver.call(uri,
              "SYNC".equals(nextTask.method) ? "sync" : "backfill_sync",
              uri.getAuthority(),
              args);
        } catch (IllegalArgumentException ex) {
          // Uri not found, this task is bad.
          throw new RemoteAppException(new ErrorResponse(5, ex.getMessage()));
        }
      } else {
        // Unauthenticated requests (requests with no auth token) are not allowed.
        if (TextUtils.isEmpty(authToken)) {
          // Without a token the task stays retryable (-1) with one try counted, so processTask
          // will send it again on a later pass.
          newState = -1;
          updateStateAndTries(resolver, nextTask, newState, 1, authToken);
          return new Stats(newState, nextTask.uri, nextTask.id);
        }

        sanitizedPath = sanitizeUrl(getContext(), nextTask.uri);
        if (sanitizedPath == null) {
          // bad Uri format
          ALog.e(this, "Invalid URI: %s. Task is abandoned. Fix the code that inserted this task",
              nextTask.uri);
          newState = -2;
          updateStateAndTries(resolver, nextTask, newState, 1, authToken);
          return new Stats(newState, nextTask.uri, nextTask.id);
        } else if (!TextUtils.equals(nextTask.uri, sanitizedPath)) {
          // non-relative Uri was reduced to its relative form.
          ALog.w(this, "Attempt to insert non-relative URI: %s with invalid host, URI is sanitized to: %s. Fix the code that inserted this task.",
              nextTask.uri, sanitizedPath);
        }

        String url = DeviceService.getDeviceService(context)
                .buildUrl(sanitizedPath);

        // Any method other than PUT or DELETE, including null, is sent as POST.
        CloverOkHttpClient.Method method;
        if ("PUT".equals(nextTask.method)) {
          method = CloverOkHttpClient.Method.PUT;
        } else if ("DELETE".equals(nextTask.method)) {
          method = CloverOkHttpClient.Method.DELETE;
        } else {
          method = CloverOkHttpClient.Method.POST;
        }

        // X-Clover-Async is put first, so a task's own optionalHeaders entry with that key
        // replaces it, while the request-age, request-id and account-id headers are put afterwards
        // and replace task entries with the same keys.
        Map<String, String> optionalHeaders = new HashMap<>();
        optionalHeaders.put("X-Clover-Async", "true");

        if (nextTask.objectExtra != null && nextTask.objectExtra.has("optionalHeaders")) {
          JSONObject optHeaders = nextTask.objectExtra.getJSONObject("optionalHeaders");
          if (optHeaders != null) {
            Iterator<String> itr = optHeaders.keys();
            while (itr.hasNext()) {
              String key = itr.next();
              // A value that cannot be read as a string is logged and skipped, keeping the other
              // headers.
              try {
                String val = optHeaders.getString(key);
                optionalHeaders.put(key, val);
              } catch (Exception e) {
                ALog.w(this, e, "Error adding optional header key='%s'", key);
              }
            }
          }
        }

        if (nextTask.requestTime > 0) {
          // Example: a task with requestTime T sent at T + 1500 gets X-Clover-Request-Age 1500; a
          // zero or negative age, as when the clock moved backward, leaves the header out.
          long requestAge = System.currentTimeMillis() - nextTask.requestTime; // millis since request time
          if (requestAge > 0) {
            optionalHeaders.put("X-Clover-Request-Age", Long.toString(requestAge));
          }
        }

        if (!TextUtils.isEmpty(nextTask.requestId)) {
          optionalHeaders.put("X-Clover-Request-Id", nextTask.requestId);
        }

        if (!TextUtils.isEmpty(nextTask.accountId)) {
          optionalHeaders.put("X-Clover-Account-Id", nextTask.accountId);
        }

        PLog.log("executing %s %s", method, url);
        CloverOkHttpClient cloverOkHttpClient = CloverOkHttpClient.instance(getContext());
        cloverOkHttpClient.execute(method, url, postBytes, authToken, PGPEncoded, authToken, optionalHeaders);
        ALog.d(this, "Succeeded for task ID: %s", nextTask.id);
      }
      // Both the provider call and the HTTP request reach this line only when they did not throw.
      newState = 2;
    } catch (RemoteAppException e) {
      exception = e;
      ALog.e(this, e, "Exception while sending request task ID: %s", nextTask.id);
      newState = -2;
    } catch (JsonHttpClientException | NetworkErrorException e) {
      exception = e;
      newState = -1;
    } catch (Exception e) {
      exception = e;
      // Basically, "anything really bad that I didn't see coming... might be transient"
      ALog.e(this, e, "Exception while sending request taskId: %s", nextTask.id);
      newState = -1;
    }
    // The final state and one try are written for failures too, so num_tries grows by one per
    // attempt.
    updateStateAndTries(
        resolver, nextTask, newState, 1, authToken);
    Stats stats = new Stats(newState, nextTask.uri, nextTask.id);
    stats.exception = exception;
    return stats;
  }

  public static String sanitizeUrl(Context ctx, String path) {
    return sanitizeUrl(CloverConfig.instance(ctx), path);
  }

  /**
   * Empty input and unparsable syntax give null. Relative references pass through as given.
   * Absolute ones on the configured api host are rebuilt from the raw path, query and fragment
   * only, dropping scheme, user info, host and port; absolute ones on any other host pass through
   * unchanged.
   */
  static String sanitizeUrl(CloverConfig merchConfig, String url) {
    String uri = null;
    if (!TextUtils.isEmpty(url)) {
      try {
        URI u = new URI(url);
        if (!u.isAbsolute()) {
          uri = url;
        } else if (merchConfig.get(C.uri.api).getHost().equals(u.getHost())) {
          uri = new URI(null, null, null, -1, u.getRawPath(), u.getRawQuery(), u.getRawFragment())
              .toString();
        } else {
          uri = url;
        }
      } catch (URISyntaxException e) {
        uri = null;
      }
    }
    return uri;
  }

  /**
   * Always writes state and writes num_tries only when addTries is positive, updating nextTask
   * first so the in-memory copy matches the row; the auth token travels as a token query parameter
   * on the row uri.
   */
  private static void updateStateAndTries(
      ContentResolver resolver,
      NextTask nextTask,
      int state, int addTries, String authToken) {
    ALog.d(TaskExecutor.class, "Updating state of task ID: %s to state: %s", nextTask.id, TaskQueueProvider.STATE_TO_STRING.get(state));
    nextTask.state = state;
    ContentValues row = new ContentValues();
    row.put("state", nextTask.state);
    if (addTries > 0) {
      nextTask.numTries += addTries;
      row.put("num_tries", nextTask.numTries);
    }
    resolver.update(
        ContentUris.withAppendedId(TaskQueueHelper.CONTENT_URI, nextTask.id)
            .buildUpon()
            .appendQueryParameter("token", authToken)
            .build(),
        row,
        null, null);
  }

  /**
   * A null task, a parentId of 0 and a parent row that cannot be found all read as state 2, so
   * such tasks are never held back.
   */
  public static int getParentTaskState(
      ContentResolver resolver, NextTask task, String authToken) {
    long parentId = (task != null ? task.parentId : 0);
    if (parentId == 0) {
      // this is not a dependent task
      return 2;
    }

    // Lookup this task's parent
    ALog.d(TaskExecutor.class, "Looking for parent ID: %s", parentId);
    NextTask parentTask = fetchTask(resolver, parentId, authToken);
    return (parentTask != null ? parentTask.state : 2);
  }

  /**
   * Returns the first row converted by NextTask.CONTENT_TYPE, or null when the query yields no
   * row; the cursor is closed before returning.
   */
  public static NextTask fetchTask(ContentResolver resolver, long taskId, String authToken) {
    // Lookup this task
    Cursor c = resolver.query(
        ContentUris.withAppendedId(TaskQueueHelper.CONTENT_URI, taskId)
                .buildUpon()
                .appendQueryParameter("token", authToken)
                .build(),
        NextTask.PROJECTION, null, null, null);
    try {
      if (c.moveToFirst()) {
        NextTask task = NextTask.CONTENT_TYPE.fromCursor(c);
        return task;
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return null;
  }
}
