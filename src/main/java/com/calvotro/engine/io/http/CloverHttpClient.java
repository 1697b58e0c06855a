/*
 * Builds a pooled Apache HttpClient set up for the Clover servers. getInstance sets protocol,
 * timeout and pool parameters, registers plain HTTP on port 80 and HTTPS on 443 through a
 * CloverSSLSocketFactory, and puts both behind a CloverThreadSafeClientConnManager. It then gives
 * the new client a retry handler, a fixed keep-alive time and a null user token. Before the socket
 * factory is built, newSslSocketFactory tries to clear the platform CipherSuite defaults through
 * reflection, using getField to search the class hierarchy.
 */
package com.calvotro.engine.io.http;

import android.content.Context;

import com.calvotro.common.analytics.ALog;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class CloverHttpClient extends DefaultHttpClient {

  private static final String DEFAULT_CHARSET = "UTF-8";
  public static final String USER_AGENT_PREFIX = "clover/A/";

  public static CloverHttpClient getInstance(Context context, String defaultClientBksPassword,
      int connectionTimeout, int soTimeout) {
    // Uses a weight of 100, which ends up in the user agent, and passes no key or trust store, so
    // the TLS factory gets null stores and only the password.
    return getInstance(100, connectionTimeout, soTimeout, null, defaultClientBksPassword, null);
  }

  public static CloverHttpClient getInstance(int t_weight, int connectionTimeout, int soTimeout,
      KeyStore keyStore, String bksPassword, KeyStore trustStore) {
    HttpParams params = new BasicHttpParams();

    // The weight is appended to the prefix, so a weight of 100 gives the user agent clover/A/100.
    HttpProtocolParams.setUserAgent(params, USER_AGENT_PREFIX + t_weight);
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, DEFAULT_CHARSET);

    // Redirect responses are returned to the caller instead of being followed.
    HttpClientParams.setRedirecting(params, false);

    HttpConnectionParams.setStaleCheckingEnabled(params, true);
    HttpConnectionParams.setSocketBufferSize(params, 8192);
    HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
    HttpConnectionParams.setSoTimeout(params, soTimeout);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", newSslSocketFactory(keyStore, bksPassword,
        trustStore), 443));

    // Limits the pool to three connections per host route and twenty in total.
    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(3));
    ConnManagerParams.setMaxTotalConnections(params, 20);
    ClientConnectionManager con = new CloverThreadSafeClientConnManager(params,
        schemeRegistry);

    CloverHttpClient httpClient = new CloverHttpClient(con, params);

    HttpRequestRetryHandler httpRequestRetryHandler = new HttpRequestRetryHandler() {

      @Override
      public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        ALog.w(this, "HttpRequestRetryHandler  try: %s", Integer.toString(executionCount));
        // executionCount counts the attempts made so far. With MAXRETRIES at 3, failures 1 and 2
        // may retry and the third failure stops, so a request runs at most three times.
        if (executionCount >= MAXRETRIES) {
          ALog.w(
              CloverHttpClient.class,
              exception,
              "HttpRequestRetryHandler Exception %s",
              Arrays.toString(exception.getStackTrace()));
          return false;
        }
        // No-response errors, SSL errors and broken pipes are retried whatever the method.
        if (exception instanceof NoHttpResponseException) {
          return true;
        }
        if (exception instanceof SSLException) {
          return true;
        }
        if (exception.getMessage() != null && exception.getMessage().contains("Broken pipe")) {
          return true;
        }
        HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
        // Any other failure is retried only for requests without an entity, so a GET or DELETE is
        // sent again but a POST or PUT with a body is not.
        return !(request instanceof HttpEntityEnclosingRequest);
      }

    };
    ConnectionKeepAliveStrategy connectionKeepAliveStrategy = new ConnectionKeepAliveStrategy() {

      @Override
      public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        // Keeps idle pooled connections for 65 seconds and ignores any Keep-Alive header the
        // server sends.
        return 65000L;
      }
    };
    UserTokenHandler userTokenHandler = new UserTokenHandler() {

      @Override
      public Object getUserToken(HttpContext context) {
        // A null token leaves pooled connections without user state, so any request may reuse
        // them.
        return null;
      }
    };
    httpClient.setHttpRequestRetryHandler(httpRequestRetryHandler);
    httpClient.setKeepAliveStrategy(connectionKeepAliveStrategy);
    httpClient.setUserTokenHandler(userTokenHandler);
    return httpClient;
  }

  public CloverHttpClient(ClientConnectionManager conman, HttpParams params) {
    super(conman, params);
  }

  private static final int MAXRETRIES = 3;

  /**
   * Searches cls and then each superclass for a declared field with that name. It makes the first
   * match accessible and returns null when no class in the chain declares it.
   */
  private static Field getField(Class<?> cls, String fieldName) {
    Class<?> target = cls;
    do {
      for (Field field : target.getDeclaredFields()) {
        if (field.getName().equals(fieldName)) {
          field.setAccessible(true);
          return field;
        }
      }
      target = target.getSuperclass();
    } while (target != null);
    return null;
  }

  public static SSLSocketFactory newSslSocketFactory(KeyStore keyStore,
      String bksPassword, KeyStore trustStore) {
    // Empty the default cipher suite lists of the platform's CipherSuite class
    // through reflection, so that its default list comes back empty.
    try {
      // If the class is absent, if neither field name exists (so set is called on a null result),
      // or if the write is refused, the exception is swallowed and the factory is still built.
      Class<?> cipherSuite = Class.forName("org.apache.harmony.xnet.provider.jsse.CipherSuite");
      Object empty = Array.newInstance(cipherSuite, 0);
      Field dcs = getField(cipherSuite, "DEFAULT_CIPHER_SUITES");
      if (dcs == null) {
        dcs = getField(cipherSuite, "defaultCipherSuites");
      }
      // The field is static, so the object passed to set is ignored and the empty array replaces
      // the class-wide default.
      dcs.set(cipherSuite, empty);
    } catch (Exception ignored) {
    }

    try {
      CloverSSLSocketFactory f = new CloverSSLSocketFactory(keyStore, bksPassword, trustStore);
      return f;
    } catch (RuntimeException e) {
      // Runtime exceptions pass through unchanged; the checked key-store and algorithm exceptions
      // from the constructor are wrapped in an AssertionError.
      throw e;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
