/*
 * Implements HttpResponseDataApi through the shared HTTP client's executeResponseData. It returns
 * a ResponseData holding status, headers and content instead of a bare body string. The auth token
 * is fetched once at construction. Errors map as in HttpImpl: a missing remote app makes GET
 * return null and other methods throw IllegalStateException, a 405 status becomes
 * IllegalStateException, and other status codes and network failures become IOException. DELETE
 * ignores a 404.
 */
package com.calvotro.engine.sync;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.io.http.CloverOkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpResponseDataImpl implements HttpResponseDataSync.HttpResponseDataApi {
  public final Context mContext;
  public final String mAuthToken;

  public HttpResponseDataImpl(Context context, Account account) {
    mContext = context;
    // Token lookup happens once, so every request from this object carries the same token.
    mAuthToken = AccountAuthenticator.getAuthToken(mContext, account);
  }

  @Override
  public ResponseData get(String fullpath) throws IOException {
    try {
      CloverOkHttpClient httpClient = CloverOkHttpClient.instance(mContext);
      // GET sends no body and passes false as the last flag, where the other three methods pass
      // true.
      return httpClient.executeResponseData(CloverOkHttpClient.Method.GET, fullpath, null, mAuthToken, null, false);
    } catch (RemoteAppException rae) {
      // If app is not installed, return null, because it indicates that this type of endpoint
      // should be ignored.
      return null;
    } catch (JsonHttpClientException|NetworkErrorException e) {
      // Server status errors and network failures are both wrapped the same way on GET; no status
      // code is singled out here.
      throw new IOException(e);
    }
  }

  @Override
  public ResponseData post(String fullpath, String json) throws IOException {
    try {
      CloverOkHttpClient httpClient = CloverOkHttpClient.instance(mContext);
      return httpClient.executeResponseData(CloverOkHttpClient.Method.POST, fullpath, json, mAuthToken, null, true);
    } catch (RemoteAppException rae) {
      throw new IllegalStateException(rae);
    } catch (JsonHttpClientException e) {
      int code = e.getStatusCode();
      // On POST and PUT, only a 405 status becomes IllegalStateException, separating it from the
      // IOException used for other codes.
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
  public ResponseData put(String fullpath, String json) throws IOException {
    try {
      CloverOkHttpClient httpClient = CloverOkHttpClient.instance(mContext);
      return httpClient.executeResponseData(CloverOkHttpClient.Method.PUT, fullpath, json, mAuthToken, null, true);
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
      CloverOkHttpClient httpClient = CloverOkHttpClient.instance(mContext);
      // The response is discarded; delete reports only whether it threw.
      httpClient.executeResponseData(CloverOkHttpClient.Method.DELETE, fullpath, null, mAuthToken, null, true);

    } catch (RemoteAppException rae) {
      throw new IllegalStateException(rae);
    } catch (JsonHttpClientException e) {
      // A 404 is swallowed, so deleting an already-missing resource succeeds.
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
