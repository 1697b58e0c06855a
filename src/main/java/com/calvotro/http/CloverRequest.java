/*
 * Holds the settings of one outbound HTTP request and builds it through one builder per method.
 * Each public builder's constructor fixes the method. The shared fluent setters fill in the url,
 * account id, testing flag and extra headers. build passes the builder to a private constructor,
 * which forwards those values to the base class. Only the POST and PUT builders carry payload
 * fields: body, content type, encrypted flag, JSON object and entity. The request has only
 * getters, so nothing on it changes after build.
 */
package com.calvotro.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * A pojo to hold all http parameters on an outbound request from a client.
 */
public class CloverRequest extends BaseCloverRequest {
    /**
     * Only the body-carrying constructors assign this, so it stays false for GET, HEAD and DELETE
     * requests. CloverRequester passes it to setHeaders as the uuid flag, which picks the
     * PGP-marked content type.
     */
    private boolean encrypted;
    private String body;
    private String contentType;
    /**
     * When set, CloverRequester uses this ahead of body and httpEntity, and takes requestUuid,
     * accountId, requestTime and testing from it instead of from this request.
     */
    private JSONObject jsonRequest;
    private HttpEntity httpEntity;

    /**
     * Copies only the shared fields, so every payload field keeps its default of null or false.
     */
    private CloverRequest(Builder builder) {
        super(builder.method, builder.url, builder.accountId, builder.testing, builder.optionalHeaders);
    }

    /**
     * PutBuilder inherits build from PostBuilder, so PUT requests also come through this
     * constructor; their method is already PUT because the PutBuilder constructor set it.
     */
    private CloverRequest(PostBuilder builder) {
        super(builder.method, builder.url, builder.accountId, builder.testing, builder.optionalHeaders);
        encrypted = builder.encrypted;
        body = builder.body;
        contentType = builder.contentType;
        jsonRequest = builder.jsonRequest;
        httpEntity = builder.httpEntity;
    }

    private CloverRequest(PutBuilder builder) {
        super(builder.method, builder.url, builder.accountId, builder.testing, builder.optionalHeaders);
        encrypted = builder.encrypted;
        body = builder.body;
        contentType = builder.contentType;
        jsonRequest = builder.jsonRequest;
        httpEntity = builder.httpEntity;
    }

    private CloverRequest(GetBuilder builder) {
        super(builder.method, builder.url, builder.accountId, builder.testing, builder.optionalHeaders);
    }

    private CloverRequest(HeadBuilder builder) {
        super(builder.method, builder.url, builder.accountId, builder.testing, builder.optionalHeaders);
    }

    private CloverRequest(DeleteBuilder builder) {
        super(builder.method, builder.url, builder.accountId, builder.testing, builder.optionalHeaders);
    }

    public boolean getEncrypted() {
        return encrypted;
    }

    public String getContentType() {
        return contentType;
    }

    public JSONObject getJsonRequest() {
        return jsonRequest;
    }

    public HttpEntity getHttpEntity() {
        return httpEntity;
    }

    public String getBody() {
        return body;
    }

    /**
     * The self-type parameter lets the shared setters return the concrete builder, so a chain such
     * as new GetBuilder().url(u).accountId(a).build() compiles without casts.
     */
    private static class Builder<T extends Builder> {
        @SuppressWarnings("unchecked")
        public T url(String val) {
            url = val;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T accountId(String val) {
            accountId = val;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T testing(boolean val) {
            testing = val;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T optionalHeaders(Header[] val) {
            optionalHeaders = val;
            return (T) this;
        }

        /**
         * Has no default here; each public subclass constructor assigns it before any setter runs.
         */
        protected Method method;
        protected String url = null;
        protected String accountId = null;
        protected boolean testing = false;
        protected Header[] optionalHeaders = null;
    }

    public static class HeadBuilder extends Builder<HeadBuilder> {
        public HeadBuilder() {
            super();
            method = Method.HEAD;
        }

        /**
         * Reads the builder's fields at this moment, so setters called after build do not affect
         * the returned request.
         */
        public CloverRequest build() {
            return new CloverRequest(this);
        }
    }

    public static class DeleteBuilder extends Builder<DeleteBuilder> {
        public DeleteBuilder() {
            super();
            method = Method.DELETE;
        }

        public CloverRequest build() {
            return new CloverRequest(this);
        }
    }

    public static class GetBuilder extends Builder<GetBuilder> {
        public GetBuilder() {
            super();
            method = Method.GET;
        }

        public CloverRequest build() {
            return new CloverRequest(this);
        }
    }

    /**
     * Builder for requests that carry a body; also the base of the PutBuilder.
     */
    public static class PostBuilder extends Builder<PostBuilder> {
        public PostBuilder() {
            super();
            method = Method.POST;
        }

        /**
         * Returns PostBuilder even inside a PutBuilder chain. The static type becomes PostBuilder,
         * but the built request still carries PUT because the method field was set in the
         * constructor.
         */
        public PostBuilder body(String val) {
            body = val;
            return this;
        }

        public PostBuilder contentType(String val) {
            contentType = val;
            return this;
        }

        public PostBuilder encrypted(boolean val) {
            encrypted = val;
            return this;
        }

        public PostBuilder jsonRequest(JSONObject val) {
            jsonRequest = val;
            return this;
        }

        public PostBuilder httpEntity(HttpEntity val) {
            httpEntity = val;
            return this;
        }

        /**
         * At least one payload source is required; for example, a builder with only a url and
         * contentType set throws here. An empty string body passes this check because only null is
         * rejected.
         */
        public CloverRequest build() {
            if (body == null && jsonRequest == null && httpEntity == null) {
                throw new IllegalArgumentException("requires body, httpEntity, or jsonRequest");
            }
            return new CloverRequest(this);
        }
        protected String body = null;
        protected String contentType = null;
        protected boolean encrypted = false;
        protected JSONObject jsonRequest = null;
        protected HttpEntity httpEntity = null;
    }

    /**
     * Put requests reuse the PostBuilder, only the method differs.
     */
    public static class PutBuilder extends PostBuilder {
        /**
         * Only the method differs; every setter and the validation in build come from PostBuilder.
         */
        public PutBuilder() {
            super();
            method = Method.PUT;
        }
    }
}
