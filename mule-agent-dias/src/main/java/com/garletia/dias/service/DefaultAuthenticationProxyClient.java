/*
 * Sends JSON POST and PUT requests to paths resolved against one base URI and blocks until each
 * response arrives. The body is serialized with the injected ObjectMapper, and the request is
 * executed on the injected AsyncHttpClient. The shorter overloads delegate to the full forms with
 * empty maps. Serialization, interruption and execution failures are logged as warnings and
 * rethrown wrapped in RuntimeException, so callers only ever see unchecked exceptions. The client
 * is held for the object's whole life and is released only by close.
 */
package com.garletia.dias.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.dias.util.ConsoleLogger;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;

/**
 * An API consumer over a Netty client to communicate with Authentication Proxy.
 */
public final class DefaultAuthenticationProxyClient implements AuthenticationProxyClient {
    private final URI baseUrl;
    private final AsyncHttpClient client;
    private final ObjectMapper objectMapper;

    /**
     * Package-private, so instances come from DefaultAuthenticationProxyFactory with an already
     * configured TLS client.
     */
    DefaultAuthenticationProxyClient(URI baseUrl, AsyncHttpClient client, ObjectMapper objectMapper) {
        this.baseUrl = baseUrl;
        this.client = client;
        this.objectMapper = objectMapper;
    }

    @Override
    public <T> Response post(String path, T body, Map<CharSequence, Collection<String>> headers) {
        try {
            // setHeaders replaces the request's headers with the caller's map, so Content-Type is
            // set afterwards to keep it application/json even if the caller passed another value.
            // get() blocks, and any HTTP status comes back as a Response for the caller to check.
            return client
                    .preparePost(baseUrl.resolve(path).toString())
                    .setBody(objectMapper.writeValueAsString(body))
                    .setHeaders(headers)
                    .setHeader("Content-Type", "application/json")
                    .execute()
                    .get();
        } catch (JsonProcessingException e) {
            ConsoleLogger.warn("There was an error serializing the request body.");
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // Wrapping keeps the method signature free of checked exceptions.
            ConsoleLogger.warn("There was an error retrieving the response from a post request to the auth proxy.");
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // ExecutionException carries the underlying transport failure, such as a refused
            // connection or a TLS handshake error, as its cause.
            ConsoleLogger.warn("There was an error executing a post request to the auth proxy.");
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> Response post(String path) {
        // An empty map is sent as the empty JSON object.
        return post(path, new HashMap<>(0), new HashMap<>(0));
    }

    @Override
    public <T> Response post(String path, ProxyServer proxyServer) {
        // Same request shape as the three-argument post, without a body, sent through the given
        // proxy server; no caller headers are sent.
        try {
            // No body is set here, so no serialization step and no JsonProcessingException case
            // exist.
            return client
                    .preparePost(baseUrl.resolve(path).toString())
                    .setHeaders(new HashMap<>(0))
                    .setHeader("Content-Type", "application/json")
                    .setProxyServer(proxyServer)
                    .execute()
                    .get();
        } catch (InterruptedException e) {
            ConsoleLogger.warn("There was an error retrieving the response from a post request to the auth proxy.");
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            ConsoleLogger.warn("There was an error executing a post request to the auth proxy.");
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> Response put(String path, T body, Map<CharSequence, Collection<String>> headers) {
        try {
            // Same header order as post: caller headers first, then Content-Type forced to JSON.
            return client
                    .preparePut(baseUrl.resolve(path).toString())
                    .setBody(objectMapper.writeValueAsString(body))
                    .setHeaders(headers)
                    .setHeader("Content-Type", "application/json")
                    .execute()
                    .get();
        } catch (JsonProcessingException e) {
            ConsoleLogger.warn("There was an error serializing the request body.");
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            ConsoleLogger.warn("There was an error retrieving the response from a put request to the auth proxy.");
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            ConsoleLogger.warn("There was an error executing a put request to the auth proxy.");
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T> Response put(String path, T body) {
        // Headers default to an empty map, so only Content-Type is sent besides the client's
        // defaults.
        return put(path, body, new HashMap<>(0));
    }

    @Override
    public void close() {
        try {
            // Closes the HTTP client passed in at construction, so requests from any holder of
            // this object stop working afterwards.
            client.close();
        } catch (IOException e) {
            ConsoleLogger.warn("The connection could not be closed.");
            throw new RuntimeException(e);
        }
    }
}
