package com.garletia.analytics.collector.util;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A collection of common and malleable things.
 *
 */
public class Predefined {

    static final int HASH_SALT = 31;

    private Predefined() {}

    /**
     * Casting helper function
     *
     * @param b The thing to be cast.
     * @param <A> The destination type name.
     * @param <B> The source type name.
     * @return The casted value of the incoming object.
     */
    public static <A,B> A cast(B b) {
        // This cast is unchecked, so a wrong type fails later with ClassCastException where the
        // result is used.
        return (A) b;
    }

    /**
     * Creates a {@link ToStringBuilder} instance with default styling.
     *
     * @param name The name of the {@code ToStringBuilder}
     * @return A {@code ToStringBuilder} instance with default styling.
     */
    public static ToStringBuilder createToStringBuilder(String name) {
        return new ToStringBuilder(name);
    }

    /**
     * Seeds with the first value rather than 1. For example, hashCodeAll(1, 2) = 31 * 1 + 2 = 33.
     * Overflow wraps silently.
     */
    public static int hashCodeAll(Object first, Object... rest) {
        int result = getResult(first);

        int val;
        for (Object element : rest) {
            val = getResult(element);
            result = HASH_SALT * result + val;
        }
        return result;
    }

    private static int getResult(Object first) {
        final int result;
        if (first == null) {
            result = 0;
        } else if (first instanceof Enum) {
            result = ((Enum) first).ordinal();
        } else {
            result = first.hashCode();
        }
        return result;
    }
}
