package com.garletia.mule.runtime.gw.analytics.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.mule.runtime.api.util.MultiMap;

/**
 * Reads HTTP attributes of a given class by reflection, as the HTTP connector's classes are not
 * visible here. The class needs a public no-argument getHeaders.
 */
class HttpAttributesIntrospector {

    private final Method headersMethod;

    HttpAttributesIntrospector(Class<?> cls) {
        headersMethod = MethodUtils.getAccessibleMethod(cls, "getHeaders");
    }

    @SuppressWarnings("unchecked")
    MultiMap<String, String> getHeaders(Object attributesValue) throws IllegalAccessException, InvocationTargetException {
        return (MultiMap<String, String>) headersMethod.invoke(attributesValue);
    }
}
