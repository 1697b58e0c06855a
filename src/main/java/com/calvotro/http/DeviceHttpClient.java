/*
 * Wraps an Apache HttpClient that uses a bounded, thread-safe connection pool, passes every call
 * through to it, and logs each execute's request line with its elapsed milliseconds. newInstance
 * reads the target, timeouts and package version from CloverConfig and builds the protocol
 * parameters and a scheme registry. The private constructor then builds a DefaultHttpClient whose
 * processor adds a request interceptor and a logging response interceptor. The request interceptor
 * stamps device, token, merchant, request id, time and serial headers, and strips the identifying
 * ones when plain HTTP is not allowed. The static fields isProdTarget, isLocalTarget and
 * sComponentName are shared by all instances and are overwritten by each newInstance call; close
 * shuts the pool down.
 */
package com.calvotro.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.common.util.SystemProperties;
import com.calvotro.core.AcceptLanguage;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class DeviceHttpClient extends DeviceClient implements Closeable, org.apache.http.client.HttpClient {
  private static final String TAG = "DeviceHttpClient";

  private static final HttpVersion HTTP_VERSION = HttpVersion.HTTP_1_1;

  /**
   * Gates header logging, and together with VERBOSE loggability also gates body logging, in both
   * logRequest and logResponse.
   */
  private static final boolean IS_ENG_BUILD = "eng".equals(Build.TYPE);

  
  /**
   * Static, so the most recent newInstance call decides these values for every live client; the
   * request interceptor reads both when deciding whether identifying headers may go over plain
   * HTTP.
   */
  private static boolean isProdTarget = true; //default to true
  private static boolean isLocalTarget = false; //default to false

  private static final String CHARSET = "UTF-8";
  /**
   * Pool limits: with 3 per route and 5 in total, one host can hold at most 3 pooled connections
   * while two hosts together hold at most 5.
   */
  private static final int MAX_CONNECTIONS_PER_ROUTE = 3;
  private static final int MAX_TOTAL_CONNECTIONS = 5;
  private static final int SOCKET_BUFFER_SIZE = 8192;
  /**
   * Defaults in milliseconds, used only when the config has no timeout_connect or timeout_read
   * value.
   */
  private static final int CONNECT_TIMEOUT = 60000;
  private static final int READ_TIMEOUT = 60000;
  private static final boolean STALE_CHECKING_ENABLED = true;
  private static final boolean FOLLOW_REDIRECT = false;
  /**
   * Maximum time to keep an HTTP connection alive.
   */
  private static final int IDLE_TIMEOUT = 15 * 1_000;

  public static final String X_CLOVER_DEVICE = "X-Clover-Device";
  public static final String X_CLOVER_AUTH_TOKEN = "X-Clover-Auth-Token";
  public static final String X_CLOVER_REQUEST_ID = "X-Clover-Request-Id";
  public static final String X_CLOVER_TIME = "X-Clover-Time";
  public static final String X_CLOVER_DEVICE_SERIAL = "X-Clover-Device-Serial";
  public static final String X_CLOVER_ACCOUNT_ID = "X-Clover-Account-Id";
  public static final String X_CLOVER_MERCHANT_ID = "X-Clover-Merchant-Id";
  public static final String X_CLOVER_ASYNC = "X-Clover-Async";
  /**
   * Header to indicate testing
   */
  public static final String X_CLOVER_PAY_TESTING = "X-Clover-Pay-Testing";

  public static final String X_CLOVER_REQUEST_AGE = "X-Clover-Request-Age";

  /**
   * Simple class name of the Context handed to the most recent newInstance; every log line from
   * logInfo, logDebug and the interceptor is prefixed with it.
   */
  private static String sComponentName;

  private static final SecureRandom sSecureRandom = new SecureRandom();

  static {
    // Create an empty byte array
    byte[] seed = {};

    // Prime the shared SecureRandom instance
    sSecureRandom.nextBytes(seed);
  }

  /**
   * Built once at class load, e.g. a model "Pixel 3" becomes "clover/A/Pixel%203/<build id>";
   * getHttpParams appends a space and the package name with its version.
   */
  public static final String USER_AGENT_PREFIX = "clover" + "/"
      + "A" + "/"
      + Uri.encode(Build.MODEL) + "/" // to encode spaces and special chars
      + Uri.encode(Build.ID); // build ID from Android


  /**
   * Uses the SSL socket factory that getSocketFactory derives from this context's config for the
   * https scheme.
   */
  public static DeviceHttpClient newInstance(Context context) {
    return newInstance(context, getSocketFactory(CloverConfig.instance(context), context));
  }

  /**
   * Order matters: the static target flags and component name are set before the client exists, so
   * its interceptor sees them on the first request.
   */
  public static DeviceHttpClient newInstance(Context context, SSLSocketFactory factory) {
    sComponentName = context.getClass().getSimpleName();
    CloverConfig config = CloverConfig.instance(context);
    isProdTarget = config.isProd(); //target equals production
    String target = config.getTarget();
    isLocalTarget = "local".equalsIgnoreCase(target); //target equals local
    // A null from the config means "not set", and the 60000 ms defaults are used instead.
    Integer userConnectTimeout = config.get(C.integer.timeout_connect);
    Integer userReadTimeout = config.get(C.integer.timeout_read);
    final HttpParams params = getHttpParams(
        userConnectTimeout != null ? userConnectTimeout : CONNECT_TIMEOUT,
        userReadTimeout != null ? userReadTimeout : READ_TIMEOUT,
        getPackageNameAndVersion(context)
    );

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    // https goes through the given factory on port 443, while plain http uses the platform socket
    // factory on port 80.
    schemeRegistry.register(new Scheme("https", factory, 443));
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    CloverThreadSafeClientConnManager cm = new CloverThreadSafeClientConnManager(params, schemeRegistry);

    return new DeviceHttpClient(context, cm, params);
  }

  /**
   * Collects the protocol, connection and pool settings into one HttpParams; for example, the user
   * agent becomes "clover/A/<model>/<id> pkg-42" for package pkg at versionCode 42.
   */
  private static HttpParams getHttpParams(final int connectTimeout, final int readTimeout, final String userAgent) {
    final HttpParams params = new BasicHttpParams();

    HttpProtocolParams.setUserAgent(params, USER_AGENT_PREFIX + " " + userAgent);

    HttpProtocolParams.setContentCharset(params, "UTF-8");
    HttpProtocolParams.setVersion(params, HTTP_VERSION);
    // With redirects off, a 3xx response is returned to the caller as is rather than being
    // followed.
    HttpClientParams.setRedirecting(params, FOLLOW_REDIRECT);

    // Set the timeout for creating request
    HttpConnectionParams.setConnectionTimeout(params, connectTimeout);

    // Set the timeout for reading the response
    HttpConnectionParams.setSoTimeout(params, readTimeout);

    HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
    HttpConnectionParams.setStaleCheckingEnabled(params, STALE_CHECKING_ENABLED);

    // The connect timeout also bounds how long a request waits for a free pooled connection once
    // the limits below are reached.
    ConnManagerParams.setTimeout(params, connectTimeout); // wait for a connection from the pool
    ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

    return params;
  }

  /**
   * The real {@link HttpClient}.
   */
  private final HttpClient delegate;

  /**
   * If close never ran, this logs the exception created when the client was constructed, whose
   * stack trace shows where the unclosed client was built.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    if (mLeakedException != null) {
      Log.e(TAG, "Leak found", mLeakedException);
      mLeakedException = null;
    }
  }

  /**
   * Non-null from construction until close; close and finalize both use it as the "still open"
   * marker.
   */
  private RuntimeException mLeakedException =
      new IllegalStateException("DeviceHttpClient created and never closed");

  /**
   * @see ConnectionKeepAliveStrategy#getKeepAliveDuration
   */
  private long mKeepAliveDuration = IDLE_TIMEOUT;

  /**
   * A second call does nothing, because the first call clears the marker after shutting down the
   * connection manager.
   */
  @Override
  public void close() {
    if (mLeakedException != null) {
      getConnectionManager().shutdown();
      mLeakedException = null;
    }
  }

  /**
   * Sets the maximum time to keep an HTTP connection alive.
   * This default may be overridden by the server.
   *
   * @see ConnectionKeepAliveStrategy#getKeepAliveDuration
   */
  public void setKeepAliveDuration(long duration, TimeUnit unit) {
    // Stored in milliseconds, e.g. (30, SECONDS) gives 30000; the strategy in the constructor
    // combines this with the server's value.
    mKeepAliveDuration = unit.toMillis(duration);
  }

  /**
   * Customises the delegate by overriding its factory methods, so that every request made through
   * any execute overload passes the interceptors and keep-alive rule below.
   */
  private DeviceHttpClient(final Context context, ClientConnectionManager cm, HttpParams params) {
    this.delegate = new DefaultHttpClient(cm, params) {
      protected org.apache.http.protocol.BasicHttpProcessor createHttpProcessor() {
        final BasicHttpProcessor processor = super.createHttpProcessor();
        // These are added after the default interceptors, so headers are stamped and logged after
        // the standard ones have run.
        processor.addRequestInterceptor(new CloverHttpRequestInterceptor(context));
        processor.addResponseInterceptor(sHttpResponseInterceptor);
        return processor;
      }
      protected org.apache.http.protocol.HttpContext createHttpContext() {
        // Builds the default per-request context with auth schemes, cookie specs and a credentials
        // provider, but sets no cookie store attribute.
        final HttpContext context = new BasicHttpContext();
        context.setAttribute(
          ClientContext.AUTHSCHEME_REGISTRY,
          getAuthSchemes());
        context.setAttribute(
          ClientContext.COOKIESPEC_REGISTRY,
          getCookieSpecs());
        context.setAttribute(
          ClientContext.CREDS_PROVIDER,
          getCredentialsProvider());
        return context;
      }
      protected ConnectionKeepAliveStrategy createConnectionKeepAliveStrategy() {
        return new DefaultConnectionKeepAliveStrategy() {
          // Uses the shorter of the server's keep-alive and mKeepAliveDuration. For example, a
          // server value of 30 s and a local value of 15 s give 15000; no server value gives
          // 15000; a local value of 0 with a server value of 30 s gives 30000.
          public long getKeepAliveDuration(
              final HttpResponse response,
              final HttpContext context) {
            long duration = super.getKeepAliveDuration(response, context);
            if (duration <= 0) {
              // The server gave no keep-alive duration, so use our own
              return mKeepAliveDuration;
            } else if (mKeepAliveDuration <= 0) {
              return duration;
            } else {
              return mKeepAliveDuration <= duration ? mKeepAliveDuration : duration;
            }
          }
        };
      }
      /**
       * @see DefaultHttpClient#createUserTokenHandler()
       */
      @Override
      protected UserTokenHandler createUserTokenHandler() {
        // A null user token marks pooled connections as carrying no user state, so the pool may
        // hand them to any later request.
        return new UserTokenHandler() {
          @Override
          public Object getUserToken(HttpContext context) {
            return null;
          }
        };
      }

    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HttpParams getParams() {
    return delegate.getParams();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClientConnectionManager getConnectionManager() {
    return delegate.getConnectionManager();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
    // The finally block logs the time even when the delegate throws, measured in wall-clock
    // milliseconds from just before the call.
    final long t0 = System.currentTimeMillis();
    try {
      return delegate.execute(request);
    } finally {
      logInfo(request.getRequestLine().toString() + " took: " + (System.currentTimeMillis()-t0) + "ms");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException,
      ClientProtocolException {
    final long t0 = System.currentTimeMillis();
    try {
      return delegate.execute(request, context);
    } finally {
      logInfo(request.getRequestLine().toString() + " took: " + (System.currentTimeMillis()-t0) + "ms");
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
    final long t0 = System.currentTimeMillis();
    try {
      return delegate.execute(target, request);
    } finally {
      logInfo(request.getRequestLine().toString() + " took: " + (System.currentTimeMillis()-t0) + "ms");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException,
      ClientProtocolException {
    final long t0 = System.currentTimeMillis();
    try {
      return delegate.execute(target, request, context);
    } finally {
      logInfo(request.getRequestLine().toString() + " took: " + (System.currentTimeMillis()-t0) + "ms");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
      throws IOException, ClientProtocolException {
    final long t0 = System.currentTimeMillis();
    try {
      // For handler variants, the logged time also covers the response handler's processing,
      // because the delegate runs the handler before returning.
      return delegate.execute(request, responseHandler);
    } finally {
      logInfo(request.getRequestLine().toString() + " took: " + (System.currentTimeMillis()-t0) + "ms");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
      throws IOException, ClientProtocolException {
    final long t0 = System.currentTimeMillis();
    try {
      return delegate.execute(request, responseHandler, context);
    } finally {
      logInfo(request.getRequestLine().toString() + " took: " + (System.currentTimeMillis()-t0) + "ms");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
      throws IOException, ClientProtocolException {
    final long t0 = System.currentTimeMillis();
    try {
      return delegate.execute(target, request, responseHandler);
    } finally {
      logInfo(request.getRequestLine().toString() + " took: " + (System.currentTimeMillis()-t0) + "ms");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
      HttpContext context) throws IOException, ClientProtocolException {
    final long t0 = System.currentTimeMillis();
    try {
      return delegate.execute(target, request, responseHandler, context);
    } finally {
      logInfo(request.getRequestLine().toString() + " took: " + (System.currentTimeMillis()-t0) + "ms");
    }
  }

  /**
   * The base server URI comes from the config entry C.uri.internal.
   */
  public static Uri getCloudUri(Context context) {
      return CloverConfig.instance(context).get(C.uri.internal);
  }

  public static Uri getCloudUri(Context context, String path) {
    if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
      return Uri.parse(path);
    } else {
      return getCloudUri(context).buildUpon().path(path).build();
    }
  }

  /**
   * Returns "package-versionCode", or only the package name when the package lookup fails.
   */
  private static String getPackageNameAndVersion(Context context) {
    PackageManager pm = context.getPackageManager();
    String pkgName = context.getPackageName();
    try {
      PackageInfo info = pm.getPackageInfo(pkgName, 0);
      pkgName += "-" + info.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return pkgName;
  }

  /**
   * Reads the response content, wrapping it in a gzip reader when any Content-Encoding value
   * contains "gzip", so callers always read plain bytes.
   */
  private static InputStream getResponseContent(HttpResponse response) throws IOException {
    InputStream responseStream = response.getEntity().getContent();
    Header header = response.getFirstHeader("Content-Encoding");
    if (header != null && header.getValue().contains("gzip")) {
      responseStream = decompress(responseStream);
    }
    return responseStream;
  }

  /**
   * Gzips data in memory; closing the gzip stream writes its trailer, so toByteArray must come
   * after close.
   */
  static byte[] compress(byte[] data) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    GZIPOutputStream zos;
    try {
      zos = new GZIPOutputStream(baos);
      zos.write(data);
      zos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return baos.toByteArray();
  }

  /**
   * Constructing GZIPInputStream reads the gzip header from the stream at once; later reads return
   * inflated bytes.
   */
  private static InputStream decompress(InputStream responseStream) {
    GZIPInputStream gzis = null;
    try {
      gzis = new GZIPInputStream(responseStream);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return gzis;
  }

  /**
   * inputStream转化为字符串
   *
   * @param is
   * @param charset
   * @return 返回字符串
   * @throws IOException
   */
  private static String is2Str(InputStream is, String charset) throws IOException {
    // Reads the whole stream in 1024-byte chunks into memory, closes the stream in all cases, and
    // then decodes the bytes with the given charset.
    String str = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int readcount = 0;
    try {
      while ((readcount = is.read(buf, 0, buf.length)) > 0) {
        bos.write(buf, 0, readcount);
      }
    } finally {
      is.close();
    }

    // 将所有内容转换为字符串
    str = new String(bos.toByteArray(), charset);

    return str;
  }

  /**
   * Picks the charset from the Content-Type parameter, e.g. "text/plain; charset=ISO-8859-1" gives
   * ISO-8859-1; with no header or parameter it uses UTF-8, and a null stream gives null.
   */
  private static String is2Str(InputStream is, HttpResponse response) throws IOException {
    String str = null;
    if (is != null) {
      String charset = CHARSET;
      HttpEntity entity = response.getEntity();
      if (entity.getContentType() != null) {
        HeaderElement values[] = entity.getContentType().getElements();
        if (values.length > 0) {
          NameValuePair param = values[0].getParameterByName("charset");
          if (param != null) {
            charset = param.getValue();
            if (charset == null) {
              charset = CHARSET;
            }
          }
        }
      }

      str = is2Str(is, charset);
    }

    return str;
  }

  /**
   * Builds a replacement entity for a body that logging has already read. When the response says
   * gzip, the text is compressed again, so code that decodes by Content-Encoding still works.
   */
  private static AbstractHttpEntity createEntity(HttpResponse response, String entity) {
    AbstractHttpEntity newEntity = null;
    try {
      newEntity = new StringEntity(entity, CHARSET);
      newEntity.setContentType(response.getEntity().getContentType());
      Header header = response.getFirstHeader("Content-Encoding");
      if (header != null && header.getValue().contains("gzip")) {
        newEntity = new ByteArrayEntity(compress(entity.getBytes()));
      }
    } catch (UnsupportedCharsetException e) {
      Log.w(TAG, e);
    }

    return newEntity;
  }

  /**
   * The request line always goes to the info log; headers (with the auth token value hidden) go to
   * the debug log on eng builds, and the body is written only under VERBOSE.
   */
  private static void logRequest(HttpRequest request) {
    logInfo(">> " + request.getRequestLine().toString());
    if (IS_ENG_BUILD) {
      Header[] headers = request.getAllHeaders();
      for (Header header : headers) {
        // Never write the auth token itself to the log
        if (X_CLOVER_AUTH_TOKEN.equalsIgnoreCase(header.getName())) {
          logDebug(">> " + header.getName() + ": <redacted>");
        } else {
          logDebug(">> " + header.toString());
        }
      }

      if (Log.isLoggable(TAG, Log.VERBOSE)) {
        if (request instanceof HttpEntityEnclosingRequest) {
          HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
          if (entity != null) {
            String entityStr = null;
            // Only a repeatable entity is copied for the log, because writing out a non-repeatable
            // one would consume it before it is sent.
            if (entity.isRepeatable()) {
              // getContentLength is -1 when the length is unknown, so the buffer size is clamped
              // to 0.
              int estimatedSize = (int) entity.getContentLength();
              ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(estimatedSize, 0));
              try {
                entity.writeTo(baos);
              } catch (IOException e) {
                Log.i(TAG, "unable to copy request entity", e);
              }
              entityStr = baos.toString();
            } else {
              entityStr = "<non-repeatable request entity>";
            }
            logInfo("------------------------------------------------------------");
            logInfo(entityStr);
            logInfo("------------------------------------------------------------");
          }
        }
      }

    }
  }

  /**
   * Logs the status line always and headers on eng builds. Under VERBOSE it reads the whole body
   * and puts a replacement entity back on the response.
   */
  private static void logResponse(HttpResponse response) {
    logInfo("<< " + response.getStatusLine().toString());
    if (IS_ENG_BUILD) {
      Header[] headers = response.getAllHeaders();

      for (Header header : headers) {
        logDebug("<< " + header.toString());
      }

      if (Log.isLoggable(TAG, Log.VERBOSE) && response.getEntity() != null) {
        String respBody = null;
        try {
          respBody = is2Str(getResponseContent(response), response);
        } catch (IOException e) {
          e.printStackTrace();
        }

        if (respBody == null) {
          respBody = " ";
        }

        // Reading the body consumed the original stream, so the response gets a fresh entity for
        // the caller to read.
        response.setEntity(createEntity(response, respBody));

        logInfo("------------------------------------------------------------");
        int strLength = respBody.length();
        logInfo("[response.length=" + strLength + "]");

        // Splits the body into 4000-character pieces, e.g. 9000 characters log as 0-4000,
        // 4000-8000 and 8000-9000, and exactly 8000 characters log as two pieces with no empty
        // third one.
        final int start = 4000;
        int i = 0;
        for (; i + start < strLength; i += start) {
          logInfo(respBody.substring(i, i + start));
        }
        if (i < strLength) {
          logInfo(respBody.substring(i));
        }
        logInfo("------------------------------------------------------------");
      }
    }
  }

  private static void logInfo(String msg) {
    Log.i(TAG, sComponentName + " " + msg);
  }

  private static void logDebug(String msg) {
    Log.d(TAG, sComponentName + " " + msg);
  }

  /**
   * Runs on every outgoing request: it decides whether identifying headers may be sent, refuses
   * calls from the main thread, stamps headers, and then logs the request.
   */
  private static class CloverHttpRequestInterceptor implements HttpRequestInterceptor {
    private final Context context;
    private final AcceptLanguage acceptLanguage;

    private CloverHttpRequestInterceptor(Context context) {
      this.context = context;
      this.acceptLanguage = new AcceptLanguage(context);
    }

    @Override
    public void process(HttpRequest request, HttpContext httpContext) {
      HttpHost targetHost = (HttpHost) httpContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
      boolean https = "https".equalsIgnoreCase(targetHost.getSchemeName());
      // Sending is allowed over https, over http when the persist.allow_http_auth_tokens property
      // is true and the target is not prod, or always for the local target.
      boolean secureAllowed = https
          || (SystemProperties.getBoolean("persist.allow_http_auth_tokens", false)
              && !isProdTarget)
          || isLocalTarget;
      // Warns only for plain HTTP to a non-local target; when sending is not allowed, the headers
      // are removed further down rather than the request being blocked.
      if (!https && !isLocalTarget) {
        if (secureAllowed) {
          Log.d(TAG, sComponentName + "Sending auth token over unencrpyted HTTP");
        } else {
          Log.w(TAG, sComponentName + " SECURITY ALERT: Using unencrypted HTTP. " + "All data can be read by third parties!");
          Log.d(TAG, sComponentName + " To send auth tokens over unencrpyted http, run the command "
              + "adb shell setprop persist.allow_http_auth_tokens true");
        }
      }
      // Throws before any header is set when called on a thread whose looper is the main looper;
      // threads without a looper pass this check.
      if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
        throw new RuntimeException("This thread forbids HTTP requests");
      }
      request.setHeader("Accept-Language", acceptLanguage.value());

      // When sending is not allowed, existing device, auth token and merchant headers are removed,
      // so even caller-set values never leave on plain HTTP.
      if (secureAllowed) {
        String deviceId = DeviceClient.getDeviceId();
        if (deviceId != null) request.setHeader(X_CLOVER_DEVICE, deviceId);
      } else {
        request.removeHeaders(X_CLOVER_DEVICE);
      }

      if (secureAllowed) {
        final String authToken = DeviceClient.getToken();
        // A token header the caller set is kept, and an empty token from DeviceClient adds
        // nothing.
        if (!TextUtils.isEmpty(authToken) && !request.containsHeader(X_CLOVER_AUTH_TOKEN)) {
          request.setHeader(X_CLOVER_AUTH_TOKEN, authToken);
        }
      } else {
        request.removeHeaders(X_CLOVER_AUTH_TOKEN);
      }

      // The request id, time and serial headers are added only when absent, so values the caller
      // supplied are kept.
      if (!request.containsHeader(X_CLOVER_REQUEST_ID)) {
        request.setHeader(X_CLOVER_REQUEST_ID, UUID.randomUUID().toString());
      }

      if (!request.containsHeader(X_CLOVER_TIME)) {
        request.setHeader(X_CLOVER_TIME, Long.toString(System.currentTimeMillis()));
      }

      if (!request.containsHeader(X_CLOVER_DEVICE_SERIAL)) {
        request.setHeader(X_CLOVER_DEVICE_SERIAL, android.os.Build.SERIAL);
      }

      if (secureAllowed) {
        String merchantId = DeviceClient.getMerchantId();
        if (merchantId != null) request.setHeader(X_CLOVER_MERCHANT_ID, merchantId);
      } else {
        request.removeHeaders(X_CLOVER_MERCHANT_ID);
      }

      // Logging runs last, so the logged headers include the ones stamped above.
      logRequest(request);
    }
  }

  /**
   * A single stateless instance shared by all clients, which only logs the response through
   * logResponse.
   */
  private static final HttpResponseInterceptor sHttpResponseInterceptor = new HttpResponseInterceptor() {
    @Override
    public void process(HttpResponse response, HttpContext context) {
      logResponse(response);
    }
  };

}
