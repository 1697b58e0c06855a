/*
 * Adds identity and default headers to each outgoing OkHttp request, then passes the rebuilt
 * request down the chain. CloverInfo supplies the auth token, device id, serial, merchant id and
 * user agent text. AcceptLanguage and the useAcceptLanguage flag control the language header. All
 * three fields are set by field injection after the no-arg constructor runs, so intercept relies
 * on injection having finished; cloverInfo is dereferenced without a null check.
 */
package com.calvotro.core.interceptor;

import android.net.Uri;
import android.os.Build;

import com.calvotro.core.AcceptLanguage;
import com.calvotro.core.model.CloverInfo;

import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Applies default Clover headers and user agent
 */
public class CloverHeaderInterceptor implements Interceptor {
  public static final String USER_AGENT = "User-Agent";
  /**
   * Computed once at class load from the device model and build id, each URI-encoded so spaces or
   * slashes in them cannot break the slash-separated format; intercept appends the per-request
   * user agent after the trailing space.
   */
  public static final String USER_AGENT_PREFIX = "clover/A/" + Uri.encode(Build.MODEL) + "/" + Uri.encode(Build.ID) + " ";


  public static final String X_CLOVER_DEVICE_ID = "X-Clover-Device";
  public static final String X_CLOVER_AUTH_TOKEN = "X-Clover-Auth-Token";
  public static final String X_CLOVER_MERCHANT_ID = "X-Clover-Merchant-Id";
  public static final String X_CLOVER_DEVICE_SERIAL = "X-Clover-Device-Serial";
  public static final String X_CLOVER_TIME = "X-Clover-Time";
  public static final String X_CLOVER_REQUEST_ID = "X-Clover-Request-Id";
  public static final String X_CLOVER_ASYNC = "X-Clover-Async";   // Optional True/False. Defaults to False
  public static final String X_CLOVER_PAY_TESTING = "X-Clover-Pay-Testing";   // Optional True/False. Defaults to False
  @Inject CloverInfo cloverInfo;
  @Inject AcceptLanguage acceptLanguage;
  /**
   * Null is treated the same as TRUE in intercept, so the language header is sent unless this is
   * explicitly FALSE.
   */
  @Inject Boolean useAcceptLanguage;

  @Inject
  public CloverHeaderInterceptor() {
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request originalRequest = chain.request();
    // Headers go onto a copy built from the original request, while the original is still checked
    // for the headers the caller already set.
    Request.Builder builder = originalRequest.newBuilder();

    // Don't overwrite existing request id
    if (chain.request().header(X_CLOVER_REQUEST_ID) == null) {
      builder.addHeader(X_CLOVER_REQUEST_ID, UUID.randomUUID().toString());
    }


    // Each identity header is added only when its value is non-null, so a missing value leaves the
    // header out rather than passing null to the builder.
    if(cloverInfo.getAuthToken() != null) {
      builder.addHeader(X_CLOVER_AUTH_TOKEN, cloverInfo.getAuthToken());
    }

    if (cloverInfo.getDeviceId() != null) {
      builder.addHeader(X_CLOVER_DEVICE_ID, cloverInfo.getDeviceId());
    }

    if (cloverInfo.getDeviceSerial() != null) {
      builder.addHeader(X_CLOVER_DEVICE_SERIAL, cloverInfo.getDeviceSerial());
    }

    if (cloverInfo.getMerchantId() != null) {
      builder.addHeader(X_CLOVER_MERCHANT_ID, cloverInfo.getMerchantId());
    }

    // Use default Accept-Language on all outgoing requests unless caller wants to explicitly override it
    if (useAcceptLanguage == null || Boolean.TRUE.equals(useAcceptLanguage)) {
      if (acceptLanguage != null) {
        builder.addHeader("Accept-Language", acceptLanguage.value());
      }
    }

    // Current time on device
    builder.addHeader(X_CLOVER_TIME, Long.toString(System.currentTimeMillis()));


    String userAgent = cloverInfo.getUserAgent();
    builder.addHeader(USER_AGENT, USER_AGENT_PREFIX + userAgent);


    // Async and pay-testing default to "false" only when the caller has not set them, so a
    // caller-supplied value passes through unchanged.
    if (originalRequest.header(X_CLOVER_ASYNC) == null) {
      builder.addHeader(X_CLOVER_ASYNC, "false");
    }

    if (originalRequest.header(X_CLOVER_PAY_TESTING) == null) {
      builder.addHeader(X_CLOVER_PAY_TESTING, "false");
    }


    Request request = builder.build();
    return chain.proceed(request);
  }
}
