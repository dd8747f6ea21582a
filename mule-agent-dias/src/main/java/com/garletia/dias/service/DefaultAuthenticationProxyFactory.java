/*
 * Builds a mutually authenticated TLS client for the authentication proxy. The agent key store
 * mule-agent.jks is read from the Mule conf directory with the given password. A trust store is
 * added only when MuleAgentSetup says one is configured. Both feed a TLSv1.2 SSLContext that is
 * wrapped for the Netty-based AsyncHttpClient and handed to DefaultAuthenticationProxyClient, with
 * the endpoint as base URI. All key store, file and TLS errors propagate as checked exceptions
 * from create.
 */
package com.garletia.dias.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.dias.mule.agent.MuleAgentSetup;
import com.garletia.dias.security.KeyManager;
import com.garletia.dias.util.MuleHomePath;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.JdkSslContext;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;

/**
 * Instantiates the default client API to communicate with Authentication Proxy.
 */
public class DefaultAuthenticationProxyFactory {
    private static final String JKS = "JKS";
    private static final String TRUSTSTORE_JKS = "truststore.jks";
    private static final String ALTERNATIVE_TRUSTSTORE_JKS = "anypoint-truststore.jks";
    private static final String MULE_AGENT_JKS = "mule-agent.jks";

    public AuthenticationProxyClient create(
            String keyStorePassword,
            ObjectMapper objectMapper,
            URI endpoint) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException, IOException, KeyManagementException {


        KeyManager km = new KeyManager(JKS);
        // A missing file or a wrong password fails here, before any client is built.
        km.init(MuleHomePath.getConfigPath(MULE_AGENT_JKS).toString(), keyStorePassword);
        SecureRandom secureRandom = new SecureRandom();

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        TrustManager[] trustManagers = getTrustManagers();
        // When getTrustManagers returns null, SSLContext.init falls back to the JDK's default
        // trust managers, so the server is then checked against the platform trust store.
        sslContext.init(km.getKeyManagers(), trustManagers, secureRandom);

        // The true flag marks the context for client-side use; the key managers supply the client
        // certificate presented to the proxy.
        DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder()
                .setSslContext(new JdkSslContext(sslContext, true, ClientAuth.REQUIRE));

        // Ownership of this client passes to the returned object, whose close shuts it down.
        AsyncHttpClient client = new DefaultAsyncHttpClient(builder.build());

        return new DefaultAuthenticationProxyClient(endpoint, client, objectMapper);
    }

    private TrustManager[] getTrustManagers() throws KeyStoreException,
            NoSuchAlgorithmException, IOException, CertificateException,
            UnrecoverableKeyException {
        // A null return here selects default trust in create.
        if (!MuleAgentSetup.isTrustStore()) return null;
        com.garletia.dias.security.TrustManager tm = new com.garletia.dias.security.TrustManager(JKS);
        // No password is passed, so the store is opened only to read its certificates.
        tm.init(getTrustStorePath().toString(), null);
        return tm.getTrustManagers();
    }

    /**
     * truststore.jks wins when both files exist; if neither exists, the IOException aborts create.
     */
    private Path getTrustStorePath() throws IOException {
        Path defaultPath = MuleHomePath.getConfigPath(TRUSTSTORE_JKS);
        if (Files.exists(defaultPath)) return defaultPath;
        Path alternativePath = MuleHomePath.getConfigPath(ALTERNATIVE_TRUSTSTORE_JKS);
        if (Files.exists(alternativePath)) return alternativePath;
        throw new IOException(String.format("%s or %s not found.", TRUSTSTORE_JKS, ALTERNATIVE_TRUSTSTORE_JKS));
    }
}
