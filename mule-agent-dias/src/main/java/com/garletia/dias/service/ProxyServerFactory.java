package com.garletia.dias.service;

import org.asynchttpclient.Dsl;
import org.asynchttpclient.proxy.ProxyServer;

/**
 * Builds the HTTP proxy that requests to the Authentication Proxy go through.
 */
public class ProxyServerFactory {

    /**
     * An empty user means the proxy takes no credentials; otherwise they are sent with the first
     * request (basic authentication).
     */
    public ProxyServer.Builder create(String host, int port, String user, String password) {
        ProxyServer.Builder builder = new ProxyServer.Builder(host, port);
        if (!user.isEmpty()) {
            builder.setRealm(Dsl.basicAuthRealm(user, password).setUsePreemptiveAuth(true));
        }
        return builder;
    }
}
