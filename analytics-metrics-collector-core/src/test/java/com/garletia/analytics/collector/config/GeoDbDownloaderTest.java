/*
 * Checks the location-database download against a local HTTP server: a file whose configured
 * SHA-256 checksum does not match the served bytes is not kept, while a matching one, given in
 * lowercase hex, is stored under its own file name and removes an older dated database in the same
 * directory. Each download runs with a fresh injector and configuration.
 */
package com.garletia.analytics.collector.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.analytics.collector.config.model.ApiMetrics;
import com.garletia.analytics.collector.config.model.RuntimeConfig;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeoDbDownloaderTest {

  private static final byte[] DATABASE = "geo database".getBytes(StandardCharsets.UTF_8);

  @TempDir
  Path muleHome;

  @Test
  void downloadsACurrentDatabaseAndRefusesOneWithAnotherChecksum() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, DATABASE.length);
      exchange.getResponseBody().write(DATABASE);
      exchange.close();
    });
    server.start();
    try {
      String baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
      // Uppercase hex SHA-256 of the served bytes, as printHexBinary produces it.
      String checksum = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256").digest(DATABASE));

      // The first two hex digits are replaced with 00 to give an altered checksum.
      Path geo = download(baseUrl + "Anypoint-Location_20261201.zip", "00" + checksum.substring(2));
      assertFalse(Files.exists(geo.resolve("Anypoint-Location_20261201.zip")), "wrong checksum refused");

      // An older database file is placed in the geo directory before the matching download.
      Files.write(geo.resolve("Anypoint-Location_20261101.zip"), DATABASE);
      download(baseUrl + "Anypoint-Location_20261201.zip", checksum.toLowerCase());
      assertTrue(Files.exists(geo.resolve("Anypoint-Location_20261201.zip")));
      assertFalse(Files.exists(geo.resolve("Anypoint-Location_20261101.zip")), "older database removed");
    } finally {
      server.stop(0);
    }
  }

  /**
   * mule.home is set before the injector is created so the new Configuration resolves its geo path
   * under the temporary home; the caller checks the files right after, so download() is expected
   * to have finished when it returns.
   */
  private Path download(String url, String checksum) {
    System.setProperty("mule.home", muleHome.toString());
    Injector injector = Guice.createInjector();
    ApiMetrics apiMetrics = new ApiMetrics();
    apiMetrics.setGeoDbDownloadUrl(url);
    apiMetrics.setGeoDbChecksum(checksum);
    RuntimeConfig runtimeConfig = new RuntimeConfig();
    runtimeConfig.setApiMetrics(apiMetrics);
    Configuration configuration = injector.getInstance(Configuration.class);
    configuration.setRuntimeConfig(runtimeConfig);
    injector.getInstance(GeoDbDownloader.class).download();
    return configuration.getGeoDbPath();
  }
}
