/*
 * Resolves IP addresses or host names to an ISO country code or a coarse geohash using a GeoIP2
 * database loaded from a zip file. The constructor finds the first .mmdb entry and builds one
 * shared DatabaseReader from it. Both lookups go through that reader and turn any failure into
 * null, so callers only ever see a value or null, never an exception.
 */
package com.garletia.analytics.collector.geo;

import ch.hsr.geohash.GeoHash;
import com.maxmind.db.CHMCache;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.record.Location;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Country and location lookup backed by a GeoIP2 database, with a concurrent-map cache in front
 * of reads.
 */
public class CountryLookupImpl implements CountryLookup {

  private static final Logger LOGGER = LogManager.getLogger(CountryLookupImpl.class);
  /**
   * Four geohash characters give a coarse cell, so addresses in the same broad area share one
   * value.
   */
  private static final int GEOHASH_PRECISION = 4;
  private final DatabaseReader db;

  /**
   * Uses the MaxMind-format database (.mmdb) held in the location database zip, as GeoDbDownloader
   * stores it (Anypoint-Location_XXXXXXXX.zip).
   */
  public CountryLookupImpl(Path geoDbZip) {
    // Entries are scanned in order and the first name ending in ".mmdb" wins. The reader is built
    // from the stream while it sits on that entry, and it reads the database into memory, so
    // closing the zip afterwards leaves it usable. Any failure, including a zip without such an
    // entry, is rethrown unchecked.
    try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(geoDbZip))) {
      ZipEntry entry = zip.getNextEntry();
      while (entry != null && !entry.getName().endsWith(".mmdb")) {
        entry = zip.getNextEntry();
      }
      if (entry == null) {
        throw new IOException("No .mmdb database in " + geoDbZip);
      }
      db = new DatabaseReader.Builder(zip)
          .withCache(new CHMCache())
          .build();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Nullable
  @Override
  public String countryCode(@Nullable String address) {
    try {
      // A host name rather than a literal IP is resolved through DNS first. An unknown address or
      // a failed resolution is caught, logged at debug level and becomes null.
      return db.country(InetAddress.getByName(address)).getCountry().getIsoCode();
    } catch (Exception e) {
      LOGGER.debug("Country lookup failed", e);
    }
    return null;
  }

  @Nullable
  @Override
  public String geohash(@Nullable String address) {
    try {
      // A record without coordinates fails when the latitude or longitude is unboxed, and the
      // catch below turns that into null as well.
      Location location = db.city(InetAddress.getByName(address)).getLocation();
      return GeoHash.geoHashStringWithCharacterPrecision(location.getLatitude(), location.getLongitude(), GEOHASH_PRECISION);
    } catch (Exception e) {
      LOGGER.debug("Location lookup failed", e);
    }
    return null;
  }
}
