/*
 * Enriches each fact in place with a geohash derived from its remote_host dimension. Exactly one
 * event always comes out, and it is the same event that went in.
 */
package com.garletia.analytics.collector.metrics;

import com.garletia.analytics.collector.geo.CountryLookup;
import com.garletia.analytics.collector.pipeline.Event;
import com.garletia.analytics.collector.pipeline.EventMapper;
import com.garletia.analytics.collector.pipeline.Fact;

import java.util.Collection;
import java.util.Collections;

/**
 * Adds a "geohash" dimension from the "remote_host" dimension, which the invocation transformer
 * fills in.
 */
public class CountryMapper implements EventMapper<Fact, Fact> {

  private final CountryLookup countryLookup;

  public CountryMapper(CountryLookup countryLookup) {
    this.countryLookup = countryLookup;
  }

  @Override
  public Collection<Event<Fact>> process(Event<Fact> event) {
    final Fact fact = event.getValue();
    final String clientIp = fact.getDimension("remote_host");
    // Facts without remote_host pass through unchanged. A failed lookup still sets the geohash
    // dimension, with the null the lookup returns.
    if (clientIp != null) {
      fact.setDimension(Metrics.GEOHASH_TAG, countryLookup.geohash(clientIp));
    }
    return Collections.singleton(event);
  }
}
