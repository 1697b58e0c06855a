/*
 * Stand-in for android.net.http.AndroidHttpClient, the HTTP client of Android's legacy Apache
 * library, which the engine's HTTP code calls and which android-all (the host's Android classes)
 * does not carry. It offers the members the engine calls and does their work on Apache HttpClient 4:
 * a pooled client with the given user agent, gzip requests, and HTTP date parsing.
 */
package android.net.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Forwards every HttpClient call to one DefaultHttpClient built with pooled connections, 60-second
 * timeouts, no stale checking and the given user agent.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient {

  private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

  private final DefaultHttpClient delegate;

  private AndroidHttpClient(String userAgent) {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setStaleCheckingEnabled(params, false);
    HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
    HttpProtocolParams.setUserAgent(params, userAgent);
    // Redirects are followed here, as DefaultHttpClient does by default, unlike Android's client,
    // which turns redirect handling off and hands redirects back to the caller.
    delegate = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
  }

  public static AndroidHttpClient newInstance(String userAgent) {
    return new AndroidHttpClient(userAgent);
  }

  public static AndroidHttpClient newInstance(String userAgent, Context context) {
    // The context is ignored in this stub, unlike Android, which uses it for an SSL session cache.
    return new AndroidHttpClient(userAgent);
  }

  /** Asks the server to gzip its response. */
  public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
    request.addHeader("Accept-Encoding", "gzip");
  }

  /** Milliseconds since the epoch of an HTTP date; IllegalArgumentException when it is none. */
  public static long parseDate(String dateString) {
    java.util.Date date = DateUtils.parseDate(dateString);
    if (date == null) {
      throw new IllegalArgumentException("not an HTTP date: " + dateString);
    }
    return date.getTime();
  }

  /** Releases the client's connections. */
  public void close() {
    delegate.getConnectionManager().shutdown();
  }

  @Override
  public HttpParams getParams() {
    return delegate.getParams();
  }

  @Override
  public ClientConnectionManager getConnectionManager() {
    return delegate.getConnectionManager();
  }

  @Override
  public HttpResponse execute(HttpUriRequest request) throws IOException {
    return delegate.execute(request);
  }

  @Override
  public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
    return delegate.execute(request, context);
  }

  @Override
  public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
    return delegate.execute(target, request);
  }

  @Override
  public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
    return delegate.execute(target, request, context);
  }

  @Override
  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler)
      throws IOException, ClientProtocolException {
    return delegate.execute(request, handler);
  }

  @Override
  public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context)
      throws IOException, ClientProtocolException {
    return delegate.execute(request, handler, context);
  }

  @Override
  public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler)
      throws IOException, ClientProtocolException {
    return delegate.execute(target, request, handler);
  }

  @Override
  public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler,
      HttpContext context) throws IOException, ClientProtocolException {
    return delegate.execute(target, request, handler, context);
  }
}
