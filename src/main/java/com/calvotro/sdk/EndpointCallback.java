package com.calvotro.sdk;

/**
 * Answer of a server call made through Merchant.get or Merchant.post.
 */
public interface EndpointCallback {

  void onSuccess(String result);

  /** code is the HTTP status when there was one, else 0; exceptionClassName names the failure's class. */
  void onFailure(int code, String message, String exceptionClassName);
}
