/*
 * Registers the Mule agent's configuration with a remote service. pushConfiguration reads
 * mule-agent.yml from the Mule config directory and parses it into MuleAgentConfig. That file must
 * supply a keystore password and an authentication proxy endpoint, which are used to build an
 * AuthenticationProxyClient. The client posts to the registration path, either directly or through
 * an HTTP proxy set in the same file, and validatePushConfigurationResponse logs the outcome. HTTP
 * failures are logged rather than thrown, so a failed registration still returns normally.
 */
package com.garletia.dias.configurator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.dias.mule.agent.MuleAgentConfig;
import com.garletia.dias.service.AuthenticationProxyClient;
import com.garletia.dias.service.DefaultAuthenticationProxyFactory;
import com.garletia.dias.service.ProxyServerFactory;
import com.garletia.dias.util.ConsoleLogger;
import com.garletia.dias.util.InstallerMessages;
import com.garletia.dias.util.MuleHomePath;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Optional;

import org.asynchttpclient.Response;
import org.asynchttpclient.proxy.ProxyServer;

public class AgentConfigurator {

    /**
     * Relative path posted for registration; the direct and the proxied branch both use it.
     */
    private static final String PROVISIONING_CONFIG_REGISTER = "/dias/provisioning/register/api/v1";

    public void pushConfiguration() throws IOException, URISyntaxException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        String agentConfig = new String(Files.readAllBytes(MuleHomePath.getConfigPath("mule-agent.yml")));
        final MuleAgentConfig muleAgent = new MuleAgentConfig(agentConfig);

        Optional<String> keyStorePassword = muleAgent.getKeyStorePassword();
        Optional<String> authenticationProxyEndpoint = muleAgent.getAuthenticationProxyEndpoint();

        // Both values are required: if either is missing, the message is logged and the JVM exits
        // with status -1, so the get calls below run only when both are present.
        if (!keyStorePassword.isPresent() || !authenticationProxyEndpoint.isPresent()) {
            ConsoleLogger.error(InstallerMessages.agentConfigPropertyMissing());
            System.exit(-1);
        }

        String authProxyEndpoint = authenticationProxyEndpoint.get();

        DefaultAuthenticationProxyFactory defaultAuthenticationProxyFactory = new DefaultAuthenticationProxyFactory();
        // A malformed endpoint string throws URISyntaxException here, which propagates to the
        // caller.
        URI uri = new URI(authProxyEndpoint);

        AuthenticationProxyClient authenticationProxyClient = defaultAuthenticationProxyFactory.create(keyStorePassword.get(), new ObjectMapper(), uri);

        // The client is closed in finally, so it is released whether the post and the response
        // check succeed or throw.
        try {
            Response response = pushConfigurationToArm(muleAgent, authenticationProxyClient);

            validatePushConfigurationResponse(response);
        } finally {
            authenticationProxyClient.close();
        }

    }

    private Response pushConfigurationToArm(MuleAgentConfig muleAgent, AuthenticationProxyClient authenticationProxyClient) {

        Optional<String> proxyHost = muleAgent.getProxyHost();
        Optional<Integer> proxyPort = muleAgent.getProxyPort();

        // Proxy settings are all-or-nothing. With neither host nor port the post goes direct, and
        // with both it goes through the proxy. With only one of them an error is logged and the
        // JVM exits with -1. A missing proxy user or password is passed on as an empty string.
        if (!proxyHost.isPresent() && !proxyPort.isPresent()) {
            return authenticationProxyClient.post(PROVISIONING_CONFIG_REGISTER);
        } else {
            if (!proxyHost.isPresent() || !proxyPort.isPresent()) {
                ConsoleLogger.error(InstallerMessages.proxyConfigMissing());
                System.exit(-1);
            }

            ProxyServerFactory proxyServerFactory = new ProxyServerFactory();
            ProxyServer.Builder proxyBuilder = proxyServerFactory.create(proxyHost.get(), proxyPort.get(), muleAgent.getProxyUser().orElse(""), muleAgent.getProxyPassword().orElse(""));
            return authenticationProxyClient.post(PROVISIONING_CONFIG_REGISTER, proxyBuilder.build());
        }
    }

    private static void validatePushConfigurationResponse(Response response) throws IOException {

        int responseCode = response.getStatusCode();
        if (responseCode == 200) {
          ConsoleLogger.info(InstallerMessages.agentConfigSuccessfully());
        } else if (responseCode == 401) {
          ConsoleLogger.error(InstallerMessages.unauthorized());
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Failed request with code ").append(responseCode).append(".");
            // Any other status has its body appended line by line with no separator; e.g. code 500
            // with body lines "bad" and "input" logs "Failed request with code 500.badinput".
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getResponseBodyAsStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            ConsoleLogger.error(stringBuilder.toString());
        }
    }
}
