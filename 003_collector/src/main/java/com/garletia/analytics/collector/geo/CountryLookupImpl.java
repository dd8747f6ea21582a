package com.garletia.analytics.collector.geo;

import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;

import java.net.InetAddress;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Country lookup backed by a GeoIP2 database loaded from the classpath, with a concurrent-map
 * cache in front of reads.
 */
public class CountryLookupImpl implements CountryLookup {

  private static final Logger LOGGER = LogManager.getLogger(CountryLookupImpl.class);
  private final DatabaseReader db;

  /**
   * Uses the bundled country database resource.
   */
  public CountryLookupImpl() {
    this("GeoLite2-Country.mmdb");
  }

  CountryLookupImpl(String resource) {
    // A load failure is rethrown unchecked, so the lookup cannot be built without a usable
    // database.
    try {
      db = new DatabaseReader.Builder(getClass().getClassLoader().getResourceAsStream(resource))
          .withCache(new CHMCache())
          .build();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Nullable
  @Override
  public String countryCode(@Nullable String address) {
    // A host name rather than a literal IP makes InetAddress resolve it through DNS first.
    try {
      return db.country(InetAddress.getByName(address)).getCountry().getIsoCode();
    } catch (Exception e) {
      LOGGER.debug("Country lookup failed", e);
    }
    return null;
  }
}
