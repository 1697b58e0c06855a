/*
 * Applies content-provider operations that arrive as JSON push data, tagging each with the target
 * account. The public entry queues work on a serial executor over the AsyncTask pool, so pushes
 * are parsed and applied off the caller's thread in submission order. The private overload builds
 * the URI, selection and values, then dispatches on the method string.
 */
package com.calvotro.engine.push;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.concurrent.SerialExecutor;

import java.util.Map;

public class ContentPushHandler {
  /**
   * Empty array passed to toArray only to give the result the String[] type.
   */
  private static final String[] WHERE_ARGS_PROTOTYPE = {};

  private final SerialExecutor mPushExec = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  private final ContentResolver mContentResolver;

  public ContentPushHandler(Context context) {
    mContentResolver = context.getApplicationContext().getContentResolver();
  }

  public void handleContentPush(final String data, final Account account) {
    ALog.d(this, "content push event: %s", data);
    mPushExec.execute(new Runnable() {
      @Override
      public void run() {
        try {
          final ContentPush push = new ContentPush(data);
          // Pushes without a non-null method and uri are dropped without logging.
          if (push.isNotNullMethod() && push.isNotNullUri()) {
            handleContentPush(push, account);
          }
        } catch (RuntimeException e) {
          ALog.d(this, e, "error handing content push: %s: %s", e, data);
        }
      }
    });
  }

  private void handleContentPush(ContentPush push, Account account) {
    final String method = push.getMethod();
    final Uri uri = Uri.parse(push.getUri()).buildUpon()
        .appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type)
        .build();
    final String where = push.getWhere();
    // Empty or missing whereArgs and values become null rather than empty containers.
    final String[] whereArgs = push.isNotEmptyWhereArgs() ?
        push.getWhereArgs().toArray(WHERE_ARGS_PROTOTYPE) : null;

    ContentValues values = null;
    if (push.isNotEmptyValues()) {
      values = new ContentValues();
      for (Map.Entry<String, String> valueEntry : push.getValues().entrySet()) {
        values.put(valueEntry.getKey(), valueEntry.getValue());
      }
    }

    if ("insert".equals(method)) {
      mContentResolver.insert(uri, values);
    } else if ("update".equals(method)) {
      mContentResolver.update(uri, values, where, whereArgs);
    } else if ("delete".equals(method)) {
      mContentResolver.delete(uri, where, whereArgs);
    } else {
      Bundle extras = new Bundle();
      extras.putParcelable("account", account);
      mContentResolver.call(uri, method, where, extras);
    }
  }
}
