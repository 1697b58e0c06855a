/*
 * Implements HttpApi by passing each request to the shared HTTP client with an auth token and
 * returning the response body as a string. Client errors become exception types the caller can
 * tell apart: network and most server errors become IOException, while a missing remote app or a
 * 405 status becomes IllegalStateException. GET of a missing remote app returns null instead, and
 * DELETE treats a 404 as success.
 */
package com.calvotro.engine.sync;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.content.sync.HttpSync;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.http.CloverOkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpImpl implements HttpSync.HttpApi {
  public final Context mContext;
  public final String mAuthToken;

  public HttpImpl(Context context, Account account) {
    mContext = context;
    // The token is fetched once here and reused for every request made through this object.
    mAuthToken = AccountAuthenticator.getAuthToken(mContext, account);
  }

  @Override
  public String get(String fullpath) throws IOException {
    try {
      // Only the result body is returned; status and headers are not exposed by this
      // implementation.
      return CloverOkHttpClient.instance(mContext).get(fullpath, mAuthToken).result;
    } catch (RemoteAppException rae) {
      // If app is not installed, return null, because it indicates that this type of endpoint
      // should be ignored.
      return null;
    } catch (JsonHttpClientException e) {
      throw new IOException(e);
    } catch (NetworkErrorException e) {
      throw new IOException(e);
    }
  }

  @Override
  public String post(String fullpath, String json) throws IOException {
    try {
      return CloverOkHttpClient.instance(mContext).post(fullpath, json, mAuthToken, null).result;
    } catch (RemoteAppException rae) {
      throw new IllegalStateException(rae);
    } catch (JsonHttpClientException e) {
      int code = e.getStatusCode();
      // Only a 405 status is raised as IllegalStateException; every other status code becomes
      // IOException.
      if (code == HttpURLConnection.HTTP_BAD_METHOD) {
        throw new IllegalStateException(e);
      } else {
        throw new IOException(e);
      }
    } catch (NetworkErrorException e) {
      throw new IOException(e);
    }
  }

  @Override
  public String put(String fullpath, String json) throws IOException {
    try {
      return CloverOkHttpClient.instance(mContext).put(fullpath, json, mAuthToken).result;
    } catch (RemoteAppException rae) {
      throw new IllegalStateException(rae);
    } catch (JsonHttpClientException e) {
      int code = e.getStatusCode();
      if (code == HttpURLConnection.HTTP_BAD_METHOD) {
        throw new IllegalStateException(e);
      } else {
        throw new IOException(e);
      }
    } catch (NetworkErrorException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void delete(String fullpath) throws IOException {
    try {
      CloverOkHttpClient.instance(mContext).delete(fullpath, mAuthToken);
    } catch (RemoteAppException rae) {
      throw new IllegalStateException(rae);
    } catch (JsonHttpClientException e) {
      // A 404 is swallowed, so deleting something already absent completes normally.
      if (e.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {
        throw new IOException(e);
      }
    } catch (NetworkErrorException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void close() {
  }
}
