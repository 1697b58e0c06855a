/*
 * Turns method calls or CloverRequest objects into Apache HTTP requests, sends them through one
 * HttpClient held for the instance's life, and returns the response body as a string or the
 * response headers. Each path resolves the url against a cloud base URI fixed at construction. It
 * then stamps the Clover headers through setHeaders and attaches any body through setEntity, which
 * gzips strings longer than 400 characters. Responses go to handleResponse, which maps non-2xx
 * statuses to exceptions, reads gzip or plain bodies and releases the entity. The head methods
 * skip handleResponse and return headers only for status 200.
 */
package com.calvotro.http;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends requests to the Clover cloud and reads the responses.
 */
public class CloverRequester {

    /**
     * Computed once from the context in the constructor and used by resolve for every url that has
     * no host.
     */
    private final URI mDefaultBaseUri;

    /**
     * Shared by all calls. getInstance(Context) supplies a DeviceHttpClient, while the other
     * factory accepts any client, including null.
     */
    private final HttpClient mHttpClient;

    /**
     * Compared with the string length in characters, not bytes: a 401-character body is gzipped
     * and a 400-character one is sent as plain UTF-8.
     */
    private static final int COMPRESS_LIMIT = 400;

    /**
     * @return - a new instance of the CloverRequester
     */
    public static CloverRequester getInstance(Context context, HttpClient httpClient) {
        // Each call builds a new requester; nothing is cached between calls.
        return new CloverRequester(context, httpClient);
    }

    /**
     * @return - a new instance of the CloverRequester
     */
    public static CloverRequester getInstance(Context context) {
        return getInstance(context, DeviceHttpClient.newInstance(context));
    }

    /**
     * Release any underlying HttpClient resources.
     */
    public void close() throws IOException {
        // Closes through Closeable when the client implements it, otherwise through
        // AndroidHttpClient's own close. Any other client is left open.
        if (mHttpClient != null) {
            try {
                if (mHttpClient instanceof Closeable) {
                    ((Closeable) mHttpClient).close();
                } else if (mHttpClient instanceof AndroidHttpClient) {
                    ((AndroidHttpClient) mHttpClient).close();
                }
            } catch (IOException ex) {
                // The IOException is printed and not rethrown, so callers never see it even though
                // the method declares it.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sets the keep alive duration of the underlying DeviceHttpClient.
     */
    public void setKeepAliveDuration(long duration, TimeUnit unit) {
        ((DeviceHttpClient) mHttpClient).setKeepAliveDuration(duration, unit);
    }

    private CloverRequester(Context context, HttpClient httpClient) {
        // Only the context is checked, because the base URI comes from it. A null client is stored
        // as is, and close skips it.
        if (context == null) {
            throw new IllegalArgumentException("must have valid context");
        }


        this.mHttpClient = httpClient;
        this.mDefaultBaseUri = getCloverBaseUri(context);

    }

    private static URI getCloverBaseUri(Context context) {
        // Converts the cloud URI to a string and parses it into java.net.URI; a string that does
        // not parse fails construction with a RuntimeException.
        String uri = DeviceHttpClient.getCloudUri(context).toString();
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException("DeviceHttpClient.getCloudUri() returned invalid uri: " + uri);
        }
    }

    private URI resolve(String url) {
        // URI.create throws IllegalArgumentException on malformed input, before any request object
        // exists.
        URI ref = URI.create(url);

        // relative urls are resolved against the cloud base uri
        if (TextUtils.isEmpty(ref.getHost())) {
            // Follows java.net.URI resolution: against a base path of /api/, the url v3/x becomes
            // /api/v3/x, while /v3/x replaces the whole path.
            return mDefaultBaseUri.resolve(ref);
        } else {
            return ref;
        }
    }

    public String get(String url) throws IOException {
        return get(url, null, false);
    }

    public String get(String url, String accountId) throws IOException {
        return get(url, accountId, false);
    }

    /**
     * The uuid flag only switches the Content-Type header to the encrypted=pgp form; a GET sends
     * no body.
     */
    public String get(String url, String accountId, boolean uuid) throws IOException {
        HttpGet get = new HttpGet(resolve(url));
        setHeaders(get, null, accountId, null, false, uuid);
        HttpResponse response = mHttpClient.execute(get);
        return handleResponse(response);
    }

    public String post (String url, String body) throws IOException {
        return post(url, body, null, false, false);
    }

    public String post (String url, String body, String accountId) throws IOException {
        return post(url, body, accountId, false, false);
    }

    public String post (String url, String body, String accountId, boolean uuid) throws IOException {
        return post(url, body, accountId, uuid, false);
    }

    /**
     * The entity goes out unchanged, with no compression. A non-empty contentType replaces the
     * JSON type that setHeaders set just before.
     */
    public String post (String url, HttpEntity httpEntity, String accountId, boolean uuid, boolean testing, String contentType) throws IOException {
        HttpPost post = new HttpPost(resolve(url));
        setHeaders(post, null, accountId, null, testing, uuid);
        if (!TextUtils.isEmpty(contentType)) {
            post.setHeader(HTTP.CONTENT_TYPE, contentType);
        }
        post.setEntity(httpEntity);
        HttpResponse response = mHttpClient.execute(post);
        return handleResponse(response);
    }

    /**
     * A null body throws NullPointerException in setEntity, which calls length() on it.
     */
    public String post (String url, String body, String accountId, boolean uuid, boolean testing) throws IOException {
        HttpPost post = new HttpPost(resolve(url));
        setHeaders(post, null, accountId, null, testing, uuid);
        setEntity(post, body);
        HttpResponse response = mHttpClient.execute(post);
        return handleResponse(response);
    }

    public String post (String url, JSONObject entity) throws IOException {
        HttpPost post = new HttpPost(resolve(url));
        // The headers come from the JSON object's own fields, and the whole object, those fields
        // included, is sent as the body. A missing requestUuid gives an empty string, so a random
        // id is used; a missing requestTime gives 0, so no age header is sent.
        setHeaders(post, entity.optString("requestUuid"), entity.optString("accountId"), entity.optLong("requestTime"), entity.optBoolean("testing"), false);
        setEntity(post, entity.toString());
        HttpResponse response = mHttpClient.execute(post);
        return handleResponse(response);
    }

    public String put(String url, String body) throws IOException {
        return put(url, body, null, false);
    }

    /**
     * Same header and body handling as the five-argument post, but testing is always false.
     */
    public String put(String url, String body, String accountId, boolean uuid) throws IOException {
        HttpPut put = new HttpPut(resolve(url));
        setHeaders(put, null, accountId, null, false, uuid);
        setEntity(put, body);
        HttpResponse response = mHttpClient.execute(put);
        return handleResponse(response);
    }

    public String delete(String url) throws IOException {
        return delete(url, null);
    }

    public String delete(String url, String accountId) throws IOException {
        HttpDelete delete = new HttpDelete(resolve(url));
        setHeaders(delete, null, accountId, null, false, false);
        HttpResponse response = mHttpClient.execute(delete);
        return handleResponse(response);
    }

    public Header[] head(String url) throws IOException {
        HttpHead head = new HttpHead(resolve(url));
        setHeaders(head, null, null, null, false, false);
        HttpResponse response = mHttpClient.execute(head);
        // Only exactly 200 returns headers. Any other status, 204 included, returns null rather
        // than throwing, and the body is not read.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return response.getAllHeaders();
        } else {
            return null;
        }
    }

    public String get(CloverRequest cloverRequest) throws IOException {
        // Each typed entry point accepts only a request built for its own method, so a request
        // from PutBuilder passed to post is rejected here.
        if (cloverRequest == null || cloverRequest.getMethod() != BaseCloverRequest.Method.GET) {
            throw new IllegalArgumentException("null request or invalid request type");
        }
        HttpResponse response = execute(cloverRequest);
        return handleResponse(response);
    }

    public String delete(CloverRequest cloverRequest) throws IOException {
        if (cloverRequest == null || cloverRequest.getMethod() != BaseCloverRequest.Method.DELETE) {
            throw new IllegalArgumentException("null request or invalid request type");
        }
        HttpResponse response = execute(cloverRequest);
        return handleResponse(response);
    }

    public Header[] head(CloverRequest cloverRequest) throws IOException {
        if (cloverRequest == null || cloverRequest.getMethod() != BaseCloverRequest.Method.HEAD) {
            throw new IllegalArgumentException("null request or invalid request type");
        }
        HttpResponse response = execute(cloverRequest);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return response.getAllHeaders();
        } else {
            return null;
        }
    }

    public String post(CloverRequest cloverRequest) throws IOException {
        if (cloverRequest == null || cloverRequest.getMethod() != BaseCloverRequest.Method.POST) {
            throw new IllegalArgumentException("null request or invalid request type");
        }
        HttpResponse response = execute(cloverRequest);
        return handleResponse(response);
    }

    public String put(CloverRequest cloverRequest) throws IOException {
        if (cloverRequest == null || cloverRequest.getMethod() != BaseCloverRequest.Method.PUT) {
            throw new IllegalArgumentException("null request or invalid request type");
        }
        HttpResponse response = execute(cloverRequest);
        return handleResponse(response);
    }

    private HttpResponse execute(CloverRequest cloverRequest) throws IOException {
        // The url goes through the same resolve rules as the string-based methods.
        URI resolvedUri = resolve(cloverRequest.getUrl());
        HttpRequest request = null;
        HttpUriRequest requestBase = null;
        // Both variables end up pointing at the same request object, typed once as HttpRequest for
        // the header helpers and once as HttpUriRequest for execute.
        switch(cloverRequest.getMethod()) {
            case GET:
                    HttpGet get = new HttpGet(resolvedUri);
                    request = get;
                    requestBase = get;
                break;
            case POST:
                    HttpPost post = new HttpPost(resolvedUri);
                    request = post;
                    requestBase = post;
                break;
            case HEAD:
                    HttpHead head = new HttpHead(resolvedUri);
                    request = head;
                    requestBase = head;
                break;
            case PUT:
                    HttpPut put = new HttpPut(resolvedUri);
                    request = put;
                    requestBase = put;
                break;
            case DELETE:
                HttpDelete delete = new HttpDelete(resolvedUri);
                request  = delete;
                requestBase = delete;
                break;
        }

        // Only POST and PUT reach this branch. Within it the JSON object wins over a non-empty
        // body, which wins over the entity; the JSON path ignores the request's own account id,
        // testing and encrypted values.
        if (request instanceof HttpEntityEnclosingRequestBase) {
            HttpEntityEnclosingRequestBase actualRequest = (HttpEntityEnclosingRequestBase)request;
            if (cloverRequest.getJsonRequest() != null) {
                JSONObject entity = cloverRequest.getJsonRequest();
                setHeaders(request, entity.optString("requestUuid"), entity.optString("accountId"), entity.optLong("requestTime"), entity.optBoolean("testing"), false);
                setEntity(actualRequest, entity.toString());
            } else if (!TextUtils.isEmpty(cloverRequest.getBody())) {
                setHeaders(request, null, cloverRequest.getAccountId(), null, cloverRequest.isTesting(), cloverRequest.getEncrypted());
                setOptionalHeaders(cloverRequest, request);
                setEntity(actualRequest, cloverRequest.getBody());
            } else  if (cloverRequest.getHttpEntity() != null) {
                setHeaders(request, null, cloverRequest.getAccountId(), null, cloverRequest.isTesting(), cloverRequest.getEncrypted());
                actualRequest.setEntity(cloverRequest.getHttpEntity());
            }

            // A non-empty content type replaces the JSON Content-Type that setHeaders wrote, in
            // any of the three payload branches.
            if (!TextUtils.isEmpty(cloverRequest.getContentType())) {
                requestBase.setHeader(HTTP.CONTENT_TYPE, cloverRequest.getContentType());
            }
        } else {
            setHeaders(request, null, cloverRequest.getAccountId(), null, cloverRequest.isTesting(), cloverRequest.getEncrypted());
        }


        // Uses addHeader, so these headers sit alongside any same-named header set above instead
        // of replacing it.
        setOptionalHeaders(cloverRequest, request);

        HttpResponse response = mHttpClient.execute(requestBase);
        return response;
    }

    private static void setOptionalHeaders(CloverRequest cloverRequest, HttpRequest request) {
        // A null or empty array adds nothing.
        if (cloverRequest.getOptionalHeaders() != null && cloverRequest.getOptionalHeaders().length > 0) {
            for (Header header : cloverRequest.getOptionalHeaders()) {
                request.addHeader(header);
            }
        }
    }

    /**
     * Public and static, so it can stamp any HttpRequest. Each call uses setHeader, which replaces
     * earlier values of the same name, so calling it twice leaves one set of Clover headers.
     */
    public static void setHeaders(HttpRequest request, String requestUuid, String accountId, Long requestTime, boolean testing, boolean uuid) {
        // request id, generated when none is given
        request.setHeader("X-Clover-Request-Id", TextUtils.isEmpty(requestUuid) ? UUID.randomUUID().toString() : requestUuid);

        // asks for gzip
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);

        // async = false
        request.setHeader("X-Clover-Async", "false");

        // send the request "age"
        long age;
        // The age is computed only after the null and positive checks pass. For example, a
        // requestTime 1500 ms in the past gives the header 1500; a zero, missing or future time
        // sends no age header.
        if (requestTime != null && requestTime > 0 && (age = (System.currentTimeMillis() - requestTime)) > 0) {
            request.setHeader("X-Clover-Request-Age", Long.toString(age));
        }

        // account on behalf of which we are posting this
        if (!TextUtils.isEmpty(accountId)) {
            request.setHeader("X-Clover-Account-Id", accountId);
        }

        //testing flag
        request.setHeader("X-Clover-Pay-Testing", Boolean.toString(testing));

        // A Content-Type is set on every request, including GET, HEAD and DELETE; callers that
        // pass their own content type override it afterwards.
        if (uuid) {
            request.setHeader(HTTP.CONTENT_TYPE, "application/json; charset=\"UTF-8\"; encrypted=pgp");
        } else {
            request.setHeader(HTTP.CONTENT_TYPE, "application/json; charset=\"UTF-8\"");
        }
    }


    private static <T extends HttpEntityEnclosingRequest> T setEntity (T httpPutPostOrDelete, String entity) throws UnsupportedEncodingException {
        // A null entity throws NullPointerException here. Bodies over the limit are compressed and
        // marked with Content-Encoding so the server can tell them apart from plain ones.
        if (entity.length() > COMPRESS_LIMIT) {
            httpPutPostOrDelete.setHeader(HTTP.CONTENT_ENCODING, "gzip");
            // The compressed bytes come from getBytes() with the platform default charset, while
            // the short path below encodes explicitly as UTF-8.
            httpPutPostOrDelete.setEntity(new ByteArrayEntity(DeviceHttpClient.compress(entity.getBytes())));
        } else {
            httpPutPostOrDelete.setEntity(new StringEntity(entity, HTTP.UTF_8));
        }
        return httpPutPostOrDelete;
    }

    static public boolean isStatusSuccess(int statusCode) {
        // Integer division keeps only the hundreds digit: 204 gives 2 and returns true, while 199
        // gives 1 and 301 gives 3, both returning false.
        switch(statusCode / 100) {
            case 2:
                // Success
                return true;
            default:
                return false;
        }
    }

    static String handleResponse(HttpResponse response) throws IOException {

        // Fetched before the try so the finally block can release it whether the body was read or
        // an exception was thrown.
        HttpEntity entity = response.getEntity();

        try {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            if (!isStatusSuccess(statusCode)) {
                // read the response
                String responseString = null;
                try {
                    // The error body is read on a best-effort basis; any failure leaves it null so
                    // the status still becomes an exception.
                    responseString = readBody(response);
                } catch (Exception x) {
                    //ignore
                }
                // A 503 becomes ServiceUnavailableException carrying the Retry-After value, or
                // null if that header is absent. Every other non-2xx status becomes
                // HttpResponseException with its code.
                if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    String retryAfter = getHeader(response, "Retry-After");
                    throw new ServiceUnavailableException(statusLine.getReasonPhrase(), responseString, retryAfter);
                }
                else {
                    throw new HttpResponseException(statusCode, statusLine.getReasonPhrase(), responseString);
                }
            } else {
                return readBody(response);
            }
        } finally {
            // release client connection
            if (entity != null) {
                try{
                    // Runs after the body has been read or the exception built; a failure here is
                    // printed and does not replace the result or the pending exception.
                    entity.consumeContent();
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }
    }

    private static String getHeader(HttpResponse httpResponse, final String headerName) {
        Header[] headers = httpResponse.getAllHeaders();
        for (Header header : headers) {
            // The name match is exact and case-sensitive, and the first match wins, so a header
            // sent as retry-after is not found.
            if (header.getName().equals(headerName)) {
                return header.getValue();
            }
        }
        return null;
    }

    private static String readBody(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // No entity, as in many HEAD or 204 responses, gives null rather than an empty string.
        if (entity == null) {
            return null;
        }
        final Header[] contentEncoding = response.getHeaders(HTTP.CONTENT_ENCODING);
        // Only the first Content-Encoding header is checked, and any value containing gzip counts.
        final boolean gzip = contentEncoding != null && contentEncoding.length > 0 && contentEncoding[0] != null && contentEncoding[0].getValue().contains("gzip");
        if (gzip) {
            InputStream in = new GZIPInputStream(entity.getContent());
            String charset = "UTF-8";
            try {

                // The charset comes from the first element of the entity's Content-Type. It falls
                // back to UTF-8 when that header, the parameter or its value is missing.
                if (entity.getContentType() != null) {
                    final HeaderElement[] codecs = entity.getContentType().getElements();
                    if (codecs.length > 0) {
                        NameValuePair nvp = codecs[0].getParameterByName("charset");
                        if (nvp != null) {
                            charset = nvp.getValue();
                            if (charset == null) {
                                charset = "UTF-8";
                            }
                        }
                    }
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;

                // read returns -1 at end of stream, which ends the loop; the bytes are decoded
                // only once they have all been collected.
                while ((len = in.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, len);
                }

                return new String(out.toByteArray(), charset);
            } finally {
                in.close();
            }
        } else {
            // Uncompressed bodies are decoded by EntityUtils, which applies its own charset rules
            // from the entity's content type.
            return EntityUtils.toString(entity);
        }
    }


}
