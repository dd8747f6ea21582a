package com.garletia.analytics.limiter.data;

import java.util.Arrays;

/**
 * The values of some dimensions of an event, in a fixed dimension order. Equal values give equal
 * vectors, so vectors key the groups of the limiter.
 */
public class ValueVector {

    final Object[] values;

    public ValueVector(Object[] values) {
        this.values = values;
    }

    public boolean hasOtherValue() {
        for (Object value : values) {
            if (value == OtherValue.OTHER) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueVector && Arrays.equals(values, ((ValueVector) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
