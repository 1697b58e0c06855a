package com.calvotro.common.http;

import android.content.Context;
import android.widget.Toast;

import com.calvotro.common.AppException;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.common.util.Utils;
import com.calvotro.http.HttpErrorResponse;
import com.calvotro.http.HttpResponseException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback for the result of a Task.
 *
 */
public abstract class Callback<T> {
  /**
   * Taken from the subclass's type argument, so a Callback must be created as a subclass with a
   * concrete T, e.g. new Callback<String>() { ... }.
   */
  private final Class<T> typeClass;

  @SuppressWarnings("unchecked")
  public Callback() {
    // Capture the Class for the succeeded response entity for json Jackson deserialization or
    // other work.
    final Type genericSuperclass = getClass().getGenericSuperclass();
    if (genericSuperclass instanceof Class) {
      // This can only happen if we are used as a raw type.
      throw new RuntimeException("Missing type parameter.");
    }
    // For Callback<List<Item>> only the raw type List is kept, so element types are not available
    // for deserialization.
    final Type typeArgument = ((ParameterizedType) genericSuperclass).getActualTypeArguments()[0];
    if (typeArgument instanceof Class) {
      typeClass = (Class<T>) typeArgument;
    } else {
      typeClass = (Class<T>) ((ParameterizedType) typeArgument).getRawType();
    }
  }

  /**
   * Get the Class representing the T type.
   */
  public Class<T> getTypeClass() {
    return typeClass;
  }

  /**
   * By default this forwards to onFailure(code, message).
   */
  public void onFailure(ErrorResponse e) {
    onFailure(e.getCode(), e.getMessage());
  }

  /**
   * Dispatches an HTTP error. A 499 response with a parsed error body goes to
   * onFailure(ErrorResponse), other 4xx responses go to onFailure(code, msg),
   * and everything else is treated as a transport error.
   *
   * @param context Current context
   * @param e Generic failure event
   */
  public void onFailure(Context context, HttpResponseException e) {
    int statusCode = e.getStatusCode();
    if (statusCode == 499) {
      HttpErrorResponse errorResponse = e.getErrorResponse();
      if (errorResponse != null) {
        onFailure(new ErrorResponse(errorResponse.getCode(), errorResponse.getMessage()));
      } else {
        onFailure(statusCode, e.getErrorBody());
      }
    } else if (statusCode/100 == 4) {
      onFailure(statusCode, e.getErrorBody());
    } else {
      onTransportError(e, context);
    }
  }

  public void onTransportError(Throwable e, Context context) {
    ALog.e(this, e, "Exception %s", e.getMessage());

    // Only one level of AppException wrapping is removed before the checks below.
    if (e instanceof AppException && e.getCause() != null) {
      e = e.getCause();
    }
    if (e instanceof ReRegisterException) {
      Utils.showInstalledAppDetails(context);
    } else if (e instanceof DeprecatedClientException) {
      Utils.showInstalledAppMarketPage(context);
    }
  }

  protected void toastLong(Context context , String message) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Runs on the worker thread before onSuccess. Throwing here turns the result into a failure.
   */
  public void onSuccessBackground(T result) {}

  public abstract void onSuccess(T result);

  public abstract void onFailure(int code, String message);

  public void onCancel(T result) {}

  // following methods intended to be overridden in child classes of dialog progress callback.
  /**
   * Callback in the event that the user presses "cancel" on a progress dialog that is displayed
   * during an http call
   */
  public void onDialogCancel() {
  }

  /**
   * Called when the dialog is about to be shown.
   */
  public void onDialogShow() {
  }

  /**
   * Called when the dialog is about to be removed from the screen.
   */
  public void onDialogRemove() {
  }
}
