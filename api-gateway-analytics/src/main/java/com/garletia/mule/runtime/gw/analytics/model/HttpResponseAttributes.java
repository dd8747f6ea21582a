package com.garletia.mule.runtime.gw.analytics.model;

import org.mule.runtime.api.util.MultiMap;

/**
 * What analytics read of the HTTP response attributes: status code and headers. The headers are
 * those of the response, so a header added here is sent.
 */
public class HttpResponseAttributes {

    private final int statusCode;
    private final MultiMap<String, String> headers;

    public HttpResponseAttributes(int statusCode, MultiMap<String, String> headers) {
        this.statusCode = statusCode;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public MultiMap<String, String> getHeaders() {
        return headers;
    }
}
