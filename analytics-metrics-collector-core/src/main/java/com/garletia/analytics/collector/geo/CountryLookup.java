package com.garletia.analytics.collector.geo;

import javax.annotation.Nullable;

/**
 * Resolves a client address to a country code. Callers must accept null both for a null input and
 * for an address with no answer.
 */
public interface CountryLookup {
    @Nullable
    String countryCode(@Nullable String address);

    /**
     * The geohash of the location the database holds for the address, or null as above.
     */
    @Nullable
    String geohash(@Nullable String address);
}
