/*
 * Sends JSON-encoded HTTP requests and turns the replies into strings, typed objects, raw response
 * data or nothing. When a feature flag is enabled, each public entry point hands its call to
 * CloverOkHttpClient. Otherwise makeRequest builds an Apache request: it sets gzip, timestamp,
 * user-agent and extra headers, and for POST and PUT setEntity attaches the body, gzipped when
 * large. The core execute then sends it through DeviceService and chooses a ResponseParser or an
 * exception from the status code. The static fetched flag and its lock are shared by every caller,
 * and the flag check refuses to run on the main thread until a fetch has succeeded.
 */
package com.calvotro.engine.io.http;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.common.AppException;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.message.ErrorResponse;
import com.calvotro.common.util.Utils;
import com.calvotro.core.CoreBaseRequest;
import com.calvotro.engine.DeviceService;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.io.rest.CloverOkHttpClient;
import com.calvotro.engine.sync.ResponseData;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.merchant.FeatureFlagName;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Every member is static, so the class keeps no per-instance state and all callers share the
 * feature-flag and random state below.
 */
public class JsonHttpClient {
  private static final String CONTENT_ENCODING = "Content-Encoding";
  /**
   * MIN_RETRY_AFTER and MAX_RETRY_AFTER bound the Retry-After delay; 6 * 3600 is 21600 seconds, so
   * any larger server value is cut down to that before jitter is added.
   */
  public static final int MIN_RETRY_AFTER = 30; // seconds
  public static final int MAX_RETRY_AFTER = 6 * 3600; // seconds
  /**
   * Supplies the 0 to 300 second jitter that handleServiceUnavailable adds after clamping.
   */
  public static Random sRandom = new Random();

  private static final String CONTENT_TYPE = "Content-Type";
  /**
   * Request bodies longer than this many bytes are gzipped; a body of exactly 400 bytes is sent as
   * is.
   */
  private static final int COMPRESS_LIMIT = 400;
  /**
   * Becomes true only after a feature-flag fetch completes without an exception; after that,
   * isOkHttpFeatureFlagEnabled stops fetching and only reads the connector's stored flag.
   */
  private static boolean sFeatureFlagFetched = false;
  /**
   * Keeps only one thread at a time inside the blocking feature-flag fetch.
   */
  private static ReentrantLock sLock = new ReentrantLock();

  public enum Method {
    GET, POST, PUT, DELETE
  }

  /**
   * Fills the merchant-dependent base-request fields on the object before serializing it, so the
   * bytes sent include them; a write error on the in-memory stream is rethrown unchecked as
   * AppException.
   */
  private static <S>  byte[] objectToJson(final S object, final Merchant merchant) {
    Utils.updateBaseRequest(object, merchant);
    final ByteArrayOutputStream json = new ByteArrayOutputStream();
    try {
      Json.write(json, object);
    } catch ( IOException e ) {
      throw new AppException("unexpected I/O error during json serialization", e);
    }

    return json.toByteArray();
  }

  /**
   * The gzip stream must be closed before toByteArray, because closing it writes the remaining
   * compressed data and trailer; reading the array earlier would give truncated gzip.
   */
  private static byte[] compress( final byte[] bytes ) {
    final ByteArrayOutputStream array = new ByteArrayOutputStream();
    try {
      final GZIPOutputStream gzip = new GZIPOutputStream(array);
      gzip.write(bytes);
      gzip.close();
    } catch ( IOException e ) {
      throw new AppException("unexpected I/O error during gzip compression", e);
    }

    return array.toByteArray();
  }

  /**
   * The GZIPInputStream constructor reads the gzip header right away, so a bad header fails here;
   * the failure is logged one stack frame per line and null is returned in place of a stream.
   */
  private static InputStream decompress( final InputStream zipped ) {
    try {
      return new GZIPInputStream(zipped);
    } catch ( Exception e ) {
      for ( StackTraceElement ste : e.getStackTrace() )
        ALog.e(JsonHttpClient.class, "%sn", ste);
      return null;
    }
  }

  /**
   * Turns a response and its already decoded body stream into a value; the core execute calls it
   * only for status 200, or for 499 when postDebugTrace is false.
   */
  private interface ResponseParser<T> {
    T parseResponse( HttpResponse response, InputStream in ) throws IOException;
  }

  /**
   * Logs the full exchange. Reading the body for the log uses up the stream, so the text is
   * wrapped in a new ByteArrayInputStream and returned for parsing to continue; the result is null
   * when the body could not be read.
   */
  private static InputStream postDebugTrace( final HttpUriRequest request,
      final HttpResponse response, final InputStream in
  ) {
    InputStream result = null;
    ALog.i(JsonHttpClient.class, "------------------------------------------------------------");
    ALog.i(JsonHttpClient.class, "%s %s", request.getMethod(), request.getURI());
    for ( Header header : request.getAllHeaders() )
      ALog.i(JsonHttpClient.class, "%s : %s", header.getName(), header.getValue());
    ALog.i(JsonHttpClient.class, " ");
    if ( request instanceof HttpEntityEnclosingRequest ) {
      final HttpEntityEnclosingRequest enclosing = (HttpEntityEnclosingRequest) request;
      final HttpEntity entity = enclosing.getEntity();
      if ( entity != null ) {
        final String requestBody;
        if ( entity.isRepeatable() ) {
          // Sizes the buffer from the entity's declared length, which is known for the
          // ByteArrayEntity bodies that setEntity builds.
          final ByteArrayOutputStream out = new ByteArrayOutputStream((int) entity.getContentLength());
          try {
            entity.writeTo(out);
          } catch ( IOException e ) {
            ALog.i(JsonHttpClient.class, e, "unable to copy request entity");
          }

          // Decoded with the platform default charset, as is the re-encoding of the response text
          // below.
          requestBody = out.toString();
        } else {
          requestBody = "<non-repeatable request entity>";
        }

        ALog.i(JsonHttpClient.class, "%s", requestBody);
      }
    }

    ALog.i(JsonHttpClient.class, "------------------------------------------------------------");
    ALog.i(JsonHttpClient.class, "responseStatusCode %s", response.getStatusLine().getStatusCode());
    for ( Header header : response.getAllHeaders() )
      ALog.i(JsonHttpClient.class, "%s : %s", header.getName(), header.getValue());

    String responseBody = null;
    try {
      responseBody = is2Str(in, response);
    } catch ( IOException e ) {
      e.printStackTrace();
    }

    if ( responseBody == null ) {
      responseBody = " ";
    } else {
      result = new ByteArrayInputStream(responseBody.getBytes());
    }

    ALog.i(JsonHttpClient.class, "");
    // Splits the body into 4000-character log lines; for a length of 9500 the loop prints 0-4000
    // and 4000-8000, and the tail prints 8000-9500.
    final int lineLength = 4000;
    int idx = 0;
    int len = responseBody.length();
    ALog.i(JsonHttpClient.class, "[response.length=%s]", len);
    while ( (idx + lineLength) < len ) {
      ALog.i(JsonHttpClient.class, "%s", responseBody.substring(idx, idx + lineLength));
      idx += lineLength;
    }
    if ( idx < len ) {
      ALog.i(JsonHttpClient.class, "%s", responseBody.substring(idx));
    }
    ALog.i(JsonHttpClient.class, "------------------------------------------------------------");
    return result;
  }

  /**
   * Never returns normally: it always throws, attaching the cause only when the device reports a
   * network connection, so callers write "throw newNetworkErrorException(...)" to satisfy the
   * compiler.
   */
  private static NetworkErrorException newNetworkErrorException( final Context context, final Throwable cause ) throws NetworkErrorException {
    if ( Utils.isNetworkConnected(context) )
      throw new NetworkErrorException(cause);
    else
      throw new NetworkErrorException();
  }

  /**
   * Reads the body as JSON into responseType and ignores the status and headers.
   */
  public static <T> ResponseParser<T> genericParser( final Class<T> responseType ) {
    return new ResponseParser<T>() {
      @Override
      public T parseResponse( HttpResponse response, InputStream in ) throws IOException {
        return Json.read(in, responseType);
      }
    };
  }

  /**
   * Decodes the body with the charset from Content-Type, or UTF-8 by default; a null stream gives
   * a Result holding null.
   */
  public static final ResponseParser<Result<String>> STRING_PARSER = new ResponseParser<Result<String>>() {
    @Override
    public Result<String> parseResponse( HttpResponse response, InputStream in ) throws IOException {
      return new Result<String>(is2Str(in, response));
    }
  };

  /**
   * Keys headers by name in a HashMap, so when a header name repeats only its last value is kept.
   */
  public static final ResponseParser<ResponseData> RESPONSE_DATA_PARSER = new ResponseParser<ResponseData>() {
    @Override
    public ResponseData parseResponse( HttpResponse response, InputStream in ) throws IOException {
      final Header[] headersArray = response.getAllHeaders();
      final String responseString = is2Str(in, response);
      final int responseStatusCode = response.getStatusLine().getStatusCode();
      final Map<String, String> responseHeaders = new HashMap<String, String>();

      if ( headersArray != null && headersArray.length > 0 ) {
        for ( Header header : headersArray )
          responseHeaders.put(header.getName(), header.getValue());
      }

      return new ResponseData(responseString, responseHeaders, responseStatusCode);
    }
  };

  /**
   * Leaves the body unread; the core execute's finally block still consumes and closes it.
   */
  public static final ResponseParser<Void> VOID_PARSER = new ResponseParser<Void>() {
    @Override
    public Void parseResponse( HttpResponse response, InputStream in ) throws IOException { return null; }
  };

  /**
   * Converts the JSON text with the platform default charset and passes a null context to
   * makeRequest, so no PGP content type is set.
   */
  private static Result<String> execute( final Context context, Method method,
      final String url, final String json, final String accessToken, final String userAgent
  ) {
    return execute(context, makeRequest(null, method, url, json != null ? json.getBytes() : null, false, userAgent, null), accessToken, STRING_PARSER, ErrorResponse.class);
  }

  private static Result<String> execute( final Context context, Method method,
      final String url, final String json, final String accessToken, final String userAgent, final Map<String, String> headers
  ) {
    return execute(context, makeRequest(null, method, url, json != null ? json.getBytes() : null, false, userAgent, headers), accessToken, STRING_PARSER, ErrorResponse.class);
  }

  /**
   * The method is matched to CloverOkHttpClient.Method by name. On the Apache path,
   * usePgpForRequest becomes the core execute's postDebugTrace argument, so when it is false a 499
   * goes to RESPONSE_DATA_PARSER instead of raising RemoteAppException.
   */
  public static ResponseData executeResponseData( final Context context, Method method,
      final String url, final String json, final String accessToken, final String userAgent, final boolean usePgpForRequest) {
    final byte[] rawData = (json != null) ? json.getBytes() : null;
    if(isOkHttpFeatureFlagEnabled(context)) {
      return CloverOkHttpClient.instance(context).executeResponseData(context, CloverOkHttpClient.Method.valueOf(method.name()), url, json, accessToken, userAgent, usePgpForRequest);
    }
    return execute(context, makeRequest(null, method, url, rawData, false, userAgent, null), accessToken, RESPONSE_DATA_PARSER, ErrorResponse.class, usePgpForRequest);
  }

  /**
   * A null request object sends no body; otherwise it is serialized using the merchant found for
   * the access token.
   */
  private static <S, T> T execute( final Context context, Method method, final String url, final S request, final Class<T> response, final Class<? extends ErrorResponse> error, final String accessToken ) {
    return execute(context, makeRequest(null, method, url, request != null ? objectToJson(request, MerchantFactory.getByToken(context, accessToken)) : null, false, null, null), accessToken, genericParser(response), error);
  }

  /**
   * Passes postDebugTrace as true, so a 499 from these callers is always read as an error body and
   * thrown.
   */
  private static <T> T execute( final Context context, HttpUriRequest request, final String accessToken, final ResponseParser<T> response, final Class<? extends ErrorResponse> error) {
    return execute(context, request, accessToken, response, error, true);
  }

  /**
   * Unlike the string overloads, this one passes the context and postVasDataEnabled to
   * makeRequest, where the flag selects the encrypted=pgp Content-Type.
   */
  public static void execute(final Context context, Method method, final String url, final byte[] body, final String accessToken, final boolean postVasDataEnabled, String userAgent, Map<String, String> headers) {
    if(isOkHttpFeatureFlagEnabled(context)) {
      CloverOkHttpClient.instance(context).execute(context, CloverOkHttpClient.Method.valueOf(method.name()), url, body, accessToken, postVasDataEnabled, userAgent, headers);
    } else {
      execute(context, makeRequest(context, method, url, body, postVasDataEnabled, userAgent, headers), accessToken, VOID_PARSER, ErrorResponse.class);
    }
  }

  /**
   * Sends the request and either returns the parser's value or throws; the response entity and
   * stream are released in every case.
   */
  private static <T> T execute( final Context context, HttpUriRequest request, final String accessToken, final ResponseParser<T> response, final Class<? extends ErrorResponse> error, final boolean postDebugTrace ) {
    final DeviceService deviceService = DeviceService.getDeviceService(context);

    HttpEntity entity = null;
    InputStream responseContent = null;
    ALog.i(JsonHttpClient.class, "Starting %s to url: %s", request.getMethod(), request.getURI());
    final long now = System.currentTimeMillis();

    try {
      final HttpResponse httpResponse = deviceService.execute(request, accessToken);
      final int statusCode = httpResponse.getStatusLine().getStatusCode();
      ALog.i(JsonHttpClient.class, "%s to url: %s took: %s ms", request.getMethod(), request.getURI(), String.valueOf(System.currentTimeMillis() - now));
      entity = httpResponse.getEntity();
      // Holds the body stream after gzip decoding; it is null if the gzip header could not be
      // read.
      responseContent = getResponseContent(httpResponse);

      // With verbose logging on for the "JsonHttpClient" tag, the stream is swapped for the
      // buffered copy made by postDebugTrace.
      if ( Log.isLoggable("JsonHttpClient", Log.VERBOSE) ) {
        responseContent = postDebugTrace(request, httpResponse, responseContent);
      }


      // Example: 200 is parsed; 499 is parsed only when postDebugTrace is false; 503 or 404 throws
      // JsonHttpClientException with the body text; 499 with postDebugTrace true is read as the
      // error type and thrown as RemoteAppException.
      if ( statusCode == HttpStatus.SC_OK || (statusCode == 499 && !postDebugTrace) ) {
        return response.parseResponse(httpResponse, responseContent);
      } else if ( statusCode != 499 ) {
        ALog.i(JsonHttpClient.class, "%s %s", Integer.toString(statusCode), httpResponse.getStatusLine().getReasonPhrase());

        // Throws only when a non-empty Retry-After header is present; otherwise control reaches
        // the generic exception below.
        if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
          handleServiceUnavailable(responseContent, statusCode, httpResponse);
        }

        throw new JsonHttpClientException(statusCode, is2Str(responseContent, "utf-8"));
      } else {
        throw new RemoteAppException(Json.read(responseContent, error));
      }
    } catch ( SSLException e ) {
      throw newNetworkErrorException(context, e);
    } catch ( HttpHostConnectException e ) {
      throw newNetworkErrorException(context, e);
    } catch ( UnknownHostException e ) {
      throw newNetworkErrorException(context, e);
    } catch ( InterruptedIOException e ) {
      throw newNetworkErrorException(context, e);
    } catch ( IOException e ) {
      // Any other I/O failure, including one raised while parsing the body, is wrapped as
      // AppException.
      throw new AppException(e);
    } finally {
      // Runs after a successful parse as well, consuming whatever body is left so the underlying
      // connection is released.
      if ( entity != null ) {
        try {
          entity.consumeContent();
        } catch ( IOException ioe ) {
          // ignore
        }
      }

      if ( responseContent != null ) {
        try {
          responseContent.close();
        } catch ( IOException e ) {
          // ignore
        }
      }
    }
  }

  /**
   * Expects the response to carry an entity. Any Content-Encoding value containing "gzip" causes
   * the stream to be decoded, and a bad gzip header yields null.
   */
  public static InputStream getResponseContent(HttpResponse response) throws IOException {
    final InputStream inputStream = response.getEntity().getContent();
    final Header contentEncoding = response.getFirstHeader(CONTENT_ENCODING);
    return (contentEncoding != null && contentEncoding.getValue().contains("gzip")) ?
            decompress(inputStream) :
            inputStream;
  }

  /**
   * GET and DELETE ignore the body bytes. Headers are set with setHeader, which replaces earlier
   * values, so extraHeaders, applied last, can override any header set before them.
   */
  private static HttpUriRequest makeRequest( Context context, Method method, final String url, final byte[] json, final boolean postVasDataEnabled, String userAgent, Map<String, String> extraHeaders) {
    HttpUriRequest result;
    switch( method ) {
      case GET:
        result = new HttpGet(url);
        break;
      case DELETE:
        result = new HttpDelete(url);
        break;
      case POST:
        result = setEntity(new HttpPost(url), json, postVasDataEnabled);
        break;
      case PUT:
        result = setEntity(new HttpPut(url), json, postVasDataEnabled);
        break;
      default:
        throw new UnsupportedOperationException("invalid HTTP method: " + method);
    }

    // Lets the server gzip its reply; getResponseContent undoes this using the Content-Encoding
    // header.
    result.setHeader("Accept-Encoding", "gzip");

    // add a device timestamp header
    result.setHeader("X-Clover-Time", Long.toString(System.currentTimeMillis()));

    if (!TextUtils.isEmpty(userAgent)) {
      // Prefixes the caller's agent with the device version code, so it needs a context that
      // DeviceService can resolve.
      result.setHeader("User-Agent", "clover/A/" + DeviceService.getDeviceService(context).getVersionCode() + " " + userAgent);
    }
    if (extraHeaders != null) {
      for (Map.Entry<String, String> entry : extraHeaders.entrySet()) {
        result.setHeader(entry.getKey(), entry.getValue());
      }
    }

    return result;
  }

  private static <T extends HttpEntityEnclosingRequest> T setEntity( final T request, final byte[] json, final boolean usePgpForRequest) {
    // The body must not be null; a 401-byte body is gzipped and marked with Content-Encoding,
    // while 400 bytes are sent raw.
    if(json.length > COMPRESS_LIMIT) {
      request.setHeader(CONTENT_ENCODING, "gzip");
      request.setEntity(new ByteArrayEntity(compress(json)));
    } else {
      request.setEntity(new ByteArrayEntity(json));
    }
    // Receives makeRequest's postVasDataEnabled and adds the encrypted=pgp parameter to the JSON
    // content type.
    if (usePgpForRequest) {
      request.setHeader(CONTENT_TYPE, "application/json; charset=\"UTF-8\"; encrypted=pgp");
    } else {
      request.setHeader(CONTENT_TYPE, "application/json; charset=\"UTF-8\"");
    }
    return request;
  }
  
  /**
   * Like every public wrapper below, it checks the feature flag first, so it can block on the
   * first fetch and throws on the main thread until a fetch has succeeded.
   */
  public static Result<String> post( final Context context, final String url, final String json, final String accessToken, final String userAgent ) {
    if(isOkHttpFeatureFlagEnabled(context)) {
      return CloverOkHttpClient.instance(context).post(context, url, json, accessToken, userAgent);
    }
    return execute(context, Method.POST, url, json, accessToken, userAgent);
  }

  /**
   * Sends no User-Agent header, because the user agent passed down is null.
   */
  public static Result<String> put( final Context context, final String url, final String json, final String accessToken ) {
    if(isOkHttpFeatureFlagEnabled(context)) {
      return CloverOkHttpClient.instance(context).put(context, url, json, accessToken);
    }
    return execute(context, Method.PUT, url, json, accessToken, null);
  }

  /**
   * A GET carries no body, so the null JSON is never converted.
   */
  public static Result<String> get( final Context context, final String url, final String accessToken ) {
    if(isOkHttpFeatureFlagEnabled(context)) {
      return CloverOkHttpClient.instance(context).get(context, url, accessToken);
    }
    return execute(context, Method.GET, url, null, accessToken, null);
  }

  /**
   * Typed variant: the request object is serialized with the merchant for the access token, and a
   * 200 body is read into the response class.
   */
  public static <S, T> T post( final Context context, final String url, final S request, final Class<T> response, final String accessToken ) {
    if(isOkHttpFeatureFlagEnabled(context)) {
      return CloverOkHttpClient.instance(context).post(context, url, request, response, accessToken);
    }
    return execute(context, Method.POST, url, request, response, ErrorResponse.class, accessToken);
  }

  public static <S, T> T put( final Context context, final String url, final S request, final Class<T> response, final String accessToken ) {
    if(isOkHttpFeatureFlagEnabled(context)) {
      return CloverOkHttpClient.instance(context).put(context, url, request, response, accessToken);
    }
    return execute(context, Method.PUT, url, request, response, ErrorResponse.class, accessToken);
  }

  /**
   * A 499 body under these typed calls is read as ErrorResponse and thrown as RemoteAppException.
   */
  public static <T> T get( final Context context, final String url, final Class<T> response, final String accessToken ) {
    if(isOkHttpFeatureFlagEnabled(context)) {
      return CloverOkHttpClient.instance(context).get(context, url, response, accessToken);
    }
    return execute(context, Method.GET, url, null, response, ErrorResponse.class, accessToken);
  }

  /**
   * The body of a successful delete is parsed as CoreBaseRequest and then discarded.
   */
  public static void delete( final Context context, final String url, final String accessToken ) {
    if(isOkHttpFeatureFlagEnabled(context)) {
      CloverOkHttpClient.instance(context).delete(context, url, accessToken);
    } else {
      execute(context, Method.DELETE, url, null, CoreBaseRequest.class, ErrorResponse.class, accessToken);
    }
  }

  /**
   * Copies the stream in 1024-byte chunks until read returns 0 or less, and always closes it. The
   * core execute's finally block therefore closes an already closed stream, and an unknown
   * encoding name raises UnsupportedEncodingException.
   */
  public static String is2Str( final InputStream in, final String encoding) throws IOException {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int read;

    try {
      while ((read = in.read(buffer, 0, buffer.length)) > 0) {
        result.write(buffer, 0, read);
      }
    } finally {
      in.close();
    }
    return new String(result.toByteArray(), encoding);
  }

  /**
   * Takes the charset parameter from the first Content-Type element; for "application/json;
   * charset=ISO-8859-1" it decodes as ISO-8859-1, and without the parameter it uses UTF-8. A null
   * stream gives null.
   */
  private static String is2Str( final InputStream in, final HttpResponse response) throws IOException {
    if(in != null) {
      String encoding = "UTF-8";
      HttpEntity entity = response.getEntity();
      if (entity.getContentType() != null) {
        final HeaderElement[] headerElements = entity.getContentType().getElements();
        if (headerElements.length > 0) {
          final NameValuePair contentTypeValuePair = headerElements[0].getParameterByName("charset");
          if (contentTypeValuePair != null) {
            encoding = contentTypeValuePair.getValue();
            // safety net in case encoding is null
            if (encoding == null) {
              encoding = "UTF-8";
            }
          }
        }
      }
      return is2Str(in, encoding);
    } else {
      return null;
    }
  }

  /**
   * Reads Retry-After either as whole seconds or as an HTTP date and throws
   * JsonHttpClientException carrying the retry delay; without a non-empty header it returns and
   * lets the caller throw.
   */
  private static void handleServiceUnavailable(InputStream httpResponse, final int statusCode, final HttpResponse response) throws IOException {
    int randMilliSeconds = 0;
    final Header retryAfterHeader = response.getFirstHeader("Retry-After");
    if (retryAfterHeader != null)  {
      final String retryAfter = retryAfterHeader.getValue();
      ALog.i(JsonHttpClient.class, "Retry-After : %s", retryAfter);

      if (!TextUtils.isEmpty(retryAfter)) {
        int seconds = 0;
        try {
          seconds = Integer.valueOf(retryAfter);
        } catch (NumberFormatException ex) {
          // A date in the past gives a delta of 0 or less, which leaves seconds at 0, and the
          // clamp below raises that to 30.
          long delta = AndroidHttpClient.parseDate(retryAfter) - System.currentTimeMillis();
          if (delta > 0L) {
            seconds = (int) (delta / 1000);
          }
        }

        // A negative integer such as "-5" skips the clamp and jitter, so a delay of 0 is thrown.
        if (seconds >= 0) {
          if (seconds < MIN_RETRY_AFTER) {
            seconds = MIN_RETRY_AFTER;
          } else if (seconds > MAX_RETRY_AFTER) {
            seconds = MAX_RETRY_AFTER;
          }
          // nextInt(301) gives 0 to 300 inclusive, so a header of "10" yields 30 to 330, and
          // "100000" yields 21600 to 21900; the stored value is in seconds.
          randMilliSeconds = (seconds + sRandom.nextInt(301)); // jitter
        }

        ALog.i(JsonHttpClient.class, "received 503 Service Unavailable, will retry after: %s seconds", randMilliSeconds);
        // The 503 body is read here, so the stream is already used up if control ever reached the
        // caller's generic exception.
        throw new JsonHttpClientException(statusCode, is2Str(httpResponse, "utf-8"), null, randMilliSeconds);
      }
    }
  }

  public static boolean isOkHttpFeatureFlagEnabled(Context context) {
    // avoid fetching everytime, since we'll be setting it once in life time of a process.
    // there might be a brief period when its being updated, so we synchronized to avoid perform updates
    if(!sFeatureFlagFetched) {
      // ensure that no network call is made in main thread
      if (Looper.myLooper() == Looper.getMainLooper()) {
        // Fails fast instead of doing a blocking fetch on the main thread; once the flag is
        // fetched, main-thread calls get past this check.
        throw new RuntimeException("network call cannot be made on main thread");
      }

      sLock.lock();
      try {
        // If the fetch throws, the fetched flag stays false, so the next call off the main thread
        // tries again.
        FeatureFlagsConnector.getInstance(context).blockingFetchFeatureFlags();
        sFeatureFlagFetched = true;
      } catch(Exception e) {
        ALog.e(JsonHttpClient.class, e, "Fetching feature flag USE_OKHTTP failed");
      } finally {
        sLock.unlock();
      }
    }
    // Reads the connector's current value even when the fetch just failed, so the answer then
    // depends on whatever state the connector holds.
    return FeatureFlagsConnector.getInstance(context).isFeatureFlagEnabled(FeatureFlagName.USE_OKHTTP.name());
  }
}
