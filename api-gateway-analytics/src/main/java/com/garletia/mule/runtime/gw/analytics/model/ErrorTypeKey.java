/*
 * A value type for error types: two keys are equal when their namespaces and identifiers are
 * equal, so keys work in sets and as map keys.
 */
package com.garletia.mule.runtime.gw.analytics.model;

import java.util.Objects;

import org.mule.runtime.api.message.ErrorType;

/**
 * An error type by namespace and identifier, e.g. HTTP:UNAUTHORIZED.
 */
public class ErrorTypeKey {

    private final String namespace;
    private final String identifier;

    public ErrorTypeKey(String namespace, String identifier) {
        this.namespace = namespace;
        this.identifier = identifier;
    }

    public static ErrorTypeKey from(ErrorType errorType) {
        return new ErrorTypeKey(errorType.getNamespace(), errorType.getIdentifier());
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets null parts match, so two keys with a null namespace and the same
        // identifier are equal.
        return o instanceof ErrorTypeKey && Objects.equals(namespace, ((ErrorTypeKey) o).namespace)
                && Objects.equals(identifier, ((ErrorTypeKey) o).identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, identifier);
    }

    @Override
    public String toString() {
        // A null part prints as the word null, e.g. null:TIMEOUT.
        return namespace + ":" + identifier;
    }
}
