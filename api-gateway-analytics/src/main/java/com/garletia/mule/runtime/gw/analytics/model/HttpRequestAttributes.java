package com.garletia.mule.runtime.gw.analytics.model;

import org.mule.runtime.api.util.MultiMap;

/**
 * What analytics read of the HTTP request attributes: headers (with lower case names), remote
 * address, request URI and method.
 */
public class HttpRequestAttributes {

    private final MultiMap<String, String> headers;
    private final String remoteAddress;
    private final String requestUri;
    private final String method;

    public HttpRequestAttributes(MultiMap<String, String> headers, String remoteAddress, String requestUri, String method) {
        this.headers = headers;
        this.remoteAddress = remoteAddress;
        this.requestUri = requestUri;
        this.method = method;
    }

    public MultiMap<String, String> getHeaders() {
        return headers;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public String getMethod() {
        return method;
    }
}
