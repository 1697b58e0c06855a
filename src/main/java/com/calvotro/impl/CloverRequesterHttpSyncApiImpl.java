/*
 * Adapts a shared HTTP requester to the sync layer's HttpApi and turns its failures into
 * exceptions the sync code expects. The constructor reads the requester and the cloud base URI
 * from the context once. Every get, post, put and delete first passes its argument through getUrl.
 * A service-unavailable error is then rethrown as the content package's own exception, keeping the
 * reason, body and retry-after. get turns a 404 into a null result, the three write methods turn
 * status 499 into IllegalStateException, and close releases the requester and only logs an IO
 * failure.
 */
package com.calvotro.impl;

import android.content.Context;
import android.util.Log;

import com.calvotro.content.sync.HttpSync;
import com.calvotro.http.CloverRequester;
import com.calvotro.http.DeviceHttpClient;
import com.calvotro.http.HttpResponseException;

import java.io.IOException;
import java.util.regex.Pattern;

public class CloverRequesterHttpSyncApiImpl implements HttpSync.HttpApi {

    private static final String TAG = "CloverRequesterHttpSyncApiImpl";

    private final Pattern HTTP_PREFIX_PATTERN = Pattern.compile("^https?://.*$");
    private final CloverRequester mClient;
    private final String mCloudUri;

    public CloverRequesterHttpSyncApiImpl(Context context) {
        mClient = CloverRequester.getInstance(context);
        mCloudUri = DeviceHttpClient.getCloudUri(context).toString();
    }

    /**
     * Absolute URLs pass through untouched; any other input, including an empty string, is
     * appended to the base, so a path without a leading slash runs straight onto the base text.
     */
    public String getUrl(String path) {
        if(HTTP_PREFIX_PATTERN.matcher(path).matches()) {
            return path;
        }
        return mCloudUri + path;
    }

    @Override
    public String get(String url) throws IOException {
        try {
            return mClient.get(getUrl(url));
        } catch (com.calvotro.http.ServiceUnavailableException e) {
            throw new com.calvotro.content.ServiceUnavailableException(e.getReasonPhrase(), e.getErrorBody(), e.getRetryAfter());
        } catch(HttpResponseException e) {
            // Callers must treat null as "not found"; every other status keeps its original
            // HttpResponseException.
            if(e.getStatusCode() == 404) {
                return null;
            } else {
                throw e;
            }
        }
    }

    @Override
    public String post(String url, String postString) throws IOException {
        try {
            return mClient.post(getUrl(url), postString);
        } catch (com.calvotro.http.ServiceUnavailableException e) {
            throw new com.calvotro.content.ServiceUnavailableException(e.getReasonPhrase(), e.getErrorBody(), e.getRetryAfter());
        } catch(HttpResponseException e) {
            // client closed connection
            if(e.getStatusCode() == 499) {
                // The original exception is kept as the cause, so its status code stays reachable;
                // being unchecked, it is not covered by the IOException in the signature.
                throw new IllegalStateException(e);
            } else {
                throw e;
            }
        }
    }

    @Override
    public String put(String url, String postString) throws IOException {
        try {
            return mClient.put(getUrl(url), postString);
        } catch (com.calvotro.http.ServiceUnavailableException e) {
            throw new com.calvotro.content.ServiceUnavailableException(e.getReasonPhrase(), e.getErrorBody(), e.getRetryAfter());
        } catch(HttpResponseException e) {
            // client closed connection
            if(e.getStatusCode() == 499) {
                throw new IllegalStateException(e);
            } else {
                throw e;
            }
        }
    }

    @Override
    public void delete(String url) throws IOException {
        try {
            mClient.delete(getUrl(url));
        } catch (com.calvotro.http.ServiceUnavailableException e) {
            throw new com.calvotro.content.ServiceUnavailableException(e.getReasonPhrase(), e.getErrorBody(), e.getRetryAfter());
        } catch(HttpResponseException e) {
            // client closed connection
            if(e.getStatusCode() == 499) {
                throw new IllegalStateException(e);
            } else {
                throw e;
            }
        }
    }

    @Override
    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            // Close failures never propagate, and they are logged only when DEBUG logging is
            // enabled for TAG.
            if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "exception on close", e);
        }
    }

}
