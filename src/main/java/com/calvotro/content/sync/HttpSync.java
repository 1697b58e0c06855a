/*
 * Carries out sync actions over HTTP: each create, read, update, delete, query or token call looks
 * up the Dispatch route for its table and action, turns the route's segments into a URI, appends
 * any query parameters and hands the result to an HttpApi for the route's method. Parameter values
 * from the Dispatch are fetched once, in the constructor, so later changes to them are not seen by
 * this instance. A missing route makes the call a no-op that returns null, and an ABORT route
 * throws instead of sending anything.
 */
package com.calvotro.content.sync;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpSync implements SyncApi {
    private final Context mContext;
    private final Account mAccount;
    private final HttpApi mHttpApi;
    private final Dispatch mDispatch;
    private final Map<String, String> mParams;

    public HttpSync(Context context, Account account, HttpApi httpApi, Dispatch dispatch) {
        mContext = context;
        mAccount = account;
        mHttpApi = httpApi;
        mDispatch = dispatch;

        // Read once here and reused by every getUri call; these values go into paths as they are,
        // without URI encoding, unlike attribute values.
        mParams = mDispatch.getParameterValues(context, account);
    }

    public Dispatch getDispatch() {
        return mDispatch;
    }

    public HttpApi getHttpApi() {
        return mHttpApi;
    }

    /**
     * Each segment yields static text, a dispatch parameter or an encoded attribute value, in that
     * order of preference; a key found in neither gives an empty part. Parts are joined with '/',
     * and an empty part still keeps its separator, so segments "api", an unresolved key and
     * "items" give "api//items". With an attribute for "table" returning "my notes", segments
     * "api" and "table" give "api/my%20notes".
     */
    public Uri getUri(Dispatch.Endpoint.Route route, String table, String uuid, String content) {
        StringBuilder builder = new StringBuilder();

        boolean slash = false;
        for (Dispatch.Segment segment : route.getSegments()) {
            if (slash) builder.append('/');
            else slash = true;

            String paramKey = segment.getKey();
            String part = null;

            // if no paramKey in the segment, we're done - use the static text
            if (paramKey == null) {
                part = segment.getText();
            }
            // use a parameter value supplied by the dispatch
            else if (mParams.containsKey(paramKey)) {
                part = mParams.get(paramKey);
            }
            // use a value from an attribute mapping if available
            else if (route.getAttribute(paramKey) != null) {
                part = route.getAttribute(paramKey).getValue(mContext, mAccount, table, uuid, content);
                part = Uri.encode(part);
            }

            if (!TextUtils.isEmpty(part)) {
                builder.append(part);
            }
        }
        
        return Uri.parse(builder.toString());
    }

    @Override
    public void create(String table, String uuid, String content) throws IOException {
        this.request(Dispatch.Action.CREATE, table, uuid, content, null);
    }

    @Override
    public String read(String table, String uuid) throws IOException {
        return this.request(Dispatch.Action.READ, table, uuid, null, null);
    }

    @Override
    public void update(String table, String uuid, String content) throws IOException {
        this.request(Dispatch.Action.UPDATE, table, uuid, content, null);
    }

    @Override
    public void delete(String table, String uuid, String content) throws IOException {
        this.request(Dispatch.Action.DELETE, table, uuid, content, null);
    }

    @Override
    public QueryResult query(String table, Map<String, List<String>> parameters) throws IOException {
        QueryResult result = new QueryResultImpl();
        String response = this.request(Dispatch.Action.QUERY, table, null, null, parameters);
        // A null response, such as from a missing route or a delete, leaves the content list empty
        // rather than holding null.
        if (response != null) result.getContent().add(response);
        return result;
    }

    @Override
    public String token(String table, Map<String, List<String>> parameters) throws IOException {
        return this.request(Dispatch.Action.TOKEN, table, null, null, parameters);
    }

    @Override
    public void close() {
        getHttpApi().close();
    }

    protected String request(Dispatch.Action action, String table, String uuid, String content, Map<String, List<String>> parameters) throws IOException {
        Dispatch dispatch = this.getDispatch();

        Dispatch.Endpoint.Route route = dispatch.getRoute(table, action);
        // No route means nothing is sent: create, update and delete return quietly, while read,
        // query and token get null.
        if (route == null) return null;
        
        // Abort the action if that is the method of choice for this route
        if (route.getMethod() == Dispatch.Method.ABORT) {
            // The route's path doubles as the error message; when it has none, a message naming
            // the action and table is built instead.
            String path = route.getPath();
            if (path == null) {
                path = "cannot " + action + " table " + table;
            }
            throw new IllegalStateException(path);
        }
        
        Uri uri = this.getUri(route, table, uuid, content);
        
        if (parameters != null) {
            Uri.Builder builder = uri.buildUpon();
            // Add separated query items
            for (String key : parameters.keySet()) {
                // Each value of a key becomes its own query item, so {"tag": ["a", "b"]} appends
                // "tag=a&tag=b"; key order follows the map's iteration order.
                for (String val : parameters.get(key)) {
                    builder.appendQueryParameter(key, val);
                }
            }
            uri = builder.build();
        }
        // Content is passed along even for GET and DELETE routes, where the method-level request
        // ignores it.
        return this.request(route.getMethod(), uri, content);
    }

    protected String request(Dispatch.Method method, Uri uri, String content) throws IOException {
        String path = uri.toString();
        switch (method) {
            case HTTP_GET:
                return this.getHttpApi().get(path);
            case HTTP_POST:
                return this.getHttpApi().post(path, content);
            case HTTP_PUT:
                return this.getHttpApi().put(path, content);
            case HTTP_DELETE:
                // The transport's delete returns nothing, so delete routes always give null to the
                // caller.
                this.getHttpApi().delete(path);
                return null;
            default:
                // Any method other than the four HTTP ones lands here; ABORT never arrives from
                // the action-level request, which throws first.
                throw new IllegalArgumentException("unknown method: " + method);
        }
    }

    /**
     * The getters hand out the live list and map, so callers can add to or remove from a result
     * directly.
     */
    public static final class QueryResultImpl implements QueryResult {
        private final List<String> mContent;
        private final Map<String,String> mMetadata;

        public QueryResultImpl() {
            mContent = new ArrayList<>();
            mMetadata = new HashMap<>();
        }

        @Override
        public List<String> getContent() {
            return mContent;
        }

        @Override
        public Map<String, String> getMetadata() {
            return mMetadata;
        }
    }

    /**
     * Transport used by HttpSync: each request method receives the full URI string built from a
     * route, and close is called when the sync is closed.
     */
    public interface HttpApi {
        String get(String path) throws IOException;

        String post(String path, String content) throws IOException;

        String put(String path, String content) throws IOException;

        void delete(String path) throws IOException;

        void close();
    }
}
