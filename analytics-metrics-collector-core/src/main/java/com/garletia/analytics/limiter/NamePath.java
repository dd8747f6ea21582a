package com.garletia.analytics.limiter;

/**
 * The name of a dimension or metric of a UserEvent; its toString() is the name.
 */
public interface NamePath {
}
