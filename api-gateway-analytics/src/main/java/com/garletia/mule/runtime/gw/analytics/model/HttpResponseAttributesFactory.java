package com.garletia.mule.runtime.gw.analytics.model;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.mule.runtime.api.metadata.TypedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the attributes of a message as HTTP response attributes: empty unless they are an object
 * with the response's getStatusCode and getHeaders.
 */
public class HttpResponseAttributesFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpResponseAttributesFactory.class);

    /**
     * One introspector per attributes class, made on first use and reused by later calls from any
     * thread.
     */
    private final Map<Class<?>, HttpResponseAttributesIntrospector> introspectors = new ConcurrentHashMap<>();

    public Optional<HttpResponseAttributes> from(TypedValue<Object> attributes) {
        Object value = attributes == null ? null : attributes.getValue();
        // getStatusCode marks the value as response attributes; without it, or for a null value,
        // the result is empty.
        if (value == null || MethodUtils.getAccessibleMethod(value.getClass(), "getStatusCode") == null) {
            return Optional.empty();
        }
        try {
            HttpResponseAttributesIntrospector introspector =
                    introspectors.computeIfAbsent(value.getClass(), HttpResponseAttributesIntrospector::new);
            // A failure in either getter, including a RuntimeException it throws, is caught below
            // and gives an empty result.
            return Optional.of(new HttpResponseAttributes(introspector.getStatusCode(value), introspector.getHeaders(value)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.debug("Unreadable HTTP response attributes {}", value, e);
            return Optional.empty();
        }
    }
}
