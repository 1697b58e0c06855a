package com.calvotro.http;

import org.apache.http.Header;

/**
 * What every outbound request names: its method, URL (absolute or relative to the cloud), the
 * account it is sent for, the pay-testing flag and any extra headers.
 */
public class BaseCloverRequest {

    public enum Method {
        GET, POST, PUT, DELETE, HEAD
    }

    private final Method method;
    private final String url;
    private final String accountId;
    private final boolean testing;
    private final Header[] optionalHeaders;

    protected BaseCloverRequest(Method method, String url, String accountId, boolean testing, Header[] optionalHeaders) {
        this.method = method;
        this.url = url;
        this.accountId = accountId;
        this.testing = testing;
        this.optionalHeaders = optionalHeaders;
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isTesting() {
        return testing;
    }

    public Header[] getOptionalHeaders() {
        return optionalHeaders;
    }
}
