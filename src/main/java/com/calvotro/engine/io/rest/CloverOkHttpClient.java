/*
 * Sends GET, POST, PUT and DELETE requests through an OkHttpClient taken from DeviceService, and
 * turns each response into a string Result, a ResponseData, a JSON-decoded object or nothing.
 * Public helpers build a Request with makeRequest and pass it to the six-argument execute. That
 * method adds the token header, runs the call synchronously, and maps non-200 codes and I/O
 * failures to exceptions. Its finally block reports connectivity to DeviceService after every
 * call. A single shared instance is created lazily on first use.
 */
package com.calvotro.engine.io.rest;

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
import com.calvotro.engine.io.http.CloverHeader;
import com.calvotro.engine.sync.ResponseData;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Merchant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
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

@SuppressWarnings({"rawtypes", "unchecked"})
public class CloverOkHttpClient {

  // Lower bound, in seconds, that a parsed Retry-After value is raised to before jitter is added.
  public static final int MIN_RETRY_AFTER = 30; // for 503 status code
  // Upper bound, in seconds, for a parsed Retry-After value; larger values are cut to this before
  // jitter.
  public static final int MAX_RETRY_AFTER = 21600;  // 60*60*6 = 6 hour

  // Shared source of the 0 to 300 second jitter added to 503 retry delays.
  public static Random sRandom = new Random();

  // Turns a successful response into the caller's result type; the body stream is closed by
  // execute afterwards.
  private interface ResponseParser<T> {
    T parseResponse(Response response) throws IOException;
  }

  public enum Method {
    GET, POST, PUT, DELETE
  }

  // Plain JSON body type; makeRequest uses it when the mode flag is false.
  private final static MediaType MediaTypeJSON = MediaType.parse("application/json; charset=utf-8");
  // Used instead of the plain JSON type when the mode flag is true.
  private final static MediaType MediaTypeJSONEncrypted = MediaType.parse("application/json; charset=utf-8; encrypted=pgp");
  // Reads the whole body as a string and wraps it in a Result.
  public static final ResponseParser<Result<String>> STRING_PARSER = new ResponseParser<Result<String>>() {
    @Override
    public Result<String> parseResponse(Response response) throws IOException {
      return new Result(response.body().string());
    }};

  // Copies the headers into a map sized to the header count; a repeated header name keeps only its
  // last value. Body, headers and status code are kept together.
  public static final ResponseParser<ResponseData> RESPONSE_DATA_PARSER = new ResponseParser<ResponseData>(){
    @Override
    public ResponseData parseResponse(Response response) throws IOException {
      final Headers headers = response.headers();
      int responseCode = response.code();
      Map<String, String> responseHeaders = new HashMap<String, String>(headers.size());

      for (int i = 0; i < headers.size(); i++) {
        responseHeaders.put(headers.name(i), headers.value(i));
      }
      return new ResponseData(response.body().string(), responseHeaders, responseCode);
    }
  };

  // Ignores the body, for calls whose caller only needs an error to be thrown.
  public static final ResponseParser<Void> VOID_PARSER = new ResponseParser<Void>() {
    @Override
    public Void parseResponse(Response response) throws IOException {
      return null;
    }
  };

  // Volatile, so another thread that sees a non-null value also sees a fully built instance under
  // the double-checked locking below.
  private volatile static CloverOkHttpClient sInstance;
  // The context only matters on the first call, when it picks the DeviceService whose OkHttpClient
  // is shared.
  public static CloverOkHttpClient instance(Context context) {
    if (sInstance == null) {
      synchronized (CloverOkHttpClient.class) {
        if (sInstance == null) {
          sInstance = new CloverOkHttpClient(context);
        }
      }
    }
    return sInstance;
  }

  private OkHttpClient okHttpClient;

  private CloverOkHttpClient(Context context) {
    okHttpClient = DeviceService.getDeviceService(context).okHttpClient();
  }

  // Lets Utils update the base request data with the merchant before writing, so the merchant data
  // is part of the serialized bytes.
  private static <S> byte[] objectToJson(final S src, final Merchant merchant) {
    Utils.updateBaseRequest(src, merchant);
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      Json.write(baos, src);
    } catch (final IOException e) {
      // Serialization into memory should not fail on I/O, so the checked exception is wrapped in
      // an unchecked AppException.
      throw new AppException("unexpected I/O error during json serialization", e);
    }
    return baos.toByteArray();
  }

  // Never returns; both paths throw, and callers write throw only to satisfy the compiler. The
  // cause is kept only when the device reports a network connection.
  private static NetworkErrorException newNetworkErrorException(
      final Context context,
      final Throwable cause) throws NetworkErrorException {
    if (Utils.isNetworkConnected(context)) {
      throw new NetworkErrorException(cause);
    }
    throw new NetworkErrorException();
  }

  // The string content becomes bytes in the platform default charset, and authToken is sent as the
  // auth header.
  private Result<String> execute(final Context context, final Method method, final String url, final String content, String authToken, String merchantToken) {
    byte[] body = content != null ? content.getBytes() : null;
    final Request request = makeRequest(context, method, url, body, false, merchantToken, null);
    return execute(context, request, authToken, STRING_PARSER, ErrorResponse.class);
  }

  // Builds a parser that streams the body into the given type with Json.read, so the body is not
  // buffered as a string first.
  public static <T> ResponseParser<T> genericParser(final Class<T> responseType) {
    return new ResponseParser<T>() {
      @Override
      public T parseResponse(Response response) throws IOException {
        return Json.read(response.body().byteStream(), responseType);
      }
    };
  }

  // Same as the overload above, but also adds the caller's extra headers to the request.
  private Result<String> execute(final Context context, final Method method, final String url, final String content, String authToken, String merchantToken, Map<String, String> customHeaders) {
    byte[] body = content != null ? content.getBytes() : null;
    final Request request = makeRequest(context, method, url, body, false, merchantToken, customHeaders);
    return execute(context, request, authToken, STRING_PARSER, ErrorResponse.class);
  }

  // Unlike the string calls, the caller chooses throwRemoteException, so with false a 499 comes
  // back as ResponseData holding the code instead of an exception.
  public ResponseData executeResponseData(final Context context, final Method method, final String url, final String content, String authToken, String merchantToken, boolean throwRemoteException) {
    byte[] body = content != null ? content.getBytes() : null;
    final Request request = makeRequest(context, method, url, body, false, merchantToken, null);
    return execute(context, request, authToken, RESPONSE_DATA_PARSER, ErrorResponse.class, throwRemoteException);
  }

  private <S, T> T execute(final Context context, final Method method, final String url, final S object, final Class<T> responseType, final Class<? extends ErrorResponse> error, String merchantToken) {
    // The merchant is looked up by token only to build the body; a null object sends no body.
    byte[] body = object != null ? objectToJson(object, MerchantFactory.getByToken(context, merchantToken)) : null;
    Request request = makeRequest(context, method, url, body, false, null, null);
    // The merchant token goes in the auth-token parameter slot, so it becomes the header.
    return execute(context, request, merchantToken, genericParser(responseType), error);
  }

  // Remote 499 errors are always thrown on this path.
  private <T> T execute(final Context context, final Request request, String merchantToken, final ResponseParser<T> parser, final Class<? extends ErrorResponse> error) {
    return execute(context, request, merchantToken, parser, error, true);
  }

  // Sends raw bytes and drops the response; non-200 codes and I/O failures still surface as
  // exceptions.
  public void execute(Context context, Method method, String url, byte[] body, String authToken, boolean mode, String merchantToken, Map<String, String> customHeaders) {
    final Request request = makeRequest(context, method, url, body, mode, merchantToken, customHeaders);
    execute(context, request, authToken, VOID_PARSER, ErrorResponse.class);
  }

  private <T> T execute(final Context context, Request request, String merchantToken, final ResponseParser<T> parser, final Class<? extends ErrorResponse> error, boolean throwRemoteException) {
    // The token goes out as the auth token header, as DeviceService.execute sends it on the
    // Apache client.
    if (!TextUtils.isEmpty(merchantToken)) {
      request = request.newBuilder().header(CloverHeader.X_CLOVER_AUTH_TOKEN, merchantToken).build();
    }
    ALog.i(getClass(), "Starting %s to url: %s", request.method(), request.url());

    Response response = null;
    int responseCode = -1; // set to not connected before any error handling
    try {
      PLog.log("executing request under OkHttp");
      response = okHttpClient.newCall(request).execute();
      responseCode = response.code();
      ALog.i(getClass(), "Response code: %s", response.code());
      // 499 carries a remote error response body
      if (responseCode != HttpURLConnection.HTTP_OK && (responseCode != 499 || throwRemoteException)) {
        if (responseCode == 499) {
          throw new RemoteAppException(Json.read(response.body().byteStream(), error));
        }
        ALog.i(getClass(), "%s %s", Integer.toString(responseCode), response.message());
        if (responseCode == 503) {
          // Throws only when a non-empty Retry-After header exists; otherwise control falls
          // through to the generic exception below.
          handleServiceUnavailable(response.body().byteStream(), responseCode, response);
        }
        throw new JsonHttpClientException(responseCode, response.body().string());
      }
      return parser.parseResponse(response);
    } catch (SSLException | ConnectException | UnknownHostException ce) {
      ALog.e(getClass(), ce, "Exception occurred while processing request url: %s", request.url());
      DeviceService.getDeviceService(context).onDisconnected();
      throw newNetworkErrorException(context, ce);
    } catch (InterruptedIOException ie) {
      ALog.e(getClass(), ie, "Exception occurred while processing request url: %s", request.url());
      throw newNetworkErrorException(context, ie);
    } catch (IOException ex) {
      ALog.e(getClass(), ex, "Exception occurred while processing request url: %s", request.url());
      throw new AppException(ex);
    } finally {
      // Runs on every outcome: no response, 502 or 503 marks the device offline; any other code
      // marks it online if DeviceService accepts the transition for this URL.
      if (responseCode == -1 || responseCode == HttpURLConnection.HTTP_BAD_GATEWAY ||
          responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
        DeviceService.getDeviceService(context).onDisconnected();
      } else if (DeviceService.getDeviceService(context).allowConnectionStatusTransition(request.url().toString(), true)){
        DeviceService.getDeviceService(context).onConnected();
      }

      // Closes the body stream even when a parser or error path already read it, so the connection
      // is released.
      if (response != null && response.body().byteStream() != null) {
        try {
          response.body().byteStream().close(); // Can only read the body once.
        } catch (IOException ioe) {
          ALog.e(getClass(), ioe, "Tried to read response body second time");  // Shouldn't ever happen
        }
      }
    }
  }

  // With no Retry-After header it returns and the caller throws a plain JsonHttpClientException.
  // An empty header also ends without throwing.
  private static void handleServiceUnavailable(InputStream responseBody, int responseCode, Response response) throws IOException {
    String retryAfterData = response.header("Retry-After");
    if (retryAfterData == null) {
      return;
    }
    ALog.i(CloverOkHttpClient.class, "Retry-After : %s", retryAfterData);
    if (!TextUtils.isEmpty(retryAfterData)) {
      int retryAfterSeconds;
      try {
        // A numeric header is read as seconds; anything else is parsed as an HTTP date below.
        retryAfterSeconds = Integer.valueOf(retryAfterData);
      } catch (NumberFormatException e) {
        // compute the number of seconds between now and
        // the retry-after date
        long retryAfterMillis = AndroidHttpClient.parseDate(retryAfterData)
            - System.currentTimeMillis();
        // A date already in the past gives 0 seconds.
        retryAfterSeconds = retryAfterMillis > 0 ? (int) (retryAfterMillis / 1000) : 0;
      }
      // Example: "10" becomes 30, "100000" becomes 21600, and a random 0 to 300 is then added. A
      // negative number such as "-5" gets no jitter and ends as 0.
      if (retryAfterSeconds >= 0) {
        if (retryAfterSeconds < CloverOkHttpClient.MIN_RETRY_AFTER) {
          retryAfterSeconds = CloverOkHttpClient.MIN_RETRY_AFTER;
        } else if (retryAfterSeconds > CloverOkHttpClient.MAX_RETRY_AFTER) {
          retryAfterSeconds = CloverOkHttpClient.MAX_RETRY_AFTER;
        }
        // distribute retries by extending retry window up to 5 minutes
        retryAfterSeconds += CloverOkHttpClient.sRandom.nextInt(60 * 5 + 1);
      } else {
        retryAfterSeconds = 0;
      }
      ALog.i(CloverOkHttpClient.class,
          "Received 503 Service Unavailable, will retry after: %s seconds",
          retryAfterSeconds);
      // Reads the body as UTF-8 text and carries the computed delay to the caller in the
      // exception.
      throw new JsonHttpClientException(responseCode, response.message(),
          is2Str(responseBody, "utf-8"), retryAfterSeconds);
    }
  }

  // Reads the whole stream into memory in 1024-byte chunks and decodes it with the given charset.
  // The stream is closed even if reading fails.
  public static String is2Str(InputStream is, String charset) throws IOException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    try {
      // Stops at the first read that returns 0 or -1.
      for (int len; (len = is.read(buffer, 0, buffer.length)) > 0; ) {
        byteOut.write(buffer, 0, len);
      }
    } finally {
      is.close();
    }
    return new String(byteOut.toByteArray(), charset);
  }

  // Only method, url, content, mode and custom shape the request; auth headers are added later by
  // execute.
  public Request makeRequest(Context context,
                             final Method method,
                             final String url,
                             final byte[] content,
                             final boolean mode,
                             final String authToken,
                             final Map<String, String> custom) {

    Request.Builder builder = new Request.Builder().url(url);

    // OkHttp builders default to GET, so nothing is set for it.
    if(method == Method.GET) {
      // do nothing
    } else if(method == Method.DELETE) {
      builder.delete();
    } else if(method == Method.POST) {
      // The mode flag picks the encrypted JSON media type over plain JSON for the same bytes.
      builder.post(RequestBody.create(mode ? MediaTypeJSONEncrypted : MediaTypeJSON, content));
    } else if(method == Method.PUT) {
      builder.put(RequestBody.create(mode ? MediaTypeJSONEncrypted : MediaTypeJSON, content));
    } else {
      // Reached only for a null method, since the other branches cover every enum value.
      throw new UnsupportedOperationException("invalid HTTP method: " + method);
    }
    if (custom != null) {
      for (Map.Entry<String, String> entry : custom.entrySet()) {
        // addHeader appends, so a name already on the request is sent twice rather than replaced.
        builder.addHeader(entry.getKey(), entry.getValue());
      }
    }
    return builder.build();
  }

  // authToken becomes the auth header; merchantToken reaches makeRequest, which does not use it.
  public Result<String> post(final Context context, final String url, final String content, final String authToken, String merchantToken) {
    return execute(context, Method.POST, url, content, authToken, merchantToken);
  }

  public Result<String> put(final Context context, final String url, final String content, String merchantToken) {
    // The token passed here is sent as the auth header.
    return execute(context, Method.PUT, url, content, merchantToken, null);
  }

  public Result<String> get(final Context context, final String url, String merchantToken) {
    return execute(context, Method.GET, url, null, merchantToken, null);
  }

  // Serializes the object to JSON and decodes a 200 body into responseType; a 499 becomes
  // RemoteAppException carrying an ErrorResponse.
  public <S, T> T post(final Context context, final String url, final S object, final Class<T> responseType, String merchantToken) {
    return execute(context, Method.POST, url, object, responseType, ErrorResponse.class, merchantToken);
  }

  public <S, T> T put(final Context context, final String url, final S object, final Class<T> responseType, String merchantToken) {
    return execute(context, Method.PUT, url, object, responseType, ErrorResponse.class, merchantToken);
  }

  public <T> T get(final Context context, final String url, final Class<T> responseType, String merchantToken) {
    // The cast makes the body type Object; a null object sends no body.
    return execute(context, Method.GET, url, (Object) null, responseType, ErrorResponse.class, merchantToken);
  }

  public void delete(final Context context, final String url, String merchantToken) {
    // Any 200 body is decoded as CoreBaseRequest and dropped; only failures reach the caller.
    execute(context, Method.DELETE, url, (Object) null, CoreBaseRequest.class, ErrorResponse.class, merchantToken);
  }

}
