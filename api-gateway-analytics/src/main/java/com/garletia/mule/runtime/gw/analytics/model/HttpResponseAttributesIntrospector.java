/*
 * Reads an HTTP status code from a response-attributes object by reflection, resolving
 * getStatusCode once per class so each read only invokes it.
 */
package com.garletia.mule.runtime.gw.analytics.model;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.reflect.MethodUtils;

class HttpResponseAttributesIntrospector extends HttpAttributesIntrospector {

    private final Method statusCodeMethod;

    HttpResponseAttributesIntrospector(Class<?> cls) {
        super(cls);
        statusCodeMethod = MethodUtils.getAccessibleMethod(cls, "getStatusCode");
    }


    public int getStatusCode(Object attributesValue) throws IllegalAccessException, InvocationTargetException {
        // The returned value must be an Integer for the cast and unboxing; reflection failures
        // propagate to the caller.
        return ((Integer)statusCodeMethod.invoke(attributesValue)).intValue();
    }
}
