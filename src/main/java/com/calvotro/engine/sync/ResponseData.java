package com.calvotro.engine.sync;

import android.text.TextUtils;

import java.util.Map;

/**
 * This class contains fields from the response of a web request
 * 
 * It was primarily created to Map<String, String> as a generic data object but we can add fields as we see fit
 *
 * It may be used for both GET and POST request data, even though content may be not useful for a POST request
 */
public class ResponseData {
    private String content;  // The json in the response 
    private Map<String, String> headersMap;
    private int responseCode;
    
    /**
     * The map is stored as given, so later changes made by the caller show up here.
     */
    public ResponseData(String content, Map<String,String> headersMap, int responseCode) {
        this.content = content;
        this.headersMap = headersMap;
        this.responseCode = responseCode;
    }
    
    public void setContent(String content) {
        this.content = content;
    }
    public void setHeadersMap(Map<String, String> headersMap) {
        this.headersMap = headersMap;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
    
    public String getContent() {
        return this.content;
    }
    public Map<String, String> getHeadersMap() {
        return this.headersMap;
    }
    public int getResponseCode() {
        return this.responseCode;
    }

    @Override
    public String toString() {
        // For example, headers {"Retry-After":"5"}, code 200 and content "{}" give "Retry-After
        // 5\nresponseCode: 200\ncontent: {}".
        StringBuilder builder = new StringBuilder();
        // The field is read once so the null check and the loop use the same map.
        final Map<String, String> headersMap = this.headersMap;
        if (headersMap != null && headersMap.keySet().size() > 0) {
            for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                StringBuilder stringItem = new StringBuilder();
                // isEmpty treats null and "" the same, so an empty key or value prints as "null".
                // Empty content prints as nothing, because only null content prints "null".
                if (!TextUtils.isEmpty(entry.getKey())) {
                    stringItem.append(entry.getKey());
                } else {
                    stringItem.append("null");
                }
                stringItem.append(" ");
                if (!TextUtils.isEmpty(entry.getValue())) {
                    stringItem.append(entry.getValue());
                }
                else {
                    stringItem.append("null");
                }
                builder.append(stringItem.toString());
                builder.append("\n");
            }
        }
        builder.append("responseCode: ");
        builder.append(String.valueOf(this.getResponseCode()));
        builder.append("\n");
        builder.append("content: ");
        final String message = this.getContent();
        if (message != null) {
            builder.append(message);
        } else {
            builder.append("null");
        }
        return builder.toString();
    }

}
