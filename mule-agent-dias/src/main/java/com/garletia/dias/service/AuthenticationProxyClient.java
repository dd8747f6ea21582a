package com.garletia.dias.service;

import java.util.Collection;
import java.util.Map;

import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;

/**
 * Client of the Authentication Proxy API. Paths are resolved against the proxy's endpoint.
 */
public interface AuthenticationProxyClient {

    <T> Response post(String path, T body, Map<CharSequence, Collection<String>> headers);

    <T> Response post(String path);

    <T> Response post(String path, ProxyServer proxyServer);

    <T> Response put(String path, T body, Map<CharSequence, Collection<String>> headers);

    <T> Response put(String path, T body);

    void close();
}
