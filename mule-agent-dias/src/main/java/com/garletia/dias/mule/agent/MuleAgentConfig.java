/*
 * Parses the agent YAML once into a map tree and answers each getter by walking that tree again
 * from the root: globalConfiguration, then one of three sections, then a single key. Each step
 * goes through Optional.map, which turns a null lookup into an empty result.
 */
package com.garletia.dias.mule.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.yaml.snakeyaml.Yaml;

/**
 * Getters return empty when a section on their path or the key itself is absent.
 */
public class MuleAgentConfig {

    private static final String KEY_STORE_PASSWORD = "keyStorePassword";
    private static final String ENDPOINT = "endpoint";
    private static final String GLOBAL_CONFIGURATION = "globalConfiguration";
    private static final String SECURITY = "security";
    private static final String AUTHENTICATION_PROXY = "authenticationProxy";
    private static final String PROXY_CONFIGURATION = "proxyConfiguration";
    private static final String PROXY_HOST = "host";
    private static final String PROXY_PORT = "port";
    private static final String PROXY_USER = "user";
    private static final String PROXY_PASSWORD = "password";

    /**
     * SnakeYAML builds mappings as LinkedHashMap, a HashMap subclass, so a mapping root can be
     * assigned here; a top-level list or scalar throws ClassCastException in the constructor.
     */
    private HashMap<Object,Object> root;

    public MuleAgentConfig(String content) {
        Yaml yaml = new Yaml();
        // The root must be a YAML mapping. Empty content leaves root null, and the getters then
        // throw NullPointerException.
        this.root = yaml.load(content);
    }

    /**
     * Path: globalConfiguration.security.
     */
    private Optional<Map> getSecurity() {
        return getGlobalConfiguration().map(globalConfiguration -> (Map)globalConfiguration.get(SECURITY));
    }

    private Optional<Map> getGlobalConfiguration() {
        // A globalConfiguration that is present but not a mapping, such as a plain string, throws
        // ClassCastException instead of returning empty; the same holds for each section cast
        // below.
        return Optional.ofNullable((Map) root.get(GLOBAL_CONFIGURATION));
    }

    /**
     * Path: globalConfiguration.authenticationProxy.
     */
    private Optional<Map> getAuthenticationProxy() {
        return getGlobalConfiguration().map(globalConfiguration -> {
            return (Map)globalConfiguration.get(AUTHENTICATION_PROXY);
        });
    }

    public Optional<String> getAuthenticationProxyEndpoint() {
        Optional<Map> authenticationProxy = getAuthenticationProxy();
        // Values are cast, not converted, so endpoint must be a YAML string.
        return authenticationProxy.map(section -> (String) section.get(ENDPOINT));
    }

    public Optional<String> getKeyStorePassword() {
        Optional<Map> security = getSecurity();
        // An unquoted numeric password such as 123456 parses as an Integer and throws
        // ClassCastException here, so it must be quoted.
        return security.map( section -> (String) section.get(KEY_STORE_PASSWORD));
    }

    /**
     * Path: globalConfiguration.proxyConfiguration.
     */
    private Optional<Map> getProxyConfiguration() {
        return getGlobalConfiguration().map(globalConfiguration -> (Map)globalConfiguration.get(PROXY_CONFIGURATION));
    }

    public Optional<String> getProxyHost() {
        Optional<Map> proxyConfiguration = getProxyConfiguration();
        // Host, port, user and password are each read separately, so a section with only some of
        // these keys gives a mix of present and empty values.
        return proxyConfiguration.map(section -> (String) section.get(PROXY_HOST));
    }

    /**
     * The port must be a YAML integer. A quoted port throws ClassCastException here.
     */
    public Optional<Integer> getProxyPort() {
        Optional<Map> proxyConfiguration = getProxyConfiguration();
        return proxyConfiguration.map(section -> (Integer) section.get(PROXY_PORT));
    }

    public Optional<String> getProxyUser() {
        Optional<Map> proxyConfiguration = getProxyConfiguration();
        return proxyConfiguration.map(section -> (String) section.get(PROXY_USER));
    }

    public Optional<String> getProxyPassword() {
        Optional<Map> proxyConfiguration = getProxyConfiguration();
        return proxyConfiguration.map(section -> (String) section.get(PROXY_PASSWORD));
    }
}
