/*
 * Implements SyncApi over HTTP. For each table and action it looks up a Dispatch route, builds a
 * URI from the route's segments and sends it through an HttpResponseDataApi. Parameter values are
 * resolved once at construction and reused for every URI. query wraps the response in a
 * QueryResult with content and headers as metadata. read returns content only on HTTP 200, token
 * returns any content, and create, update and delete discard the response. A table with no route
 * sends nothing and yields null, while an ABORT route throws IllegalStateException.
 */
package com.calvotro.engine.sync;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.content.sync.Dispatch;
import com.calvotro.content.sync.HttpSync;
import com.calvotro.content.sync.SyncApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class HttpResponseDataSync implements SyncApi {

  public interface HttpResponseDataApi {
    ResponseData get(String fullpath) throws IOException;

    ResponseData post(String fullpath, String json) throws IOException;

    ResponseData put(String fullpath, String json) throws IOException;

    void delete(String fullpath) throws IOException;

    void close();
  }

  private final HttpResponseDataApi mHttpResponseDataApi;
  private final Context mContext;
  private final Account mAccount;
  private final Dispatch mDispatch;
  private final Map<String, String> mParams;

  public HttpResponseDataSync(Context context, Account account, HttpResponseDataApi httpResponseDataApi, Dispatch dispatch) {
    mContext = context;
    mAccount = account;
    mHttpResponseDataApi = httpResponseDataApi;
    mDispatch = dispatch;
    // Resolved once here, so later changes to parameter sources are not seen by this instance.
    mParams = mDispatch.getParameterValues(context, account);
  }

  public Dispatch getDispatch() {
    return mDispatch;
  }

  public HttpResponseDataApi getHttpResponseDataApi() {
    return mHttpResponseDataApi;
  }

  /**
   * Joins the route's segments with '/'. A segment without a key is literal text; a key is looked
   * up first in the dispatch parameters, then in the route's attributes. Only attribute values are
   * URI-encoded. The slash is added before the value check, so an unresolved key leaves an empty
   * segment between two slashes. Example: "v3", merchantId resolving to m1, and "items" give
   * v3/m1/items.
   */
  public Uri getUri(Dispatch.Endpoint.Route sr, String table, String id, String json) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (Dispatch.Segment ss : sr.getSegments()) {
      if (!first) {
        sb.append('/');
      } else {
        first = false;
      }
      String v = null;
      String k = ss.getKey();
      if (k == null) {
        v = ss.getText();
      } else if (mParams.containsKey(k)) {
        v = mParams.get(k);
      } else if (sr.getAttribute(k) != null) {
        v = sr.getAttribute(k).getValue(mContext, mAccount, table, id, json);
        v = Uri.encode(v);
      }
      if (!TextUtils.isEmpty(v)) {
        sb.append(v);
      }
    }
    return Uri.parse(sb.toString());
  }

  @Override
  public QueryResult query(String tableName, Map<String, List<String>> params) throws IOException {
    ResponseData resp = request(Dispatch.Action.QUERY, tableName, null, null, params);
    QueryResult res = new HttpSync.QueryResultImpl();

    // process headers and response code
    if (null != resp) {
      Map<String, String> metadata = res.getMetadata();
      if (null != resp.getContent()) {
        res.getContent().add(resp.getContent());
      }

      Map<String, String> headers = resp.getHeadersMap();
      if (null != headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          // Each header is stored under a "header-" prefix, so Content-Type becomes
          // "header-Content-Type"; the status code goes under "httpResCode".
          metadata.put("header-" + entry.getKey(), entry.getValue());
        }
      }
      metadata.put("httpResCode", String.valueOf(resp.getResponseCode()));
    }

    return res;
  }

  @Override
  public void create(String tableName, String id, String json) throws IOException {
    request(Dispatch.Action.CREATE, tableName, id, json, null);
  }

  @Override
  public String read(String tableName, String id) throws IOException {
    ResponseData resp = request(Dispatch.Action.READ, tableName, id, null, null);
    String res = null;
    // Any status other than 200 yields null, even when the response carries a body.
    if (null != resp && resp.getResponseCode() == HttpURLConnection.HTTP_OK) {
      res = resp.getContent();
    }
    return res;
  }

  @Override
  public void update(String tableName, String id, String json) throws IOException {
    request(Dispatch.Action.UPDATE, tableName, id, json, null);
  }

  @Override
  public void delete(String tableName, String id, String json) throws IOException {
    request(Dispatch.Action.DELETE, tableName, id, json, null);
  }

  @Override
  public String token(String tableName, Map<String, List<String>> params) throws IOException {
    ResponseData resp = request(Dispatch.Action.TOKEN, tableName, null, null, params);
    String res = null;
    // Unlike read, the content is returned whatever the status code.
    if (null != resp) {
      res = resp.getContent();
    }
    return res;
  }

  @Override
  public void close() {
    // Closes the underlying API, which the two implementations here leave as a no-op.
    getHttpResponseDataApi().close();
  }

  protected ResponseData request(Dispatch.Action action, String table, String id, String json,
                                 Map<String, List<String>> params) throws IOException {
    ResponseData res = null;
    // A null route means the table has no mapping for this action; nothing is sent and null is
    // returned.
    Dispatch.Endpoint.Route r = getDispatch().getRoute(table, action);
    if (r != null) {
      if (r.getMethod() == Dispatch.Method.ABORT) {
        // An ABORT route's path doubles as the error message, with a generated message when the
        // path is null.
        String m = r.getPath();
        if (m == null) {
          m = "cannot " + action + " table " + table;
        }
        throw new IllegalStateException(m);
      } else {
        Uri uri = getUri(r, table, id, json);
        if (null != params) {
          Uri.Builder ub = uri.buildUpon();
          for (String key : params.keySet()) {
            // Each value of a multi-valued parameter is appended separately, so filter with values
            // a and b gives ?filter=a&filter=b.
            for (String value : params.get(key)) {
              ub.appendQueryParameter(key, value);
            }
          }
          uri = ub.build();
        }
        res = request(r.getMethod(), uri, json);
      }
    }
    return res;
  }

  /**
   * DELETE always leaves the result null because the API returns nothing for it. A method outside
   * the four HTTP ones, such as ABORT reaching here, throws IllegalArgumentException.
   */
  protected ResponseData request(Dispatch.Method method, Uri uri, String json) throws IOException {
    ResponseData res = null;
    String fullpath = uri.toString();
    switch (method) {
      case HTTP_GET:
        res = getHttpResponseDataApi().get(fullpath);
        break;
      case HTTP_POST:
        res = getHttpResponseDataApi().post(fullpath, json);
        break;
      case HTTP_PUT:
        res = getHttpResponseDataApi().put(fullpath, json);
        break;
      case HTTP_DELETE:
        getHttpResponseDataApi().delete(fullpath);
        break;
      default:
        throw new IllegalArgumentException("unknown method: " + method);
    }
    return res;
  }
}
