/*
 * Sends JSON requests through the device's shared OkHttpClient and turns the responses into
 * strings, ResponseData, typed objects or nothing. Every public call builds a Request with
 * makeRequest and ends in the five-argument execute. That method runs the call, maps non-200
 * statuses and I/O failures to application exceptions, and hands a successful response to a
 * ResponseParser. In its finally block it reports each outcome to DeviceService as connected or
 * disconnected and closes the body stream. One process-wide instance is created lazily and keeps
 * the first Context passed in.
 */
package com.calvotro.engine.io.http;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.calvotro.common.AppException;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.common.performance.PLog;
import com.calvotro.common.util.Utils;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.sync.ResponseData;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Merchant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpStatus;

public class CloverOkHttpClient {

  // //Define public methods
  public static CloverOkHttpClient instance(Context c) {
    // Double-checked locking on the volatile sInstance creates a single instance; later calls
    // ignore their Context.
    if (sInstance == null) {
      synchronized (CloverOkHttpClient.class) {
        if (sInstance == null) {
          sInstance = new CloverOkHttpClient(c);
        }
      }
    }
    return sInstance;
  }

  public Result<String> post(String url, String content, String merchantId, String authToken) {
    // The called overload puts merchantId into the auth-token header and does not use authToken.
    return execute(Method.POST, url, content, merchantId, authToken);
  }

  public Result<String> put(String url, String content, String merchantId) {
    return execute(Method.PUT, url, content, merchantId, null);
  }

  public Result<String> get(String url, String merchantId) {
    return execute(Method.GET, url, null, merchantId, null);
  }

  public void delete(String url, String merchantId) {
    // Parses any 200 body as CoreBaseRequest and discards it; other statuses still throw.
    execute(Method.DELETE, url, null, CoreBaseRequest.class, ErrorResponse.class, merchantId);
  }

  /**
   * Passing throwOn499 false lets a 499 response reach RESPONSE_DATA_PARSER like a 200, so the
   * caller sees its status, headers and body.
   */
  public ResponseData executeResponseData(Method method, String url, String content,
      String merchantId, String authToken, boolean throwOn499) {
    // the sync hands the account's token in as merchantId (and no authToken)
    return execute(makeRequest(method, url, content != null ? content.getBytes() : null, false,
        merchantId, null), merchantId, RESPONSE_DATA_PARSER, ErrorResponse.class, throwOn499);
  }

  public <S, T> T post(String url, S request, Class<T> returnCls, String merchantId) {
    return execute(Method.POST, url, request, returnCls, ErrorResponse.class, merchantId);
  }

  public <S, T> T put(String url, S request, Class<T> returnCls, String merchantId) {
    return execute(Method.PUT, url, request, returnCls, ErrorResponse.class, merchantId);
  }

  public <T> T get(String url, Class<T> returnCls, String merchantId) {
    return execute(Method.GET, url, null, returnCls, ErrorResponse.class, merchantId);
  }

  /**
   * Sends the given bytes, tagged as encrypted when asked, with authToken and the extra headers,
   * and discards the body of a 200 response.
   */
  public void execute(Method method, String url, byte[] content, String merchantId,
      boolean encrypted, String authToken, Map<String, String> headers) {
    execute(makeRequest(method, url, content, encrypted, authToken, headers), merchantId,
        VOID_PARSER, ErrorResponse.class);
  }

  /**
   * Turns a response already checked as successful into the caller's result type; an OkHttp body
   * can be read only once.
   */
  private static interface ResponseParser<T> {
    T parseResponse(Response response) throws IOException;
  }

  public static final ResponseParser<Result<String>> STRING_PARSER = new ResponseParser<Result<String>>() {
    @Override
    public Result<String> parseResponse(Response response) throws IOException {
      String content = response.body().string();
      return new Result<String>(content);
    }
  };

  public static final ResponseParser<ResponseData> RESPONSE_DATA_PARSER = new ResponseParser<ResponseData>() {
    @Override
    public ResponseData parseResponse(Response response) throws IOException {
      Headers headers = response.headers();
      int statusCode = response.code();
      // When a header name repeats in the response, the map keeps only its last value.
      Map<String, String> headersMap = new HashMap<String, String>(headers.size());
      for (int i = 0; i < headers.size(); i++) {
        headersMap.put(headers.name(i), headers.value(i));
      }
      String content = response.body().string();
      return new ResponseData(content, headersMap, statusCode);
    }
  };

  public static final ResponseParser<Void> VOID_PARSER = new ResponseParser<Void>() {
    @Override
    public Void parseResponse(Response response) throws IOException {
      return null;
    }
  };

  public static <T> ResponseParser<T> genericParser(final Class<T> cls) {
    return new ResponseParser<T>() {
      @Override
      public T parseResponse(Response response) throws IOException {
        // Streams the body straight into Json.read for the requested class.
        return Json.read(response.body().byteStream(), cls);
      }
    };
  }

  public static enum Method {
    GET, POST, PUT, DELETE
  }

  // //Define private variables
  private Context context;

  private OkHttpClient okHttpClient;

  private DeviceService deviceService;

  private volatile static CloverOkHttpClient sInstance = null;

  private CloverOkHttpClient(Context c) {
    this.context = c;
    deviceService = DeviceService.getDeviceService(context);
    okHttpClient = deviceService.okHttpClient();
  }

  /**
   * POST and PUT bodies use the first type, or the second when encrypted is true.
   */
  private static final MediaType MediaTypeJSON = MediaType.parse("application/json; charset=utf-8");
  private static final MediaType MediaTypeJSONEncrypted = MediaType
      .parse("application/json; charset=utf-8; encrypted=pgp");

  public Request makeRequest(Method method, String url, byte[] content, boolean encrypted,
      String authToken, Map<String, String> headers) {
    Request.Builder builder = new Request.Builder().url(url);
    // GET keeps the builder's default method; DELETE sends no body.
    if (method == Method.GET) {
      // nothing
    } else if (method == Method.DELETE) {
      builder.delete();
    } else if (method == Method.POST) {
      builder.post(RequestBody.create(encrypted ? MediaTypeJSONEncrypted : MediaTypeJSON,
          content));
    } else if (method == Method.PUT) {
      builder.put(RequestBody.create(encrypted ? MediaTypeJSONEncrypted : MediaTypeJSON,
          content));
    } else {
      throw new UnsupportedOperationException("invalid HTTP method: " + method);
    }

    // Extra headers are added first with addHeader, so repeated names are kept. header() then
    // replaces any X-Clover-Auth-Token that the map supplied.
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        builder.addHeader(entry.getKey(), entry.getValue());
      }
    }
    // A null or empty token adds no auth header.
    if (!TextUtils.isEmpty(authToken)) {
      builder.header(CloverHeader.X_CLOVER_AUTH_TOKEN, authToken);
    }

    return builder.build();
  }

  private Result<String> execute(Method method, String url, String content, String merchantId,
      String authToken) {
    // callers hand the merchant's token in as merchantId (and their package and version as authToken)
    Request request = makeRequest(method, url, content != null ? content.getBytes() : null, false,
        merchantId, null);
    return execute(request, merchantId, STRING_PARSER, ErrorResponse.class);
  }

  private Result<String> execute(Method method, String url, String content, String merchantId,
      String authToken, Map<String, String> headers) {
    Request request = makeRequest(method, url, content != null ? content.getBytes() : null, false,
        authToken, headers);
    return execute(request, merchantId, STRING_PARSER, ErrorResponse.class);
  }

  private <S, T> T execute(Method method, String url, S request, Class<T> returnCls,
      Class<? extends ErrorResponse> errorCls, String merchantId) {

    // Serializes the request object against the merchant found for the token, then sends the token
    // as the auth header; a null request sends no body.
    Request okRequest = makeRequest(method, url, request != null ? objectToJson(request,
        MerchantFactory.getByToken(context, merchantId)) : null, false, merchantId, null);
    return execute(okRequest, merchantId, genericParser(returnCls), errorCls);
  }

  /**
   * Bounds in seconds for the Retry-After delay, applied before random jitter is added.
   */
  public static final int MAX_RETRY_AFTER = 6 * 60 * 60; // 6 hours
  public static final int MIN_RETRY_AFTER = 30; // Min retry of 30 seconds
  public static Random sRandom = new Random();

  private <T> T execute(Request request, String merchantId, ResponseParser<T> parser,
      Class<? extends ErrorResponse> errorCls) {
    return execute(request, merchantId, parser, errorCls, true);
  }

  private <T> T execute(Request request, String merchantId, ResponseParser<T> parser,
      Class<? extends ErrorResponse> errorCls, boolean throwOn499) {
    // Stays -1 when the call throws before a response arrives, and the finally block treats that
    // as a disconnect.
    int statusCode = -1;
    Response response = null;
    try {
      ALog.i(CloverOkHttpClient.class, "Starting %s to url: %s", request.method(), request.url());
      PLog.log("executing request under OkHttp");
      response = okHttpClient.newCall(request).execute();
      statusCode = response.code();
      ALog.i(CloverOkHttpClient.class, "Response code: %s", response.code());
      // Any status other than 200 is an error, including 201 or 204; 499 is exempt only when
      // throwOn499 is false. Example: a 499 with throwOn499 false skips this block and is parsed
      // like a success.
      if (statusCode != HttpStatus.SC_OK && (statusCode != 499 || throwOn499)) {
        // handle general http error
        if (statusCode == 499) {
          // A 499 body is read as the error class and thrown inside a RemoteAppException.
          ErrorResponse errorResponse = Json.read(response.body().byteStream(), errorCls);
          throw new RemoteAppException(errorResponse);
        } else {
          String reasonPhrase = response.message();
          ALog.i(CloverOkHttpClient.class, "%s %s", Integer.toString(statusCode), reasonPhrase);
          if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            // A 503 with a Retry-After header throws from inside handleServiceUnavailable with a
            // retry delay; without that header, control falls through to the generic exception
            // below.
            handleServiceUnavailable(response.body().byteStream(), statusCode, response);
          }
          throw new JsonHttpClientException(statusCode, response.body().string());
        }
      }

      T rval = parser.parseResponse(response);
      return rval;
    } catch (SSLException e) {
      // These catches must come before the general IOException clause, since they are its
      // subclasses and get network handling.
      ALog.e(
          CloverOkHttpClient.class,
          e,
          "Exception occurred while processing request url: %s",
          request.url());
      // SSL, refused-connection and unknown-host failures mark the device disconnected and surface
      // as NetworkErrorException.
      deviceService.onDisconnected();
      throw newNetworkErrorException(e);
    } catch (ConnectException e) {
      ALog.e(
          CloverOkHttpClient.class,
          e,
          "Exception occurred while processing request url: %s",
          request.url());
      deviceService.onDisconnected();
      throw newNetworkErrorException(e);
    } catch (UnknownHostException e) {
      ALog.e(
          CloverOkHttpClient.class,
          e,
          "Exception occurred while processing request url: %s",
          request.url());
      deviceService.onDisconnected();
      throw newNetworkErrorException(e);
    } catch (InterruptedIOException e) {
      // Timeouts and interrupts do not call onDisconnected here. If one is thrown before a
      // response arrives, statusCode is still -1, so the finally block does.
      ALog.e(
          CloverOkHttpClient.class,
          e,
          "Exception occurred while processing request url: %s",
          request.url());
      throw newNetworkErrorException(e);
    } catch (IOException ioe) {
      ALog.e(
          CloverOkHttpClient.class,
          ioe,
          "Exception occurred while processing request url: %s",
          request.url());
      // Any other I/O failure, including one raised by a parser, is wrapped in AppException.
      throw new AppException(ioe);
    } finally {

      // Runs on success and failure alike. No response, 502 or 503 count as disconnected. Any
      // other status, 4xx and other 5xx included, counts as connected when DeviceService allows
      // the transition for this URL.
      if (statusCode == -1 || statusCode == HttpStatus.SC_BAD_GATEWAY
          || statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
        deviceService.onDisconnected();
      } else {
        if (deviceService.allowConnectionStatusTransition(request.url().toString(), true)) {
          deviceService.onConnected();
        }
      }

      // 1 make sure we don't read byteStream the second time
      if (response != null) {
        // Closes the body stream after the parser or error path has used it; a failure to close is
        // only logged.
        if (response.body().byteStream() != null) {
          // 2 close resource
          try {
            response.body().byteStream().close();
          } catch (IOException ex) {
            ALog.e(CloverOkHttpClient.class, ex, "Tried to read response body second time");
          }
        }
      }
    }
  }

  private static void handleServiceUnavailable(InputStream inputStream, int statusCode,
      Response response2) throws IOException {
    // The method throws only when a non-empty Retry-After header is present; otherwise it returns
    // and the caller throws its own exception.
    String retryAfterStr = response2.header("Retry-After");
    if (retryAfterStr != null) {
      ALog.i(CloverOkHttpClient.class, "Retry-After : %s", retryAfterStr);
      if (!TextUtils.isEmpty(retryAfterStr)) {
        int seconds = 0;
        try {
          // The header is either a number of seconds or an HTTP date. A value that is not an
          // integer is parsed as a date relative to now, and a date in the past leaves seconds at
          // 0.
          int num = Integer.valueOf(retryAfterStr);
          seconds = num;
        } catch (NumberFormatException nfe) {
          long retryAfterMsec = AndroidHttpClient.parseDate(retryAfterStr) - System.currentTimeMillis();
          if (retryAfterMsec > 0) {
            seconds = (int) retryAfterMsec / 1000;
          }
        }
        // Example: 120 stays 120 and ends between 120 and 420 after the 0 to 300 seconds of
        // jitter. 10 is raised to 30, and a past date gives 0, which is also raised to 30. Only a
        // negative number such as -5 gives 0 with no jitter.
        if (seconds < 0) {
          seconds = 0; // retry URL just canceled
        } else {
          if (seconds < MIN_RETRY_AFTER) {
            seconds = MIN_RETRY_AFTER;
          } else if (seconds > MAX_RETRY_AFTER) {
            seconds = MAX_RETRY_AFTER;
          }
          // Sometime in the next 5 minutes
          seconds += sRandom.nextInt(301);
        }
        ALog.i(CloverOkHttpClient.class,
            "Received 503 Service Unavailable, will retry after: %s seconds",
            seconds);
        // The body is read to the end and closed here, so the caller's finally block only sees a
        // consumed stream.
        JsonHttpClientException exception = new JsonHttpClientException(statusCode,
            response2.message(), is2Str(inputStream, "utf-8"), seconds);
        throw exception;
      }
    }
  }

  private static <S> byte[] objectToJson(S o, Merchant m) {
    // Utils.updateBaseRequest receives the object and the merchant before the object is written,
    // so the JSON includes whatever that call changes.
    Utils.updateBaseRequest(o, m);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      Json.write(bos, o);
    } catch (IOException ioe) {
      // impossible
      throw new AppException("unexpected I/O error during json serialization", ioe);
    }
    return bos.toByteArray();
  }

  private NetworkErrorException newNetworkErrorException(Throwable cause)
      throws NetworkErrorException {
    // Throws instead of returning, so the throw at each call site is not reached; the cause is
    // kept only when Utils.isNetworkConnected reports a connection.
    if (Utils.isNetworkConnected(context)) {
      throw new NetworkErrorException(cause);
    } else {
      throw new NetworkErrorException();
    }
  }

  public static String is2Str(InputStream bis, String charset) throws IOException {
    ByteArrayOutputStream buff = new ByteArrayOutputStream();
    byte[] data = new byte[1024];
    try {
      int nbread = 0;
      // Reads in 1024-byte chunks until read returns 0 or -1, closes the stream even on failure,
      // then decodes all the bytes with the given charset.
      while ((nbread = bis.read(data, 0, data.length)) > 0) {
        buff.write(data, 0, nbread);
      }
    } finally {
      bis.close();
    }
    return new String(buff.toByteArray(), charset);
  }
}
