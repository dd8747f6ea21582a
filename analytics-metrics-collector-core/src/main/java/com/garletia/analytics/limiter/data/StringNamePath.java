/*
 * Wraps a string as a NamePath that compares, hashes and prints as that string.
 */
package com.garletia.analytics.limiter.data;

import com.garletia.analytics.limiter.NamePath;

import java.util.Comparator;

/**
 * A NamePath that is a plain name. Equal names give equal paths.
 */
public class StringNamePath implements NamePath {

    /**
     * Orders any NamePaths by toString() ignoring case, so "Latency" and "latency" compare as 0
     * even though equals() tells them apart.
     */
    public static final Comparator<NamePath> CASE_INSENSITIVE_NAME_PATH_COMPARATOR = new Comparator<NamePath>() {
        @Override
        public int compare(NamePath o1, NamePath o2) {
            return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
        }
    };

    private final String name;

    public StringNamePath(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // Another NamePath type with the same name is never equal.
        return o instanceof StringNamePath && name.equals(((StringNamePath) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
