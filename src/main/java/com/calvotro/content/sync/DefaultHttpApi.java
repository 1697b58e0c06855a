/*
 * Implements the HttpApi verbs over an Apache HttpClient. Each verb builds a request, and execute
 * sends it and reads the whole body into a String. The verb then maps the status code to a return
 * value or an exception. GET returns null on 404. POST and PUT return the body on 200, 201 or 202
 * and throw IllegalStateException on 409 or 404. DELETE accepts 200, 202, 204 and 404. Any other
 * status becomes a RuntimeException carrying the status and body. close shuts down the client's
 * connection manager.
 */
package com.calvotro.content.sync;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class DefaultHttpApi implements HttpSync.HttpApi {
  final public static String TAG = DefaultHttpApi.class.getSimpleName();

  private final HttpClient mHttpClient;

  /**
   * Keeps the status and body together, so the verbs can switch on the code after the entity has
   * been released.
   */
  protected static final class Response {
    private final StatusLine mStatus;
    private final String mContent;

    public Response(final StatusLine status, final String content) {
      mStatus = status;
      mContent = content;
    }

    public StatusLine getStatus() {
      return mStatus;
    }

    public String getContent() {
      return mContent;
    }
  }

  public DefaultHttpApi() {
    // The default client is created with the user agent string "NSync".
    this(AndroidHttpClient.newInstance("NSync"));
  }

  public DefaultHttpApi(final HttpClient httpClient) {
    mHttpClient = httpClient;
  }

  protected Response execute(HttpUriRequest httpRequest) {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, httpRequest.getMethod() + " " + httpRequest.getURI());
    }
    final String content;
    final StatusLine status;
    final HttpResponse response;
    // Any failure while sending or reading, including I/O errors, is wrapped in a
    // RuntimeException, so callers handle no checked exceptions.
    try {
      response = mHttpClient.execute(httpRequest);
      final HttpEntity entity = response.getEntity();
      // The body is read in full before consumeContent, which runs in finally so the entity is
      // released even if reading fails.
      try {
        status = response.getStatusLine();
        if (entity != null) {
          content = EntityUtils.toString(entity);
        } else {
          // A response with no entity yields a null body.
          content = null;
        }
      } finally {
        if (entity != null) {
          entity.consumeContent();
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "=> " + status);
    }
    return new Response(status, content);
  }

  @Override
  public String get(String uri) {
    final HttpUriRequest httpRequest = new HttpGet(uri);
    final Response response = execute(httpRequest);
    switch (response.getStatus().getStatusCode()) {
      case HttpStatus.SC_OK:
        return response.getContent();

      case HttpStatus.SC_NOT_FOUND:
        return null;

      default:
        throw new RuntimeException(response.getStatus() + ": " + response.getContent());
    }
  }

  @Override
  public String post(String uri, String content) {
    final HttpPost httpRequest = new HttpPost(uri);
    try {
      // Entity creation errors become IllegalArgumentException before any request is sent.
      httpRequest.setEntity(new StringEntity(content));
    } catch (Exception e) {
      throw new IllegalArgumentException("illegal entity", e);
    }
    final Response response = execute(httpRequest);
    switch (response.getStatus().getStatusCode()) {
      case HttpStatus.SC_OK:
      case HttpStatus.SC_CREATED:
      case HttpStatus.SC_ACCEPTED:
        return response.getContent();

      case HttpStatus.SC_CONFLICT:
      case HttpStatus.SC_NOT_FOUND:
        throw new IllegalStateException(response.getStatus().toString());

      default:
        throw new RuntimeException(response.getStatus() + ": " + response.getContent());
    }
  }

  @Override
  public String put(String uri, String content) {
    final HttpPut httpRequest = new HttpPut(uri);
    try {
      httpRequest.setEntity(new StringEntity(content));
    } catch (Exception e) {
      throw new IllegalArgumentException("illegal entity", e);
    }
    final Response response = execute(httpRequest);
    switch (response.getStatus().getStatusCode()) {
      case HttpStatus.SC_OK:
      case HttpStatus.SC_CREATED:
      case HttpStatus.SC_ACCEPTED:
        return response.getContent();

      case HttpStatus.SC_CONFLICT:
      case HttpStatus.SC_NOT_FOUND:
        throw new IllegalStateException(response.getStatus().toString());

      default:
        throw new RuntimeException(response.getStatus() + ": " + response.getContent());
    }
  }

  @Override
  public void delete(String uri) {
    final HttpUriRequest httpRequest = new HttpDelete(uri);
    final Response response = execute(httpRequest);
    switch (response.getStatus().getStatusCode()) {
      case HttpStatus.SC_OK:
      case HttpStatus.SC_ACCEPTED:
      case HttpStatus.SC_NO_CONTENT:
      // A 404 on delete counts as success, so deleting an absent resource does not throw.
      case HttpStatus.SC_NOT_FOUND:
        break;

      case HttpStatus.SC_CONFLICT:
        throw new IllegalStateException(response.getStatus().toString());

      default:
        throw new RuntimeException(response.getStatus() + ": " + response.getContent());
    }
  }

  @Override
  public void close() {
    // Shutting down the connection manager ends this client, so no further requests can run
    // through it.
    mHttpClient.getConnectionManager().shutdown();
  }
}
