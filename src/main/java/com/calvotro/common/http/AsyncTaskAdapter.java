/*
 * Runs one merchant API call off the main thread and hands its outcome to a Callback. In the
 * background it serializes the input to JSON for POST (GET sends none), calls the merchant's post
 * or get, and then blocks until a TaskEndpointCallback stores a Result and notifies.
 * onSuccessBackground still runs on the worker thread. onPostExecute passes the Result to
 * handleResult on the main thread, which routes errors by type and dismisses any attached progress
 * dialog. A dialog must be attached with a withDialog variant before execution for it to be
 * dismissed later.
 */
package com.calvotro.common.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calvotro.common.AppException;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.common.util.Utils;
import com.calvotro.common.views.ProgressWithCancelDialog;
import com.calvotro.sdk.EndpointCallback;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantApplication;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Generic extensible AsyncTask which posts and gets from the Merchant apis
 *
 */
public class AsyncTaskAdapter<T> extends AsyncTask<Void, Void, Result<T>> implements Task<T> {
  public enum Method { GET, POST }

  protected final Context context;
  protected final String url;
  protected final Object input; // object to be serialized as json
  protected final String authToken;
  protected final Merchant merchant;
  protected final Callback<T> callback;
  protected final Method method;

  protected ProgressDialog dialog;

  public AsyncTaskAdapter(Context context, String url, Object input, Callback<T> callback,
      String authToken) {
    this.context = context;
    this.url = url;
    this.input = input;
    this.callback = callback;
    this.authToken = authToken;
    // The merchant is looked up from the context here; if none is active, actionMerchant returns
    // an empty Result without making a request.
    this.merchant = MerchantApplication.getMerchant(context);
    this.method = Method.POST;
  }

  public AsyncTaskAdapter(Context context, String url, Callback<T> callback,
      String authToken) {
    this.context = context;
    this.url = url;
    this.input = null;
    this.callback = callback;
    this.authToken = authToken;
    this.merchant = MerchantApplication.getMerchant(context);
    this.method = Method.GET;
  }


  public AsyncTaskAdapter(Context context, Merchant merchant, String url, Object input,
      Callback<T> callback) {
    this.context = context;
    this.url = url;
    this.input = input;
    this.callback = callback;
    this.merchant = merchant;
    // The token comes from the given merchant, so these two constructors need a non-null merchant.
    this.authToken = merchant.getToken();
    this.method = Method.POST;
  }

  public AsyncTaskAdapter(Context context, Merchant merchant, String url,
      Callback<T> callback) {
    this.context = context;
    this.url = url;
    this.input = null;
    this.callback = callback;
    this.merchant = merchant;
    this.authToken = merchant.getToken();
    this.method = Method.GET;
  }

  public static <T> AsyncTaskAdapter<T> post(Context context, String url, Object input,
      Callback<T> callback, String authToken) {
    return new AsyncTaskAdapter<T>(context, url, input, callback, authToken);
  }

  @Override
  protected Result<T> doInBackground(Void... voids) {
    Result<T> result;

    try {
      // Any exception from action or from onSuccessBackground becomes a failed Result instead of
      // escaping the worker thread.
      result = action();

      // callback while we're still in the background
      if (result.exception == null && callback != null) {
        callback.onSuccessBackground(result.result);
      }
    } catch (Exception e) {
      result = new Result<T>(null, e);
    }

    return result;
  }

  /**
   * Action to be performed in the background thread.
   */
  protected Result<T> action() {
    return actionMerchant();
  }

  protected Result<T> actionMerchant() {
    Result<T> result = null;
    String json = null;
    // With no merchant the Result has neither a value nor an exception, so handleResult treats it
    // as a success with a null value.
    if (merchant == null) {
      ALog.d(this, "no active merchant");
      return new Result<T>(null);
    }
    // This runs before serialization, so any change it makes to input reaches the JSON.
    Utils.updateBaseRequest(input, merchant);

    if (method == Method.POST) {
      try {
        json = Json.mapper.writeValueAsString(input);
      } catch (JsonGenerationException e) {
        e.printStackTrace();
      } catch (JsonMappingException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // This check comes after serialization, so a task cancelled by then makes no request;
    // AsyncTask then calls onCancelled instead of onPostExecute.
    if (isCancelled()) {
      return new Result<T>(null);
    }

    // The callback's type class tells the endpoint callback which class to read the JSON answer
    // into.
    TaskEndpointCallback<T> cb = new TaskEndpointCallback<T>(callback.getTypeClass());
    // The lock is held from before the request until wait releases it, so a notifyAll from another
    // thread cannot arrive before this thread waits.
    synchronized (cb) {
      if (method == Method.POST) {
        merchant.post(url, json, cb);
      } else {
        merchant.get(url, cb);
      }
      try {
        // The worker thread blocks until onSuccess or onFailure notifies; an interrupt, as
        // cancel(true) sends, ends the wait early.
        cb.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // This is null if the wait ended without a callback; doInBackground then fails reading
    // result.exception and wraps that exception in a failed Result.
    result = cb.cbResult;

    return result;
  }

  /**
   * Turns the merchant's string callbacks into a Result and wakes the thread waiting in
   * actionMerchant.
   */
  public static class TaskEndpointCallback<E> implements EndpointCallback {
    public Result<E> cbResult;
    Class<E> typeClass;

    public TaskEndpointCallback(Class<E> typeClass) {
      this.typeClass = typeClass;
    }

    @Override
    public void onSuccess(String result) {
      try {
        // Parses the body into typeClass; a parse failure still yields a Result, so the waiting
        // thread always receives one.
        cbResult = new Result<E>(Json.mapper.readValue(result, typeClass));
      } catch (IOException e) {
        cbResult = new Result<E>(null, e);
        e.printStackTrace();
      }
      synchronized (this) {
        this.notifyAll();
      }
    }

    @Override
    public void onFailure(int code, String message, String exceptionClassName) {
      // Rebuilds the failure from the class name the endpoint reports; any other name, null
      // included, becomes a plain AppException, since equals(null) is false.
      if (JsonHttpClientException.class.getName().equals(exceptionClassName)) {
        cbResult = new Result<E>(null, new JsonHttpClientException(code, message));
      } else if (RemoteAppException.class.getName().equals(exceptionClassName)) {
        cbResult = new Result<E>(null, new RemoteAppException(new ErrorResponse(code, message)));
      } else if (NetworkErrorException.class.getName().equals(exceptionClassName)) {
        cbResult = new Result<E>(null, new NetworkErrorException(message));
      } else {
        cbResult = new Result<E>(null, new AppException(message));
      }
      synchronized (this) {
        this.notifyAll();
      }
    }
  };

  @Override
  protected void onPostExecute(final Result<T> result) {
    super.onPostExecute(result);
    // Runs on the main thread, so the callback methods and the dialog dismissal below may touch
    // views.
    handleResult(result, callback, context, dialog, true, authToken);
  }

  /**
   * Notifies the callback that the task was cancelled.
   *
   * @see android.os.AsyncTask#onCancelled()
   */
  @Override
  public void onCancelled(Result<T> result) {
    // The callback gets the value the background step returned, or null when there is no Result.
    super.onCancelled();
    if (callback != null) {
      if (result != null) {
        callback.onCancel(result.result);
      } else {
        callback.onCancel(null);
      }
    }
  }

  /**
   * Routing order: a RemoteAppException, direct or as the cause, goes to onFailure with its
   * ErrorResponse; any other exception goes to onTransportError; no exception means onSuccess; the
   * dialog is dismissed last if it is showing.
   */
  public static <T> void handleResult(final Result<T> result, final Callback<T> callback,
      final Context context, ProgressDialog dialog, boolean dismiss,
      final String authToken) {

    if (result.exception != null) {
      if (result.exception instanceof RemoteAppException) {
        ErrorResponse errorResponse = ((RemoteAppException) result.exception).getErrorResponse();
        // Code 4 shows a toast and opens the app's market page instead of calling the callback, so
        // the callback gets nothing in this case.
        if (errorResponse.getCode() == 4) {
          if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // This clears only the local parameter, so the showing check at the end skips a second
            // dismiss.
            dialog = null;
          }
          Utils.toastLong(
                  context,
                  "Your client version is no longer supported, redirecting you to the market to upgrade to a newer version.");
          Utils.showInstalledAppMarketPage(context);
        } else {
          if (callback != null) {
            callback.onFailure(errorResponse);
          }
        }
      } else if (result.exception.getCause() != null &&
          result.exception.getCause() instanceof RemoteAppException) {
        ErrorResponse errorResponse =
            ((RemoteAppException) result.exception.getCause()).getErrorResponse();
        if (callback != null) {
          callback.onFailure(errorResponse);
        }
      } else {
        if (callback != null) {
          callback.onTransportError(result.exception, context);
        }
      }
    } else {
      if (callback != null) {
        try {
          // Anything onSuccess throws is logged, so the dialog below is still dismissed.
          callback.onSuccess(result.result);
        }catch (Throwable e) {
          ALog.e(AsyncTaskAdapter.class, e, "onSuccess threw an exception %s", e);
        }
      }
    }

    if (dialog != null && dialog.isShowing()) {
      try {
        // Any exception from dismiss is ignored, so result handling ends normally.
        dialog.dismiss();
      } catch (Exception e) {
      }
    }
  }

  @Override
  public Task<T> withDialog(ProgressDialog newDialog) {
    // Stored for handleResult and cancel to dismiss; an earlier dialog is replaced without being
    // dismissed.
    this.dialog = newDialog;
    return this;
  }

  public Task<T> withDialog(final String title, final String message) {
    withDialog(ProgressDialog.show(context, title, message));
    return this;
  }

  @Override
  public Task<T> withCancelDialog(String title, String message) {
    withDialog(ProgressWithCancelDialog.createAndShow(
        context, title, message, this));
    return this;
  }

  public Task<T> withPossibleCancelDialog(String title, String message, boolean failable) {
    // When failable is false, no dialog is shown or attached.
    if (failable) {
      withDialog(ProgressWithCancelDialog.createAndShow(
          context, title, message, this));
    }
    return this;
  }

  @Override
  public void execute() {
    // AsyncTask.execute takes a varargs array; the single null element fits Void and is never
    // read.
    super.execute((Void) null);
  }

  @Override
  public void executeOnExecutor(Executor exec) {
    super.executeOnExecutor(exec, new Void[0]);
  }

  @Override
  public void cancel() {
    // This interrupts a running worker, which ends the wait in actionMerchant. The dialog is
    // dismissed here because handleResult does not run for a cancelled task.
    super.cancel(true);
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
