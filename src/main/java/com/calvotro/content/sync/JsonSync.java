/*
 * Wraps another SyncApi and reshapes the JSON crossing it, keyed per table. Outgoing create and
 * update content and incoming read and token responses are converted through JsonContent with the
 * table's key; a null key, the default for content, leaves them untouched. Query responses are
 * read as one JSON object whose element list and metadata object are unpacked into the
 * QueryResult. Delete and close pass straight through.
 */
package com.calvotro.content.sync;

import com.calvotro.content.JsonContent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JsonSync implements SyncApi {

    public static final String DEFAULT_CONTENT_KEY = null;
    public static final String DEFAULT_QUERY_CONTENT_KEY = "elements";
    public static final String DEFAULT_QUERY_METADATA_KEY = "meta";
    public static final String DEFAULT_TOKEN_CONTENT_KEY = "token";

    private final SyncApi mSyncApi;
    private final Map<String,String> mContentKeys = new HashMap<>();
    private final Map<String,String> mQueryContentKeys = new HashMap<>();
    private final Map<String,String> mQueryMetadataKeys = new HashMap<>();
    private final Map<String,String> mTokenContentKeys = new HashMap<>();

    public JsonSync(SyncApi syncApi) {
        mSyncApi = syncApi;
    }

    public String getContentKey(String table) {
        // A table entry wins over the default even when its value is null, since containsKey
        // rather than a null check decides; the same holds for the other three lookups.
        return mContentKeys.containsKey(table) ? mContentKeys.get(table) : DEFAULT_CONTENT_KEY;
    }

    public String getQueryContentKey(String table) {
        return mQueryContentKeys.containsKey(table) ? mQueryContentKeys.get(table) : DEFAULT_QUERY_CONTENT_KEY;
    }

    public String getQueryMetadataKey(String table) {
        return mQueryMetadataKeys.containsKey(table) ? mQueryMetadataKeys.get(table) : DEFAULT_QUERY_METADATA_KEY;
    }

    public String getTokenContentKey(String table) {
        return mTokenContentKeys.containsKey(table) ? mTokenContentKeys.get(table) : DEFAULT_TOKEN_CONTENT_KEY;
    }

    @Override
    public void create(String table, String uuid, String content) throws IOException {
        String key = getContentKey(table);
        // Done only when both content and key are present; with no table entry the key is null and
        // content goes out as given.
        if (content != null && key != null) content = JsonContent.toString(key, content);
        mSyncApi.create(table, uuid, content);
    }

    @Override
    public String read(String table, String uuid) throws IOException {
        String key = getContentKey(table);
        String content = mSyncApi.read(table, uuid);
        // The reverse of the create step: the response is parsed as an object and converted with
        // the same key.
        if (content != null && key != null) content = JsonContent.toString(JsonContent.toJSONObject(content), key);
        return content;
    }

    @Override
    public void update(String table, String uuid, String content) throws IOException {
        String key = getContentKey(table);
        if (content != null && key != null) content = JsonContent.toString(key, content);
        mSyncApi.update(table, uuid, content);
    }

    @Override
    public void delete(String table, String uuid, String content) throws IOException {
        mSyncApi.delete(table, uuid, content);
    }

    @Override
    public QueryResult query(String table, Map<String, List<String>> parameters) throws IOException {
        QueryResult result = mSyncApi.query(table, parameters);
        // The wrapped API's raw response is the first content item; it is removed before the
        // extracted elements are added, so the raw text is not returned among them.
        if (!result.getContent().isEmpty()) {
            JSONObject obj = JsonContent.toJSONObject(result.getContent().remove(0));

            List<String> elements = JsonContent.toStringList(obj, getQueryContentKey(table));
            if (elements != null) result.getContent().addAll(elements);

            // obj is reused for the metadata object; an absent or non-object value gives null and
            // leaves the metadata map unchanged.
            obj = obj.optJSONObject(getQueryMetadataKey(table));
            if (obj != null) JsonContent.toProperties(obj, result.getMetadata());
        }
        return result;
    }

    @Override
    public String token(String table, Map<String, List<String>> parameters) throws IOException {
        String key = getTokenContentKey(table);

        String response = mSyncApi.token(table, parameters);
        // With the default "token" key the response is parsed and converted with that key; a null
        // key returns it as received.
        if (response != null && key != null) {
            response = JsonContent.toString(JsonContent.toJSONObject(response), key);
        }

        return response;
    }

    @Override
    public void close() {
        mSyncApi.close();
    }
}
