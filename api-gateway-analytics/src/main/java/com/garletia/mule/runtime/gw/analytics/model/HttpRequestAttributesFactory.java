/*
 * The presence of getRequestUri decides whether a value is treated as request attributes. The
 * headers are read through an introspector and the other three values are invoked by reflection,
 * and any failure yields an empty result logged at debug.
 */
package com.garletia.mule.runtime.gw.analytics.model;

import java.util.Optional;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.mule.runtime.api.metadata.TypedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the attributes of a message as HTTP request attributes: empty unless they are an object
 * with the request's getRequestUri, getMethod, getRemoteAddress and getHeaders.
 */
public class HttpRequestAttributesFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpRequestAttributesFactory.class);

    public Optional<HttpRequestAttributes> from(TypedValue<Object> attributes) {
        // A null TypedValue and a null value both lead to an empty result.
        Object value = attributes == null ? null : attributes.getValue();
        // Only getRequestUri is checked here; a class that has it but lacks one of the other
        // methods fails inside the try and also gives an empty result.
        if (value == null || MethodUtils.getAccessibleMethod(value.getClass(), "getRequestUri") == null) {
            return Optional.empty();
        }
        try {
            // A new introspector is made on each call, and a getter that returns a non-String
            // fails its cast and is caught as a RuntimeException.
            return Optional.of(new HttpRequestAttributes(new HttpAttributesIntrospector(value.getClass()).getHeaders(value),
                                                         (String) MethodUtils.invokeMethod(value, "getRemoteAddress"),
                                                         (String) MethodUtils.invokeMethod(value, "getRequestUri"),
                                                         (String) MethodUtils.invokeMethod(value, "getMethod")));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.debug("Unreadable HTTP request attributes {}", value, e);
            return Optional.empty();
        }
    }
}
